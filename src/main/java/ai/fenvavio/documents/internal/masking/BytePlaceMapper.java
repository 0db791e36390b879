package ai.fenvavio.documents.internal.masking;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.model.ByteRange;
import ai.fenvavio.documents.model.Position;
import ai.fenvavio.documents.model.Anchor;
import ai.fenvavio.documents.model.TextSource;
import ai.fenvavio.documents.model.TextSegment;

import java.util.List;

/**
 * Maps character places in a text segment to byte places in the file it was
 * read from.
 *
 * <p>The first character of a run with a recorded byte range takes the run's
 * whole recorded span; every other character takes the width the encoding
 * gives it. Places must be asked for in order.
 */
final class BytePlaceMapper {

    /** Receives each same-run stretch of a mapped range, end-exclusive. */
    @FunctionalInterface
    interface RangeSink {

        /**
         * Maps one stretch.
         *
         * @param start the stretch's first byte
         * @param end the byte after its last
         */
        void accept(int start, int end);
    }

    private final TextSegment text;

    private final TextSource bytesModel;

    private final List<Anchor> runs;

    /**
     * The cursor only moves forward, so one mapper serves a single in-order pass over a part.
     */
    private int runIndex;

    private int charPlace;

    /**
     * A long, so summing widths cannot overflow before Math.toIntExact checks the result.
     */
    private long bytePlace;

    private int runStart;

    private long runByteSpan;

    private boolean hasByteRun;

    BytePlaceMapper(TextSegment text, TextSource bytesModel) {
        this.text = text;
        this.bytesModel = bytesModel;
        this.runs = text.tokens();
        // With no runs, nothing is loaded and any later lookup fails on runs.get(0).
        if (!runs.isEmpty()) {
            loadRun();
        }
    }

    private void loadRun() {
        Anchor anchor = runs.get(runIndex);
        charPlace = anchor.range().start();
        runStart = charPlace;
        // Runs with no recorded byte range keep hasByteRun false, and any byte lookup inside them
        // throws.
        if (anchor.start() instanceof Position.InRange(ByteRange byteRange)) {
            hasByteRun = true;
            bytePlace = byteRange.start();
            // For example, a run recorded at bytes 10 to 16 gives its first character a width of
            // 6, whatever it encodes to.
            runByteSpan = byteRange.end() - byteRange.start();
        } else {
            hasByteRun = false;
            bytePlace = 0;
        }
    }

    /**
     * Returns the byte place of one character.
     *
     * @param charIndex the character's place
     * @return its byte place
     */
    int bytePlaceOf(int charIndex) {
        advanceTo(charIndex);
        requireByteRun();
        // Throws ArithmeticException when the place passes Integer.MAX_VALUE, since the file is
        // held in one byte array.
        return Math.toIntExact(bytePlace);
    }

    private void requireByteRun() {
        if (!hasByteRun) {
            throw new MaskingException(
                    "A byte place was asked for a character the file's bytes do not hold");
        }
    }

    /**
     * Maps a character range to byte ranges, one per run crossed.
     *
     * @param fromChar the range's first character
     * @param toChar the place after the range, end-exclusive
     * @param sink receives the byte ranges in order
     */
    void mapRange(int fromChar, int toChar, RangeSink sink) {
        int charPosition = fromChar;
        while (charPosition < toChar) {
            advanceTo(charPosition);
            requireByteRun();
            // Clips the stretch at the current run's end, so each run crossed gets its own sink
            // call.
            int runEnd = Math.min(toChar, runs.get(runIndex).range().end());
            int firstByte = Math.toIntExact(bytePlace);
            // Steps to the last character so its width, and not the next run's start, sets the
            // stretch's end.
            advanceTo(runEnd - 1);
            long lastCharBytes = bytesFor(charPlace, codePointAt(charPlace));
            // For example, a run at byte 10 whose last character sits at 13 with width 2 gives the
            // range 10 to 15.
            sink.accept(firstByte, Math.toIntExact(bytePlace + lastCharBytes));
            charPosition = runEnd;
        }
    }

    /**
     * Moves to the character at the target place, crossing runs as needed.
     *
     * @param target the wanted character place
     */
    private void advanceTo(int target) {
        // Asking for the current place again is allowed; only moving backward throws.
        if (target < charPlace) {
            throw new MaskingException("Byte places were asked for out of order");
        }
        // Skips every run that ends at or before the target; a target past the last run throws
        // from runs.get.
        while (target >= runs.get(runIndex).range().end()) {
            runIndex++;
            loadRun();
        }
        while (charPlace < target) {
            int codePoint = codePointAt(charPlace);
            int charLength = Character.charCount(codePoint);
            // When the target is a surrogate pair's low half, the cursor stays on the high half.
            if (charPlace + charLength > target) {
                // A non-first code unit of a pair: its place is the pair's.
                return;
            }
            bytePlace += bytesFor(charPlace, codePoint);
            charPlace += charLength;
        }
    }

    /**
     * Returns the file bytes a character stands for: the whole run's recorded
     * span on the run's first character, the encoding's width after.
     *
     * @param charIndex the character's place
     * @param codePoint the character's code point
     * @return its byte width
     */
    private long bytesFor(int charIndex, int codePoint) {
        if (hasByteRun && charIndex == runStart) {
            return runByteSpan;
        }
        // Every character after a run's first takes the encoding's width, not a share of the
        // recorded span.
        return bytesModel.byteWidth(codePoint);
    }

    private int codePointAt(int index) {
        char unit = text.charAt(index);
        // An unpaired surrogate counts as one unit on its own.
        boolean pair = Character.isHighSurrogate(unit)
                && index + 1 < text.length()
                && Character.isLowSurrogate(text.charAt(index + 1));
        return pair ? Character.toCodePoint(unit, text.charAt(index + 1)) : unit;
    }
}
