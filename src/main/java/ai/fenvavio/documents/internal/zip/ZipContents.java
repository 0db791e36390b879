package ai.fenvavio.documents.internal.zip;

import java.io.InputStream;
import java.util.List;

/** Read access to the entries of a zip archive. */
public interface ZipContents {

    List<ZipEntryInfo> entries();

    /**
     * Implementations may throw ReadStop for damaged or unsupported entries.
     */
    InputStream openEntry(ZipEntryInfo entry);
}
