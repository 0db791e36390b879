package ai.fenvavio.documents.internal.docx.changes;

import ai.fenvavio.documents.format.handler.PartWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A part's parsed XML tree. Element walks poll the part writer at each element,
 * and the tree remembers whether it changed so only changed parts are written.
 */
final class WordTree {

    private final PartWriter part;
    private final String partName;
    private final Document document;
    private boolean changed;

    private WordTree(PartWriter part, String partName, Document document) {
        this.part = part;
        this.partName = partName;
        this.document = document;
    }

    static WordTree open(PartWriter part, String partName) {
        return new WordTree(part, partName, part.loadXml(partName));
    }

    String getPartName() { return partName; }

    Element getRootElement() { return document.getDocumentElement(); }

    Document getDocument() { return document; }

    /** Every element in tree order. */
    List<Element> getElements() {
        return collectElements(getRootElement());
    }

    /** Walks a subtree in tree order, polling the part writer at each element. */
    List<Element> collectElements(Element root) {
        List<Element> out = new ArrayList<>();
        Node node = root;
        while (node != null) {
            if (node instanceof Element element) {
                // Polled once per element, so a long walk over a large part can be stopped between
                // elements.
                part.finish();
                out.add(element);
            }
            node = nextInTree(node, root);
        }
        return out;
    }

    /** The node after {@code node} in a depth-first walk, never leaving {@code root}'s subtree. */
    static Node nextInTree(Node node, Node root) {
        // Children come before siblings, so the walk is pre-order; with no child it climbs until
        // some ancestor below root has a next sibling.
        if (node.getFirstChild() != null) return node.getFirstChild();
        // The climb stops at root, so root's own siblings are never returned and a walk started at
        // a nested element stays inside it.
        for (Node current = node; current != null && current != root;
             current = current.getParentNode()) {
            if (current.getNextSibling() != null) return current.getNextSibling();
        }
        return null;
    }

    /** Elements with this local name in the WordprocessingML namespace. */
    List<Element> findByName(String suffix) {
        // Walks the whole part on each call, so callers searching repeatedly pay for a full walk
        // each time.
        return getElements().stream().filter(e -> isNamed(e, suffix)).toList();
    }

    /** Elements with one exact local name and namespace. */
    List<Element> findByQualifiedName(String namespace, String localName) {
        return getElements().stream()
                .filter(e -> localName.equals(e.getLocalName())
                        && namespace.equals(e.getNamespaceURI()))
                .toList();
    }

    /** Detaches a node, marking the part changed so save writes it out. */
    void remove(Node node) {
        // A node with no parent is already detached; removing it again is a no-op and leaves the
        // changed flag as it was.
        if (node.getParentNode() != null) {
            node.getParentNode().removeChild(node);
            changed = true;
        }
    }

    /** Replaces an element by its children, keeping their order. */
    void unwrap(Element element) {
        Node parent = element.getParentNode();
        if (parent == null) return;
        Node after = element.getFirstChild();
        while (after != null) {
            // the next sibling is read before the move, so the children are
            // walked in order and placed where the wrapper stood
            Node next = after.getNextSibling();
            parent.insertBefore(after, element);
            after = next;
        }
        // By now the wrapper is empty, and remove sets the changed flag when it detaches it.
        remove(element);
    }

    /** Called by a pass between discoveries. */
    void poll() {
        part.finish();
    }

    /** Marks the part changed so {@link #save()} writes it out, for a caller's own edit. */
    void markChanged() { changed = true; }

    /** Writes the part back only if something changed. */
    void save() {
        // An unchanged part is never rewritten, even if its tree was read or walked.
        if (changed) part.writeXml(partName, document);
    }

    /** Whether an element has this local name in the WordprocessingML namespace. */
    static boolean isNamed(Node node, String suffix) {
        // The namespace must match as well as the local name, so an element with the same local
        // name in another namespace is not counted.
        return node instanceof Element element && suffix.equals(element.getLocalName())
                && "http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(element.getNamespaceURI());
    }

    /** An element's element children, in order. */
    List<Element> childElements(Element parent) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) {
                // Polls once per child element, as collectElements does.
                part.finish();
                children.add(element);
            }
        }
        return children;
    }

    /** An element's first element child by local name. */
    Optional<Element> findChild(Element parent, String suffix) {
        return childElements(parent).stream().filter(e -> isNamed(e, suffix)).findFirst();
    }

    /** The nearest enclosing element with this local name. */
    static Optional<Element> findAncestor(Node node, String suffix) {
        for (Node parent = node.getParentNode(); parent != null; parent = parent.getParentNode()) {
            if (isNamed(parent, suffix)) return Optional.of((Element) parent);
        }
        return Optional.empty();
    }

    /** A WordprocessingML namespaced attribute's value, or empty if it has none. */
    static String getAttribute(Element element, String suffix) {
        return element.getAttributeNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", suffix);
    }

    /** Whether a node is still part of a tree (is not a detached subtree). */
    static boolean isAttached(Node node) {
        Node root = node;
        while (root.getParentNode() != null) root = root.getParentNode();
        return root instanceof Document;
    }

    @Override
    public String toString() {
        return "WordTree[" + (changed ? "changed" : "unchanged") + "]";
    }
}
