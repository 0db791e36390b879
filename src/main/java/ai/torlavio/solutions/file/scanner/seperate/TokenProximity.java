package ai.torlavio.solutions.file.scanner.seperate;

/**
 * Decides whether two adjacent words are linked across a line gap: they must be exactly two lines apart, and the
 * chain of such two-line gaps around them (same-line neighbours are skipped, any other gap ends the chain) must
 * reach {@link #MAX_CHAIN}.
 */
public final class TokenProximity {

    /** Number of two-line gaps a chain must reach for the pair to count as linked. */
    public static final int MAX_CHAIN = 6;

    private TokenProximity() {
    }

    /**
     * Whether the pair is an in-sequence neighbour: separated by exactly two lines and part of a chain of at least
     * {@link #MAX_CHAIN} such gaps, counted from this pair forwards and backwards.
     */
    public static boolean isLinked(WordToken first, WordToken second) {
        if (separation(first, second) != 2) {
            return false;
        }
        // The pair itself counts as the first gap; both directions add to the same total, which is
        // capped at MAX_CHAIN.
        int chain = countChain(second, true, 1);
        chain = countChain(first, false, chain);
        return chain >= MAX_CHAIN;
    }

    /** Extends the chain in one direction until a gap other than 0 or 2 lines is met or {@link #MAX_CHAIN} is reached. */
    private static int countChain(WordToken end, boolean forward, int chain) {
        WordToken anchor = end;
        WordToken neighbour = forward ? anchor.getNext() : anchor.getPrevious();
        // Same-line neighbours (gap 0) are passed over without counting, so words on one line do
        // not break the chain.
        while (chain < MAX_CHAIN && neighbour != null) {
            int separation = forward ? separation(anchor, neighbour) : separation(neighbour, anchor);
            if (separation == 2) {
                chain++;
            } else if (separation != 0) {
                break;
            }
            anchor = neighbour;
            neighbour = forward ? anchor.getNext() : anchor.getPrevious();
        }
        return chain;
    }

    /**
     * Distance in lines between the two words: the larger of the line index difference and the number of newlines
     * in the second word's leading separator (CRLF, CR and LF count once each).
     */
    public static int separation(WordToken first, WordToken second) {
        int lines = Math.abs(second.getLineIndex() - first.getLineIndex());
        int newlines = 0;
        Separator separator = second.getLeadingSeparator();
        if (separator != null && separator.getContent() != null) {
            // Normalising CRLF first keeps it from counting as two breaks; a lone CR then counts
            // as one.
            String content = separator.getContent().replace("\r\n", "\n").replace('\r', '\n');
            for (int i = 0; i < content.length(); i++) {
                if (content.charAt(i) == '\n') {
                    newlines++;
                }
            }
        }
        // Taking the maximum lets either the line index or the separator's breaks show a gap, e.g.
        // same line index with two newlines gives 2.
        return Math.max(lines, newlines);
    }
}
