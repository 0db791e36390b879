package ai.fenvavio.documents.internal.docx.styles;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.internal.docx.shared.ListLevels;
import ai.fenvavio.documents.internal.docx.shared.BorderParser;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.look.Paragraphs;
import ai.fenvavio.documents.model.BlockRef;
import ai.fenvavio.documents.model.PageBreak;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

/**
 * DOCX-specific paragraph and list interpretation:
 * it finds paragraph/list properties and their formatting in a {@code w:pPr}.
 */
public final class ParagraphNumbering implements ElementHandler {

    /**
     * The paragraph-properties (pPr) qualified name.
     */
    public static final QName paragraphPropertiesName = WordNames.wordQName("pPr");

    /**
     * Attributes recorded for each paragraph property element.
     */
    private static final List<QName> propertyNames = Stream.of(
            "val", "before", "after", "line", "lineRule",
            "sz", "color", "fill")
        .map(WordNames::wordQName).toList();

    /**
     * Per-conversion paragraph state of the part.
     */
    private static final class ParagraphState {
        /**
         * Blocks whose paragraph properties were already emitted.
         */
        private final BitSet emittedIndices = new BitSet();
        /**
         * Shared instances of equal paragraph looks.
         */
        private final Map<Paragraphs.ParagraphStyle, Paragraphs.ParagraphStyle> identities =
            new HashMap<>();
        private NumberingDefinitions numberingDefinitions;
        private Paragraphs.ParagraphStyle baseProperties;

        private Optional<Integer> paragraphId = Optional.empty();
        private List<StyleSheet.Property> properties;
        private String lastPath = "";
    }

    private final RunStyleResolver styles;
    private final StateKey<ParagraphState> paragraphStateCache =
        StateKey.of("paragraph properties of the part");

    ParagraphNumbering(RunStyleResolver styles) {
        this.styles = styles;
    }

