package ai.fenvavio.documents.internal.docx.changes;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The comments the stories refer to, and the removal of comments, with their entries in the
 * side parts, that no story refers to any more.
 */
final class Comments {

    /**
     * Namespaces of the paragraph ids, the extended comments, the durable ids and the extensible
     * comments.
     */
    private static final String word2010Ns = "http://schemas.microsoft.com/office/word/2010/wordml";
    private static final String word2012Ns = "http://schemas.microsoft.com/office/word/2012/wordml";
    private static final String cidNs = "http://schemas.microsoft.com/office/word/2016/wordml/cid";
    private static final String cexNs = "http://schemas.microsoft.com/office/word/2018/wordml/cex";

    private Comments() {
    }

    /** The comments part of a document with its side parts. */
    record Parts(List<WordTree> comments, List<WordTree> extended, List<WordTree> ids, List<WordTree> extensible) {}

    /** The ids of the comments the stories mark or refer to. */
    static Set<String> ids(List<WordTree> stories) {
        Set<String> ids = new HashSet<>();
        for (WordTree story : stories) {
            for (String name : List.of("commentRangeStart", "commentReference")) {
                story.findByName(name).forEach(mark -> ids.add(WordTree.getAttribute(mark, "id")));
            }
        }
        return ids;
    }

    /**
     * Removes the comments referred to before and not after, and their side entries.
     *
     * @return the parts left without any comment, to be deleted with their side parts
     */
    static List<WordTree> prune(Parts parts, List<WordTree> stories, Set<String> before, Set<String> after) {
        // Side entries link to a comment only through the paraIds of its paragraphs, and
        // extensible entries only through durable ids. So the steps run comments, extended, ids,
        // extensible in that order.
        Set<String> paraIds = new HashSet<>();
        for (WordTree part : parts.comments()) {
            for (Element comment : part.findByName("comment")) {
                String id = WordTree.getAttribute(comment, "id");
                // A comment not referred to before stays, even when nothing refers to it now.
                if (before.contains(id) && !after.contains(id)) {
                    part.collectElements(comment).stream()
                            .filter(element -> WordTree.isNamed(element, "p"))
                            .map(paragraph -> paragraph.getAttributeNS(word2010Ns, "paraId"))
                            .filter(paraId -> !paraId.isEmpty())
                            .forEach(paraIds::add);
                    part.remove(comment);
                }
            }
        }
        removeByAttribute(parts.extended(), word2012Ns, "commentEx", word2012Ns, "paraId", paraIds);
        Set<String> durableIds = new HashSet<>();
        for (WordTree part : parts.ids()) {
            for (Element entry : part.findByQualifiedName(cidNs, "commentId")) {
                if (paraIds.contains(entry.getAttributeNS(cidNs, "paraId"))) {
                    // Durable ids must be gathered here, before the extensible part is pruned by
                    // them.
                    durableIds.add(entry.getAttributeNS(cidNs, "durableId"));
                    part.remove(entry);
                }
            }
        }
        removeByAttribute(parts.extensible(), cexNs, "commentExtensible", cexNs, "durableId", durableIds);
        List<WordTree> emptied = new ArrayList<>();
        // With no comments part at all, nothing is emptied and the side parts stay.
        boolean anyLeft = parts.comments().stream().anyMatch(part -> !part.findByName("comment").isEmpty());
        // With no comment left, the comments part and every side part go.
        if (!parts.comments().isEmpty() && !anyLeft) {
            emptied.addAll(parts.comments());
            emptied.addAll(parts.extended());
            emptied.addAll(parts.ids());
            emptied.addAll(parts.extensible());
        }
        return emptied;
    }

    private static void removeByAttribute(List<WordTree> parts, String elementNs, String elementName,
            String attributeNs, String attributeName, Set<String> values) {
        for (WordTree part : parts) {
            for (Element entry : part.findByQualifiedName(elementNs, elementName)) {
                if (values.contains(entry.getAttributeNS(attributeNs, attributeName))) {
                    part.remove(entry);
                }
            }
        }
    }
}
