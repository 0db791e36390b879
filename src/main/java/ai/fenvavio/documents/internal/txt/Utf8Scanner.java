package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.internal.read.ReadStop;

import java.util.function.BooleanSupplier;

/**
 * Scans bytes as UTF-8 and counts two things: the well-formed characters in U+00A0 to U+017F or
 * U+2000 to U+206F, and the bytes that begin no well-formed sequence.
 *
 * <p>A sequence is well-formed by the strict rules: leads 0xC2 to 0xF4, the second byte fenced for
 * the 0xE0, 0xED, 0xF0 and 0xF4 leads, and every further byte a continuation byte. A malformed byte
 * is counted and skipped alone. The scan polls for cancellation once per 64 KiB it walks.
 */
final class Utf8Scanner {

    /** The sequence length that marks malformed bytes. */
    static final int NONE = 0;

    /**
     * These are the strict UTF-8 byte limits. Leads 0xC0 and 0xC1 are left out because they could
     * only start overlong forms.
     */
    private static final int ASCII_MAX = 0x7F;
    private static final int CONTINUATION_MIN = 0x80;
    private static final int CONTINUATION_MAX = 0xBF;
    private static final int TWO_BYTE_LEAD_MIN = 0xC2;
    private static final int THREE_BYTE_LEAD_MIN = 0xE0;
    private static final int FOUR_BYTE_LEAD_MIN = 0xF0;
    private static final int LEAD_MAX = 0xF4;
    private static final int E0_LEAD = 0xE0;
    private static final int ED_LEAD = 0xED;
    private static final int F0_LEAD = 0xF0;
    private static final int F4_LEAD = 0xF4;
    /**
     * The fences on the second byte rule out overlong forms after 0xE0 and 0xF0, surrogates after
     * 0xED, and values past U+10FFFF after 0xF4.
     */
    private static final int E0_SECOND_MIN = 0xA0;
    private static final int ED_SECOND_MAX = 0x9F;
    private static final int F0_SECOND_MIN = 0x90;
    private static final int F4_SECOND_MAX = 0x8F;
    /** The counted Latin range: Latin-1 Supplement from U+00A0 through Latin Extended-A. */
    private static final int LATIN_MIN = 0xA0;
    private static final int LATIN_MAX = 0x17F;
    /** The counted General Punctuation range. */
    private static final int TYPOGRAPHIC_MIN = 0x2000;
    private static final int TYPOGRAPHIC_MAX = 0x206F;
    private static final int MAX_ASCII_ORDINAL = 63;

    /**
     * The counts a scan finds.
     *
     * @param typographic the well-formed characters in the counted ranges
     * @param single      the bytes that begin no well-formed sequence
     */
    record Tally(long typographic, long single) {
    }

    private Utf8Scanner() {
    }

    /**
     * Counts, over the whole byte array, the characters in the counted ranges and the malformed
     * bytes.
     *
     * @param bytes  the bytes scanned
     * @param cancel answering whether the parse is cancelled
     */
    static Tally scan(byte[] bytes, BooleanSupplier cancel) {
        long typographic = 0L;
        long single = 0L;
        int nextCheck = 0;
        int pos = 0;
        while (pos < bytes.length) {
            // The cancellation check runs at most once per 64 KiB. Since the position can jump by
            // up to 4 bytes, the test uses a threshold rather than equality.
            if (pos >= nextCheck) {
                ReadStop.checkCancelled(cancel);
                nextCheck += 64 * 1024;
            }
            int length = sequenceLength(bytes, pos, bytes.length);
            // A malformed byte is counted and stepped past alone, so the rest of the bad sequence
            // is scanned again as new leads.
            if (length == 0) {
                single++;
                pos++;
                continue;
            }
            if (isTypographic(bytes, pos, length)) {
                typographic++;
            }
            pos += length;
        }
        return new Tally(typographic, single);
    }

    /**
     * Whether the well-formed character at the given position lies in one of the counted ranges:
     * a two-byte one in U+00A0 to U+017F, or a three-byte one in U+2000 to U+206F.
     *
     * @param bytes  the bytes the character is read from
     * @param start  the lead byte's position
     * @param length the number of bytes making the character
     */
    private static boolean isTypographic(byte[] bytes, int start, int length) {
        int lead = bytes[start] & 0xFF;
        if (length == 2) {
            // The two-byte sequence C3 A9 gives ((0x03) << 6) | 0x29, which is 0xE9, and that
            // falls in the Latin range.
            int ordinal = ((lead & 0x1F) << 6) | (bytes[start + 1] & 0x3F);
            return inRange(ordinal, LATIN_MIN, LATIN_MAX);
        }
        if (length == 3) {
            // The three-byte sequence E2 80 94 gives 0x2014, which falls in the General
            // Punctuation range.
            int ordinal = ((lead & 0x0F) << 12)
                | ((bytes[start + 1] & 0x3F) << 6)
                | (bytes[start + 2] & 0x3F);
            return inRange(ordinal, TYPOGRAPHIC_MIN, TYPOGRAPHIC_MAX);
        }
        // Four-byte characters and ASCII are never counted.
        return false;
    }

    /**
     * The length of the well-formed sequence starting at the given lead byte, or 0 when the
     * bytes there are malformed or the sequence would run past {@code limit}.
     */
    static int sequenceLength(byte[] bytes, int pos, int limit) {
        int lead = bytes[pos] & 0xFF;
        if (lead <= ASCII_MAX) {
            return 1;
        }
        int length = leadLength(lead);
        // The length is checked against the limit before the second byte is read, so a sequence
        // cut off at the limit is refused rather than read out of bounds.
        if (length == 0 || pos + length > limit
            || !validSecond(lead, bytes[pos + 1] & 0xFF)) {
            return 0;
        }
        // The second byte was already fenced by its lead, so only the third and fourth bytes need
        // the plain continuation check.
        for (int k = pos + 2; k < pos + length; k++) {
            if (!inRange(bytes[k] & 0xFF, CONTINUATION_MIN, CONTINUATION_MAX)) {
                return 0;
            }
        }
        return length;
    }

    /**
     * The number of bytes a sequence spans, by its lead byte: 0 for a lead no sequence begins
     * with - a continuation byte, the overlong 0xC0 and 0xC1 leads, and any lead above 0xF4.
     */
    private static int leadLength(int lead) {
        if (lead < TWO_BYTE_LEAD_MIN || lead > LEAD_MAX) {
            return 0;
        }
        if (lead < THREE_BYTE_LEAD_MIN) {
            return 2;
        }
        if (lead < FOUR_BYTE_LEAD_MIN) {
            return 3;
        }
        return 4;
    }

    /**
     * Whether the second byte fits the lead: the 0xE0 and 0xF0 leads fence off the overlong forms,
     * the 0xED lead the surrogates, and the 0xF4 lead values above U+10FFFF; any other lead takes
     * a plain continuation byte.
     */
    private static boolean validSecond(int lead, int second) {
        return switch (lead) {
            case E0_LEAD -> inRange(second, E0_SECOND_MIN, CONTINUATION_MAX);
            case ED_LEAD -> inRange(second, CONTINUATION_MIN, ED_SECOND_MAX);
            case F0_LEAD -> inRange(second, F0_SECOND_MIN, CONTINUATION_MAX);
            case F4_LEAD -> inRange(second, CONTINUATION_MIN, F4_SECOND_MAX);
            default -> inRange(second, CONTINUATION_MIN, CONTINUATION_MAX);
        };
    }

    /**
     * Whether the value sits between the two ends, both included.
     */
    private static boolean inRange(int value, int low, int high) {
        return value >= low && value <= high;
    }

}
