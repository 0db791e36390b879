package ai.fenvavio.documents.internal.docx.content;

import static ai.fenvavio.documents.internal.docx.shared.WordNames.wordQName;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.internal.docx.shared.BorderParser;
import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.look.OffPage;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.MemberList;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import javax.xml.namespace.QName;

/**
 * Recognizes Word legacy form fields — drop-down lists, check boxes and text inputs —
 * and converts the values stored in them to text.
 *
 * <p>The drop-down selection is recorded as an {@link OffPage.Kind#DROP_DOWN_CHOICE}.
 * Open form fields are kept on a stack in the {@link ConversionContext} under
 * {@link #openFormFields} and closed in {@link #beforeElement}.
 */
public final class FormFieldHandler implements ElementHandler {

    /** The elements this handler reacts to. */
    public static final List<QName> FORM_FIELD_NAMES = List.of(
            wordQName("ddList"),
            wordQName("listEntry"),
            wordQName("result"),
            wordQName("default"),
            wordQName("checkBox"),
            wordQName("checked"),
            wordQName("textInput")
    );

    /** The Unicode character for a checked box. */
    private static final String CHECKED_BOX_CHAR = "\u2612";
    /** The Unicode character for an unchecked box. */
    private static final String UNCHECKED_BOX_CHAR = "\u2610";

    /**
     * The key belongs to this handler instance, so each handler keeps its own stack within a
     * context.
     */
    private final StateKey<Deque<FormField>> openFormFields = StateKey.of("open form fields");

    private Deque<FormField> openFieldStack(ConversionContext context) {
        return context.getOrCreateState(openFormFields, ArrayDeque::new);
    }

    /** A form field, reacting to the elements inside it. */
    private sealed interface FormField permits DropDownField, TextInputField, CheckBoxField {
        /** A nested element's start. */
        void handleStart(ElementInfo element, ConversionContext context);

        /** The field's end; {@code end} is the model's position at that point. */
        void handleEnd(Optional<BlockRef> end, ConversionContext context);
    }

    /** A drop-down list. */
    private static final class DropDownField implements FormField {
        /** Block ordinals of the entries, -1 for an entry without text. */
        private final List<Integer> entries = new ArrayList<>();
        private OptionalInt selectedIndex = OptionalInt.empty();
        private OptionalInt defaultIndex = OptionalInt.empty();

        @Override
        public void handleStart(ElementInfo element, ConversionContext context) {
            switch (element.qualifiedName().getLocalPart()) {
                // Entries keep document order, so the result and default indexes refer to
                // positions in this list, textless entries included.
                case "listEntry" -> entries.add(readDropDownEntry(element, context));
                case "result" -> selectedIndex = BorderParser.parseInt(element.attributeValue(WordNames.valName));
                case "default" -> defaultIndex = BorderParser.parseInt(element.attributeValue(WordNames.valName));
                default -> {
                }
            }
        }

        @Override
        public void handleEnd(Optional<BlockRef> end, ConversionContext context) {
            // The stored result wins, then the default, then the first entry; e.g. no result and
            // default 2 pick the third entry.
            int chosen = selectedIndex.orElse(defaultIndex.orElse(0));
            // An out-of-range index or an entry without text (-1) records no choice.
            if (chosen >= 0 && chosen < entries.size() && entries.get(chosen) >= 0) {
                // The offset is the block ordinal at the list's end, or empty when there is no
                // position.
                OptionalInt offset = end.map(block -> OptionalInt.of(block.ordinal())).orElse(OptionalInt.empty());
                context.currentModel().getLookBuilder().addOffPage(
                        new OffPage(entries.get(chosen), OffPage.Kind.DROP_DOWN_CHOICE, offset));
            }
        }
    }

    /**
     * A text-entry field. Its non-empty {@code <w:default>} value is placed as stored
     * text; the field does nothing at its end.
     */
    private static final class TextInputField implements FormField {
        @Override
        public void handleStart(ElementInfo element, ConversionContext context) {
            // Only a present, non-empty default is placed; an empty one adds no block.
            if (element.qualifiedName().getLocalPart().equals("default")
                    && element.attributeValue(WordNames.valName).filter(value -> !value.isEmpty()).isPresent()) {
                BlockPlacement.placeValue(context, BlockKind.STORED_TEXT, element, WordNames.valName)
                        .ifPresent(block -> context.currentModel().markKeepTogether(block));
            }
        }

        @Override
        public void handleEnd(Optional<BlockRef> end, ConversionContext context) {
        }
    }

    /** A check-box field. */
    private static final class CheckBoxField implements FormField {
        private Optional<Boolean> checkedValue = Optional.empty();
        private Optional<Boolean> defaultValue = Optional.empty();

        @Override
        public void handleStart(ElementInfo element, ConversionContext context) {
            switch (element.qualifiedName().getLocalPart()) {
                case "checked" -> checkedValue = Optional.of(BorderParser.isEnabled(element.attributeValue(WordNames.valName)));
                case "default" -> defaultValue = Optional.of(BorderParser.isEnabled(element.attributeValue(WordNames.valName)));
                default -> {
                }
            }
        }

        @Override
        public void handleEnd(Optional<BlockRef> end, ConversionContext context) {
            // The box character is appended only when the model has a position and the placement
            // is not known.
            if (end.isPresent() && !context.currentPlacement().hasCopies()) {
                // An explicit checked value wins over the default; with neither the box is
                // unchecked.
                boolean checked = checkedValue.or(() -> defaultValue).orElse(false);
                context.currentModel().insertText(checked ? CHECKED_BOX_CHAR : UNCHECKED_BOX_CHAR);
            }
        }
    }

    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
        // Only the local name is compared, so these names match in any namespace.
        String local = element.qualifiedName().getLocalPart();
        if (local.equals("ddList")) {
            openFieldStack(context).push(new DropDownField());
        } else if (local.equals("textInput")) {
            openFieldStack(context).push(new TextInputField());
        } else if (local.equals("checkBox")) {
            openFieldStack(context).push(new CheckBoxField());
        } else if (openFieldStack(context).peek() != null) {
            openFieldStack(context).peek().handleStart(element, context);
        }
    }

    /** Places a drop-down entry's text; returns its block ordinal, or -1 when there is none. */
    private static int readDropDownEntry(ElementInfo element, ConversionContext context) {
        String value = element.attributeValue(WordNames.valName).orElse("");
        // A missing or empty value places no block but still takes an index in the entry list.
        if (value.isEmpty()) {
            return -1;
        }
        OptionalInt block = BlockPlacement.placeValue(context, BlockKind.STORED_TEXT, element, WordNames.valName);
        // The label covers the whole value, e.g. "Yes" gives range 0 to 3.
        block.ifPresent(ordinal -> context.currentModel()
                .linkWithoutFlag("drop-down entry:" + value, new MemberList.Member(ordinal, new Range(0, value.length()))));
        return block.orElse(-1);
    }

    /** Closes a form field when its element's content ends. */
    @Override
    public void beforeElement(ElementInfo element, ConversionContext context) {
        String local = element.qualifiedName().getLocalPart();
        if (local.equals("ddList") || local.equals("textInput") || local.equals("checkBox")) {
            // apply pushed a field when this element started, so the top of the stack is this
            // element's field.
            openFieldStack(context).pop().handleEnd(context.currentModel().currentBlock(), context);
        }
    }
}
