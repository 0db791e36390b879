package ai.fenvavio.documents.internal.docx.layout;

import ai.fenvavio.documents.internal.docx.shared.Units;
import ai.fenvavio.documents.internal.docx.shared.Namespaces;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.StateKey;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Tracks the size - extent - of a drawing across a drawing frame.
 *
 * <p>Drawing extents come either from a dedicated {@code wp:extent} element or from
 * a {@code style} attribute found on shapes.</p>
 *
 * <p>Several frames may be open at once - the innermost wins.</p>
 */
final class DrawingExtents {

    record Extent(OptionalInt width, OptionalInt height) {
        static Extent empty() {
            return new Extent(OptionalInt.empty(), OptionalInt.empty());
        }
    }

    private static final QName EXTENT =
            new QName("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "extent");

    private static final QName CX_NAME = new QName("cx");
    private static final QName CY_NAME = new QName("cy");
    private static final QName STYLE_NAME = new QName("style");

    /**
     * The unsized shape name is left out, so its style never overwrites an extent read earlier in
     * the frame.
     */
    private static final Set<QName> SIZED_ELEMENTS = Namespaces.vmlShapeNames.stream()
            .filter(name -> !name.equals(Namespaces.vmlGroupName))
            .collect(Collectors.toUnmodifiableSet());

    private static final char STYLE_SEPARATOR = ';';
    private static final char KEY_SEPARATOR = ':';

    private static final StateKey<Deque<FrameState>> DRAWING_FRAMES_KEY =
            StateKey.of("open drawing frames");

    private static final class FrameState {
        private Extent extent = Extent.empty();
    }

    private DrawingExtents() {
    }

    /**
     * Pushes a fresh frame whose extent stays empty until a size element is read inside it.
     */
    static void openFrame(ConversionContext context) {
        frames(context).push(new FrameState());
    }

    /**
     * Closing with no open frame is ignored, so an unbalanced close never throws.
     */
    static void closeFrame(ConversionContext context) {
        Deque<FrameState> frames = frames(context);
        if (!frames.isEmpty()) {
            frames.pop();
        }
    }

    /**
     * Writes into the innermost open frame; with no frame open the result lands in a throwaway
     * state and is lost.
     */
    static void readSize(ElementInfo element, ConversionContext context) {
        FrameState frame = topFrame(context);
        if (element.qualifiedName().equals(EXTENT)) {
            frame.extent = new Extent(
                    Units.emuToThousandths(element.attributeValue(CX_NAME)),
                    Units.emuToThousandths(element.attributeValue(CY_NAME)));
        } else if (SIZED_ELEMENTS.contains(element.qualifiedName())) {
            // A missing style attribute counts as an empty style, so both dimensions come back
            // empty.
            String style = element.attributeValue(STYLE_NAME).orElse("");
            frame.extent = new Extent(
                    findStyleDimension(style, "width"),
                    findStyleDimension(style, "height"));
        }
    }

    /**
     * The current frame's extent - empty until it was read.
     */
    static Extent currentExtent(ConversionContext context) {
        return topFrame(context).extent;
    }

    /**
     * With no frame open this returns a new empty state rather than null, so callers never need a
     * check.
     */
    private static FrameState topFrame(ConversionContext context) {
        FrameState frame = frames(context).peek();
        return frame != null ? frame : new FrameState();
    }

    private static Deque<FrameState> frames(ConversionContext context) {
        return context.getOrCreateState(DRAWING_FRAMES_KEY, ArrayDeque::new);
    }

    /**
     * Iterates the {@code ;}-separated properties of a style attribute and returns the value of
     * {@code dimension} ("width" or "height").
     */
    private static OptionalInt findStyleDimension(String style, String dimension) {
        // Example: for "position:absolute; width:72pt;height:1in" and "width", the scan skips the
        // first property and hands " 72pt" to Units.parseUnitToThousandths. The first matching key wins.
        for (int start = 0; start < style.length(); ) {
            int end = style.indexOf(STYLE_SEPARATOR, start);
            String property = style.substring(start, end < 0 ? style.length() : end);
            int keyEnd = property.indexOf(KEY_SEPARATOR);
            // keyEnd > 0 skips properties with no key or an empty key; the key is stripped but
            // matched case-sensitively.
            if (keyEnd > 0 && property.substring(0, keyEnd).strip().equals(dimension)) {
                return Units.parseUnitToThousandths(property.substring(keyEnd + 1));
            }
            // Without a further separator the loop ends after the last property.
            start = end < 0 ? style.length() : end + 1;
        }
        return OptionalInt.empty();
    }
}
