package ai.torlavio.solutions.masker;

import static java.nio.charset.StandardCharsets.UTF_8;
import static lombok.AccessLevel.PRIVATE;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Statistical charset detection via juniversalchardet, plus selection of a mask character the
 * detected charset can encode.
 */
@Slf4j
@NoArgsConstructor(access = PRIVATE)
public final class CharsetDetector {

    private static final int BUFFER_SIZE = 4096;

    /** Fallback mask characters tried in order when the requested char is not representable. */
    private static final char[] FALLBACK_CHARS = {'#', '*', 'X'};

    /**
     * Returns a mask character encodable in the given charset: the requested char when
     * representable, otherwise the first representable of the fallbacks, otherwise {@code '?'}.
     *
     * @param maskChar the requested mask character
     * @param charset  the charset the rewritten content is written in
     * @return a mask char for {@code charset}
     */
    public static char safeMaskChar(char maskChar, Charset charset) {
        // canEncode is asked per call with a fresh encoder, because CharsetEncoder instances are
        // stateful and not thread-safe.
        var encoder = charset.newEncoder();
        if (encoder.canEncode(maskChar)) return maskChar;
        for (var fallback : FALLBACK_CHARS) {
            if (encoder.canEncode(fallback)) {
                log.debug("Mask char '{}' not encodable in {}; falling back to '{}'", maskChar, charset, fallback);
                return fallback;
            }
        }
        log.warn("Mask char '{}' and all fallbacks not encodable in {}; using '?'", maskChar, charset);
        // '?' is returned even when it is not encodable itself; it serves as a last resort and is
        // not checked.
        return '?';
    }

    /** Detects the charset of a file, reading only a prefix buffer. Falls back to UTF-8. */
    public static Charset detectCharset(Path path) throws IOException {
        try (var is = Files.newInputStream(path)) {
            var buffer = new byte[BUFFER_SIZE];
            // read() returns -1 on an empty file, so max(...,0) maps that to length 0, which
            // selects UTF-8. Only the first 4096 bytes are inspected.
            return detectCharset(buffer, Math.max(is.read(buffer), 0));
        }
    }

    /** Detects the charset of a prefix buffer. Falls back to UTF-8 when undecided. */
    public static Charset detectCharset(byte[] buffer, int length) {
        if (length <= 0) return UTF_8;
        var detector = new UniversalDetector(null);
        // Input is capped at BUFFER_SIZE even when the caller passes a whole file, which keeps
        // detection cost bounded, e.g. a 1 MB CSV is sampled from its first 4096 bytes.
        detector.handleData(buffer, 0, Math.min(length, BUFFER_SIZE));
        detector.dataEnd();
        var detected = detector.getDetectedCharset();
        detector.reset();
        // Charset.forName throws if the detector reports a name the JVM does not support.
        return detected != null ? Charset.forName(detected) : UTF_8;
    }
}
