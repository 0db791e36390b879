package ai.fenvavio.documents.internal.container;

import ai.fenvavio.documents.format.ContainerKind;
import ai.fenvavio.documents.internal.zip.ZipEntryInfo;

import java.util.List;
import java.util.Optional;

/**
 * Tells the container families apart from a document's bytes.
 */
public final class ContainerDetector {

    /** A Compound File Binary header signature. */
    private static final int[] OLE2_SIGNATURE =
            {0xD0, 0xCF, 0x11, 0xE0, 0xA1, 0xB1, 0x1A, 0xE1};

    /** A ZIP local-file-header signature. */
    private static final int[] ZIP_SIGNATURE = {0x50, 0x4B, 0x03, 0x04};

    /** The part listing every OOXML package carries. */
    private static final String CONTENT_TYPES_PART = "[Content_Types].xml";

    /** The path an ODF archive holds its type in. */
    private static final String MIMETYPE_PART = "mimetype";

    private ContainerDetector() {
    }

    /**
     * Returns the family of the bytes given, or {@link ContainerKind#OTHER}.
     *
     * @param bytes the document's bytes
     * @return the detected family
     */
    public static ContainerKind detect(byte[] bytes) {
        // OLE2 is checked first since its bytes never parse as a ZIP directory.
        if (startsWithBytes(bytes, OLE2_SIGNATURE)) {
            return ContainerKind.OLE2;
        }
        Optional<List<ZipEntryInfo>> entries =
                ai.fenvavio.documents.internal.zip.ZipDirectory.open(bytes)
                        .map(ai.fenvavio.documents.internal.zip.ZipDirectory::entries);
        // A ZIP signature with no readable directory is reported apart from non-ZIP bytes.
        if (entries.isEmpty()) {
            return startsWithBytes(bytes, ZIP_SIGNATURE)
                    ? ContainerKind.ZIP_WITHOUT_PART_LIST
                    : ContainerKind.OTHER;
        }
        // When both entries are present, content types take priority over mimetype.
        if (hasEntry(entries.get(), CONTENT_TYPES_PART)) {
            return ContainerKind.ZIP_WITH_CONTENT_TYPES;
        }
        if (hasEntry(entries.get(), MIMETYPE_PART)) {
            return ContainerKind.ZIP_WITH_MIMETYPE;
        }
        // A readable archive holding neither marker entry counts as OTHER, not as a ZIP kind.
        return ContainerKind.OTHER;
    }

    /**
     * Returns whether the bytes open with a ZIP signature.
     *
     * @param bytes the document's bytes
     * @return true for a ZIP, whether or not its directory is readable
     */
    public static boolean isZip(byte[] bytes) {
        return startsWithBytes(bytes, ZIP_SIGNATURE);
    }

    private static boolean hasEntry(List<ZipEntryInfo> entries, String name) {
        return entries.stream().anyMatch(entry -> entry.name().equals(name));
    }

    private static boolean startsWithBytes(byte[] bytes, int[] signature) {
        // Input shorter than the signature, including an empty array, never matches.
        if (bytes.length < signature.length) {
            return false;
        }
        for (int i = 0; i < signature.length; i++) {
            // Masks to an unsigned value, since Java bytes are signed and would never equal 0xD0
            // and the like.
            if ((bytes[i] & 0xFF) != signature[i]) {
                return false;
            }
        }
        return true;
    }
}
