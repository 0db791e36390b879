package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.ElementPlacement;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockSource;
import ai.fenvavio.documents.model.BlockWriter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * Keeps the cached values of an embedded chart. Each value with text gets its
 * own block, of the kind given by the current placement.
 */
public final class ChartValueHandler implements ElementHandler {
    private static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";
    /** The value element, shared by every cache type. */
    public static final QName VALUE_ELEMENT = new QName(CHART_NAMESPACE, "v");
    /** Caches of text values, placed as drawing text. */
    public static final List<QName> STRING_ELEMENTS = List.of(new QName(CHART_NAMESPACE, "strCache"), new QName(CHART_NAMESPACE, "strLit"));
    /** Caches of numeric values, placed as typed values. */
    public static final List<QName> NUMBER_ELEMENTS = List.of(new QName(CHART_NAMESPACE, "numCache"), new QName(CHART_NAMESPACE, "numLit"));
    /** Written in place of a value that has entries. */
    private static final String ZERO_TEXT = "0";
    /**
     * One stack per conversion, so values nested in each other each get their own block.
     */
    private final StateKey<Deque<OpenValue>> openValuesKey = StateKey.of("open chart values");

    private Deque<OpenValue> openStack(ConversionContext conv) {
        return conv.getOrCreateState(openValuesKey, ArrayDeque::new);
    }

    /** A value block still collecting its text. */
    private static final class OpenValue {
        private final String elementName;
        private final int position;
        private final BlockKind kind;

        private BlockWriter block;

        OpenValue(ElementInfo info, BlockKind kind) {
            elementName = info.value();
            position = info.position();
            this.kind = kind;
        }
    }

    @Override
    public boolean matches(ElementInfo info) {
        return true;
    }

    /**
     * Reports the placement of a cache element by its type; any other element
     * opens a value of the current placement's kind.
     */
    @Override
    public void apply(ElementInfo info, ConversionContext conv) {
        if (STRING_ELEMENTS.contains(info.qualifiedName())) {
            // Cache elements only report a placement and open no value, so the value elements
            // inside them take its kind.
            conv.setPlacement(ElementPlacement.ofKind(BlockKind.DRAWING_TEXT));
        } else if (NUMBER_ELEMENTS.contains(info.qualifiedName())) {
            conv.setPlacement(ElementPlacement.ofKind(BlockKind.TYPED_VALUE));
        } else {
            // Without a placement kind, the value is taken as drawing text.
            openStack(conv).push(new OpenValue(info, conv.currentPlacement().getKind().orElse(BlockKind.DRAWING_TEXT)));
            conv.finish();
        }
    }

    /** Adds value text to the open block, the first text starts it. */
    @Override
    public void onText(String text, ConversionContext conv) {
        OpenValue open = openStack(conv).peek();
        // Empty text starts no block, so a value without text leaves no block behind.
        if (open == null || text.isEmpty()) {
            return;
        }
        if (open.block == null) {
            open.block = conv.currentModel().openBlock(open.kind, BlockSource.atNamed(open.elementName, open.position));
            // The block starts at offset 0 of the value element, matching the single part it
            // covers.
            open.block.addPart(open.elementName, open.position, 0);
        }
        open.block.appendText(text);
    }

    /** Closes the open value's block at a value element. */
    @Override
    public void beforeElement(ElementInfo info, ConversionContext conv) {
        if (!info.qualifiedName().equals(VALUE_ELEMENT)) {
            return;
        }
        // Every value element pops the value it opened; a value that never got text is popped
        // without a block to close.
        OpenValue open = openStack(conv).pop();
        if (open.block == null) {
            return;
        }
        open.block.close();
    }

    /** Writes zero as the text of a value element that has entries. */
    @Override
    public XmlChange buildChange(ElementInfo info, SaveContext save) {
        // Only values with entries are rewritten; every other element keeps its text.
        return info.qualifiedName().equals(VALUE_ELEMENT) && save.hasSurvivingEntries(info) ? XmlChange.setText(ZERO_TEXT) : XmlChange.EMPTY;
    }

}
