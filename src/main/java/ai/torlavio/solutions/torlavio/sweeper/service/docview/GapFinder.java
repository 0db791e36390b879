package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * The non-blank passages of a block's range that the block does not report as
 * inside and that no field of the block covers.
 */
final class GapFinder {

    private GapFinder() {
    }

    static List<HitAddress> findGaps(
        Block block,
        Range range,
        PageFieldIndex fields
    ) {
        List<Range> consumed = fields.rangesOn(block.getIndex());
        List<HitAddress> result = new ArrayList<>();

        int gapStart = -1;
        // The loop runs to range.end() inclusive; that extra pass is never free, so a gap still
        // open at the end gets closed.
        for (int offset = range.start(); offset <= range.end(); offset++) {
            // One sentinel position closes the last gap.
            boolean free = offset < range.end()
                && !block.isInside(new Range.Offset(offset))
                && !isCovered(consumed, offset);

            if (free && gapStart < 0) {
                gapStart = offset;
            } else if (!free && gapStart >= 0) {
                Range gap = new Range(gapStart, offset);
                // Gaps holding only blank text are dropped, but they still end the run.
                if (!isBlank(block.substring(gap))) {
                    result.add(HitAddress.of(block, gap));
                }
                gapStart = -1;
            }
        }

        return result;
    }

    /** True when the text holds only whitespace or space characters. */
    private static boolean isBlank(String text) {
        return text.chars().allMatch(
            c -> Character.isWhitespace(c) || Character.isSpaceChar(c)
        );
    }

    private static boolean isCovered(List<Range> ranges, int offset) {
        for (Range range : ranges) {
            // Ranges are half-open, so an offset at a range's end is not covered.
            if (range.start() <= offset && offset < range.end()) {
                return true;
            }
        }
        return false;
    }
}
