/*
 * Rewrites comment authorship in a DOCX package in a fixed order of steps. All comments parts are
 * loaded and their comment elements collected. If any exist, they are sorted by the
 * first-reference ranks from AuthorIds and get numbered aliases, and each comments part is written
 * back. People parts are then rewritten against the same alias map, which is keyed by each
 * comment's original idAttr value. Last, extLst elements are removed from extensible comments
 * parts.
 */
package ai.fenvavio.documents.internal.docx.comments;

import ai.fenvavio.documents.format.handler.FormatBuilder;
import ai.fenvavio.documents.format.handler.PartInitializer;
import ai.fenvavio.documents.format.handler.PartWriter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Replaces comment authors and initials with numbered aliases, numbered in the order the comments
 * are first referenced.
 */
public final class CommentsProcessor implements PartInitializer {

    private static final String mainNamespace = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private static final String wordmlNamespace = "http://schemas.microsoft.com/office/word/2012/wordml";

    private static final String idAttr = WordmlNames.ID_ATTR.getLocalPart();
    private static final String initialsAttr = "initials";
    private static final String anyTag = "*";
    private static final String commentTag = WordmlNames.COMMENT.getLocalPart();

    private static final String authorAttr = WordmlNames.AUTHOR_ATTR.getLocalPart();
    /**
     * Common prefixes that reflect the namespace URIs DOCX packages declare.
     */
    private static final Map<String, String> prefixByUri =
        Map.of(
            mainNamespace, "w", wordmlNamespace, "w15");

    private final List<String> partNames;

    /**
     * Content types of the parts whose comment references decide the comment order.
     */
    private CommentsProcessor(List<String> partNames) {
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list don't
        // alter the ordering source; it rejects null elements.
        this.partNames = List.copyOf(partNames);
    }

    /**
     * Registers an initializer that replaces comment authors with numbered aliases, ordered by the
     * first comment reference in parts of the given content types.
     */
    public static void register(FormatBuilder.Builder builder, List<String> partNames) {
        builder.withInitializer(new CommentsProcessor(partNames));
    }

    @Override
    public void initialize(PartWriter writer) {
        // LinkedHashMap keeps the writer's relationship order, so comments are collected, and
        // parts written back, in that order.
        Map<String, Document> commentParts = new LinkedHashMap<>();
        writer
            .relationshipIds("application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml")
            .forEach(relId -> commentParts.put(relId, writer.loadXml(relId)));

        PartTypes partTypes = PartTypes.fromPackage(writer);

        // Each comment keeps its element and a key from its part and its author attribute value,
        // the same kind of key that AuthorIds ranks.
        List<CommentNode> comments = new ArrayList<>();
        commentParts.forEach(
            (relId, xml) ->
                getElementsByTag(xml, mainNamespace, commentTag, writer)
                    .forEach(
                        (Element el) -> {
                            comments.add(
                                new CommentNode(
                                    el,
                                    partTypes.contentTypeFor(relId, getAttr(el, mainNamespace, authorAttr))));
                        }));

        Map<String, Integer> aliasByAuthor = new HashMap<>();
        // With no comments the comments parts are not rewritten and the alias map stays empty, so
        // rewritePeople removes every person it finds.
        if (!comments.isEmpty()) {
            assignAuthorIds(comments, aliasByAuthor, writer, partTypes);
            commentParts.forEach(writer::writeXml);
        }

        writer
            .relationshipIds("application/vnd.openxmlformats-officedocument.wordprocessingml.people+xml")
            .forEach(relId -> rewritePeople(writer, relId, aliasByAuthor));

        // Extensible comments parts lose their extLst elements whether or not any comment was
        // found.
        writer
            .relationshipIds("application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtensible+xml")
            .forEach(relId -> stripExtensions(writer, relId));
    }

    /** Removes every extLst element from the part and writes it back if any was found. */
    private static void stripExtensions(PartWriter writer, String relId) {
        Document xml = writer.loadXml(relId);
        // The "*" namespace matches extLst elements in any namespace.
        List<Element> stripped = getElementsByTag(xml, anyTag, "extLst", writer);
        stripped.forEach((Element el) -> el.getParentNode().removeChild(el));
        if (!stripped.isEmpty()) {
            writer.writeXml(relId, xml);
        }
    }

    private record CommentNode(Element element, PartKey key) {
    }

