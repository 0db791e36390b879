/*
 * Produces random 16-byte salts and SHA-256 hashes of a string lower-cased with the root locale
 * and encoded as UTF-8, with the salt fed into the digest first. generateSalt output has exactly
 * the length hash demands, so it can be passed straight in.
 */
package com.torlavio.security;

import com.torlavio.cerber.scanner.exptions.EncryptionFailedException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SaltedHasher {

    private final SecureRandom random = new SecureRandom();

    public byte[] generateSalt() {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return salt;
    }

    public static String hash(final String originalString, final byte[] salt) {
        if (originalString == null) {
            throw new IllegalArgumentException("OriginalString is null");
        }
        if (salt == null) {
            throw new IllegalArgumentException("Salt is null");
        }
        if (salt.length != 16) {
            throw new IllegalArgumentException("Salt is incorrect. Salt length must be equal to 16.");
        }

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            // Lower-casing first makes "Abc" and "abc" give the same hash for a given salt.
            byte[] hash = digest.digest(originalString.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            // Arrays.toString renders signed byte values, e.g. a digest starting with byte 0xFF
            // gives "[-1, ...", so stored hashes must be compared in this same format.
            return Arrays.toString(hash);
        } catch (NoSuchAlgorithmException exception) {
            throw new EncryptionFailedException("Exception thrown for incorrect algorithm.", exception);
        }
    }
}
