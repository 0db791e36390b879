/*
 * Holds a non-blank word with value equality, and computes the 64-bit xxHash of a string, which
 * MxString uses as the key of its word and phrase tables.
 */
package com.torlavio.cerber.dictionary;

import java.util.Objects;

import lombok.Getter;

import net.openhft.hashing.LongHashFunction;

public final class TorlavioString {

    @Getter
    private final String word;

    public TorlavioString(String word) {
        // A null word throws NullPointerException; an empty or all-whitespace word throws
        // IllegalArgumentException.
        Objects.requireNonNull(word, "Word is null");
        if (word.isBlank()) {
            throw new IllegalArgumentException("Word is blank");
        }
        this.word = word;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TorlavioString string = (TorlavioString) o;

        return word.equals(string.getWord());
    }

    @Override
    public int hashCode() {
        // Derived from the word alone, matching equals; this hash is unrelated to the xxHash
        // value.
        return Objects.hash(word);
    }

    public Long torlavioStringHash() {
        return getTorlavioHash(word);
    }

    public static String getTorlavioHashAsString(String s) {
        // The same xxHash value as getTorlavioHash, written as 16 uppercase hex digits with leading
        // zeros.
        return String.format("%016X", LongHashFunction.xx().hashChars(s));
    }

    public static long getTorlavioHash(String s) {
        // Hashes the string's UTF-16 chars rather than its UTF-8 bytes.
        return LongHashFunction.xx().hashChars(s);
    }
}
