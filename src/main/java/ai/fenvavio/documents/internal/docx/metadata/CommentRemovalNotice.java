/*
 * Writes the notices when the model is written. It loads each comments part and counts its
 * w:comment elements by namespace and local name, so comments in two parts all add up, and a part
 * without comments adds nothing.
 */
package ai.fenvavio.documents.internal.docx.metadata;

import ai.fenvavio.documents.format.handler.ModelWriteHook;
import ai.fenvavio.documents.format.handler.PartWriter;
import ai.fenvavio.documents.formats.docx.DocxNoticeCode;
import ai.fenvavio.documents.model.DocumentModel;

import org.w3c.dom.NodeList;

/**
 * Records one {@link DocxNoticeCode#COMMENTS_REMOVED} notice per {@code w:comment} element of the comments parts.
 */
final class CommentRemovalNotice implements ModelWriteHook {

    @Override
    public void write(PartWriter writer, DocumentModel model) {
        for (String partName : writer.relationshipIds(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml")) {
            var commentsPart = writer.loadXml(partName);
            NodeList comments = commentsPart.getElementsByTagNameNS(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "comment");
            // One applyEdit per element: three comments give three COMMENTS_REMOVED notices.
            for (int i = 0; i < comments.getLength(); i++) {
                writer.applyEdit(DocxNoticeCode.COMMENTS_REMOVED);
            }
        }
    }
}
