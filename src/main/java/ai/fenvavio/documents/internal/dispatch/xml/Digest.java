package ai.fenvavio.documents.internal.dispatch.xml;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The copy digest behind copy group verification: the characters a paragraph
 * reports are folded into a SHA-256 {@link MessageDigest}, each tagged with
 * its origin, plain content text against inserted markers.
 */
final class Digest {

    /** Marks a plain content character in the collected character stream. */
    private static final byte TAG_PLAIN = 0;

    /** Marks an inserted marker character in the collected character stream. */
    private static final byte TAG_MARKED = 1;

    /** The bytes one folded character occupies: its tag and its two UTF-16 bytes. */
    private static final int BYTES_PER_CHAR = 3;

    /** The shift that leaves the high byte of a character. */
    private static final int BYTE_SHIFT = 8;

    /** The digest the characters are folded into. */
    private final MessageDigest digest;

    /** Creates an empty digest. */
    Digest() {
        try {
            this.digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every JDK stands behind SHA-256.
            throw new IllegalStateException("The JDK lacks SHA-256", e);
        }
    }

    /**
     * Folds plain content characters into the digest.
     *
     * @param characters the characters to fold
     */
    void addPlain(CharSequence characters) {
        absorb(TAG_PLAIN, characters);
    }

    /**
     * Folds inserted marker characters into the digest.
     *
     * @param characters the characters to fold
     */
    void addMarked(CharSequence characters) {
        absorb(TAG_MARKED, characters);
    }

    /**
     * Folds tagged characters into the digest in one step, each as its
     * origin tag followed by the high and the low byte of its UTF-16 code
     * unit.
     *
     * @param tag the origin tag of the characters
     * @param characters the characters to fold
     */
    private void absorb(byte tag, CharSequence characters) {
        // Each character takes three bytes, e.g. a run of 4 characters fills 12 bytes.
        byte[] bytes = new byte[characters.length() * BYTES_PER_CHAR];
        for (int i = 0; i < characters.length(); i++) {
            char c = characters.charAt(i);
            // The tag keeps plain "ab" and marker "ab" from producing the same digest.
            bytes[i * BYTES_PER_CHAR] = tag;
            // The high byte goes first, e.g. 'A' (0x0041) folds to tag, 0x00, 0x41.
            bytes[i * BYTES_PER_CHAR + 1] = (byte) (c >>> BYTE_SHIFT);
            bytes[i * BYTES_PER_CHAR + 2] = (byte) c;
        }
        digest.update(bytes);
    }

    /**
     * Completes the digest.
     *
     * @return the digest value, 32 bytes for SHA-256
     */
    byte[] finish() {
        // MessageDigest.digest resets the digest, so a second call would return the hash of
        // nothing.
        return digest.digest();
    }
}
