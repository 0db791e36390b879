package ai.fenvavio.documents.internal.txt;

import ai.fenvavio.documents.formats.txt.TxtEncoding;
import ai.fenvavio.documents.formats.txt.TxtReadOption;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.internal.text.ByteOrderMarks;
import ai.fenvavio.documents.model.TextSource;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * Determines whether bytes are a txt container and in which encoding - UTF-16 by byte order mark,
 * UTF-8 or one of the one-byte encodings - and where the text begins and how it is decoded.
 */
final class TxtDetector {
    /**
     * The detection outcome.
     *
     * @param detection the resolved container
     * @param heuristic {@code true} if the choice rests on statistics
     */
    record DetectResult(Detection detection, boolean heuristic) {
    }

    private static final byte[] UTF8_BOM = ByteOrderMarks.utf8Bom();
    private static final byte[] UTF16_LE_BOM = ByteOrderMarks.utf16LeBom();
    private static final byte[] UTF16_BE_BOM = ByteOrderMarks.utf16BeBom();
    private static final byte[] UTF32_LE_BOM = ByteOrderMarks.utf32LeBom();
    private static final byte[] UTF32_BE_BOM = ByteOrderMarks.utf32BeBom();

    private static final int WIDE_UNIT_WIDTH = 2;
    private static final int UTF8_BOM_LENGTH = 3;
    private static final int UTF16_BOM_LENGTH = WIDE_UNIT_WIDTH;

    /** Ratio of the scanner's counts below which a statistical choice is marked as heuristic. */
    private static final int RATIO_LIMIT = 20;

    private static final SingleByteDecoder WIN1250_CODEC = SingleByteDecoder.of(TxtEncoding.WINDOWS_1250);
    private static final SingleByteDecoder ISO2_CODEC = SingleByteDecoder.of(TxtEncoding.ISO_8859_2);
    private static final TextEncoding UTF16_LE_SIGNATURE = TextEncoding.utf16LittleEndian();
    private static final TextEncoding UTF16_BE_SIGNATURE = TextEncoding.utf16BigEndian();
    private static final HighByteChecker HIGH_BYTE_CHECKER = new HighByteChecker(
            TextStatistics.fitBits(WIN1250_CODEC), TextStatistics.fitBits(ISO2_CODEC));

    private TxtDetector() {
    }

    /**
     * Detects the encoding and start of the text without a chosen option.
     * Bytes with a UTF-32 byte order mark or a NUL byte are not a txt.
     *
     * @param bytes the whole container bytes
     * @param cancel the inquiry polled as the container is read through
     * @return the detection outcome, or no value when the container is not a text body
     */
    static Optional<DetectResult> detect(byte[] bytes, BooleanSupplier cancel) {
        // UTF-32 is checked before UTF-16 because a little endian UTF-32 mark begins with the same
        // bytes as the little endian UTF-16 mark, and would otherwise be taken as UTF-16.
        if (hasUtf32Bom(bytes)) {
            return Optional.empty();
        }
        // A UTF-16 mark decides the encoding on its own, so the NUL scan is skipped; UTF-16 text
        // of Latin letters is full of zero bytes.
        Optional<Detection> signature = detectUtf16Signature(bytes);
        if (signature.isPresent()) {
            return Optional.of(new DetectResult(signature.get(), false));
        }
        // A NUL byte in text without a UTF-16 mark means binary content, so it is refused rather
        // than guessed.
        return containsNul(bytes, cancel) ? Optional.empty() : Optional.of(detectHeuristic(bytes, cancel));
    }

    /**
     * Detects with the encoding chosen by the caller. Containers with a UTF-32 or UTF-16 byte order mark
     * or a NUL byte are rejected.
     *
     * @param option the encoding chosen by the caller
     * @param bytes  the whole container bytes
     * @param cancel the inquiry polled as the container is read through
     * @return the detection outcome, or no value when the container is rejected
     */
    static Optional<DetectResult> detectWithOption(TxtReadOption option, byte[] bytes, BooleanSupplier cancel) {
        // With a caller's option only one-byte or UTF-8 readings are possible, so any UTF-16 or
        // UTF-32 mark rejects the bytes.
        if (hasUtf32Bom(bytes) || detectUtf16Signature(bytes).isPresent() || containsNul(bytes, cancel)) {
            return Optional.empty();
        }
        return Optional.of(new DetectResult(detectForOption(option, bytes, cancel), false));
    }

