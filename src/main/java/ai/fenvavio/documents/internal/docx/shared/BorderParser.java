package ai.fenvavio.documents.internal.docx.shared;

import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.look.Border;
import ai.fenvavio.documents.look.Colour;

import java.util.Optional;
import java.util.OptionalInt;

import javax.xml.namespace.QName;

/// Parses OOXML borders and shading into domain objects.
public final class BorderParser {

    private static final QName sizeName = WordNames.wordQName("sz");
    private static final QName colorName = WordNames.wordQName("color");

    private BorderParser() {}

    /// Whether the option is absent or is not one of the explicit off values (`0`, `false`, `off`).
    public static boolean isEnabled(Optional<String> option) {
        // The comparison is case-sensitive, so `False` or `OFF` counts as enabled, as does an
        // absent option.
        return option.filter(value -> value.equals("0") || value.equals("false") || value.equals("off")).isEmpty();
    }

    /// The option as an integer.
    ///
    /// Absent when `option` is empty or not a number.
    public static OptionalInt parseInt(Optional<String> option) {
        try {
            // Surrounding whitespace is stripped before parsing. An empty or non-numeric value
            // gives empty rather than throwing.
            return option
                .map(value -> OptionalInt.of(Integer.parseInt(value.strip())))
                .orElse(OptionalInt.empty());
        }
        catch (NumberFormatException cannotParse) {
            return OptionalInt.empty();
        }
    }

    /// A hex colour; absent when unspecified or not a parsable colour.
    public static Optional<Colour> parseBorderStyle(Optional<String> option) {
        return option.flatMap(WordValues::parseHexColor);
    }

    /// The border drawn on the side `element` names; absent when its border type is unsupported.
    public static Optional<Border> readBorder(ElementInfo element) {
        // The side comes from the element's local name alone; its namespace is not checked.
        return buildBorder(
            element.qualifiedName().getLocalPart(),
            element.attributeValue(WordNames.valName),
            element.attributeValue(sizeName),
            element.attributeValue(colorName)
        );
    }

    /// The border described by the border type `typeToken`, its width attribute and its colour
    /// attribute; absent when the type is not one this conversion handles.
    public static Optional<Border> buildBorder(String typeToken, Optional<String> style,
        Optional<String> width, Optional<String> color) {

        // The width attribute is in eighths of a point and becomes thousandths, so `sz=4` gives
        // 500. A missing or unparsable width or colour stays empty inside the Border rather than
        // dropping it; only a type borderSide rejects does that.
        return WordValues.borderSide(typeToken)
            .map(side -> new Border(
                side,
                WordValues.borderStyle(style),
                Units.scaleByEighths(parseInt(width)),
                parseBorderStyle(color)
            ));
    }

    /// The background colour given by a run, paragraph or table cell `shading` element;
    /// absent when unspecified or not a parsable colour.
    public static Optional<Colour> readShading(ElementInfo shading) {
        // Only the fill attribute is read; other shading attributes have no effect here.
        return parseBorderStyle(shading.attributeValue(WordNames.fillName));
    }

}
