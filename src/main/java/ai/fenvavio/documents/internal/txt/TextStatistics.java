package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.formats.txt.TxtEncoding;

import java.util.function.BooleanSupplier;

/**
 * Byte counts used to choose between Windows-1250 and ISO-8859-2 for one-byte text, based on
 * which bytes decode to Polish letters in each table.
 */
record TextStatistics(
        /** Bytes that are a Polish letter in Windows-1250 but not in ISO-8859-2. */
        long win1250Only,
        /** Bytes that are a Polish letter in ISO-8859-2 but not in Windows-1250. */
        long iso2Only,
        /** Bytes that are a Polish letter in Windows-1250. */
        long win1250Valid,
        /** Bytes that are a Polish letter in ISO-8859-2. */
        long iso2Valid,
        /** Bytes from the marker tables, plus counted bytes of marked lines. */
        long polishMarks) {

    /**
     * All the Polish letters, including the uppercase ones.
     */
    private static final String POLISH_LETTERS = "ąćęłńóśźżĄĆĘŁŃÓŚŹŻ";

    private static final SingleByteDecoder WIN1250_CODEC = SingleByteDecoder.of(TxtEncoding.WINDOWS_1250);
    private static final SingleByteDecoder ISO2_CODEC = SingleByteDecoder.of(TxtEncoding.ISO_8859_2);
    /**
     * The two one-sided tables are the bytes that tell the encodings apart; bytes that are letters
     * in both say nothing.
     */
    private static final boolean[] WIN1250_ONLY_TABLE = fitBothBits(WIN1250_CODEC, ISO2_CODEC);
    private static final boolean[] ISO2_ONLY_TABLE = fitBothBits(ISO2_CODEC, WIN1250_CODEC);
    private static final boolean[] WIN1250_TABLE = fitBits(WIN1250_CODEC);
    private static final boolean[] ISO2_TABLE = fitBits(ISO2_CODEC);

    /**
     * Marker bytes count towards polishMarks only, and never to either encoding's letter counts.
     */
    private static final boolean[] MARKER_BYTES =
            tableOf(0xA5, 0x86, 0x88, 0xE4, 0xA2, 0x98, 0xBE, 0xA4, 0x8F, 0xA8, 0x9D, 0xE3, 0xE0, 0x8D, 0xBD);
    private static final boolean[] DIACRITIC_BYTES = tableOf(0xC4, 0xCD);
    private static final boolean[] LETTER_BYTES = tableOf(
            0xB3, 0xB4, 0xB9, 0xBA, 0xBB, 0xBC, 0xBF, 0xC0, 0xC1, 0xC2, 0xC3,
            0xC4, 0xC5, 0xC8, 0xC9, 0xCA, 0xCB, 0xCC, 0xCD, 0xCE, 0xD9, 0xDA);

    /**
     * @param bytes  source bytes
     * @param start  first byte position to count
     * @param cancel the inquiry polled during the scan
     * @return the counts over the scanned bytes
     */
    static TextStatistics scan(byte[] bytes, int start, BooleanSupplier cancel) {
        LineAccumulator accumulator = new LineAccumulator();
        int lineStart = start;
        // Positions are absolute, so cancellation is polled every 65536 bytes counted from zero,
        // not from start.
        for (int index = start; index < bytes.length; index++) {
            CancelPoll.checkpoint(index, cancel);
            int unit = bytes[index] & 0xFF;
            accumulator.bodyTally.add(unit);
            if (unit == '\n') {
                accumulator.accept(bytes, lineStart, index);
                lineStart = index + 1;
            }
        }
        // The text after the last newline, possibly empty, still forms a line.
        accumulator.accept(bytes, lineStart, bytes.length);
        return accumulator.build();
    }

    /**
     * Table of byte value to whether the codec decodes it to a Polish letter.
     *
     * @param codec the one-byte codec
     * @return the flags per byte value
     */
    static boolean[] fitBits(SingleByteDecoder codec) {
        boolean[] flags = new boolean[SingleByteDecoder.TABLE_SIZE];
        for (int i = 0; i < SingleByteDecoder.TABLE_SIZE; i++) {
            flags[i] = isPolishLetter(codec.charOf((byte) i));
        }
        return flags;
    }

    /**
     * Table of byte value to whether the first codec decodes it to a Polish letter and the second does not.
     *
     * @param codec1 the first codec
     * @param codec2 the second codec
     * @return the flags per byte value
     */
    private static boolean[] fitBothBits(SingleByteDecoder codec1, SingleByteDecoder codec2) {
        boolean[] flags = new boolean[SingleByteDecoder.TABLE_SIZE];
        for (int i = 0; i < SingleByteDecoder.TABLE_SIZE; i++) {
            byte b = (byte) i;
            flags[i] = isPolishLetter(codec1.charOf(b)) && !isPolishLetter(codec2.charOf(b));
        }
        return flags;
    }

    private static boolean[] tableOf(int... values) {
        boolean[] flags = new boolean[SingleByteDecoder.TABLE_SIZE];
        for (int value : values) {
            flags[value] = true;
        }
        return flags;
    }

    private static boolean isPolishLetter(char c) {
        return POLISH_LETTERS.indexOf(c) >= 0;
    }

    private static final class Tally {
        private long win1250Count;
        private long iso2Count;
        private long winCount;
        private long isoCount;
        private long diacriticCount;

        void add(int unit) {
            win1250Count += WIN1250_ONLY_TABLE[unit] ? 1 : 0;
            iso2Count += ISO2_ONLY_TABLE[unit] ? 1 : 0;
            winCount += WIN1250_TABLE[unit] ? 1 : 0;
            isoCount += ISO2_TABLE[unit] ? 1 : 0;
            diacriticCount += (MARKER_BYTES[unit] || DIACRITIC_BYTES[unit]) ? 1 : 0;
        }
    }

    private static final class LineAccumulator {
        private final Tally bodyTally = new Tally();
        private final Tally trimmedTally = new Tally();
        private long trimmedCount;
        private boolean hasTrailingMarks;

        void accept(byte[] bytes, int start, int end) {
            int first = skipLeadingSpace(bytes, start, end);
            int last = skipTrailingSpace(bytes, first, end);
            // Only lines that begin and end with a letter byte after trimming spaces are looked
            // at; an empty or blank line gives first >= last.
            if (first >= last || !LETTER_BYTES[bytes[first] & 0xFF] || !LETTER_BYTES[bytes[last] & 0xFF]) {
                return;
            }
            // A line made only of letter bytes and spaces with a diacritic byte marks the body,
            // and then the counts of all such lines are taken back out in build.
            if (!containsMarkers(bytes, first, last)) {
                return;
            }
            hasTrailingMarks = true;
            for (int index = first; index <= last; index++) {
                int unit = bytes[index] & 0xFF;
                // Diacritic bytes are left out here because they counted in diacriticCount of the
                // body tally already.
                if (LETTER_BYTES[unit] && !DIACRITIC_BYTES[unit]) {
                    trimmedTally.add(unit);
                    trimmedCount++;
                }
            }
        }

        TextStatistics build() {
            if (!hasTrailingMarks) {
                return new TextStatistics(
                        bodyTally.win1250Count,
                        bodyTally.iso2Count,
                        bodyTally.winCount,
                        bodyTally.isoCount,
                        bodyTally.diacriticCount);
            }
            // Letters of marked lines are taken out of the encoding counts and added to
            // polishMarks instead, so they can only push the result towards heuristic.
            return new TextStatistics(
                    bodyTally.win1250Count - trimmedTally.win1250Count,
                    bodyTally.iso2Count - trimmedTally.iso2Count,
                    bodyTally.winCount - trimmedTally.winCount,
                    bodyTally.isoCount - trimmedTally.isoCount,
                    bodyTally.diacriticCount + trimmedCount);
        }

        private static boolean containsMarkers(byte[] bytes, int start, int end) {
            boolean found = false;
            for (int index = start; index <= end; index++) {
                int unit = bytes[index] & 0xFF;
                // Any byte that is neither letter nor space makes the whole line unmarked, even
                // after a diacritic was seen.
                if (!LETTER_BYTES[unit] && !isSpace(bytes[index])) {
                    return false;
                }
                found |= DIACRITIC_BYTES[unit];
            }
            return found;
        }

        private static int skipLeadingSpace(byte[] bytes, int start, int end) {
            int index = start;
            while (index < end && isSpace(bytes[index])) {
                index++;
            }
            return index;
        }

        private static int skipTrailingSpace(byte[] bytes, int start, int end) {
            // The returned index is inclusive, and start - 1 when the range is all space.
            int index = end - 1;
            while (index >= start && isSpace(bytes[index])) {
                index--;
            }
            return index;
        }

        private static boolean isSpace(byte value) {
            return value == ' ' || value == '\t' || value == '\r' || value == '\n';
        }
    }
}
