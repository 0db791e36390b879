package ai.fenvavio.documents.limits;

/**
 * The fixed resource limits applied to documents the toolkit reads or writes.
 */
public final class DocumentLimits {

    /** Maximum size of the input archive itself. */
    private static final long MAX_ARCHIVE_BYTES = 500L * 1024 * 1024;

    /** Maximum extracted size of a single archive entry. */
    private static final long MAX_ENTRY_BYTES = 256L * 1024 * 1024;

    /** Maximum number of entries in one archive. */
    private static final int MAX_ENTRY_COUNT = 10_000;

    /** Maximum text extracted from one document, in characters. */
    private static final int MAX_TEXT_CHARS = 10_000_000;

    /** Maximum XML text held in memory at once for a single stream, in characters. */
    private static final int MAX_XML_CHARS = 110_000_000;

    /** Maximum number of parts one relocation will visit. */
    private static final int MAX_PART_COUNT = 200_000;

    /** Maximum number of nodes held in one relocated tree. */
    private static final int MAX_NODE_COUNT = 1_000_000;

    /** Maximum size of one relocated part's bytes. */
    private static final long MAX_PART_BYTES = 64L * 1024 * 1024;

    /** Maximum number of coloured declarations one save may emit into one part. */
    private static final int MAX_STYLE_COUNT = 3_000_000;

    /**
     * Not instantiable; the limits are reached only through the static accessors below.
     */
    private DocumentLimits() {
    }

    /**
     * 500 MiB, that is 500 * 1024 * 1024 = 524,288,000 bytes, held as a long.
     */
    public static long getMaxArchiveBytes() {
        return MAX_ARCHIVE_BYTES;
    }

    /**
     * 256 MiB, that is 268,435,456 bytes, per extracted entry.
     */
    public static long getMaxEntryBytes() {
        return MAX_ENTRY_BYTES;
    }

    public static int getMaxEntryCount() {
        return MAX_ENTRY_COUNT;
    }

    /**
     * Counted in characters, not bytes.
     */
    public static int getMaxTextChars() {
        return MAX_TEXT_CHARS;
    }

    /**
     * 110,000,000 characters, larger than the per-document text limit of 10,000,000.
     */
    public static int getMaxXmlChars() {
        return MAX_XML_CHARS;
    }

    public static int getMaxPartCount() {
        return MAX_PART_COUNT;
    }

    public static int getMaxNodeCount() {
        return MAX_NODE_COUNT;
    }

    /**
     * 64 MiB, that is 67,108,864 bytes, per relocated part.
     */
    public static long getMaxPartBytes() {
        return MAX_PART_BYTES;
    }

    public static int getMaxStyleCount() {
        return MAX_STYLE_COUNT;
    }

}