    private ParagraphState stateFor(ConversionContext ccIdent) {
        return ccIdent.getOrCreateState(paragraphStateCache, ParagraphState::new);
    }

    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext conversionContext) {
        final var state = stateFor(conversionContext);
        state.paragraphId = conversionContext.currentModel().currentBlock().map(BlockRef::ordinal);
        // A fresh list marks the start of collecting pPr children; null means no collection is
        // active.
        state.properties = new ArrayList<>();
    }

    /**
     * Records one paragraph or list property element with its attributes, keyed by its path
     * below the paragraph properties.
     */
    @Override
    public void afterElement(ElementInfo element, ConversionContext conversionContext) {
        final var state = stateFor(conversionContext);
        if (state.properties == null) {
            return;
        }
        final var refersToTag = element.parent().filter(paragraphPropertiesName::equals).isPresent();
        final var localName = element.qualifiedName().getLocalPart();
        if (refersToTag) {
            // lastPath remembers the most recent direct child of pPr, so grandchildren are keyed
            // as "numPr/numId".
            state.lastPath = localName;
        }
        final var config = new HashMap<QName, String>();
        propertyNames.forEach(name -> element.attributeValue(name)
            .ifPresent(value -> config.put(name, value)));
        state.properties.add(new StyleSheet.Property(refersToTag ? localName : state.lastPath + "/" + localName, config));
    }

    /**
     * Completes paragraph properties at the end of the paragraph properties element.
     */
    @Override
    public void beforeElement(ElementInfo element, ConversionContext conversionContext) {
        final var state = stateFor(conversionContext);
        state.paragraphId.ifPresent(
            ordinal -> emitParagraph(ordinal, state.properties, conversionContext));
        // Collection stops after emission, so later elements outside pPr are not recorded.
        state.properties = null;
    }

    /**
     * Emits paragraph and list properties at the block's first content.
     *
     * @param ordinal the block built since the last call
     */
    void ensureEmitted(int ordinal, ConversionContext conversionContext) {
        if (!stateFor(conversionContext).emittedIndices.get(ordinal)) {
            emitParagraph(ordinal, List.of(), conversionContext);
        }
    }

    /**
     * Merges the paragraph properties from the part default, paragraph style and
     * direct paragraph properties/list.
     *
     * @param ordinal the block built since the last call
     * @param providedProperties the properties specified explicitly in the paragraph
     */
    private void emitParagraph(int ordinal, List<StyleSheet.Property> providedProperties,
        ConversionContext conversionContext)
    {
        final var state = stateFor(conversionContext);
        if (state.emittedIndices.get(ordinal)) {
            return;
        }
        // The block is marked before any work is done, so each block is emitted at most once.
        state.emittedIndices.set(ordinal);
        final var definitions = styles.loadStyles(conversionContext);
        // The order is part defaults, then the paragraph style, then direct properties;
        // ParagraphProperties.toStyle sees later entries last.
        final var properties = new ArrayList<>(definitions.paragraphDefaults());
        styles.findStyleId(ordinal, conversionContext)
            .ifPresent(style -> properties.addAll(definitions.paragraphProperties(style)));
        properties.addAll(providedProperties);
        final var eventProperties = ParagraphProperties.parse(properties);
        // A paragraph whose look equals the base look adds no Look entry. Equal looks share one
        // instance through the identity map.
        if (!eventProperties.equals(baseProperties(definitions, conversionContext))) {
            // A property state is emitted at most once per conversion and paragraph.
            conversionContext.currentModel().getLookBuilder()
                
                .addParagraph(new Paragraphs.Look(ordinal, state.identities.computeIfAbsent(eventProperties, id -> id)));
        }
        // A val that is absent or turned on triggers a page break, as interpreted by
        // BorderParser.isEnabled.
        if (ParagraphProperties.findChild(properties, "pageBreakBefore")
            .filter(b -> BorderParser.isEnabled(b.attribute(WordNames.valName)))
            .isPresent())
        {
            conversionContext.currentModel().addPageBreak(new PageBreak(
                ordinal,
                new Range(0, 0),
                PageBreak.Kind.BEFORE_PARAGRAPH));
        }
        applyNumbering(ordinal, properties, conversionContext);
    }

    /**
     * Resolves the part's base paragraph properties once per conversion and emits them to the
     * model, except for the glossary part.
     */
    private Paragraphs.ParagraphStyle baseProperties(
        StyleSheet definitions, ConversionContext conversionContext)
    {
        final var state = stateFor(conversionContext);
        if (state.baseProperties == null) {
            final var properties = new ArrayList<>(definitions.paragraphDefaults());
            definitions.defaultParagraphStyle()
                .ifPresent(style -> properties.addAll(definitions.paragraphProperties(style)));
            state.baseProperties = ParagraphProperties.parse(properties);
            if (!styles.isGlossary()) {
                conversionContext.currentModel().getLookBuilder()
                    .setParagraphDefaults(state.baseProperties);
            }
        }
        return state.baseProperties;
    }

    /**
     * Applies the paragraph's list numbering from {@code w:numPr}.
     *
     * @param ordinal the block built since the last call
     * @param properties all the synthesized properties on the paragraph
     */
    private void applyNumbering(int ordinal, List<StyleSheet.Property> properties,
        ConversionContext conversionContext)
    {
        final var numId = ParagraphProperties.findChild(properties, "numPr/numId")
            .flatMap(p -> p.attribute(WordNames.valName));
        // numId "0" turns numbering off, and no counter is advanced.
        if (numId.isEmpty() || numId.get().equals("0")) {
            return;
        }
        final var ilvl = BorderParser.parseInt(ParagraphProperties.findChild(properties, "numPr/ilvl")
                .flatMap(p -> p.attribute(WordNames.valName)))
            .orElse(0);
        loadNumbering(conversionContext).resolveLevel(numId.get(), ilvl)
            .ifPresent(level -> ListLevels.addLevel(conversionContext, ordinal, level));
    }

    private NumberingDefinitions loadNumbering(ConversionContext conversionContext) {
        final var state = stateFor(conversionContext);
        if (state.numberingDefinitions == null) {
            // Numbering is always looked up from the main document part, even when the styles
            // serve the glossary part.
            state.numberingDefinitions = PackageRelationships.findRelatedPart(conversionContext.packageReader(),
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml",
                    "numbering")
                .map(part -> NumberingDefinitions.fromStream(
                    conversionContext.packageReader().openPart(part),
                    conversionContext))
                .orElseGet(NumberingDefinitions::empty);
        }
        return state.numberingDefinitions;
    }
}
