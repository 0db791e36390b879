package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.plan.MaskPlan;

/**
 * The text the save writes for a block, and the mapping between offsets in it
 * and offsets in the block.
 *
 * <p><b>The offsets are mapped in order.</b> Masks are written left to right,
 * so an offset outside a mask moves by the growth of the masks ahead of it,
 * and the other direction is the same work backwards.</p>
 */
public record PreviewBlock(
    String text,
    List<Mask> masks,
    /** False where its masks cannot be placed. */
    boolean placed
) {

    private static final Logger log = LoggerFactory.getLogger(PreviewBlock.class);

    /**
     * One masked range on both sides.
     *
     * @param source where the mask stands in the block's text.
     * @param target where it stands in the saved text.
     */
    public record Mask(Range source, Range target) {

    }

    public PreviewBlock {
        masks = List.copyOf(masks);
    }

    public Optional<Range> sourceRangeAt(int offset) {
        // Unplaced blocks map nothing, so a click on them finds no source.
        if (placed==false) {
            return Optional.empty();
        }

        int growthBefore = 0;
        for (Mask mask : masks) {
            // Masks are in order, so the scan can stop at the first mask that starts past the
            // offset.
            if (offset < mask.target().start()){
                break;
            }
            if (offset < mask.target().end()){
                // Inside a mask maps to the whole masked source.
                return Optional.of(mask.source());
            }
            // The offset shift comes from the last mask passed, measured at its end on both sides.
            // For example, a source end of 10 and a target end of 8 move a later offset up by 2.
            growthBefore = mask.source().end() - mask.target().end();
        }

        int position = offset + growthBefore;
        return Optional.of(new Range(position, position + 1));
    }

    /** The left end stands at the beginning of its mask, the right at the end. */
    public Optional<Range> mapRange(Range source) {
        if (placed==false) {
            return Optional.empty();
        }

        int start = mapStart(source.start());
        // The end is never placed before the start, so the range is never negative.
        int end = Math.max(start, mapEnd(source.end()));

        return Optional.of(new Range(start, end));
    }

    private int mapStart(int offset) {
        int growthBefore = 0;
        for (Mask mask : masks) {
            if (offset < mask.source().start()){
                break;
            }
            if (offset < mask.source().end()){
                return mask.target().start();
            }
            growthBefore = mask.target().end() - mask.source().end();
        }

        return offset + growthBefore;
    }

    private int mapEnd(int offset) {
        int growthBefore = 0;
        for (Mask mask : masks) {
            // For the end, <= is used, so an end that touches a mask's start stays before it, and
            // an end at a mask's end maps to the mask's target end.
            if (offset <= mask.source().start()){
                break;
            }
            if (offset <= mask.source().end()){
                return mask.target().end();
            }
            growthBefore = mask.target().end() - mask.source().end();
        }

        return offset + growthBefore;
    }

    /** Matches the saved text against the plan's masks, or falls back to showing it with no masks. */
    static PreviewBlock build(Block block, MaskPlan plan, String saved) {
        List<Mask> masks = new ArrayList<>();
        String original = block.text();
        int source = 0;
        int target = 0;

        for (Range mask : plan.masksFor(block.getIndex())) {
            // Everything between masks is carried over word for word.
            int carried = mask.start() - source;
            // Text that does not match between masks means the saved text does not follow the
            // plan, and the block falls back.
            if (saved.regionMatches(target, original, source, carried) == false) {
                return fallback(block, saved);
            }
            target += carried;

            // Mask width can differ from the source width, so each target range is sized
            // separately.
            int width = placedLength(original, mask, plan.maskEnd());
            masks.add(new Mask(mask, new Range(target, target + width)));
            target += width;
            source = mask.end();
        }

        int tail = original.length() - source;
        // The saved text must end exactly where the carried tail ends; extra or missing characters
        // force the fallback.
        boolean honest = target + tail == saved.length()
            && saved.regionMatches(target, original, source, tail);

        return honest
            ? new PreviewBlock(saved, masks, true) : fallback(block, saved);
    }

    /**
     * The width a mask takes in the saved text: each grapheme, as
     * {@link BreakIterator} splits them, becomes one mask code point, while
     * blank graphemes keep their length.
     */
    private static int placedLength(String original, Range mask, int maskEnd) {
        BreakIterator glyphs = BreakIterator.getCharacterInstance();
        glyphs.setText(original);

        int width = 0;
        int position = mask.start();
        while (position < mask.end()) {
            // The step is clamped to the mask's end, so a grapheme that runs past the mask counts
            // only the part inside it.
            int next = Math.min(glyphs.following(position), mask.end());
            width += isBlankSlice(original, position, next)
                ? next - position : Character.charCount(maskEnd);
            position = next;
        }

        return width;
    }

    /** True when the slice holds only whitespace or space characters. */
    private static boolean isBlankSlice(String text, int from, int to) {
        return text.substring(from, to).codePoints().allMatch(
            point -> Character.isWhitespace(point) || Character.isSpaceChar(point)
        );
    }

    /** Shows the saved text with no masks, unplaced. */
    private static PreviewBlock fallback(Block block, String saved) {
        log.warn(
            "Podgląd shows block {} as the save writes it; its masks cannot " +
                "be placed, so it takes no click.",
            block.getIndex()
        );

        return new PreviewBlock(saved, List.of(), false);
    }

    /** Leaves the text itself out. */
    @Override
    public String toString() {
        return "PreviewBlock[length " + text.length() + ", " +
            masks.size() + " masks, placed " + placed + "]";
    }
}
