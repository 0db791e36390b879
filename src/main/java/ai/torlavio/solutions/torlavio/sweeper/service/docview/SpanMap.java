package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.look.BlockSpan;
import ai.fenvavio.documents.look.DocumentLook;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps every block inside a note, text box or comment span to the first block
 * of the innermost span that holds it.
 */
final class SpanMap {

    private SpanMap() {
    }

    static Map<Integer, Integer> buildRangeMap(DocumentLook look) {
        // Widest spans first, so that inner spans overwrite them.
        List<BlockSpan> spans = new ArrayList<>();
        look.getNotes().notes().forEach(note -> spans.add(note.blocks()));
        look.getTextBoxes().textBoxes().forEach(box -> spans.add(box.blocks()));
        look.getComments().comments().forEach(box -> spans.add(box.blocks()));
        // Spans are ordered by end minus start, widest first. Spans of equal width keep their
        // listed order, so the later one wins where they meet.
        spans.sort(Comparator.comparingInt((BlockSpan span) -> span.end() - span.start()).reversed());

        Map<Integer, Integer> generation = new HashMap<>();
        for (BlockSpan span : spans) {
            // The end is inclusive, so a span from 3 to 5 maps blocks 3, 4 and 5 to block 3.
            for (int index = span.start(); index <= span.end(); index++) {
                generation.put(index, span.start());
            }
        }

        return generation;
    }
}
