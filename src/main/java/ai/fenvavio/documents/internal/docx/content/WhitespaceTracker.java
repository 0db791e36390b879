package ai.fenvavio.documents.internal.docx.content;

/**
 * Tracks whether whitespace has followed text in the characters fed in.
 */
final class WhitespaceTracker {
    private boolean sawText;
    private boolean trailingSpace;
    /** Set by {@link #finish()} while no whitespace has followed text. */
    private boolean complete;

    /**
     * Feeds characters into the tracking, stopping once whitespace has
     * followed text.
     */
    void feed(CharSequence sequence) {
        // Once whitespace has followed text the result cannot change, so the rest is skipped.
        for (int i = 0; i < sequence.length() && !trailingSpace; i++) {
            boolean whitespace = Character.isWhitespace(sequence.charAt(i));
            // Leading whitespace does not count, so "  a" leaves the flag unset but "a b" sets it.
            trailingSpace = whitespace && sawText;
            sawText |= !whitespace;
        }
    }

    /** Marks the tracking complete unless whitespace has followed text. */
    void finish() {
        // Completeness is sticky: once set, later whitespace does not clear it.
        complete |= !trailingSpace;
    }

    /** Whether the tracking was marked complete. */
    boolean isComplete() {
        return complete;
    }
}
