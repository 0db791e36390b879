package com.torlavio.cerber.dictionary.context;

/**
 * The context module's input unit, decoupled from the scanner's token type.
 */
public interface ContextToken {

    /** Original surface form, as it appears in the document. */
    String text();

    /** Normalised form used for all lookups. */
    String lower();

    /** Physical line (0-based) this token came from. */
    int line();

    /**
     * Whether this token is glued directly to the one before it, i.e. separated
     * only by joiner characters (see {@link #isGluingSeparator(CharSequence)}).
     * Defaults to {@code false}.
     */
    default boolean gluedToPrevious() {
        // Implementations that cannot tell adjacency stay unglued, which keeps tokens separate by
        // default.
        return false;
    }

    /** Characters that can glue a token directly to its neighbour. */
    String JOINERS = ".@/\\:_=&?#%~";

    static boolean isJoiner(char c) {
        return JOINERS.indexOf(c) >= 0;
    }

    /**
     * Whether {@code between}, the text separating two tokens, glues them: true
     * when it is empty or consists only of {@link #JOINERS}; false for
     * {@code null}.
     */
    static boolean isGluingSeparator(CharSequence between) {
        // Null means the separator is unknown, so it never glues; an empty string does glue,
        // because the loop below runs zero times.
        if (between == null) {
            return false;
        }
        for (int i = 0; i < between.length(); i++) {
            // A single non-joiner character, such as a space, breaks the glue.
            if (!isJoiner(between.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
