package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.look.Notes;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Footnote and endnote labels.
 *
 * <p>Each kind is its own series, counted in the order the notes are listed:
 * footnotes as 1, 2, 3, endnotes as lower-case Roman numerals. A label is kept
 * under the block and position of the note's mark, and under the note's first
 * block.</p>
 */
public final class NoteNumbering {

    /** A label and the position of its mark in the block. */
    public record MarkLabel(int position, String text) {

    }

    /** The labels of the marks in each block, in the order they stand. */
    private final Map<Integer, List<MarkLabel>> labelsByParagraph =
        new HashMap<>();

    /** The label of every note under its first block. */
    private final Map<Integer, String> labelsByMark = new HashMap<>();

    public NoteNumbering(DocumentModel document) {
        int footnote = 0;
        int endnote = 0;

        for (Notes.Note note : document.getLook().getNotes().notes()) {
            // Notes with a custom mark get no number.
            if (note.customMark()) {
                continue;
            }

            String label;
            // The series is picked by the kind of the note's first block, so a footnote and an
            // endnote can both be labelled "1" and "i".
            if (document.getBlock(note.blocks().start()).getKind() ==
                BlockKind.ENDNOTE
            ) {
                endnote++;
                label = toRoman(endnote);
            } else {
                footnote++;
                label = String.valueOf(footnote);
            }

            // The mark's start is used as the block key and its end as the position within that
            // block.
            labelsByParagraph
                .computeIfAbsent(note.mark().blockOrdinal(), k -> new ArrayList<>())
                .add(new MarkLabel(note.mark().index(), label));
            // A later note starting at the same block overwrites the earlier label.
            labelsByMark.put(note.blocks().start(), label);
        }

        // The sort is stable, so marks at the same position keep the order they were listed in.
        labelsByParagraph.values().forEach(list ->
            list.sort((a, b) -> Integer.compare(a.position(), b.position()))
        );
    }

    /** The labels of a paragraph, in the order they stand in it. */
    public List<MarkLabel> labelsFor(int blockIndex) {
        return List.copyOf(labelsByParagraph.getOrDefault(blockIndex, List.of()));
    }

    /** The label of the note that starts at this block. */
    public Optional<String> labelFor(int noteIndex) {
        return Optional.ofNullable(labelsByMark.get(noteIndex));
    }

    private static final int[] ROMAN_VALUES = {
        1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1
    };

    private static final String[] ROMAN_SYMBOLS = {
        "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"
    };

    /**
     * Greedy subtraction, largest value first. For example, 14 gives "x", then "iv", so "xiv". A
     * value of 0 or less gives an empty string.
     */
    static String toRoman(int value) {
        StringBuilder out = new StringBuilder();
        int rest = value;
        for (int i = 0; i < ROMAN_VALUES.length; i++) {
            while (rest >= ROMAN_VALUES[i]) {
                out.append(ROMAN_SYMBOLS[i]);
                rest -= ROMAN_VALUES[i];
            }
        }
        return out.toString();
    }
}
