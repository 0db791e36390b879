package ai.fenvavio.documents.format;

/**
 * The kind of container a document's bytes were recognized as.
 */
public enum ContainerKind {

    /** A ZIP archive carrying a {@code [Content_Types].xml} part. */
    ZIP_WITH_CONTENT_TYPES,

    /** A ZIP archive carrying a {@code mimetype} entry. */
    ZIP_WITH_MIMETYPE,

    /** An OLE2 compound file. */
    OLE2,

    /** A ZIP archive without a part list. */
    ZIP_WITHOUT_PART_LIST,

    /**
     * Any other leading bytes.
     */
    OTHER

}
