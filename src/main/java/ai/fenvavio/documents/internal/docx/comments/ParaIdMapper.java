/*
 * Builds parent links between comments in two streamed passes over the package. The first pass
 * reads each comments part; for each comment element it maps a key made of the part and the last
 * non-empty 2010 paraId among its paragraphs to a key of the part and the comment's AUTHOR_ATTR
 * value. The second pass reads each extended comments part and, for each commentEx whose paraId
 * and paraIdParent both resolve through that map, links the comment's key to its parent's. The
 * first pass must finish before the second, since the linker only reads the map the collector
 * filled. Unreadable parts are reported as damaged.
 */
package ai.fenvavio.documents.internal.docx.comments;

import static ai.fenvavio.documents.internal.docx.comments.XmlStreams.attrValue;
import static ai.fenvavio.documents.internal.docx.comments.XmlStreams.streamXml;
import static ai.fenvavio.documents.read.StandardReadRefusal.DAMAGED;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.internal.docx.comments.XmlStreams.XmlHandler;
import ai.fenvavio.documents.internal.docx.shared.WordNames;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

/**
 * Maps each reply comment to its parent comment, using the paraIds linked in the extended comments parts.
 */
final class ParaIdMapper {

    private static final QName paragraphTag = WordNames.wordQName("p");
    private static final QName paraId2010Attr = new QName("http://schemas.microsoft.com/office/word/2010/wordml", "paraId");

    private static final QName commentExTag = new QName("http://schemas.microsoft.com/office/word/2012/wordml", "commentEx");
    private static final QName paraId2012Attr = new QName("http://schemas.microsoft.com/office/word/2012/wordml", "paraId");
    private static final QName paraIdParentAttr = new QName("http://schemas.microsoft.com/office/word/2012/wordml", "paraIdParent");

    private ParaIdMapper() {
    }

    static Map<PartKey, PartKey> mapParaIds(ConversionContext context, PartTypes partTypes) {
        Map<PartKey, PartKey> ids = new HashMap<>();
        for (String relId : context.packageReader().relationshipIds("application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml")) {
            parsePart(relId, context, new ParaIdCollector(ids, relId, partTypes));
        }

        Map<PartKey, PartKey> parentIds = new HashMap<>();
        for (String relId : context.packageReader().relationshipIds("application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtended+xml")) {
            parsePart(relId, context, new ParaIdLinker(ids, parentIds, relId, partTypes));
        }
        return parentIds;
    }

    private static void parsePart(String relId, ConversionContext context, XmlHandler handler) {
        streamXml(
            () -> context.packageReader().openPart(relId),
            context::markConsumed,
            () -> context.reportRefusal(DAMAGED),
            handler);
    }

    private static final class ParaIdCollector implements XmlHandler {

        private final Map<PartKey, PartKey> idMap;
        private final String commentPart;
        private final PartTypes partTypes;

        /**
         * currentParaId is null outside a comment element, so paragraphs elsewhere are ignored;
         * parentParaId holds the latest non-empty paraId seen inside the current comment.
         */
        private String currentParaId;
        private String parentParaId = "";

        private ParaIdCollector(Map<PartKey, PartKey> idMap, String commentPart,
            PartTypes partTypes) {
            this.idMap = idMap;
            this.commentPart = commentPart;
            this.partTypes = partTypes;
        }

        @Override
        public void start(XMLStreamReader reader) {
            if (reader.getName().equals(WordmlNames.COMMENT)) {
                currentParaId = attrValue(reader, WordmlNames.AUTHOR_ATTR);
                // Reset at each comment start so that a comment with no paraId paragraphs records
                // nothing.
                parentParaId = "";
            } else if (currentParaId != null && reader.getName().equals(paragraphTag)) {
                String paraId = attrValue(reader, paraId2010Attr);
                // A paragraph without the attribute keeps the earlier value, so paragraphs with
                // p1, none, p3 leave p3.
                parentParaId = paraId.isEmpty() ? parentParaId : paraId;
            }
        }

        @Override
        public void end(XMLStreamReader reader) {
            if (reader.getName().equals(WordmlNames.COMMENT)) {
                if (!parentParaId.isEmpty()) {
                    // putIfAbsent keeps the first comment recorded for a repeated paraId key.
                    idMap.putIfAbsent(
                        partTypes.contentTypeFor(commentPart, parentParaId),
                        partTypes.contentTypeFor(commentPart, currentParaId));
                }
                // Clearing marks the end of the comment, so later paragraphs are not attributed to
                // it.
                currentParaId = null;
            }
        }
    }

    private record ParaIdLinker(Map<PartKey, PartKey> byParaId, Map<PartKey, PartKey> parentLinks,
                                String partName, PartTypes partTypes) implements XmlHandler {

        @Override
        public void start(XMLStreamReader reader) {
            if (!reader.getName().equals(commentExTag)) {
                return;
            }

            // Both ids are qualified with the extended part's name before lookup, and a missing
            // attribute becomes an empty id.
            PartKey commentKey =
                byParaId.get(partTypes.contentTypeFor(partName, attrValue(reader, paraId2012Attr)));
            PartKey parentKey =
                byParaId.get(partTypes.contentTypeFor(partName, attrValue(reader, paraIdParentAttr)));
            // A link is added only when both ends resolve, and the first link recorded for a
            // comment is kept.
            if (commentKey != null && parentKey != null) {
                parentLinks.putIfAbsent(commentKey, parentKey);
            }
        }
    }
}
