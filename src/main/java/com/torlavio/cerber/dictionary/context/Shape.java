/*
 * Sorts a token's letters by case into three shapes.
 */
package com.torlavio.cerber.dictionary.context;

/** Surface shape, the fallback for tokens no dictionary knows. */
public enum Shape {
    LOWER,
    CAPITALISED,
    ALL_CAPS;

    public static Shape of(String text) {
        if (text == null || text.isEmpty()) {
            return LOWER;
        }
        boolean anyLower = text.chars().anyMatch(Character::isLowerCase);
        boolean anyUpper = text.chars().anyMatch(Character::isUpperCase);
        // Non-letters don't count: "AB-12" is ALL_CAPS, while digit-only "12" falls to LOWER.
        if (anyUpper && !anyLower) {
            return ALL_CAPS;
        }
        // Needs an uppercase first character, so "aB" stays LOWER.
        if (Character.isUpperCase(text.charAt(0)) && anyLower) {
            return CAPITALISED;
        }
        return LOWER;
    }
}
