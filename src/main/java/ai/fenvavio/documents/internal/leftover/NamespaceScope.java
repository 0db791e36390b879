package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.internal.xml.XmlStreamUtil;
import ai.fenvavio.documents.internal.xml.XmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.stream.XMLStreamReader;

/** Tracks the namespace bindings of copied elements so a start tag written inside them still declares them. */
final class NamespaceScope {

    /**
     * Depths are limited to 256; a deeper element cannot be indexed here.
     */
    private final boolean[] activeDepths = new boolean[257];
    private final List<NamespaceBinding> bindings = new ArrayList<>();

    private record NamespaceBinding(String prefix, String uri, int depth) {}

    /** Clears the mark at this depth. */
    void deactivate(int depth) {
        // Called on every start tag so that a stale mark from an earlier sibling at this depth is
        // cleared.
        activeDepths[depth] = false;
    }

    /** Marks the element at this depth as copied, with the bindings it declares. */
    void activate(XMLStreamReader reader, int depth) {
        activeDepths[depth] = true;
        for (var i = 0; i < reader.getNamespaceCount(); i++) {
            var uri = reader.getNamespaceURI(i);
            // A null URI is stored as an empty string.
            bindings.add(new NamespaceBinding(reader.getNamespacePrefix(i), uri == null ? "" : uri, depth));
        }
    }

    /** Whether the element at this depth is marked as copied. */
    boolean isActive(int depth) {
        return activeDepths[depth];
    }

    /** Releases the bindings of an element popped off the stack. */
    void removeBindings(int depth) {
        bindings.removeIf(binding -> binding.depth() == depth);
    }

    /**
     * Declares on the current start tag the bindings of the marked ancestors directly above it
     * that it does not declare itself.
     *
     * @throws java.io.IOException if the bindings cannot be written.
     */
    void restoreBindings(XMLStreamReader reader, int depth, XmlWriter writer)
            throws IOException {
        var declared = new HashSet<String>();
        for (var i = 0; i < reader.getNamespaceCount(); i++) {
            declared.add(XmlStreamUtil.namespaceAttributeName(reader.getNamespacePrefix(i)));
        }
        // Find the nearest ancestor that is not marked.
        var highestActiveParent = depth - 1;
        // Only the run of marked ancestors directly above this tag counts; bindings at or above
        // the first unmarked one were written by an edited tag.
        while (highestActiveParent > 0 && activeDepths[highestActiveParent]) {
            highestActiveParent--;
        }
        for (var i = bindings.size() - 1; i >= 0; i--) {
            var binding = bindings.get(i); // newest first, so the innermost prefix wins
            if (binding.depth() > highestActiveParent
                    && declared.add(XmlStreamUtil.namespaceAttributeName(binding.prefix()))) {
                writer.writeAttribute(
                        XmlStreamUtil.namespaceAttributeName(binding.prefix()), binding.uri());
            }
        }
    }
}
