package com.torlavio.cerbers.scanner.patterns;

import java.util.regex.Pattern;

/**
 * This class is a utility class and should not be instantiated.
 * A house number consists of 1 to 4 digits and an optional letter, optionally
 * followed by a slash and another such part.
 */
public final class HouseNumberPattern {
    /**
     * Both matching examples, "12a" and "7/3B", are whole-string matches; surrounding spaces or a
     * third part make the match fail.
     */
    private final static Pattern houseNumberPattern = Pattern.compile("\\d{1,4}[a-zA-Z]?(/\\d{1,4}[a-zA-Z]?)?");

    public static boolean matchesHouseNumber(final String houseNumber) {
        // A null input returns false instead of throwing.
        return houseNumber != null && houseNumberPattern.matcher(houseNumber).matches();
    }

    private HouseNumberPattern() {
    }
}
