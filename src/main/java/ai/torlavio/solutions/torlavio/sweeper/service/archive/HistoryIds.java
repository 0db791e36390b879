package ai.torlavio.solutions.torlavio.sweeper.service.archive;

import ai.torlavio.solutions.torlavio.sweeper.service.project.KeyDerivation;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SecretProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Names for history files. A raw 64-hex document id is turned into a keyed
 * name: an HMAC-SHA256 over the id's bytes, with a version stamp in front.
 * Raw ids that turn up in error texts can be masked.
 */
public final class HistoryIds {

    /**
     * The version stamp keeps keyed names apart from raw ids: a keyed name is 67 characters and
     * never matches the 64-hex shape.
     */
    private static final String PREFIX = "k1-";

    /** Shape of a keyed name this class hands out. */
    static final String KEYED_ID_PATTERN = PREFIX + "[0-9a-f]{64}";

    private static final String MAC_ALGORITHM = "HmacSHA256";
    /**
     * Changing this label derives a different key, so every name handed out before would no longer
     * be found.
     */
    private static final byte[] KEY_LABEL =
            "torlavio-sweeper-history-id-v1".getBytes(StandardCharsets.UTF_8);
    private static final Pattern HEX_ID_PATTERN = Pattern.compile("[0-9a-f]{64}");

    /**
     * A raw id standing alone in a text: not part of a longer alphanumeric
     * word and not the tail of a keyed name.
     */
    private static final Pattern EMBEDDED_ID_PATTERN =
            Pattern.compile("(?<![0-9A-Za-z-])[0-9a-f]{64}(?![0-9A-Za-z])");

    private static final String PLACEHOLDER = "<not-yet-renamed>";
    private static final int MAX_CAUSE_DEPTH = 8;

    private final SecretKeySpec key;

    public HistoryIds(SecretProvider keyProvider) {
        // Derived once here; every name this instance hands out depends on this key.
        this.key = KeyDerivation.deriveSecretKey(
                Objects.requireNonNull(keyProvider, "keyProvider"), KEY_LABEL, MAC_ALGORITHM);
    }

    /** Keyed name for the given id bytes. */
    public String computeHmac(byte[] noteIdBytes) {
        try {
            // A fresh Mac per call, since a Mac instance keeps state between calls.
            var mac = Mac.getInstance(MAC_ALGORITHM);
            mac.init(key);
            return PREFIX + HexFormat.of().formatHex(mac.doFinal(noteIdBytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(MAC_ALGORITHM + " is required to name history files", e);
        }
    }

    /**
     * The stored name for a given one: a raw document id gets its keyed
     * name, anything else stays as it is.
     */
    public String toKeyedId(String fileId) {
        // Only lowercase hex passes, so an uppercase id stays as it is; 64 hex characters parse to
        // 32 bytes.
        return isHexId(fileId) ? computeHmac(HexFormat.of().parseHex(fileId)) : fileId;
    }

    public static boolean isHexId(String id) {
        return id != null && HEX_ID_PATTERN.matcher(id).matches();
    }

    public static String maskEmbeddedIds(Object text) {
        // String.valueOf turns null into the text "null" instead of throwing.
        return EMBEDDED_ID_PATTERN.matcher(String.valueOf(text)).replaceAll(PLACEHOLDER);
    }

    /**
     * Returns the failure itself when its cause chain holds no raw id;
     * otherwise a new IOException with the masked description and the same
     * stack trace, whose cause carries only the chain's class names.
     */
    public static IOException redactIoException(IOException failure) {
        // Only the chain up to MAX_CAUSE_DEPTH is checked; an id deeper down is neither seen nor
        // masked.
        var chain = describeCauseChain(failure);
        var masked = maskEmbeddedIds(chain);
        // Unchanged text means no raw id was found, so the original failure passes through
        // untouched.
        if (masked.equals(chain)) return failure;

        var replacement = new IOException(masked, new TypesOfTheFailure(failure));
        replacement.setStackTrace(failure.getStackTrace());
        return replacement;
    }

    /** Carries only the class names of a failure's chain, without messages, cause or stack trace. */
    static final class TypesOfTheFailure extends Exception {

        private TypesOfTheFailure(Throwable failure) {
            // Suppression and a writable stack trace are both turned off, so this cause carries no
            // frames.
            super(describeTypeChain(failure), null, false, false);
        }

        private static String describeTypeChain(Throwable failure) {
            var description = new StringBuilder(failure.getClass().getName());
            var cause = failure.getCause();
            for (var depth = 0; cause != null && depth < MAX_CAUSE_DEPTH; depth++) {
                description.append(" <- ").append(cause.getClass().getName());
                cause = cause.getCause();
            }
            return description.toString();
        }
    }

    /** The failure and up to eight of its causes, each through its own toString, joined by " <- ". */
    private static String describeCauseChain(Throwable failure) {
        var description = new StringBuilder(failure.toString());
        var cause = failure.getCause();
        for (var depth = 0; cause != null && depth < MAX_CAUSE_DEPTH; depth++) {
            description.append(" <- ").append(cause);
            cause = cause.getCause();
        }
        return description.toString();
    }
}
