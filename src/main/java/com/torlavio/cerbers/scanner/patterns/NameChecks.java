package com.torlavio.cerbers.scanner.patterns;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Wspólne predykaty rozpoznające słowa nazwowe (imię/nazwisko).
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class NameChecks {

    /** Słowo nazwowe: start wielką literą, min. 2 znaki, same litery/myślnik/tilda. */
    public static boolean isNameWord(String value) {
        // Empty, one-letter and null values are rejected before the loop.
        if (value == null || value.length() < 2 || !Character.isUpperCase(value.charAt(0))) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Digits, spaces and apostrophes fail; "Anna-Maria" passes.
            if (!Character.isLetter(c) && c != '-' && c != '~') return false;
        }
        return true;
    }

    /** Brak małych liter i co najmniej dwie litery. */
    public static boolean isUpperCaseName(String value) {
        if (value == null) return false;
        int letters = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Non-letters are allowed, so "O'NEIL" and "AB-12" pass; "A" or "-" fail with under
            // two letters.
            if (Character.isLowerCase(c)) return false;
            if (Character.isLetter(c)) letters++;
        }
        return letters >= 2;
    }
}
