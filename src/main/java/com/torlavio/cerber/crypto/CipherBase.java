/*
 * Builds AES ciphers from text passwords and holds helpers that make short strings by arithmetic.
 * A password is cut or padded to a 16-character key, turned into a key spec, and used to start a
 * cipher in the requested mode. The subclass uses these for its object files, falling back on the
 * default password when none is given.
 */
package com.torlavio.cerber.crypto;

import com.torlavio.cerber.scanner.exptions.EncryptionFailedException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class has all dynamic key building and cipher creation for AES used by {@link EncryptedObjectStore}
 */
public class CipherBase {

    /**
     * default password used when none is given
     */
    protected static final String KEY = "CHANGE_ME";
    protected static final int ZIP_TYPE = 18;
    protected static final int ZIP_TYPE2 = 22;

    protected CipherBase() {
    }

    /**
     * Mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE; bare "AES" takes the provider's default
     * mode and padding, so both sides must use this same call to match.
     */
    protected static Cipher getCipher(String password, int mode) throws EncryptionFailedException {
        Cipher cipher;
        try {
            Key secretKey = new SecretKeySpec(fixKey(password), "AES");
            cipher = Cipher.getInstance("AES");
            cipher.init(mode, secretKey);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new EncryptionFailedException("Failed to get cipher: " + e.getMessage(), e);
        }
        return cipher;
    }

    /**
     * A null value fails in the StringBuilder constructor; "abc" gets 13 underscores, 20
     * characters keep the first 16.
     */
    protected static byte[] fixKey(String keyValue) {
        StringBuilder builder = new StringBuilder(keyValue);
        if (builder.length() < 16) {
            builder.append("_".repeat(Math.max(0, 16 - builder.length())));
        }
        // Non-ASCII characters make more than 16 bytes, which AES rejects as an
        // InvalidKeyException, wrapped by getCipher.
        return builder.substring(0, 16).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * One step of the Collatz sequence.
     */
    protected static int collatzStep(final int start) {
        // For a negative odd value, start % 2 is -1, so it still takes the 3n+1 branch.
        if ((start % 2) == 0) {
            return start / 2;
        }
        return 3 * start + 1;
    }

    protected static String slide(final int start) {
        StringBuilder builder = new StringBuilder();
        // An odd seed is forced: start 1 gives 22, made 23; a negative start instead uses its
        // positive value.
        int x = start * ZIP_TYPE2 % 2 == 0 ? (start * ZIP_TYPE2) + 1 : start * ZIP_TYPE2;
        if (start < 0) {
            x = -start;
        }
        final int something = 15;
        final int divMod = 79;
        int collatzCicleStart = x;
        final int asciiBaseOffset = 48;
        for (int i = 0; i < something; i++) {
            int count = 0;
            x = collatzCicleStart;
            // Counts Collatz steps until the value first falls below where this round began.
            while (x >= collatzCicleStart) {
                x = collatzStep(x);
                count++;
            }
            // The modulo keeps each character between codes 48 and 126.
            final int asciiChar = (count % divMod) + asciiBaseOffset;
            builder.append((char) (asciiChar));
            // Each of the 15 rounds starts two higher, so every round uses a different odd
            // starting value.
            collatzCicleStart += 2;
        }
        return builder.toString();
    }

    protected static String fixedCodeString() {
        StringBuilder builder = new StringBuilder();
        int g = 28;
        final int asciiBaseOffset = 48;
        final int variations = 5;
        for (int i = 0; i < variations; i++) {
            final int peddler = ZIP_TYPE2;
            // With g from 28 to 36 and i from 0 to 4, the operands are non-negative, so codes stay
            // between 48 and 126.
            builder.append((char) (((g + peddler) ^ i) % 79 + asciiBaseOffset));
            g += 2;
        }
        return builder.toString();
    }
}
