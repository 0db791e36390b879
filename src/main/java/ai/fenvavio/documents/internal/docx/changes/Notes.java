package ai.fenvavio.documents.internal.docx.changes;

import org.w3c.dom.Element;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The footnotes and endnotes the stories refer to, and the removal of notes no longer referred to. */
final class Notes {

    private Notes() {
    }

    /** The ids of the footnotes and endnotes the stories refer to. */
    record References(Set<String> footnotes, Set<String> endnotes) {
        /**
         * Copies keep the references fixed once collected.
         */
        References {
            footnotes = Set.copyOf(footnotes);
            endnotes = Set.copyOf(endnotes);
        }
    }

    /**
     * Footnote and endnote ids are kept apart, so the same id in both kinds does not mix.
     */
    static References collect(List<WordTree> stories) {
        Set<String> footnotes = new HashSet<>();
        Set<String> endnotes = new HashSet<>();
        for (WordTree story : stories) {
            story.findByName("footnoteReference").forEach(reference -> footnotes.add(WordTree.getAttribute(reference, "id")));
            story.findByName("endnoteReference").forEach(reference -> endnotes.add(WordTree.getAttribute(reference, "id")));
        }
        return new References(footnotes, endnotes);
    }

    /**
     * Removes the notes referred to before and not after; notes never referred to, such as the
     * separators, stay.
     *
     * @return how many notes were removed
     */
    static int removeOrphans(List<WordTree> noteParts, References before, References after) {
        int removed = 0;
        for (WordTree part : noteParts) {
            removed += removeOrphans(part, "footnote", before.footnotes(), after.footnotes());
            removed += removeOrphans(part, "endnote", before.endnotes(), after.endnotes());
        }
        return removed;
    }

    private static int removeOrphans(WordTree part, String noteName, Set<String> before, Set<String> after) {
        int removed = 0;
        // Only the root's direct children are taken as notes.
        for (Element note : part.childElements(part.getRootElement())) {
            String id = WordTree.getAttribute(note, "id");
            // The name check keeps footnote ids from removing endnotes in the same part, and the
            // other way round.
            if (WordTree.isNamed(note, noteName) && before.contains(id) && !after.contains(id)) {
                part.remove(note);
                removed++;
            }
        }
        return removed;
    }
}