    /**
     * Strict UTF-8 reading of the whole container, after a UTF-8 byte order mark if present.
     *
     * @param bytes the whole container bytes
     * @return the detection as UTF-8
     */
    static Detection plainUtf8Fallback(byte[] bytes) {
        return new Detection(
                TextSource.defaultInstance(),
                bomLength(bytes),
                CodeUnits.SINGLE_BYTE,
                new CharsetStreamDecoder(StandardCharsets.UTF_8),
                StandardReadRefusal.UNSUPPORTED_ENCODING);
    }

    private static DetectResult detectHeuristic(byte[] bytes, BooleanSupplier cancel) {
        // A UTF-8 mark alone does not settle the reading, because one-byte text can still follow
        // it; the tally decides.
        if (startsWith(bytes, UTF8_BOM)) {
            return detectNoSignature(bytes, cancel);
        }
        // Fully valid UTF-8 still goes through the one-byte check, because pure ASCII and some
        // high-byte pairs are valid UTF-8 too.
        if (isValidUtf8(bytes, cancel)) {
            return detectSingleByte(bytes, 0, cancel);
        }
        Utf8Scanner.Tally tally = Utf8Scanner.scan(bytes, cancel);
        // Invalid UTF-8 whose scan looks mostly like one-byte text is read with the mixed decoder,
        // keeping any real UTF-8 runs.
        if (looksLikeOneByteText(tally)) {
            return new DetectResult(asciiFastDetection(bytes), true);
        }
        DetectResult byStatistics = detectByStatistics(bytes, 0, cancel);
        // The statistical choice counts as sure only when single bytes outnumber typographic
        // sequences at least 20 to 1; 40 single bytes against 3 sequences is below 60, so it is
        // marked heuristic.
        boolean indecisive = tally.single() < RATIO_LIMIT * tally.typographic();
        return indecisive ? new DetectResult(byStatistics.detection(), true) : byStatistics;
    }

    private static DetectResult detectSingleByte(byte[] bytes, int start, BooleanSupplier cancel) {
        // Without a high byte, or with one that fits neither table, the bytes are read as strict
        // UTF-8.
        if (!HIGH_BYTE_CHECKER.fitsAnyTable(bytes, start, cancel)) {
            return new DetectResult(plainUtf8Fallback(bytes), false);
        }
        return new DetectResult(detectByStatistics(bytes, start, cancel).detection(), true);
    }

    private static boolean looksLikeOneByteText(Utf8Scanner.Tally tally) {
        // One-byte text is assumed when single bytes are fewer than twice the typographic
        // sequences; 5 against 3 passes, 6 against 3 does not.
        return tally.single() < WIDE_UNIT_WIDTH * tally.typographic();
    }

    private static DetectResult detectNoSignature(byte[] bytes, BooleanSupplier cancel) {
        Utf8Scanner.Tally tally = Utf8Scanner.scan(bytes, cancel);
        // No stray single bytes after the mark, so the body is checked like valid UTF-8, starting
        // past the mark.
        if (tally.single() == 0) {
            return detectSingleByte(bytes, UTF8_BOM.length, cancel);
        }
        if (looksLikeOneByteText(tally)) {
            return new DetectResult(asciiFastDetection(bytes), true);
        }
        long bodyLength = bytes.length - UTF8_BOM.length;
        // The product is taken in long so it cannot overflow; more than one stray byte per two
        // body bytes is treated as UTF-8 that will fail strictly.
        if (tally.single() * (long) WIDE_UNIT_WIDTH > bodyLength) {
            return new DetectResult(plainUtf8Fallback(bytes), false);
        }
        return new DetectResult(detectByStatistics(bytes, UTF8_BOM.length, cancel).detection(), true);
    }

    private static Detection asciiFastDetection(byte[] bytes) {
        return new Detection(
                TextSource.defaultInstance(),
                bomLength(bytes),
                CodeUnits.SINGLE_BYTE,
                new MixedByteDecoder(),
                StandardReadRefusal.UNSUPPORTED_ENCODING);
    }

    private static int bomLength(byte[] bytes) {
        return startsWith(bytes, UTF8_BOM) ? UTF8_BOM.length : 0;
    }

