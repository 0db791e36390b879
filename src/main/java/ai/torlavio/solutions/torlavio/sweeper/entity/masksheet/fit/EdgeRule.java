package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * What is done with a rectangle that runs past the page it lands on.
 */
public enum EdgeRule {
    /** Pressed onto the page whole. */
    PRESS,
    /** Cut at the page edge. */
    CUT;

    /**
     * Reads a written rule: anything that is not {@link #PRESS} reads as {@link #CUT}.
     */
    @JsonCreator
    public static EdgeRule read(String written) {
        // Null and unknown spellings read as CUT, not as an error.
        return PRESS.name().equals(written) ? PRESS : CUT;
    }

    /**
     * Equal to a missing value or {@link #PRESS}, so that either can be left unwritten.
     */
    public static final class PressIsUnsaid {
        @Override
        public boolean equals(Object other) {
            // Treats null and PRESS as alike, so a PRESS rule is taken for the default and left
            // unwritten.
            return other == null || other == PRESS;
        }

        @Override
        public int hashCode() {
            // Constant, since every instance equals the same values.
            return 0;
        }
    }
}
