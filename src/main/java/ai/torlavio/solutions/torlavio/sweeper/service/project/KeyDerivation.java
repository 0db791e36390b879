package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

/**
 * Shared key-material derivation: turns key.secret and a salt into a {@link SecretKeySpec}.
 */
public final class KeyDerivation {

    private KeyDerivation() {
    }

    /**
     * Raw SHA-256(passwordBytes || salt) used as a key of the given algorithm. This is
     * NOT a key-stretching KDF: the {@code salt} is mixed in for per-file/per-store independence,
     * but offers no work-factor hardening against brute force.
     */
    public static SecretKeySpec deriveSecretKey(SecretProvider secretProvider, byte[] salt, String algorithm) {
        // The returned array is zeroed in the finally block, so the provider must hand out a fresh
        // copy on each call.
        char[] password = secretProvider.key();
        byte[] passwordBytes = toUtf8Bytes(password);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // No separator is placed between password and salt, so only their concatenation
            // determines the key.
            digest.update(passwordBytes);
            digest.update(salt);
            // The 32-byte digest becomes the key whatever the algorithm; for AES that means a
            // 256-bit key.
            return new SecretKeySpec(digest.digest(), algorithm);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("SHA-256 is required to derive a key from key.secret", e);
        } finally {
            // Scrub the password material once the key is derived.
            Arrays.fill(passwordBytes, (byte) 0);
            Arrays.fill(password, '\0');
        }
    }

    /**
     * Converts a char array to its UTF-8 bytes without the intermediate {@link String} a
     * {@code new String(chars)} round-trip would create — a heap copy that cannot be zeroed.
     */
    private static byte[] toUtf8Bytes(char[] password) {
        ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        // The encoder's backing array may be larger than the encoded bytes, so only the remaining
        // bytes are copied; that backing array itself is not cleared.
        byte[] bytes = new byte[encoded.remaining()];
        encoded.get(bytes);
        return bytes;
    }
}
