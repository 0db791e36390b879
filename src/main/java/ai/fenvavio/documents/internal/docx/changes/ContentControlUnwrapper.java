package ai.fenvavio.documents.internal.docx.changes;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Inline wrappers the revision sweep leaves behind once their content is gone.
 */
final class ContentControlUnwrapper {
    private static final Set<String> wrapperTags = Set.of("sdt", "sdtContent", "customXml");
    private static final Set<String> wrapperPropertyTags = Set.of("sdtPr", "sdtEndPr", "customXmlPr");

    private ContentControlUnwrapper() {}

    /** Removes emptied wrappers from the given node up the tree. */
    static void unwrapEmpty(WordTree part, Node from) {
        Node node = from;
        // The walk stops at the first node that is not an empty wrapper, so a wrapper that still
        // holds content keeps all its ancestors.
        while (node instanceof Element element
                && wrapperTags.contains(element.getLocalName())
                && WordTree.isNamed(element, element.getLocalName())
                && isEmptyWrapper(part, element)) {
            part.poll();
            // The parent is read before removal, since the removed element no longer leads up the
            // tree.
            node = element.getParentNode();
            part.remove(element);
        }
    }

    /** Drops the whitespace kept before a removed inline element. */
    static void removeWithLeadingSpace(WordTree part, Element removed) {
        // Only a blank text node directly before is removed; non-blank text stays.
        if (removed.getPreviousSibling() instanceof Text text && text.getData().isBlank())
            part.remove(text);
        part.remove(removed);
    }

    /** A wrapper with property children only is an emptied content control. */
    private static boolean isEmptyWrapper(WordTree part, Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            part.poll();
            // Non-element children are ignored. Only an element outside the property tags keeps
            // the wrapper.
            if (child instanceof Element childElement && !wrapperPropertyTags.contains(childElement.getLocalName()))
                return false;
        }
        return true;
    }

    /** Counts named descendants, looking through content controls. */
    static int countNamed(WordTree part, Element scope, String name) {
        int count = 0;
        // Descends only into wrappers. A matching child is counted, but its own children are not
        // searched.
        for (Element child : part.childElements(scope))
            if (WordTree.isNamed(child, name))
                count++;
            else if (wrapperTags.contains(child.getLocalName()))
                count += countNamed(part, child, name);
        return count;
    }

    /** Whether only content-control wrappers lie between the element and the ancestor. */
    static boolean isInsideWrapper(Element element, Element ancestor) {
        Node current = element.getParentNode();
        // If the ancestor is not above the element, the walk meets a non-wrapper or the document
        // node and returns false.
        while (current != ancestor)
            if (current instanceof Element parent && wrapperTags.contains(parent.getLocalName()))
                current = parent.getParentNode();
            else
                return false;
        return true;
    }

    /** Whether the deepest trailing element content ends in a paragraph. */
    static boolean endsWithParagraph(WordTree part, Element container) {
        List<Element> children = part.childElements(container);
        // Scans from the last child back, skipping markers and sectPr; the first other element
        // decides. An sdt is judged by its sdtContent and a customXml by its own children. An
        // empty container gives false.
        for (int i = children.size() - 1; i >= 0; i--) {
            Element child = children.get(i);
            if (WordTree.isNamed(child, "p"))
                return true;
            if (WordTree.isNamed(child, "sdt"))
                return part.findChild(child, "sdtContent")
                        .filter(content -> endsWithParagraph(part, content))
                        .isPresent();
            if (WordTree.isNamed(child, "customXml"))
                return endsWithParagraph(part, child);
            if (!ContentEmptiness.isMarker(child) && !WordTree.isNamed(child, "sectPr"))
                return false;
        }
        return false;
    }
}
