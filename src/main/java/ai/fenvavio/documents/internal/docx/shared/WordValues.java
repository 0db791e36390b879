/*
 * Turns attribute values from Word markup into the model's colour, border and alignment types by
 * lookups in fixed maps, plus a parser for six-digit hexadecimal colours. The maps are immutable
 * and filled once when the class loads; each lookup is an exact, case-sensitive match on the
 * string, and several names map to one value where the model has fewer distinctions. fromRgb is
 * shared by the colour table and parseHexColor, so both split a packed integer the same way.
 */
package ai.fenvavio.documents.internal.docx.shared;

import ai.fenvavio.documents.look.Border;
import ai.fenvavio.documents.look.Colour;
import ai.fenvavio.documents.look.Paragraphs;

import java.util.Map;
import java.util.Optional;

/// The values that stand for themselves in the Word vocabulary: named colours, border sides,
/// border styles and paragraph alignments.
public final class WordValues {

	/**
	 * A hex colour is exactly six digits, two per channel, read in base 16.
	 */
	private static final int hexLength = 6;
	private static final int hexRadix = 16;
	/**
	 * Shifting by 8 or 16 bits and masking with 0xff isolates one byte, that is one channel, of a
	 * packed RGB value.
	 */
	private static final int byteShift = 8;
	private static final int byteMask = 0xff;

	/**
	 * Keys are matched as written, so "darkBlue" is found but "darkblue" is not; Map.ofEntries
	 * would fail at class load on a duplicate key.
	 */
	private static final Map<String, Colour> colorsByName = Map.ofEntries(
		Map.entry("black", fromRgb(0x000000)),
		Map.entry("blue", fromRgb(0x0000ff)),
		Map.entry("cyan", fromRgb(0x00ffff)),
		Map.entry("green", fromRgb(0x00ff00)),
		Map.entry("magenta", fromRgb(0xff00ff)),
		Map.entry("red", fromRgb(0xff0000)),
		Map.entry("yellow", fromRgb(0xffff00)),
		Map.entry("white", fromRgb(0xffffff)),
		Map.entry("darkBlue", fromRgb(0x000080)),
		Map.entry("darkCyan", fromRgb(0x008080)),
		Map.entry("darkGreen", fromRgb(0x008000)),
		Map.entry("darkMagenta", fromRgb(0x800080)),
		Map.entry("darkRed", fromRgb(0x800000)),
		Map.entry("darkYellow", fromRgb(0x808000)),
		Map.entry("darkGray", fromRgb(0x808080)),
		Map.entry("lightGray", fromRgb(0xc0c0c0))
	);

	/// `start` and `end` are read as left and right.
	private static final Map<String, Border.Side> borderSidesByName = Map.ofEntries(
		Map.entry("top", Border.Side.TOP),
		Map.entry("bottom", Border.Side.BOTTOM),
		Map.entry("left", Border.Side.LEFT),
		Map.entry("start", Border.Side.LEFT),
		Map.entry("right", Border.Side.RIGHT),
		Map.entry("end", Border.Side.RIGHT),
		Map.entry("between", Border.Side.BETWEEN),
		Map.entry("bar", Border.Side.BAR),
		Map.entry("insideH", Border.Side.INSIDE_HORIZONTAL),
		Map.entry("insideV", Border.Side.INSIDE_VERTICAL),
		Map.entry("tl2br", Border.Side.DIAGONAL_DOWN),
		Map.entry("tr2bl", Border.Side.DIAGONAL_UP)
	);

