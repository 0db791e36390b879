package ai.fenvavio.documents.internal.docx.refusal;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.CopyGroup;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.ElementPlacement;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.formats.ooxml.OoxmlReadRefusal;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.SilentExit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.Optional;
import java.util.function.ToIntFunction;

import javax.xml.namespace.QName;

/**
 * Filters {@code mc:AlternateContent} while copying the DOCX part.
 *
 * <p>At a {@code mc:AlternateContent} element the filter opens a
 * {@linkplain CopyGroup copy group} keyed to that occurrence. The element's
 * children are placed into numbered copies of that group; an {@code mc:} element
 * outside any {@code mc:AlternateContent} is skipped.
 */
public final class AlternateContentFilter implements ElementHandler {
    /**
     * The markup-compatibility namespace; all three names below are matched by both namespace and
     * local name.
     */
    private static final String COMPATIBILITY_NS = "http://schemas.openxmlformats.org/markup-compatibility/2006";

    /** Qualified name of the {@code mc:AlternateContent} wrapper element. */
    public static final QName ALTERNATE_CONTENT = new QName(COMPATIBILITY_NS, "AlternateContent");

    /** Qualified name of the {@code mc:Choice} element. */
    public static final QName CHOICE = new QName(COMPATIBILITY_NS, "Choice");

    /** Qualified name of the {@code mc:Fallback} element. */
    public static final QName FALLBACK = new QName(COMPATIBILITY_NS, "Fallback");

    private final ToIntFunction<ConversionContext> positionFunction;
    private final StateKey<AlternateContentState> stateKey = StateKey.of("alternate content of the part");

    /** Per-{@code mc:AlternateContent} bookkeeping: the group key and the children seen so far. */
    private static final class AlternateContentFrame {
        private final String key;
        private int count;

        AlternateContentFrame(String key) {
            this.key = key;
        }
    }

    /**
     * Model state at the start of a later copy, compared with the state at its end.
     *
     * @param depth    the model's depth at the start
     * @param position the position at the start
     * @param marker   the model's marker at the start
     */
    private record ChoiceState(int depth, int position, Optional<BlockRef> marker) {
    }

    private static final class AlternateContentState {
        private final Deque<AlternateContentFrame> frames = new ArrayDeque<>();
        private final Deque<ChoiceState> choices = new ArrayDeque<>();
    }

    /**
     * Creates the filter.
     *
     * @param leavingWithEarlierLinks supplies a position of the conversion context,
     *                                compared at the start and end of a copy
     */
    public AlternateContentFilter(ToIntFunction<ConversionContext> leavingWithEarlierLinks) {
        this.positionFunction = Objects.requireNonNull(leavingWithEarlierLinks, "leavingWithEarlierLinks");
    }

    @Override
    public boolean matches(ElementInfo el) {
        return true;
    }

    @Override
    public void apply(ElementInfo el, ConversionContext ctx) {
        AlternateContentState state = stateOf(ctx);
        if (el.qualifiedName().equals(ALTERNATE_CONTENT)) {
            // The key joins the element's value and its position, so two mc:AlternateContent
            // occurrences never share a copy group. Pushing a frame makes children attach to the
            // innermost open wrapper.
            state.frames.push(new AlternateContentFrame(el.value() + '#' + el.position()));
            return;
        }
        if (state.frames.isEmpty()) { // an mc: element outside any mc:AlternateContent is bare markup
            ctx.exitSilently(SilentExit.ELEMENT_SKIPPED);
            return;
        }
        AlternateContentFrame frame = state.frames.peek();
        // Children are numbered in the order they are seen. The number is shifted by one when the
        // current placement already has copies. With no copies, the first child gets 0 and the
        // second gets 1. Under existing copies, the first child already gets 1.
        int index = frame.count++ + (ctx.currentPlacement().hasCopies() ? 1 : 0);
        ctx.setPlacement(ElementPlacement.ofGroup(new CopyGroup(frame.key, index)));
        // Only later copies (index above 0) record a starting state, so the first copy is never
        // verified.
        if (index > 0) {
            // The depth, position and marker are taken before the copy's content is converted.
            // These are the baseline that verifyChoice compares against at the copy's end.
            state.choices.push(new ChoiceState(ctx.currentModel().getBlockCount(), positionFunction.applyAsInt(ctx),
                    ctx.currentModel().currentBlock()));
        }
    }

    @Override
    public void beforeElement(ElementInfo el, ConversionContext ctx) {
        AlternateContentState state = stateOf(ctx);
        // Popping on the wrapper drops its frame, so later children count against the enclosing
        // wrapper again.
        if (el.qualifiedName().equals(ALTERNATE_CONTENT)) {
            state.frames.pop();
        } else if (ctx.currentPlacement().hasCopies() && !state.choices.isEmpty()) {
            // The most recent start is popped, so nested copies are paired last-in, first-out.
            verifyChoice(state.choices.pop(), ctx);
        }
    }

    /**
     * Refuses the document when, since the start of the copy, the marker advanced
     * within the same block or the depth grew by more than the position.
     */
    private void verifyChoice(ChoiceState choice, ConversionContext ctx) {
        Optional<BlockRef> current = ctx.currentModel().currentBlock();
        // This is 1 only when both markers exist, sit in the same block ordinal, and the offset
        // grew. Ordinal 3 offset 5 to ordinal 3 offset 9 crosses. Ordinal 3 to ordinal 4 does not.
        int markerCrossed = current.isPresent() && choice.marker().isPresent()
                && current.get().ordinal() == choice.marker().get().ordinal()
                && current.get().offset() > choice.marker().get().offset() ? 1 : 0;
        int depthChange = ctx.currentModel().getBlockCount() - choice.depth();
        int positionChange = positionFunction.applyAsInt(ctx) - choice.position();
        // For example, depth going from 2 to 5 (+3) while position moves by 1 is refused. Depth +1
        // with position +1 passes.
        if (markerCrossed != 0 || depthChange > positionChange) {
            ctx.reportRefusal(OoxmlReadRefusal.ALTERNATE_CONTENT);
        }
    }

    private AlternateContentState stateOf(ConversionContext ctx) {
        // The state lives in the context and is created on first use, so frames and choices
        // persist across elements of the conversion.
        return ctx.getOrCreateState(stateKey, AlternateContentState::new);
    }
}
