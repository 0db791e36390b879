package ai.torlavio.solutions.torlavio.sweeper.service.match;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * A normalized, case-folded key for comparing a selection with the words in the table.
 */
@EqualsAndHashCode
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public final class SearchKey {

  private static final Pattern LETTER_OR_DIGIT = Pattern.compile("[\\p{L}\\p{Nd}]");

  /**
   * The match runs from the first letter or digit to the last, plus any trailing marks, and DOTALL
   * lets it span line breaks.
   */
  private static final Pattern WORD_PATTERN =
      Pattern.compile("[\\p{L}\\p{Nd}](?:.*[\\p{L}\\p{Nd}])?\\p{M}*", Pattern.DOTALL);

  private static final Pattern EDGE_SPACE = Pattern.compile("^[\\p{Z}\\s]+|[\\p{Z}\\s]+$");

  /** Code points read as an apostrophe. */
  private static final String SINGLE_QUOTES = "\u2018\u2019\u02bc\u2032`\u00b4";

  /** Code points read as a hyphen, non-breaking hyphen included. */
  private static final String DASHES = "\u2010\u2011\u2012\u2013\u2014\u2015\u2212";

  /** Hangul Jamo from the vowel filler U+1160 on. */
  private static final int HANGUL_FILLER = 0x1160;

  private final String key;

  /**
   * Builds the key from free text, cleaned by {@link #clean}. Text with no letter or digit is only
   * lower-cased; any other text is normalized.
   */
  public static SearchKey of(String text) {
    String cleaned = clean(text);
    // Text with no letter or digit, such as "--", skips normalization and only gets lower-cased,
    // so its punctuation stays as typed.
    if (!LETTER_OR_DIGIT.matcher(cleaned).find()) {
      return new SearchKey(cleaned.toLowerCase(Locale.ROOT));
    }
    return new SearchKey(normalizeText(cleaned));
  }

  /**
   * The text without format characters, trimmed to run from its first to its last letter or digit
   * (plus trailing marks). Text with neither a letter nor a digit only loses its edge whitespace.
   */
  public static String clean(String text) {
    String stripped = text == null ? "" : stripFormat(text);
    Matcher word = WORD_PATTERN.matcher(stripped);
    // For example, "  (Café) " gives "Café", while "  -- " gives "--".
    return word.find() ? word.group() : EDGE_SPACE.matcher(stripped).replaceAll("");
  }

  /**
   * Whether {@code text} gives the same key; an empty key matches nothing.
   */
  public boolean matches(String text) {
    // The empty test stops an empty selection from matching every blank word.
    return !key.isEmpty() && equals(of(text));
  }

  /** The folded form of {@code text}, for spans of any length. */
  public static String fold(String text) {
    // Only single-char text uses the table, so a surrogate pair goes through foldCase.
    return text.length() == 1 ? LookupTable.lookup(text.charAt(0)) : foldCase(text);
  }

  /** {@link #fold} for a single code point. Can form many chars. */
  public static String foldCodePoint(int codePoint) {
    return Character.isBmpCodePoint(codePoint)
        ? LookupTable.lookup((char) codePoint)
        : foldCase(Character.toString(codePoint));
  }

  /**
   * Whether the code point is a format character, a mark or Hangul filler; on the BMP judged by the
   * first code point of its NFKD form, held in the lookup table.
   */
  public static boolean isSearchable(int codePoint) {
    return Character.isBmpCodePoint(codePoint)
        ? LookupTable.isFlagged((char) codePoint)
        : isIgnorable(codePoint);
  }

  private static String normalizeText(String text) {
    StringBuilder builder = new StringBuilder(text.length());
    text.codePoints().map(SearchKey::unifyPunctuation).forEach(builder::appendCodePoint);
    return Normalizer.normalize(builder, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
  }

  private static String stripFormat(String text) {
    StringBuilder builder = new StringBuilder(text.length());
    text.codePoints().filter(point -> !isFormat(point)).forEach(builder::appendCodePoint);
    return builder.toString();
  }

  private static boolean isFormat(int codePoint) {
    // All Cf code points.
    return Character.getType(codePoint) == Character.FORMAT;
  }

  /**
   * Maps the apostrophe variants to {@code '} and the dash variants to {@code -}.
   */
  private static int unifyPunctuation(int codePoint) {
    if (SINGLE_QUOTES.indexOf(codePoint) >= 0) return '\'';
    if (DASHES.indexOf(codePoint) >= 0) return '-';
    return codePoint;
  }

  /**
   * Strips format characters, normalizes, then folds each code point by upper- and then
   * lower-casing it.
   */
  private static String foldCase(String text) {
    String muted = normalizeText(stripFormat(text));
    StringBuilder out = new StringBuilder(muted.length());
    muted.codePoints()
        .forEach(
            folded ->
                out.appendCodePoint(Character.toLowerCase(Character.toUpperCase(folded))));
    return out.toString();
  }

  private static boolean isIgnorable(int codePoint) {
    return isFormat(codePoint) || isHangulFiller(codePoint);
  }

  /**
   * Whether the code point is a combining mark, lies in Hangul Jamo from the filler on, or lies in
   * Hangul Jamo Extended-B.
   */
  private static boolean isHangulFiller(int codePoint) {
    // Marks count here along with the Hangul ranges.
    switch (Character.getType(codePoint)) {
      case Character.ENCLOSING_MARK:
      case Character.NON_SPACING_MARK:
      case Character.COMBINING_SPACING_MARK:
        return true;
      default:
        break;
    }
    Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
    return block == Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_B
        || (block == Character.UnicodeBlock.HANGUL_JAMO && codePoint >= HANGUL_FILLER);
  }

  /**
   * The folded form of every BMP code point, and a flag per code point for whether the first code
   * point of its NFKD form is ignorable, computed once.
   */
  private static final class LookupTable {

    private static final char MARK = '+';
    private static final List<String> table;
    private static final String flags;

    static String lookup(char character) {
      return table.get(character);
    }

    static boolean isFlagged(char character) {
      return flags.charAt(character) == MARK;
    }

    static {
      // The table holds one entry for each of the 65,536 BMP chars and is filled once, when the
      // class loads.
      String[] keys = new String[0x10000];
      StringBuilder marks = new StringBuilder(keys.length);
      for (int i = 0; i <= 0xFFFF; i++) {
        boolean surrogate = Character.isSurrogate((char) i);
        // Lone surrogates are kept as they are.
        keys[i] = surrogate ? Character.toString(i) : foldCase(Character.toString(i));
        // A flag is set when the first code point of the NFKD form is ignorable, so for example a
        // char that decomposes to a leading mark gets flagged.
        marks.append(!surrogate && isIgnorable(decompose(i)) ? MARK : ' ');
      }
      // List.of makes the table unmodifiable after loading.
      table = List.of(keys);
      flags = marks.toString();
    }

    private static int decompose(int codePoint) {
      return Normalizer.normalize(Character.toString(codePoint), Normalizer.Form.NFKD)
          .codePointAt(0);
    }
  }
}