	/**
	 * Many line patterns collapse into one model style; for instance every thin/thick gap variant
	 * becomes DOUBLE, and values not listed become OTHER through borderStyle.
	 */
	private static final Map<String, Border.Style> borderStylesByName = Map.ofEntries(
		Map.entry("nil", Border.Style.NONE),
		Map.entry("none", Border.Style.NONE),
		Map.entry("single", Border.Style.SOLID),
		Map.entry("thick", Border.Style.SOLID),
		Map.entry("double", Border.Style.DOUBLE),
		Map.entry("triple", Border.Style.DOUBLE),
		Map.entry("thinThickSmallGap", Border.Style.DOUBLE),
		Map.entry("thickThinSmallGap", Border.Style.DOUBLE),
		Map.entry("thinThickThinSmallGap", Border.Style.DOUBLE),
		Map.entry("thinThickMediumGap", Border.Style.DOUBLE),
		Map.entry("thickThinMediumGap", Border.Style.DOUBLE),
		Map.entry("thinThickThinMediumGap", Border.Style.DOUBLE),
		Map.entry("thinThickLargeGap", Border.Style.DOUBLE),
		Map.entry("thickThinLargeGap", Border.Style.DOUBLE),
		Map.entry("thinThickThinLargeGap", Border.Style.DOUBLE),
		Map.entry("dotted", Border.Style.DOTTED),
		Map.entry("dashed", Border.Style.DASHED),
		Map.entry("dotDash", Border.Style.DASHED),
		Map.entry("dotDotDash", Border.Style.DASHED),
		Map.entry("dashSmallGap", Border.Style.DASHED),
		Map.entry("dashDotStroked", Border.Style.DASHED),
		Map.entry("wave", Border.Style.WAVE),
		Map.entry("doubleWave", Border.Style.WAVE),
		Map.entry("threeDEmboss", Border.Style.RIDGE),
		Map.entry("threeDEngrave", Border.Style.GROOVE),
		Map.entry("inset", Border.Style.INSET),
		Map.entry("outset", Border.Style.OUTSET)
	);

	private static final Map<String, Paragraphs.Alignment> alignmentsByName = Map.ofEntries(
		Map.entry("left", Paragraphs.Alignment.LEFT),
		Map.entry("start", Paragraphs.Alignment.LEFT),
		Map.entry("center", Paragraphs.Alignment.CENTER),
		Map.entry("right", Paragraphs.Alignment.RIGHT),
		Map.entry("end", Paragraphs.Alignment.RIGHT),
		Map.entry("both", Paragraphs.Alignment.JUSTIFIED),
		Map.entry("lowKashida", Paragraphs.Alignment.JUSTIFIED),
		Map.entry("mediumKashida", Paragraphs.Alignment.JUSTIFIED),
		Map.entry("highKashida", Paragraphs.Alignment.JUSTIFIED),
		Map.entry("distribute", Paragraphs.Alignment.DISTRIBUTED),
		Map.entry("thaiDistribute", Paragraphs.Alignment.DISTRIBUTED)
	);

	private WordValues() {
	}

	/**
	 * Red comes from bits 16 to 23, green from 8 to 15 and blue from 0 to 7; for 0x008080 that
	 * gives 0, 128 and 128.
	 */
	private static Colour fromRgb(int rgb) {
		return new Colour(
			(rgb >> (2 * byteShift)) & byteMask,
			(rgb >> byteShift) & byteMask,
			rgb & byteMask
		);
	}

	/// A colour given as six hexadecimal digits; 'auto' and any value that is not of that form
	/// give nothing.
	public static Optional<Colour> parseHexColor(String value) {
		// The length test runs first, so parseInt never sees more than six hex digits and the
		// largest value, 0xffffff, fits an int; a sign character is rejected by isHexDigit. For
		// "C0C0C0" this gives 12632256, split into 192, 192 and 192, while "auto" fails the length
		// test.
		return (value.length() == hexLength && value.chars().allMatch(WordValues::isHexDigit)) ?
			Optional.of(fromRgb(Integer.parseInt(value, hexRadix))) :
			Optional.empty();
	}

	/**
	 * Only ASCII digits and the letters a to f in either case count.
	 */
	private static boolean isHexDigit(int character) {
		return (character >= '0' && character <= '9') ||
			(character >= 'a' && character <= 'f') ||
			(character >= 'A' && character <= 'F');
	}

	/// A colour by its Word name, such as `darkBlue`.
	public static Optional<Colour> namedColor(String name) {
		return Optional.ofNullable(colorsByName.get(name));
	}

	/// The side that a border element's name denotes, if it denotes any.
	public static Optional<Border.Side> borderSide(String name) {
		return Optional.ofNullable(borderSidesByName.get(name));
	}

	/// The style that a border's value denotes: OTHER for an unknown value, NONE when absent.
	public static Border.Style borderStyle(Optional<String> styleName) {
		// A present but unlisted name still yields a style, OTHER; "nil" and "none" give NONE just
		// like an absent value.
		return styleName
			.map((String style) -> borderStylesByName.getOrDefault(style, Border.Style.OTHER))
			.orElse(Border.Style.NONE);
	}

	/// The alignment that a justification's value denotes, if it denotes any.
	public static Optional<Paragraphs.Alignment> alignment(String justification) {
		return Optional.ofNullable(alignmentsByName.get(justification));
	}
}
