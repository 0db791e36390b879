package ai.fenvavio.documents.internal.docx.styles;

import ai.fenvavio.documents.internal.docx.shared.WordValues;
import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.Units;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.internal.docx.shared.BorderParser;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.RunStyler;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.look.Colour;
import ai.fenvavio.documents.look.RunStyle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import javax.xml.namespace.QName;

/**
 * Resolves the run look of a DOCX part from its style definitions and run properties, and records
 * the paragraph style of each block, reporting the look through {@link RunStyler}.
 *
 * <p>Everything it holds is conversion-scoped, kept in the {@link ConversionContext}'s state.
 */
public final class RunStyleResolver implements ElementHandler, RunStyler {
    /**
     * The paragraph-style reference's qualified name inside a paragraph's properties.
     */
    public static final QName paragraphStyleName = WordNames.wordQName("pStyle");

    /**
     * The run-properties (rPr) qualified name, whose children are the run's properties.
     */
    private static final QName runPropertiesName = WordNames.wordQName("rPr");
    /**
     * The font reference is taken from the ascii attribute of rFonts only; other script font
     * attributes are not read.
     */
    private static final QName asciiFontName = WordNames.wordQName("ascii");

    /**
     * Per-conversion run style state: style definitions, paragraph styles by block and resolved
     * styles.
     */
    private static final class RunStyleCache {
        /**
         * Style definitions of the part, loaded lazily.
         */
        private StyleSheet definitions;

        /**
         * Paragraph style ids by block ordinal.
         */
        private final TreeMap<Integer, String> levelStyles = new TreeMap<>();

        /**
         * Resolved run styles keyed by their paragraph style id (empty when no paragraph style
         * applies).
         */
        private final Map<String, RunStyle> resolved = new HashMap<>();

        /**
         * Records {@code styleId} for {@code blockOrdinal}, dropping the entries at and after it and
         * all but the nearest entry before it.
         *
         * @param blockOrdinal the block whose paragraph style is set
         * @param styleId      the paragraph style id
         */
        void setLevel(int blockOrdinal, String styleId) {
            // Recording a block discards styles for it and for any later ordinals, so a re-entered
            // block replaces its old entry.
            levelStyles.tailMap(blockOrdinal, true).clear();
            // Only the nearest earlier entry is kept, so the map holds at most two entries: the
            // block just before and the current one.
            final var previous = levelStyles.lowerKey(blockOrdinal);
            if (previous != null) {
                levelStyles.headMap(previous, false).clear();
            }
            levelStyles.put(blockOrdinal, styleId);
        }
    }

    private final ParagraphNumbering paragraphResolver;
    private final String contentType;
    private final StateKey<RunStyleCache> styleCache = StateKey.of("run styles of the part");

    /**
     * @param contentType the content type of the part the elements belong to
     */
    public RunStyleResolver(String contentType) {
        this.paragraphResolver = new ParagraphNumbering(this);
        this.contentType = contentType;
    }

    private RunStyleCache getStyleCache(ConversionContext conversionContext) {
        return conversionContext.getOrCreateState(styleCache, RunStyleCache::new);
    }

    public ParagraphNumbering getParagraphResolver() {
        return paragraphResolver;
    }

