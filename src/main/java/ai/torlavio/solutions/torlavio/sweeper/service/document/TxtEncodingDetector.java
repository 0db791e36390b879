package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.fenvavio.documents.formats.txt.TxtEncoding;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Checks a txt's bytes against the encoding the user chose, with Mozilla
 * <em>universalchardet</em> detecting the encoding.
 */
@Slf4j
final class TxtEncodingDetector {

    /**
     * The detector sees at most this many leading bytes, so a mismatch further into the file is
     * not detected.
     */
    private static final int DETECT_BYTES = 4096;
    /**
     * The decode output is counted in chunks of this size, so a large file needs no buffer of its
     * own size.
     */
    private static final int CHAR_BUFFER_SIZE = 8192;

    private TxtEncodingDetector() {
    }

    /**
     * TRUE when the bytes do not fit the chosen encoding: for UTF-8, when the detector sees
     * another encoding or the bytes do not decode as UTF-8; for an 8-bit codepage, when nothing
     * is detected or the detected charset does not give one char per byte. UTF-16 and no choice
     * give FALSE.
     *
     * <p>The detector only sees the first {@link #DETECT_BYTES} bytes.
     */
    static boolean needsFallback(byte[] bytes, Optional<TxtEncoding> userEncoding) {
        if (userEncoding.isEmpty()) {
            return false; // no encoding chosen
        }
        final var detected = detect(bytes);
        return switch (userEncoding.get()) {
            // Both tests must pass: detection alone may guess UTF-8 from the prefix, and the full
            // decode checks every byte.
            case UTF_8 -> !detected.equals(Optional.of(StandardCharsets.UTF_8))
                    || decode(bytes, StandardCharsets.UTF_8, CodingErrorAction.REPORT).failed;
            // An undetected encoding gives TRUE, since an empty result is mapped to a fallback
            // here.
            case WINDOWS_1250, ISO_8859_2 -> detected.map(charset -> {
                // REPLACE decodes to the end; a char count other than the byte count is a mismatch
                var outcome = decode(bytes, charset, CodingErrorAction.REPLACE);
                // A single-byte charset gives one char per byte, so 100 bytes must give 100 chars;
                // a multi-byte charset gives fewer.
                return outcome.consumed != bytes.length;
            }).orElse(true);
            case UTF_16_LITTLE_ENDIAN, UTF_16_BIG_ENDIAN -> false; // UTF-16 is taken as chosen
        };
    }

    /**
     * The detected charset; UTF-8 for empty bytes or when nothing is detected, empty when the
     * detector fails or names a charset this runtime does not know.
     */
    static Optional<Charset> detect(byte[] bytes) {
        if (bytes.length == 0) {
            // Empty bytes fit any encoding, so UTF-8 is reported without running the detector.
            return Optional.of(StandardCharsets.UTF_8);
        }
        final String name;
        try {
            final var detector = new UniversalDetector(null);
            detector.handleData(bytes, 0, Math.min(bytes.length, DETECT_BYTES));
            // Without dataEnd the detector may report nothing for short input.
            detector.dataEnd();
            name = detector.getDetectedCharset();
        } catch (RuntimeException e) {
            log.warn("The detector of older versions failed on a txt; it counts as read otherwise there.", e);
            return Optional.empty();
        }
        if (name == null) {
            // Nothing detected is taken as UTF-8, so plain ASCII passes the UTF-8 choice.
            return Optional.of(StandardCharsets.UTF_8);
        }
        try {
            return Optional.of(Charset.forName(name));
        } catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
            // The detector names a charset this runtime does not know
            log.info("Older versions detect {}, which this runtime does not know: the txt counts as read otherwise.", name);
            return Optional.empty();
        }
    }

    private record DecodeOutcome(long consumed, boolean failed) {
    }

    /**
     * Returns the number of chars produced and whether decoding stopped on an error; with REPLACE,
     * failed is only set by flush.
     */
    private static DecodeOutcome decode(byte[] bytes, Charset charset, CodingErrorAction action) {
        var decoder = charset.newDecoder().onMalformedInput(action).onUnmappableCharacter(action);
        var input = ByteBuffer.wrap(bytes);
        var chars = CharBuffer.allocate(CHAR_BUFFER_SIZE);
        long produced = 0;
        var result = decoder.decode(input, chars, true);
        // Overflow means the buffer filled up: its count is added and it is reused until the input
        // is used up.
        while (result.isOverflow()) {
            produced += chars.position();
            chars.clear();
            result = decoder.decode(input, chars, true);
        }
        if (result.isError()) {
            // The chars decoded before the error are still counted.
            return new DecodeOutcome(produced + chars.position(), true);
        }
        // Flush emits any chars the decoder still holds before the final count.
        result = decoder.flush(chars);
        return new DecodeOutcome(produced + chars.position(), result.isError());
    }
}
