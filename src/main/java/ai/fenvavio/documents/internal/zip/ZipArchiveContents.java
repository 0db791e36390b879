package ai.fenvavio.documents.internal.zip;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.limits.DocumentLimits;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** A zip archive whose entries were checked for count, encryption, overlap and consistent local headers. */
public final class ZipArchiveContents implements ZipContents {

    private final byte[] archiveBytes;
    private final ZipDirectory archive;
    private final List<ZipEntryInfo> entries;

    private ZipArchiveContents(byte[] archiveBytes, ZipDirectory archive) {
        this.archiveBytes = archiveBytes;
        this.archive = archive;
        this.entries = List.copyOf(archive.entries());
    }

    public static ZipArchiveContents open(byte[] archiveBytes) {
        // Count and encryption are checked before any local header is read.
        ZipDirectory archive = ZipDirectory.open(archiveBytes).orElseThrow(() -> new ReadStop(StandardReadRefusal.DAMAGED));
        if (archive.entries().size() > DocumentLimits.getMaxEntryCount()) {
            throw new ReadStop(StandardReadRefusal.TOO_LARGE);
        }
        if (archive.hasEncryptedEntries()) {
            throw new ReadStop(StandardReadRefusal.ENCRYPTED);
        }
        ZipArchiveContents contents = new ZipArchiveContents(archiveBytes, archive);
        // Layout is checked before the local headers, since localDataOffset throws on a bad local
        // signature.
        contents.validateLayout();
        if (!archive.allLocalHeadersValid()) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        return contents;
    }

    private void validateLayout() {
        List<Extent> extents = new ArrayList<>(entries.size());
        for (ZipEntryInfo entry : entries) {
            long start = entry.localHeaderOffset();
            // The extent covers the local header, name, extra and compressed data, but not any
            // trailing data descriptor.
            long end = archive.localDataOffset(entry) + entry.compressedSize();
            extents.add(new Extent(start, end));
        }
        extents.sort(Comparator.comparingLong(Extent::start));     // guards against overlapping entries
        long previousEnd = 0;
        for (Extent extent : extents) {
            if (extent.start() < previousEnd) {
                throw new ReadStop(StandardReadRefusal.DAMAGED);           // byte ranges overlap
            }
            previousEnd = extent.end();
        }
        // Entry data must end before the central directory begins.
        if (previousEnd > archive.getCentralDirOffset()) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
    }

    @Override
    public List<ZipEntryInfo> entries() {
        return entries;
    }

    @Override
    public InputStream openEntry(ZipEntryInfo entry) {
        // Only stored and deflated entries can be streamed.
        if (!entry.isStored() && !entry.isDeflated()) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        long dataOffset = archive.localDataOffset(entry);
        if (dataOffset + entry.compressedSize() > archiveBytes.length) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        return new ZipEntryStream(archiveBytes, entry, (int) dataOffset);
    }

    private record Extent(long start, long end) {
    }
}
