package ai.fenvavio.documents.format.handler;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;

/**
 * Read access to a package's parts and relationships.
 */
public interface PackageReader {

    /**
     * The names of the package's parts.
     */
    List<String> listPartNames();

    /** The content type declared for a part, if any. */
    Optional<String> contentTypeOf(String partName);

    /** The names of the parts of a content type. */
    List<String> relationshipIds(String contentType);

    /** The declared relationships of a part. */
    List<Relationship> relationshipsOf(String partName);

    /** Resolves a relationship target to a part name. */
    Optional<String> resolveTarget(Relationship relationship);

    /**
     * A stream over a part's bytes; the caller closes it.
     */
    InputStream openPart(String name);
}
