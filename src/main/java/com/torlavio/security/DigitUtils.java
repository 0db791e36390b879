package com.torlavio.security;

/**
 * Character values for identifier checksums: digits are 0-9, letters 10-35 (A=10), anything
 * else -1.
 */
public final class DigitUtils {

    private DigitUtils() {
    }

    public static int digitValue(char c) {
        // Letters of either case give the same value: 'a' and 'A' both give 10.
        return Character.getNumericValue(c);
    }

    public static int charValue(char c) {
        return Character.getNumericValue(c);
    }
}
