/*
 * Records text boxes while a part is read. apply pushes a pending entry holding the current anchor
 * block, the block count, the drawing extent and whether recording is enabled. beforeElement pops
 * that entry, so the two calls must pair up like a stack, which lets nested boxes work. If blocks
 * were added, it records a box that spans from the first text-box block to the last block. The
 * per-part collector is also a before-hook whose run sorts the collected boxes by their first
 * block and adds them to the model's look.
 */
package ai.fenvavio.documents.internal.docx.layout;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.ItemBlocks;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.ElementPlacement;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.look.BlockSpan;
import ai.fenvavio.documents.look.Point;
import ai.fenvavio.documents.look.TextBoxes;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.SilentExit;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Text boxes ({@code txbxContent}): a box is recorded into the model when its content element closes.
 */
public final class TextBoxContent implements ElementHandler {

    /** The box-content element name. */
    public static final QName TEXT_BOX_NAME = WordNames.wordQName("txbxContent");

    /** The block kinds searched for the box's first block. */
    private static final Set<BlockKind> TEXT_BOX_KINDS = Set.of(BlockKind.TEXT_BOX);

    /**
     * One collector per part, created on first use through getOrCreateState.
     */
    private final StateKey<BoxCollector> textBoxesKey = StateKey.of("text boxes of the part");

    /** A box content scope pending its close. */
    private record PendingBox(
            Optional<BlockRef> anchor, int depth, DrawingExtents.Extent position, boolean enabled) {
    }

    /** Per-part collection of the boxes; adds them to the model sorted by their first block. */
    private static final class BoxCollector implements ConversionContext.BeforeHook {
        private final Deque<PendingBox> pending = new ArrayDeque<>();
        private final List<TextBoxes.TextBox> boxes = new ArrayList<>();

        @Override
        public void run(ConversionContext context) {
            // Sorted by the first block index; List.sort is stable, so boxes with the same start
            // keep the order they were collected in.
            boxes.sort(Comparator.comparingInt(box -> box.blocks().start()));
            boxes.forEach(context.currentModel().getLookBuilder()::addTextBox);
        }
    }

    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        // Read before setPlacement replaces the placement; boxes opened inside a placement that
        // has copies are popped later but never recorded.
        boolean enabled = !context.currentPlacement().hasCopies();
        context.setPlacement(ElementPlacement.ofKind(BlockKind.TEXT_BOX));
        // The block count at open is the index of the first block that can be added inside the
        // box.
        collectorFor(context).pending.push(new PendingBox(context.currentModel().currentBlock(),
                context.currentModel().getBlockCount(),
                DrawingExtents.currentExtent(context), enabled));
    }

    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        BoxCollector collector = collectorFor(context);
        PendingBox pending = collector.pending.pop();
        int last = context.currentModel().getBlockCount() - 1;
        // A disabled box is dropped without a silent exit.
        if (!pending.enabled()) {
            return;
        }
        // For example, if the box opens at block count 7 and the count is still 7 when it closes,
        // last is 6, which is less than 7, so the box is skipped.
        if (pending.anchor().isEmpty() || last < pending.depth()) {
            // no anchor, or no text unit was added inside the box
            context.exitSilently(SilentExit.ELEMENT_SKIPPED);
            return;
        }
        // Looks for the first TEXT_BOX block from the box's starting index onward.
        OptionalInt content = ItemBlocks.firstBlockOfKind(
                context.currentModel(), pending.depth(), TEXT_BOX_KINDS);
        if (content.isEmpty()) {
            context.exitSilently(SilentExit.ELEMENT_SKIPPED);
            return;
        }
        BlockRef anchor = pending.anchor().get();
        // The anchor block's ordinal and offset give the box's point; the span runs from the first
        // text-box block to the last block added.
        collector.boxes.add(new TextBoxes.TextBox(new Point(anchor.ordinal(), anchor.offset()),
                new BlockSpan(content.getAsInt(), last),
                pending.position().width(), pending.position().height()));
    }

    private BoxCollector collectorFor(ConversionContext context) {
        return context.getOrCreateState(textBoxesKey, BoxCollector::new);
    }

}
