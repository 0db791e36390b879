package ai.torlavio.solutions.torlavio.sweeper.maskingbridge;

import ai.fenvavio.documents.scan.ScanText;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Measures one document's text, the same text the engine is handed, against the word
 * and character limits a scan is given.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class TextStats {

    public static final int LINE_LIMIT = 1600;
    public static final long WORD_LIMIT = 1_000_000L;
    /**
     * LINE_LIMIT, SHORT_LIMIT and LONG_LIMIT take no part in measure or exceedsLimit.
     */
    public static final long CHAR_LIMIT = 7_333_333L;

    private static final long SHORT_LIMIT = 600L;
    private static final long LONG_LIMIT = 4400L;

    /**
     * Counts the text's characters and its words, a word being a run of letters or
     * digits that does not cross a line.
     *
     * @param text the text the scan is handed
     * @return the measured dimensions
     */
    public static TextMeasure measure(final ScanText text) {
        long words = 0;
        long characters = 0;
        for (int number = 1; number <= text.lineCount(); number++) {
            // The word flag is reset at the start of each line, so a word never runs on from one
            // line to the next.
            boolean inWord = false;
            // A line may be split into pieces; the flag carries over between pieces, so a word
            // split across two pieces of one line counts once.
            for (final ScanText.Piece piece : text.linePieces(number)) {
                characters += piece.length();
                for (int at = 0; at < piece.length(); at++) {
                    final boolean letterOrDigit = Character.isLetterOrDigit(piece.charAt(at));
                    if (letterOrDigit && !inWord) {
                        // Worked example: the line "ab-12 c" gives three words, "ab", "12" and
                        // "c", and seven characters.
                        words++;
                    }
                    inWord = letterOrDigit;
                }
            }
        }
        return new TextMeasure(words, characters);
    }

    /**
     * The measured dimensions of one document's text.
     *
     * @param words      the number of words
     * @param characters the number of characters
     */
    public record TextMeasure(long words, long characters) {

        /**
         * @return {@code true} when past the word or the character limit
         */
        public boolean exceedsLimit() {
            // Either limit alone is enough; both limits are inclusive, so exactly 1,000,000 words
            // is still scanned.
            return words > WORD_LIMIT || characters > CHAR_LIMIT;
        }
    }
}
