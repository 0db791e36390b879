/*
 * Turns Word content controls into model links as elements are visited. For each sdt, apply pushes
 * a state onto a stack kept per context, and later elements update the state of the innermost open
 * control. Attribute values become stored-text or typed-value blocks through BlockPlacement, which
 * reuses an earlier block in a later copy instead of returning a fresh index. The current block
 * and block count are recorded when sdtContent is applied, and when beforeElement sees sdtContent
 * the blocks written since then become spans linked to the choice members or the date block. On
 * save, buildChange strips fullDate or applies the metadata policy.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.MetadataPolicy;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.MemberList;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.IntStream;

import javax.xml.namespace.QName;

/** Reads Word content controls ({@code sdt}): combo-box, drop-down, date and bound controls. */
public final class ContentControlHandler implements ElementHandler {
    /** Element names this handler reads. */
    public static final List<QName> CONTAINER_NAMES = List.of(
        WordNames.wordQName("sdt"),
        WordNames.wordQName("sdtContent"),
        WordNames.wordQName("comboBox"),
        WordNames.wordQName("dropDownList"),
        WordNames.wordQName("listItem"),
        WordNames.wordQName("date"),
        WordNames.wordQName("dataBinding")
    );

    private static final QName LAST_VALUE_NAME = WordNames.wordQName("lastValue");
    private static final QName DISPLAY_TEXT_NAME = WordNames.wordQName("displayText");
    private static final QName VALUE_NAME = WordNames.wordQName("value");
    private static final QName FULL_DATE_NAME = WordNames.wordQName("fullDate");

    /** Block kinds a control's span may cover. */
    private static final Set<BlockKind> SUPPORTED_BLOCKS = EnumSet.of(
        BlockKind.BODY, BlockKind.HEADER, BlockKind.FOOTER, BlockKind.FOOTNOTE,
        BlockKind.ENDNOTE, BlockKind.COMMENT, BlockKind.TEXT_BOX, BlockKind.GLOSSARY
    );

    /** An {@code sdt} can nest inside another {@code sdt}'s content. */
    private static final class ContentControlState {
        /**
         * Links this control's members under one label; the element value and position keep
         * different controls apart.
         */
        private final String label;
        /**
         * Set for comboBox and dropDownList even when no fresh lastValue block was written, so
         * closeControl can still link the declared items.
         */
        private boolean choiceSeen;
        private boolean bindingSeen;
        private boolean dateSeen;
        /** The block written for {@code lastValue}, when it was written fresh. */
        private Optional<MemberList.Member> choice = Optional.empty();
        /** Every declared item's text. */
        private final List<MemberList.Member> items = new ArrayList<>();
        /**
         * Empty when fullDate is missing or empty, or when its block was reused in a later copy;
         * the spans are then not attached.
         */
        private OptionalInt dateIndex = OptionalInt.empty();
        /** The last block when the content opened. */
        private Optional<BlockRef> blockRef = Optional.empty();
        /**
         * The block count when the content opened; spanIndexes starts counting from here.
         */
        private int startIndex;

        ContentControlState(ElementInfo start) {
            label = "content control:" + start.value() + "#" + start.position();
        }
    }

    /**
     * A stack so that a nested sdt's elements update only the innermost open control; the whole
     * stack lives in the context's state.
     */
    private final StateKey<Deque<ContentControlState>> OPEN_CONTROLS = StateKey.of("open content controls");

    private Deque<ContentControlState> openControls(ConversionContext context) {
        return context.getOrCreateState(OPEN_CONTROLS, ArrayDeque::new);
    }

    @Override
    public boolean matches(ElementInfo element) {
        // Accepts every element; apply and beforeElement ignore tags they do not handle.
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        String tag = element.qualifiedName().getLocalPart();
        if (tag.equals("sdt")) {
            openControls(context).push(new ContentControlState(element));
            return;
        }
        // Elements seen while no sdt is open change nothing.
        ContentControlState control = openControls(context).peek();
        if (control == null) {
            return;
        }
        switch (tag) {
            case "sdtContent" -> prepareContent(control, context);
            case "comboBox", "dropDownList" -> {
                control.choiceSeen = true;
                // A fresh lastValue block becomes the only member; if that block is missing or
                // reused, closeControl falls back to the items.
                control.choice = readChoice(element, LAST_VALUE_NAME, context);
            }
            case "listItem" -> addListItems(element, control, context);
            case "date" -> {
                control.dateSeen = true;
                control.dateIndex = readDateIndex(element, context);
            }
            case "dataBinding" -> control.bindingSeen = true;
            default -> {
            }
        }
    }

    private static void prepareContent(ContentControlState control, ConversionContext context) {
        // A control with both a data binding and a date is refused, but its content is still read.
        if (control.bindingSeen && control.dateSeen) {
            context.reportRefusal(StandardReadRefusal.STORED_VALUE);
        }
        // Both markers must be taken before any content block is written, or those blocks would
        // fall outside the span.
        control.blockRef = context.currentModel().currentBlock();
        control.startIndex = context.currentModel().getBlockCount();
    }

