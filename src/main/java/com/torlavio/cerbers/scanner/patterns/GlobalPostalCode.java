package com.torlavio.cerbers.scanner.patterns;

import java.util.Set;

/**
 * Acceptance heuristics for a postal code candidate. A candidate is kept when the base weight of its
 * {@link Shape} plus the points of its {@link Cue cues} reach the {@link #scoreThreshold threshold}.
 *
 * <p>The threshold is overridable via {@code -Dmycroft.address.globalPostalCodeThreshold}.
 */
public final class GlobalPostalCode {

    /** How the candidate digits look. */
    public enum Shape {
        PREFIXED(2),    // the code carries a prefix
        DIGITS(1),      // plain 4-5 digits
        YEAR_LIKE(0),   // 4 digits in [1900..2099]
        /** Two-segment UK postcode ({@code SW1A 1AA}). */
        UK(1);

        private final int base;

        Shape(int base) {
            this.base = base;
        }
    }

    /** A contextual cue around the digits. {@code TOWN_BEFORE} scores nothing but is required for a UK code. */
    public enum Cue {
        KNOWN_TOWN(1),     // the digits sit next to a known city name
        STREET(2),         // street prefix/suffix
        COUNTRY(2),        // a known country right next to the code (e.g. "... 1AA UK")
        TOWN_BEFORE(0);    // a town name precedes the code

        private final int points;

        Cue(int points) {
            this.points = points;
        }

        public int points() {
            return points;
        }
    }

    /**
     * Read once when the class loads, so changing the system property later has no effect. With
     * the default 3, plain DIGITS (base 1) needs STREET, or KNOWN_TOWN and COUNTRY together, to
     * pass.
     */
    static final int scoreThreshold = Integer.getInteger("torlavio.address.globalPostalCodeThreshold", 3);

    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2099;

    /**
     * Classifies the candidate digits into a {@link Shape}, or {@code null} when {@code token} is not
     * a 4-5 digit sequence.
     */
    public static Shape classify(final String token, final boolean prefixed) {
        // The regex covers the whole string, so "12345a" or a 6-digit run yields null rather than
        // a shape.
        if (token == null || !token.matches("\\d{4,5}")) {
            return null;
        }
        // A prefix wins over the year check, so "PL 2001" scores as PREFIXED and not YEAR_LIKE.
        if (prefixed) {
            return Shape.PREFIXED;
        }
        // Only 4-digit tokens can be year-like; "19000" stays DIGITS.
        if (token.length() == 4) {
            final int value = Integer.parseInt(token);
            if (value >= MIN_YEAR && value <= MAX_YEAR) {
                return Shape.YEAR_LIKE;
            }
        }
        return Shape.DIGITS;
    }

    /** {@code true} for a UK postcode outward code ({@code SW1A}, {@code M1}, {@code EC1A}). */
    public static boolean isUkOutwardCode(final String token) {
        // Matching is case-sensitive, so a lower-case "sw1a" is rejected; callers must upper-case
        // first.
        return token != null && token.matches("[A-Z]{1,2}\\d[A-Z\\d]?");
    }

    /** {@code true} for a UK postcode inward code ({@code 9AA}) — digit, then two letters. */
    public static boolean isUkInwardCode(final String token) {
        return token != null && token.matches("\\d[A-Z]{2}");
    }

    /** Sums a {@link Shape} base with the weight of every {@link Cue} present. */
    public static int scoreOf(final Shape shape, final Set<Cue> cues) {
        // A null shape or null cue set throws here; classify can return null, so check before
        // scoring.
        int score = shape.base;
        for (final Cue cue : cues) {
            score += cue.points();
        }
        return score;
    }

    /** True when a run with this {@code shape} and {@code cues} clears the acceptance bar. */
    public static boolean isAccepted(final Shape shape, final Set<Cue> cues) {
        // A UK code needs a town before it and a street or a country next to it.
        if (shape == Shape.UK
                && (!cues.contains(Cue.TOWN_BEFORE) || !cues.contains(Cue.STREET) && !cues.contains(Cue.COUNTRY))) {
            // The gates run before scoring: a UK code with TOWN_BEFORE and COUNTRY scores 1+0+2=3
            // but is still rejected if TOWN_BEFORE is missing.
            return false;
        }
        // A year-like number is only accepted when anchored by a street.
        if (shape == Shape.YEAR_LIKE && !cues.contains(Cue.STREET)) {
            // YEAR_LIKE has base 0, so STREET alone (0+2) still needs one more point, for example
            // KNOWN_TOWN, to reach the default 3.
            return false;
        }
        return scoreOf(shape, cues) >= scoreThreshold;
    }

    private GlobalPostalCode() {
    }
}