    /**
     * Whether this resolver serves the glossary part.
     */
    boolean isGlossary() {
        return contentType.equals(
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document.glossary+xml");
    }

    /**
     * Lazily loads and parses the part's style definitions once, keeping them in the conversion
     * state.
     */
    StyleSheet loadStyles(ConversionContext conversionContext) {
        final var cache = getStyleCache(conversionContext);
        if (cache.definitions == null) {
            // An absent styles part yields empty definitions, and a damaged one yields whatever
            // StyleSheet.fromStream returns; either way the part is not looked up again in this
            // conversion.
            cache.definitions = PackageRelationships.findRelatedPart(conversionContext.packageReader(),
                    contentType, "styles")
                .map(part -> StyleSheet.fromStream(
                    conversionContext.packageReader().openPart(part),
                    conversionContext))
                .orElseGet(StyleSheet::empty);
        }
        return cache.definitions;
    }

    // ------------------------------------------------------------------------------------ RunStyler

    @Override
    public boolean matches(ElementInfo element) {
        // A run property is recognised by its parent being rPr, whatever its own name; as an
        // element handler it takes the paragraph style element it is registered for.
        return element.parent().filter(runPropertiesName::equals).isPresent()
                || element.qualifiedName().equals(paragraphStyleName);
    }

    /**
     * Turns a run property child of {@code rPr} into a style operation, reading its values from
     * the element's attributes.
     */
    @Override
    public UnaryOperator<RunStyle> styleFor(ElementInfo element) {
        return propertyOperator(element.qualifiedName().getLocalPart(), element::attributeValue);
    }

    /**
     * Resolves a character-style reference ({@code rStyle}) against the part's style definitions;
     * defers to {@link #styleFor} otherwise.
     */
    @Override
    public UnaryOperator<RunStyle> styleForContext(ElementInfo element, ConversionContext context)
    {
        // rStyle expands to the referenced character style's entries, while any other property is
        // applied directly. A missing val attribute leaves the style unchanged.
        return element.qualifiedName().getLocalPart().equals("rStyle")
            ? element.attributeValue(WordNames.valName)
                .map(styleName -> loadStyles(context).runProperties(styleName))
                .<UnaryOperator<RunStyle>>map(
                    entries -> style -> applyStyleEntries(entries, style))
                .orElse(UnaryOperator.identity())
            : styleFor(element);
    }

    /**
     * Resolves the look of the paragraph the conversion state is currently filling, caching the
     * result per conversion and paragraph style.
     */
    @Override
    public RunStyle baseStyle(ConversionContext conversionContext) {
        final var ordinal = conversionContext.currentModel().currentBlock();
        final var definitions = loadStyles(conversionContext);
        // Paragraph properties are emitted before the run look is resolved, so a block's first
        // content triggers emission even without a pPr.
        ordinal.ifPresent(blockRef -> paragraphResolver.ensureEmitted(blockRef.ordinal(), conversionContext));
        final var paragraphStyle = ordinal.flatMap(
            blockRef -> findStyleId(blockRef.ordinal(), conversionContext));
        // An empty key stands for "no paragraph style" and shares one cache slot with every other
        // unstyled paragraph.
        final var styleName = paragraphStyle.orElse("");
        // The cache holds one entry per style id for the whole conversion. The result is run
        // defaults first, then the paragraph style's run properties over them.
        return getStyleCache(conversionContext).resolved.computeIfAbsent(styleName, name -> {
            var style = applyStyleEntries(definitions.runDefaults(), RunStyle.plain());
            return name.isEmpty() ? style : applyStyleEntries(definitions.runProperties(name), style);
        });
    }

    /**
     * Returns the paragraph-style id recorded for {@code blockOrdinal}, falling back to the
     * part's default paragraph style.
     */
    Optional<String> findStyleId(int blockOrdinal, ConversionContext conversionContext) {
        // A block without a recorded pStyle uses the part's default paragraph style when one is
        // defined.
        return Optional.ofNullable(getStyleCache(conversionContext).levelStyles.get(blockOrdinal))
            .or(() -> loadStyles(conversionContext).defaultParagraphStyle());
    }

    /**
     * Applies all {@code entries} to {@code style} in order.
     */
    private static RunStyle applyStyleEntries(List<StyleSheet.Property> entries, RunStyle style) {
        var res = style;
        for (var e : entries) {
            // Later entries override earlier ones because each operator works on the previous
            // result.
            res = propertyOperator(e.name(), e::attribute).apply(res);
        }
        return res;
    }

    /**
     * Turns one run-property element into its style operation, shared by the direct run
     * properties (attribute lookups on the element) and the character-style entries (their
     * attribute maps), so both read a property the same way. Unknown properties contribute
     * identity so unrelated entries never clear the style.
     *
     * @param localName  the property element's local name
     * @param attributes resolves an attribute by qualified name
     * @return the style operation; {@link UnaryOperator#identity()} for unknown properties
     */
    private static UnaryOperator<RunStyle> propertyOperator(
        String localName, Function<QName, Optional<String>> attributes)
    {
        final var val = attributes.apply(WordNames.valName);
        return switch (localName) {
            case "b" -> style -> style.withBold(BorderParser.isEnabled(val));
            case "i" -> style -> style.withItalic(BorderParser.isEnabled(val));
            // Underline is on unless val is exactly "none"; a missing val counts as underlined.
            case "u" -> style -> style.withUnderline(val
                .filter("none"::equals)
                .isEmpty());
            case "sz" -> style -> style.withSize(Units.scaleByTenths(
                BorderParser.parseInt(val)));
            case "rFonts" -> applyStringProperty(attributes.apply(asciiFontName));
            case "vanish" -> style -> style.withHidden(BorderParser.isEnabled(val));
            case "color" -> applyColor(BorderParser.parseBorderStyle(val));
            case "highlight" -> applyHighlight(val.flatMap(WordValues::namedColor));
            case "shd" -> applyShading(BorderParser.parseBorderStyle(attributes.apply(WordNames.fillName)));
            default -> UnaryOperator.identity();
        };
    }

    private static UnaryOperator<RunStyle> applyStringProperty(Optional<String> val) {
        // A missing ascii attribute leaves the font unchanged instead of clearing it.
        return r -> val.isPresent() ? r.withFont(val) : r;
    }
    /**
     * Each colour operator replaces one channel and copies the other two from the current style.
     */
    private static UnaryOperator<RunStyle> applyColor(Optional<Colour> colour) {
        return r -> r.withColours(new RunStyle.Colours(
            colour,
            r.colours().highlight(),
            r.colours().shading()));
    }
    private static UnaryOperator<RunStyle> applyHighlight(Optional<Colour> colour) {
        return r -> r.withColours(new RunStyle.Colours(
            r.colours().color(),
            colour,
            r.colours().shading()));
    }
    private static UnaryOperator<RunStyle> applyShading(Optional<Colour> colour) {
        return r -> r.withColours(new RunStyle.Colours(
            r.colours().color(),
            r.colours().highlight(),
            colour));
    }

    // -------------------------------------------------------------------------------- ElementHandler

    /**
     * Records the paragraph style named by the element for the block being built.
     */
    @Override
    public void apply(ElementInfo element, ConversionContext conversionContext) {
        final var ordinal = conversionContext.currentModel().currentBlock();
        final var styleId = element.attributeValue(WordNames.valName);
        // The style is recorded only when there is both a current block and a val attribute;
        // otherwise nothing changes.
        if (ordinal.isPresent() && styleId.isPresent()) {
            getStyleCache(conversionContext).setLevel(ordinal.get().ordinal(), styleId.get());
        }
    }
}
