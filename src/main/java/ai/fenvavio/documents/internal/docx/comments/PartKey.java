package ai.fenvavio.documents.internal.docx.comments;

/**
 * A comment id, qualified by the content type of the document story it belongs to.
 */
record PartKey(String contentType, String partId) {
}
