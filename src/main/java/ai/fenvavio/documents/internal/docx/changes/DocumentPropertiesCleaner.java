/*
 * Removes revision traces from the package's metadata parts. stripRevisionSettings clears the
 * trackRevisions flag and tracked-changes protection from each settings part. stripProperties
 * drops the statistics elements from extended properties, prunes the HLinks vector through a
 * predicate supplied by the caller and removes the revision element from core properties. Each
 * part is opened as a WordTree, edited in place and saved back through the shared PartWriter.
 */
package ai.fenvavio.documents.internal.docx.changes;

import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;

import ai.fenvavio.documents.format.handler.PartWriter;
import org.w3c.dom.Element;

/**
 * The revision-metadata parts: settings flags and document properties.
 */
final class DocumentPropertiesCleaner {
    private static final Set<String> statisticsTags = Set.of("Pages", "Words", "Characters",
            "CharactersWithSpaces", "Lines", "Paragraphs", "TotalTime", "Slides",
            "Notes", "HiddenSlides", "MMClips");
    /**
     * HLinks entries are read in groups of six values; index 4 of a group is taken as the address
     * and index 5 as the text handed to the predicate.
     */
    private static final int hlinkStride = 6;
    private static final int hlinkAddressIndex = 4;
    private static final int hlinkTextIndex = 5;

    private final PartWriter opc;

    DocumentPropertiesCleaner(PartWriter opc) {
        this.opc = opc;
    }

    /** Drops the tracked-changes flags from the settings part. */
    void stripRevisionSettings() {
        // Each part name returned for the settings content type is opened, edited and saved
        // separately.
        for (String partName : opc.relationshipIds("application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml")) {
            WordTree tree = WordTree.open(opc, partName);
            for (Element child : tree.childElements(tree.getRootElement())) {
                boolean trackRevisions = WordTree.isNamed(child, "trackRevisions");
                // Document protection goes only when its edit mode is trackedChanges; protection
                // in any other mode is left in place.
                boolean trackedChanges = WordTree.isNamed(child, "documentProtection")
                        && "trackedChanges".equals(WordTree.getAttribute(child, "edit"));
                if (trackRevisions || trackedChanges)
                    tree.remove(child);
            }
            tree.save();
        }
    }

    /** Drops the statistics and the revision number and filters the hyperlink list. */
    void stripProperties(BiPredicate<String, String> hyperlinkKept) {
        // The predicate receives an address and a text and returns true for entries to keep.
        for (String partName : opc.relationshipIds("application/vnd.openxmlformats-officedocument.extended-properties+xml")) {
            WordTree tree = WordTree.open(opc, partName);
            for (Element child : tree.childElements(tree.getRootElement())) {
                // Only children in the extended-properties namespace are touched, so same-named
                // elements from other namespaces stay.
                boolean unchanged = "http://schemas.openxmlformats.org/officeDocument/2006/extended-properties"
                        .equals(child.getNamespaceURI());
                if (unchanged && statisticsTags.contains(child.getLocalName()))
                    tree.remove(child);
                else if (unchanged && "HLinks".equals(child.getLocalName()))
                    filterHyperlinkVector(tree, child, hyperlinkKept);
            }
            tree.save();
        }
        // In core properties only the revision element is removed; the other metadata is left as
        // it is.
        for (String partName : opc.relationshipIds("application/vnd.openxmlformats-package.core-properties+xml")) {
            WordTree tree = WordTree.open(opc, partName);
            tree.findByQualifiedName("http://schemas.openxmlformats.org/package/2006/metadata/core-properties",
                    "revision").forEach(tree::remove);
            tree.save();
        }
    }

    private static void filterHyperlinkVector(WordTree tree, Element links, BiPredicate<String, String> hyperlinkKept) {
        for (Element vector : tree.findByQualifiedName(
                "http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes", "vector")) {
            // Only vectors that are direct children of this HLinks element are filtered.
            if (vector.getParentNode() != links)
                continue;
            List<Element> values = tree.childElements(vector);
            // The bound i + 6 <= size skips a trailing partial group: 14 values give groups at 0
            // and 6 and leave the last 2 unread. Indexes refer to the list read before any
            // removal.
            for (int i = 0; i + hlinkStride <= values.size(); i += hlinkStride) {
                Element address = values.get(i + hlinkAddressIndex);
                Element text = values.get(i + hlinkTextIndex);
                if (!hyperlinkKept.test(address.getTextContent(), text.getTextContent()))
                    values.subList(i, i + hlinkStride).forEach(tree::remove);
            }
            // The size is recounted from the tree after the removals so the attribute matches the
            // kept values; with none left the whole HLinks element is removed.
            int size = tree.childElements(vector).size();
            vector.setAttribute("size", Integer.toString(size));
            if (size == 0)
                tree.remove(links);
        }
    }
}