    private static void addListItems(
        ElementInfo item,
        ContentControlState control,
        ConversionContext context
    ) {
        String label = "content control item:" + item.value() + "#" + item.position();
        // Each attribute gets its own block, so an item with displayText "Red" and value "R" adds
        // two members.
        for (QName name : List.of(DISPLAY_TEXT_NAME, VALUE_NAME)) {
            readChoice(item, name, context).ifPresent(text -> {
                control.items.add(text);
                context.currentModel().linkWithoutFlag(label, text);
            });
        }
    }

    /** The stored-text block for an attribute value; empty for a missing or empty value, or a reused block. */
    private static Optional<MemberList.Member> readChoice(
        ElementInfo element,
        QName valueName,
        ConversionContext context
    ) {
        String value = element.attributeValue(valueName).orElse("");
        if (value.isEmpty()) {
            return Optional.empty();
        }
        OptionalInt index = BlockPlacement.placeValue(context, BlockKind.STORED_TEXT, element, valueName);
        // A reused block gets no member here, so later copies add no duplicate links.
        if (index.isEmpty()) {
            return Optional.empty();
        }
        // The member covers the whole value, e.g. "Red" gives Range(0, 3) in its new block.
        MemberList.Member text = new MemberList.Member(index.getAsInt(), new Range(0, value.length()));
        context.currentModel().linkWithoutFlag("content control choice:" + value, text);
        return Optional.of(text);
    }

    /**
     * The typed-value block written for a {@code date}'s {@code fullDate}; empty when there is
     * no value or an earlier block was reused.
     */
    private static OptionalInt readDateIndex(ElementInfo date, ConversionContext context) {
        // An empty fullDate is treated like a missing one, so no block is written for it.
        if (date.attributeValue(FULL_DATE_NAME).filter(value -> !value.isEmpty()).isEmpty()) {
            return OptionalInt.empty();
        }
        return BlockPlacement.placeValue(context, BlockKind.TYPED_VALUE, date, FULL_DATE_NAME);
    }

    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        String tag = element.qualifiedName().getLocalPart();
        if (tag.equals("sdt")) {
            // Pops the state that apply pushed for this sdt; ArrayDeque.pop throws if none was
            // pushed, so the calls must pair up.
            openControls(context).pop();
        } else if (tag.equals("sdtContent")) {
            ContentControlState control = openControls(context).peek();
            if (control != null) {
                closeControl(control, context);
            }
        }
    }

    /** Records the spans the closed content covers, and a choice control's members. */
    private static void closeControl(ContentControlState control, ConversionContext context) {
        Optional<BlockRef> end = context.currentModel().currentBlock();
        // The spans run from the block open at the start to the one open now, over the indexes
        // spanIndexes keeps.
        List<DocumentModel.OrdinalRange> spans = SpanBuilder.spanBlocks(
            control.blockRef, spanIndexes(control, end, context), end
        );
        control.dateIndex.ifPresent(index -> {
            if (!spans.isEmpty()) {
                context.currentModel().addRanges(index, spans);
            }
        });
        // Date ranges are attached before this check, so a date control still gets them without a
        // choice.
        if (!control.choiceSeen || spans.isEmpty()) {
            return;
        }
        // Counts as in place only for one span that begins and ends in the same block; otherwise
        // the refusal is reported and linking still goes on.
        boolean inPlace = spans.size() == 1
            && control.blockRef.isPresent()
            && end.isPresent()
            && control.blockRef.get().ordinal() == end.get().ordinal();
        if (!inPlace) {
            context.reportRefusal(StandardReadRefusal.STORED_VALUE);
        }
        // Example: a combo box with a fresh lastValue and three items links only that lastValue
        // member.
        List<MemberList.Member> members = control.choice.map(List::of).orElse(control.items);
        members.forEach(item -> context.currentModel().link(control.label, item));
        // The first span also joins the group, tying the stored values to the visible text; with
        // no members nothing is linked.
        if (!members.isEmpty()) {
            DocumentModel.OrdinalRange first = spans.getFirst();
            context.currentModel().link(control.label, new MemberList.Member(first.ordinal(), first.range()));
        }
    }

    /** Block indexes written since the content opened: the end block and blocks of supported kinds. */
    private static List<Integer> spanIndexes(
        ContentControlState control,
        Optional<BlockRef> end,
        ConversionContext context
    ) {
        // With startIndex 5 and a block count of 8, indexes 5 to 7 are checked; stored-text and
        // typed-value blocks are dropped unless one is the end block.
        return IntStream.range(control.startIndex, context.currentModel().getBlockCount())
            .filter(index -> end.filter(reference -> reference.ordinal() == index).isPresent()
                || SUPPORTED_BLOCKS.contains(context.currentModel().getBlockKind(index)))
            .boxed()
            .toList();
    }

    @Override
    public XmlChange buildChange(ElementInfo element, SaveContext context) {
        String tag = element.qualifiedName().getLocalPart();
        // fullDate is removed only when the element still has surviving entries on save.
        if (tag.equals("date") && context.hasSurvivingEntries(element)) {
            return XmlChange.removeAttribute(FULL_DATE_NAME);
        }
        if (tag.equals("dataBinding")) {
            return MetadataPolicy.policyFor(context);
        }
        return XmlChange.EMPTY;
    }
}
