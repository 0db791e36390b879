package com.torlavio.filescanner.ocr;

import java.text.Normalizer;
import java.util.Collection;
import java.util.Locale;

/**
 * The ONE normalization for matching OCR text:
 *
 * <ul>
 *   <li>case, diacritics and separators are erased (both sides normalized)</li>
 *   <li>the section mark {@code §} is kept</li>
 *   <li>a trailing {@code *} is a marked prefix: "urlopow*" matches everything in
 *       running text starting with this stem</li>
 * </ul>
 */
public final class TextMatcher {

    private TextMatcher() {
        // Utility class - only static methods.
    }

    /** A trailing wildcard: prefix match in running text. */
    public static final char WILDCARD = '*';

    private static final char SECTION_MARK = '\u00A7';

    /**
     * Lowercases OCR text (Locale.ROOT, trap free) and keeps readable tokens:
     * any other character splits words and digit groups, scripts without
     * diacritics are kept verbatim (Cyrillic), diacritics are folded, private-use
     * and symbol glyphs become blanks. {@code §} is kept.
     */
    public static String normalize(final String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Locale.ROOT avoids locale-specific case rules such as the Turkish dotless i.
        final var lower = text.toLowerCase(Locale.ROOT);
        final var out = new StringBuilder(lower.length());
        var gap = false;
        for (var index = 0; index < lower.length(); index++) {
            final var kept = normalizeChar(lower.charAt(index));
            if (kept == null) {
                // A token ends at every character that normalizes to nothing.
                gap = out.length() > 0;
                continue;
            }
            if (gap) {
                out.append(' ');
                gap = false;
            }
            out.append(kept);
        }
        return out.toString();
    }

    /** The form in which the rules get compared: space at the edges (word boundaries). */
    public static String pad(final String normalized) {
        return ' ' + normalized + ' ';
    }

    /**
     * Does the running TEXT contain the term (both at word boundaries)? A
     * trailing {@code *} turns the remainder into a prefix: "urlopow*" is found
     * in "urlopowe". Both arguments must be normalized; a raw term goes through
     * {@link #normalizeTerm} first.
     */
    public static boolean matchesTerm(final String text, final String normalizedTerm) {
        if (normalizedTerm == null || normalizedTerm.isEmpty()) {
            return false;
        }
        if (normalizedTerm.charAt(normalizedTerm.length() - 1) == WILDCARD) {
            final var stem = normalizedTerm.substring(0, normalizedTerm.length() - 1);
            // The stem must start a word but may end anywhere: " urlopowy " contains " urlopow". A
            // lone "*" never matches.
            return !stem.isEmpty() && pad(text).contains(' ' + stem);
        }
        // Both sides are padded so a full term, even a multi-word one, matches only whole words:
        // "urlop" is not found in "urlopowy".
        return pad(text).contains(pad(normalizedTerm));
    }

    /**
     * Does the vocabulary contain the term? Exact token for short terms, any
     * other term allows a small OCR distance (see {@link #tolerance}).
     */
    public static boolean containsTerm(Collection<String> vocabulary, String normalizedTerm) {
        if (normalizedTerm == null || normalizedTerm.isEmpty()) {
            return false;
        }
        final var distance = tolerance(normalizedTerm);
        if (distance == 0) {
            return vocabulary.contains(normalizedTerm);
        }
        for (var token : vocabulary) {
            if (withinDistance(token, normalizedTerm, distance)) {
                return true;
            }
        }
        return false;
    }

    /**
     * OCR tolerance: 0/1/2 allowed edits by term length (up to 3, up to 7,
     * longer).
     */
    public static int tolerance(String term) {
        // For example, "abc" must match exactly, "urlop" allows one edit and "urlopowy" allows
        // two.
        if (term.length() <= 3) {
            return 0;
        }
        return term.length() <= 7 ? 1 : 2;
    }

