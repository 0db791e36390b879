package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.DocumentModel.OrdinalRange;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Sudaro blokų intervalus tarp dviejų pozicijų ir pavieniams blokams.
 */
final class SpanBuilder {

    private SpanBuilder() {}

    /**
     * Intervalai nuo pradžios pozicijos iki pabaigos pozicijos ir visi pavieniai blokai,
     * nesutampantys su pozicijų blokais.
     *
     * @param before pradžios pozicija
     * @param fetched pavienių blokų indeksai
     * @param after pabaigos pozicija
     * @return intervalų sąrašas
     */
    static List<OrdinalRange> spanBlocks(
            Optional<BlockRef> before, List<Integer> fetched, Optional<BlockRef> after) {
        // When both positions are in one block, only the range between their offsets is used.
        if (before.isPresent()
                && after.isPresent()
                && before.get().ordinal() == after.get().ordinal()) {
            return spanBetween(before.get(), fetched, after.get());
        }
        List<OrdinalRange> ranges = new ArrayList<>();
        // The start block is covered from the start offset onward.
        before.ifPresent(ref -> ranges.add(OrdinalRange.of(ref.ordinal(), ref.offset())));
        addIdMarks(fetched, before, after, ranges);
        // The end block is covered from offset 0 up to the end offset.
        after.ifPresent(ref -> ranges.add(new OrdinalRange(ref.ordinal(), new Range(0, ref.offset()))));
        return ranges;
    }

    private static List<OrdinalRange> spanBetween(
            BlockRef before, List<Integer> fetched, BlockRef after) {
        List<OrdinalRange> ranges = new ArrayList<>();
        // Equal or reversed offsets give no range. For example, offsets 3 and 7 give Range(3, 7),
        // while 7 and 3 give nothing.
        if (after.offset() > before.offset()) {
            ranges.add(new OrdinalRange(before.ordinal(), spanOf(before, after)));
        }
        addIdMarks(fetched, Optional.of(before), Optional.of(after), ranges);
        return ranges;
    }

    private static void addIdMarks(
            List<Integer> fetched,
            Optional<BlockRef> before,
            Optional<BlockRef> after,
            List<OrdinalRange> ranges) {
        for (int orderIndex : fetched) {
            // The blocks of the start and end positions are skipped because their partial ranges
            // already cover them.
            if (missingFrom(orderIndex, before) && missingFrom(orderIndex, after)) {
                ranges.add(OrdinalRange.of(orderIndex, 0));
            }
        }
    }

    /** Intervalas tarp dviejų pozicijų tame pačiame bloke. */
    static Range spanOf(BlockRef first, BlockRef last) {
        return new Range(first.offset(), last.offset());
    }

    private static boolean missingFrom(int orderIndex, Optional<BlockRef> point) {
        return point.filter(ref -> ref.ordinal() == orderIndex).isEmpty();
    }
}
