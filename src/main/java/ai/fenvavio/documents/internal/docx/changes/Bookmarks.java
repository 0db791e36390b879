package ai.fenvavio.documents.internal.docx.changes;

import ai.fenvavio.documents.format.handler.PartWriter;

import org.w3c.dom.Element;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The bookmarks of the stories. A bookmark whose start went with an accepted deletion leaves
 * its end behind, which is removed.
 */
final class Bookmarks {

    private Bookmarks() {
    }

    /** The bookmark ids and names of each story, taken before accepting. */
    record Snapshot(Map<String, Map<String, String>> namesByIdByPart) {

        /**
         * Keyed by part name in story order. An id repeated within a part keeps the name of its
         * last start.
         */
        static Snapshot of(Collection<WordTree> stories) {
            Map<String, Map<String, String>> byPart = new LinkedHashMap<>();
            for (WordTree story : stories) {
                Map<String, String> names = new LinkedHashMap<>();
                story.findByName("bookmarkStart").forEach(start ->
                        names.put(WordTree.getAttribute(start, "id"), WordTree.getAttribute(start, "name")));
                byPart.put(story.getPartName(), names);
            }
            return new Snapshot(byPart);
        }
    }

    /** The names of the bookmarks the stories hold. */
    static Set<String> names(Collection<WordTree> stories) {
        // Names only, so a name present in any story counts for all of them.
        Set<String> names = new HashSet<>();
        stories.forEach(story -> story.findByName("bookmarkStart")
                .forEach(start -> names.add(WordTree.getAttribute(start, "name"))));
        return names;
    }

    /** Removes the ends of the bookmarks that were there before and are gone now. */
    static void update(PartWriter writer, Snapshot before, Set<String> present) {
        before.namesByIdByPart().forEach((partName, namesById) -> {
            Set<String> lostIds = new HashSet<>();
            namesById.forEach((id, name) -> {
                if (!present.contains(name)) {
                    lostIds.add(id);
                }
            });
            // Parts where nothing was lost, or that are no longer in the package, are neither
            // opened nor rewritten.
            if (lostIds.isEmpty() || !writer.listPartNames().contains(partName)) {
                return;
            }
            WordTree story = WordTree.open(writer, partName);
            // Ends are matched by id, as a bookmarkEnd carries no name.
            for (Element end : story.findByName("bookmarkEnd")) {
                if (lostIds.contains(WordTree.getAttribute(end, "id"))) {
                    story.remove(end);
                }
            }
            // Saved whenever the part lost a bookmark, even if no end matched.
            story.save();
        });
    }
}