    /**
     * Edit distance at most {@code maxDistance}, with an early exit once the best
     * reachable value already exceeds the budget.
     */
    public static boolean withinDistance(String a, String b, int maxDistance) {
        // Lengths differing by more than the budget need more edits than allowed, so the table is
        // skipped.
        if (Math.abs(a.length() - b.length()) > maxDistance) {
            return false;
        }
        return editDistance(a, b, maxDistance) <= maxDistance;
    }

    /**
     * Optimal-string-alignment distance: a transposition of two adjacent
     * characters costs ONE edit. Returns {@code maxDistance + 1} as soon as the
     * whole row exceeds the budget.
     */
    public static int editDistance(String a, String b, int maxDistance) {
        // A capped result is maxDistance + 1, so callers may only compare the result against the
        // budget.
        if (Math.abs(a.length() - b.length()) > maxDistance) {
            return maxDistance + 1;
        }
        // Three rolling rows: twoBack feeds the transposition step, so "ab" to "ba" costs 1, not
        // 2.
        int[] twoBack = null;
        var previous = new int[b.length() + 1];
        for (var column = 0; column <= b.length(); column++) {
            previous[column] = column;
        }
        for (var row = 1; row <= a.length(); row++) {
            var current = new int[b.length() + 1];
            current[0] = row;
            var rowMin = current[0];
            for (var column = 1; column <= b.length(); column++) {
                final var cost = a.charAt(row - 1) == b.charAt(column - 1) ? 0 : 1;
                var value = Math.min(previous[column] + 1,
                        Math.min(current[column - 1] + 1, previous[column - 1] + cost));
                if (twoBack != null && row > 1 && column > 1
                        && a.charAt(row - 1) == b.charAt(column - 2)
                        && a.charAt(row - 2) == b.charAt(column - 1)) {
                    value = Math.min(value, twoBack[column - 2] + 1);
                }
                current[column] = value;
                rowMin = Math.min(rowMin, value);
            }
            // Later cells build on this row with non-negative costs, so once every cell is over
            // budget no later cell comes back under it.
            if (rowMin > maxDistance) {
                return maxDistance + 1;
            }
            twoBack = previous;
            previous = current;
        }
        return previous[b.length()];
    }

    /**
     * Normalizes a RULE term, keeping a trailing {@code *} (wildcard marker).
     * Full terms and prefixes thereby get the same canonical form as the OCR text.
     */
    public static String normalizeTerm(final String term) {
        if (term == null) {
            return "";
        }
        final var trimmed = term.trim();
        // " Urlopów* " gives "urlopow*"; "*" alone gives "" and so never matches.
        final var prefix = trimmed.endsWith(String.valueOf(WILDCARD));
        final var core = normalize(prefix ? trimmed.substring(0, trimmed.length() - 1) : trimmed);
        return core.isEmpty() || !prefix ? core : core + WILDCARD;
    }

    // --- Internal ----------------------------------------------------------------------------------

    /**
     * The normalized form of one character: letters (diacritics folded via NFD),
     * digits, Cyrillic or other diacritic-free scripts are kept, anything else
     * is {@code null}. {@code §} stays.
     */
    private static String normalizeChar(char ch) {
        // Checked before the letter test, because § is neither a letter nor a digit.
        if (ch == SECTION_MARK) {
            return String.valueOf(SECTION_MARK);
        }
        // 'ł' has no NFD decomposition, so it is mapped by hand.
        if (ch == '\u0142') {
            return "l";
        }
        if (!Character.isLetterOrDigit(ch)) {
            return null;
        }
        // NFD splits 'ą' into 'a' plus a combining ogonek, which the loop below drops.
        var decomposed = Normalizer.normalize(String.valueOf(ch), Normalizer.Form.NFD);
        final var folded = new StringBuilder(1);
        for (var index = 0; index < decomposed.length(); index++) {
            final var part = decomposed.charAt(index);
            // Combining diacritics ("ogonek" of 'ą', dot of 'ż') fall out.
            if (Character.isLetterOrDigit(part)) {
                folded.append(part);
            }
        }
        // A character whose parts are all non-letters yields null and so acts as a separator.
        return folded.length() == 0 ? null : folded.toString();
    }
}
