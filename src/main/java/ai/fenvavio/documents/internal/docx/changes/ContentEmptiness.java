/*
 * Classifies WordprocessingML elements as zero-content markers and searches a container for
 * anything that would still show once revisions are resolved. isMarker is a single
 * name-and-namespace test. hasVisibleText walks the subtree depth-first with an explicit stack,
 * descends only through container tags and treats property and marker elements as empty.
 */
package ai.fenvavio.documents.internal.docx.changes;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Checks for zero-content markers and for remaining content in wordprocessingml.
 */
final class ContentEmptiness {
    private static final Set<String> containerTags = Set.of(
            "p", "r", "sdt", "sdtContent", "hyperlink", "fldSimple",
            "smartTag", "customXml");
    private static final Set<String> propertyTags = Set.of(
            "pPr", "rPr", "sdtPr", "sdtEndPr", "smartTagPr", "customXmlPr");
    /**
     * Markers take a position in the text but carry no characters, so a paragraph holding only
     * these counts as empty.
     */
    private static final Set<String> markerTags = Set.of(
            "bookmarkStart", "bookmarkEnd", "commentRangeStart", "commentRangeEnd",
            "permStart", "permEnd", "proofErr", "lastRenderedPageBreak");

    private ContentEmptiness() {}

    /** Whether the node is a bookmark, comment anchor, or other zero-content marker. */
    static boolean isMarker(Node node) {
        return node instanceof Element element
                && markerTags.contains(element.getLocalName())
                && "http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(element.getNamespaceURI());
    }

    /** Whether the container holds anything besides empty text, properties and markers. */
    static boolean hasVisibleText(WordTree part, Element container) {
        // The stack starts with the direct children and returns at the first visible hit; an empty
        // container or one holding only markers and properties falls through to false.
        Deque<Element> pending = new ArrayDeque<>(part.childElements(container));
        while (!pending.isEmpty()) {
            Element element = pending.pop();
            String local = element.getLocalName();
            // Any element outside the main namespace counts as content, whatever its name.
            if (!"http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(element.getNamespaceURI()))
                return true;
            // Children are pushed reversed so they pop in document order, keeping the walk left to
            // right.
            if (containerTags.contains(local))
                part.childElements(element).reversed().forEach(pending::push);
            else if ("t".equals(local)) {
                // Only an empty string is treated as no text, so a t holding a single space
                // already counts as visible.
                if (!element.getTextContent().isEmpty())
                    return true;
            } else if (!propertyTags.contains(local) && !markerTags.contains(local))
                return true;
        }
        return false;
    }

}
