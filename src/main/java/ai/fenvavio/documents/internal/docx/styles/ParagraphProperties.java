package ai.fenvavio.documents.internal.docx.styles;

import ai.fenvavio.documents.internal.docx.shared.BorderParser;
import ai.fenvavio.documents.internal.docx.shared.Units;
import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.WordValues;
import ai.fenvavio.documents.look.Border;
import ai.fenvavio.documents.look.Colour;
import ai.fenvavio.documents.look.Paragraphs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import javax.xml.namespace.QName;

/// Extracts the portions of a paragraph's (or numbering level's) properties that translate into
/// a [Paragraphs.ParagraphStyle]: the justification, borders, shading and the three spacings.
///
/// Spacings here are the values inside a `spacing` element: twips before and after a paragraph,
/// line spacing in twips or 240ths of a line, and the rule that gives line spacing its sense.
final class ParagraphProperties {

    private static final QName beforeName = WordNames.wordQName("before");
    private static final QName afterName = WordNames.wordQName("after");
    private static final QName lineName = WordNames.wordQName("line");
    private static final QName lineRuleName = WordNames.wordQName("lineRule");
    private static final QName sizeName = WordNames.wordQName("sz");
    private static final QName colorName = WordNames.wordQName("color");
    private static final String borderPrefix = "pBdr/";

    private ParagraphProperties() {
    }

    /// Reads the style contributions of a `pPr` paragraph-properties list. The elements consulted
    /// are only `jc`, `spacing`, `pBdr` and `shd`.
    ///
    /// @param properties the paragraph (or numbering-level) property elements
    /// @return the paragraph styling they define
    static Paragraphs.ParagraphStyle parse(List<StyleSheet.Property> properties) {
        // The last `jc` wins. A missing `val`, or one WordValues does not know, leaves the
        // alignment empty.
        Optional<Paragraphs.Alignment> alignment =
            findChild(properties, "jc")
                .flatMap((StyleSheet.Property justification) -> justification.attribute(WordNames.valName))
                .flatMap(WordValues::alignment);
        // Borders keyed by side, kept in the order their sides first appear.
        Map<String, Border> borders = new LinkedHashMap<>();
        // Several `spacing` elements merge attribute by attribute, and a later value replaces an
        // earlier one of the same name. So a later `spacing` that has only `after` keeps an
        // earlier `before`.
        Map<QName, String> spacingAttributes = new LinkedHashMap<>();
        Optional<Colour> shading = Optional.empty();

        // Each `shd` overwrites the shading outright, so a later one whose fill gives nothing
        // clears an earlier fill.
        for (StyleSheet.Property property : properties) {
            if (property.name().equals("spacing"))
                spacingAttributes.putAll(property.attributes());
            else if (property.name().startsWith(borderPrefix)) {
                // For `pBdr/top` the side is `top`.
                final String side = property.name().substring(borderPrefix.length());
                // A later border for a side replaces the earlier one but keeps that side's first
                // position in the map. A border that buildBorder rejects leaves any earlier border
                // for that side in place.
                BorderParser.buildBorder(
                    side,
                    property.attribute(WordNames.valName),
                    property.attribute(sizeName),
                    property.attribute(colorName)
                ).ifPresent((final Border border) -> borders.put(side, border));
            } else if (
                property.name().equals("shd")
            )
                shading = BorderParser.parseBorderStyle(property.attribute(WordNames.fillName));
        }

        // All three values come from the merged attributes, so they may come from different
        // `spacing` elements.
        Paragraphs.Spacing spacing = new Paragraphs.Spacing(
            Units.scaleByFiftieths(BorderParser.parseInt(attributeValue(spacingAttributes, beforeName))),
            Units.scaleByFiftieths(BorderParser.parseInt(attributeValue(spacingAttributes, afterName))),
            lineSpacing(
                BorderParser.parseInt(attributeValue(spacingAttributes, lineName)),
                attributeValue(spacingAttributes, lineRuleName)
            )
        );

        // The border list follows the order in which each side first appeared.
        return new Paragraphs.ParagraphStyle(alignment, spacing, new ArrayList<>(borders.values()), shading);
    }

    /// Resolves the line spacing from a value and the rule that explains it, a missing rule
    /// meaning `auto`. An unknown rule or an absent value gives no spacing at all.
    private static Optional<Paragraphs.LineSpacing> lineSpacing(OptionalInt line, Optional<String> rule) {
        String ruleName = rule.orElse("auto");
        OptionalInt twips = switch (ruleName) {
            case "auto" -> Units.toLinesFromTwips(line);
            case "exact", "atLeast" -> Units.scaleByFiftieths(line);
            default -> OptionalInt.empty();
        };
        if (twips.isEmpty())
            return Optional.empty();
        // Only `auto` reaches the default here, because every other unknown rule already returned
        // above. A rule added to the first switch must also be added here, or it becomes MULTIPLE.
        Paragraphs.LineSpacing.Rule lineRule = switch (ruleName) {
            case "exact" -> Paragraphs.LineSpacing.Rule.EXACT;
            case "atLeast" -> Paragraphs.LineSpacing.Rule.AT_LEAST;
            default -> Paragraphs.LineSpacing.Rule.MULTIPLE;
        };
        return Optional.of(new Paragraphs.LineSpacing(lineRule, twips.getAsInt()));
    }

    private static Optional<String> attributeValue(Map<QName, String> attributes, QName name) {
        return Optional.ofNullable(attributes.get(name));
    }

    /// Finds the child of a given name in the flattening. Where there are several of the same,
    /// the later wins.
    static Optional<StyleSheet.Property> findChild(List<StyleSheet.Property> properties, String name) {
        // Every element is scanned instead of stopping at the first match, so the last duplicate
        // is returned. An empty list or no match gives empty.
        Optional<StyleSheet.Property> found = Optional.empty();

        for (StyleSheet.Property property : properties) {
            if (property.name().equals(name))
                found = Optional.of(property);
        }

        return found;
    }
}
