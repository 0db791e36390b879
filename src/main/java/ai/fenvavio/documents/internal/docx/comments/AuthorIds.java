/*
 * Builds a first-reference ranking of comment keys by streaming every part the writer lists under
 * each given content type, in list order. Each start element that is a comment range start or a
 * comment reference adds a key made from the part's relationship id and its AUTHOR_ATTR value.
 * Each key's rank is the count of distinct keys seen before it. A part that cannot be read is
 * recorded as damaged, and the ranks from the other parts are kept.
 */
package ai.fenvavio.documents.internal.docx.comments;

import static ai.fenvavio.documents.internal.docx.comments.XmlStreams.streamXml;
import static ai.fenvavio.documents.read.StandardReadRefusal.DAMAGED;

import ai.fenvavio.documents.format.handler.PartWriter;
import ai.fenvavio.documents.internal.docx.comments.XmlStreams.XmlHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Records the order in which comments are first referenced from the parts of the given content types.
 */
final class AuthorIds {

    /**
     * Both tags count, so whichever of a comment's range start or reference is met first fixes its
     * rank.
     */
    private static final Set<QName> commentTags = Set.of(WordmlNames.COMMENT_RANGE_START, WordmlNames.COMMENT_REFERENCE);

    private AuthorIds() {
    }

    static Map<PartKey, Integer> authorIds(
        PartWriter writer,
        List<String> partNames,
        PartTypes partTypes) {
        Map<PartKey, Integer> order = new HashMap<>();
        for (String partName : partNames) {
            for (String relId : writer.relationshipIds(partName)) {
                XmlHandler handler = reader -> {
                    if (commentTags.contains(reader.getName())) {
                        // putIfAbsent keeps the first rank, and order.size() is read before
                        // insertion, so ranks run 0, 1, 2 without gaps; keys seen as A, B, A, C
                        // get 0, 1, (kept 0), 2.
                        order.putIfAbsent(
                            partTypes.contentTypeFor(relId, XmlStreams.attrValue(reader, WordmlNames.AUTHOR_ATTR)),
                            order.size());
                    }
                };
                // writer.finish() runs at every start element before the handler; a read or parse
                // failure records a DAMAGED refusal and the loop goes on to the next part.
                streamXml(() -> writer.openPart(relId), writer::finish, () -> writer.recordRefusal(DAMAGED), handler);
            }
        }
        return order;
    }
}