    private void assignAuthorIds(
        List<CommentNode> comments,
        Map<String, Integer> aliasByAuthor,
        PartWriter writer,
        PartTypes partTypes) {
        Map<PartKey, Integer> authorIds = AuthorIds.authorIds(writer, partNames, partTypes);
        // List.sort is stable, so comments that are never referenced, ranked Integer.MAX_VALUE,
        // keep their collection order after all referenced ones; ranks 2, none, 0 become 0, 2,
        // none.
        comments.sort(Comparator.comparingInt(entry -> authorIds.getOrDefault(entry.key(), Integer.MAX_VALUE)));

        for (Element el : comments.stream().map(CommentNode::element).toList()) {
            // Aliases are keyed by the comment's idAttr value before it is overwritten, and
            // size()+1 is evaluated before insertion, so the first distinct value gets 1 and
            // repeats reuse theirs; values x, y, x become Autor 1, Autor 2, Autor 1.
            int author =
                aliasByAuthor.computeIfAbsent(
                    getAttr(el, mainNamespace, idAttr), name -> aliasByAuthor.size() + 1);
            setAttr(el, mainNamespace, idAttr, AuthorNames.authorName(author));
            // Initials are replaced only where the comment already has them; absent initials are
            // never added.
            if (el.hasAttributeNS(mainNamespace, initialsAttr)) {
                setAttr(el, mainNamespace, initialsAttr, AuthorNames.initialsName(author));
            }
        }
    }

    private static void rewritePeople(PartWriter writer, String relId,
        Map<String, Integer> aliasByAuthor) {
        Document xml = writer.loadXml(relId);
        List<Element> people = getElementsByTag(xml, wordmlNamespace, "person", writer);
        // A people part without person elements is left as it is, neither written nor deleted.
        if (people.isEmpty()) {
            return;
        }

        boolean changed = false;
        for (Element person : people) {
            // Persons are matched on the same original id values that assignAuthorIds used as
            // alias keys; persons that don't match are removed.
            Integer alias = aliasByAuthor.get(getAttr(person, wordmlNamespace, idAttr));
            if (alias == null) {
                person.getParentNode().removeChild(person);
                continue;
            }
            changed = true;
            setAttr(person, wordmlNamespace, idAttr, AuthorNames.authorName(alias));
            // Kept persons lose every nested presenceInfo element.
            getElementsByTag(person, wordmlNamespace, "presenceInfo", writer)
                .forEach((Element info) -> info.getParentNode().removeChild(info));
        }

        // If no person matched, the part is deleted instead of being written back with its persons
        // removed.
        if (changed) {
            writer.writeXml(relId, xml);
        } else {
            writer.deletePart(relId);
        }
    }

    /**
     * Copies the live node list into a list, calling {@code finish()} for each element.
     */
    private static List<Element> getElementsByTag(Node container, String uri, String name,
        PartWriter writer) {
        // getElementsByTagNameNS returns a live list that shifts as matching nodes are removed;
        // copying it first lets callers remove elements while iterating.
        NodeList nodes = container instanceof Document doc
                             ? doc.getElementsByTagNameNS(uri, name)
                             : ((Element) container).getElementsByTagNameNS(uri, name);
        List<Element> elements = new ArrayList<>(nodes.getLength());
        for (int i = 0; i < nodes.getLength(); i++) {
            writer.finish();
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static String getAttr(Element element, String namespace, String localName) {
        return element.getAttributeNS(namespace, localName);
    }

    private static void setAttr(Element element, String namespace, String localName, String value) {
        // An existing attribute keeps its prefix and only its value changes.
        Attr attr = element.getAttributeNodeNS(namespace, localName);
        if (attr != null) {
            attr.setValue(value);
        } else {
            // The attribute is missing: add it under a prefix bound to its namespace.
            element.setAttributeNS(namespace, prefixFor(element, namespace) + ":" + localName, value);
        }
    }

    /** The prefix the input uses for the namespace when it declared one, else a conventional
        one the element doesn't already bind to a different namespace. */
    private static String prefixFor(Element element, String namespace) {
        String declared = element.lookupPrefix(namespace);
        if (declared != null) {
            return declared;
        }
        String base = prefixByUri.get(namespace);
        String candidate = base;
        // Numbered suffixes are tried until the prefix is unbound on this element: if "w15" maps
        // to another URI, "w151" is tried next, then "w152".
        for (int i = 1; element.lookupNamespaceURI(candidate) != null; i++) {
            candidate = base + i;
        }
        return candidate;
    }
}