    /** The caller's choice of UTF-8: mixed decoding when the scan suggests one-byte text, else strict UTF-8. */
    private static Detection detectFallback(byte[] bytes, BooleanSupplier cancel) {
        Utf8Scanner.Tally tally = Utf8Scanner.scan(bytes, cancel);
        // An empty tally would pass the ratio test with zero on both sides, so at least one single
        // byte is required.
        if (tally.single() > 0 && looksLikeOneByteText(tally)) {
            return asciiFastDetection(bytes);
        }
        return plainUtf8Fallback(bytes);
    }

    private static boolean hasUtf32Bom(byte[] bytes) {
        return startsWith(bytes, UTF32_LE_BOM) || startsWith(bytes, UTF32_BE_BOM);
    }

    private static Optional<Detection> detectUtf16Signature(byte[] bytes) {
        if (startsWith(bytes, UTF16_LE_BOM)) {
            return Optional.of(signatureResult(UTF16_LE_SIGNATURE, UTF16_LE_BOM));
        }
        if (startsWith(bytes, UTF16_BE_BOM)) {
            return Optional.of(signatureResult(UTF16_BE_SIGNATURE, UTF16_BE_BOM));
        }
        return Optional.empty();
    }

    private static Detection signatureResult(TextEncoding encoding, byte[] bom) {
        return new Detection(
                encoding,
                bom.length,
                encoding.units(),
                new CharsetStreamDecoder(encoding.charset()),
                StandardReadRefusal.NOT_THIS_FORMAT);
    }

    private static DetectResult detectByStatistics(byte[] bytes, int start, BooleanSupplier cancel) {
        TextStatistics stats = TextStatistics.scan(bytes, start, cancel);
        // Fewer than 3 distinguishing bytes in total, or a tie, gives no basis for a choice, and
        // Windows-1250 is taken by default.
        boolean undecided = stats.win1250Only() + stats.iso2Only() < 3 || stats.win1250Only() == stats.iso2Only();
        boolean chooseWin1250 = (undecided || stats.win1250Only() > stats.iso2Only());
        long validCount = chooseWin1250 ? stats.win1250Valid() : stats.iso2Valid();
        SingleByteDecoder codec = chooseWin1250 ? WIN1250_CODEC : ISO2_CODEC;
        // The result is also heuristic when marker bytes outnumber the letters valid in the chosen
        // table.
        return new DetectResult(singleByteResult(codec, start), undecided || stats.polishMarks() > validCount);
    }

    private static Detection detectForOption(TxtReadOption option, byte[] bytes, BooleanSupplier cancel) {
        return switch (option) {
            case UTF_8 -> detectFallback(bytes, cancel);
            case WINDOWS_1250 -> singleByteResult(WIN1250_CODEC, 0);
            case ISO_8859_2 -> singleByteResult(ISO2_CODEC, 0);
        };
    }

    /**
     * The second argument is the offset where text starts, 0 or the UTF-8 mark length.
     */
    private static Detection singleByteResult(SingleByteDecoder codec, int length) {
        return new Detection(
                codec, length, CodeUnits.SINGLE_BYTE, codec, StandardReadRefusal.UNSUPPORTED_ENCODING);
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        return bytes.length >= prefix.length
                && Arrays.equals(bytes, 0, prefix.length, prefix, 0, prefix.length);
    }

    private static boolean containsNul(byte[] bytes, BooleanSupplier cancel) {
        for (int i = 0; i < bytes.length; i++) {
            CancelPoll.checkpoint(i, cancel);
            if (bytes[i] == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean isValidUtf8(byte[] bytes, BooleanSupplier cancel) {
        CharsetDecoder decoder = CharsetStreamDecoder.strictDecoder(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        CharBuffer charBuffer = CharBuffer.allocate(CancelPoll.COPY_BUFFER_SIZE);
        while (true) {
            ReadStop.checkCancelled(cancel);
            charBuffer.clear();
            // endOfInput is true so an incomplete trailing sequence counts as malformed; overflow
            // only means the buffer is full, and its chars are discarded since only validity
            // matters.
            CoderResult result = decoder.decode(buffer, charBuffer, true);
            if (result.isOverflow()) {
                continue;
            }
            if (result.isError()) {
                return false;
            }
            break;
        }
        charBuffer.clear();
        return !decoder.flush(charBuffer).isError();
    }
}
