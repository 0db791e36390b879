package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

/**
 * How far work on one file has got: the page reached and the page count, 0 when not known.
 */
public record PageProgress(String fileName, int page, int total) {

    /**
     * The file the work is on; empty when none is named.
     */
    public String getLabel() {
        return fileName == null ? "" : fileName;
    }

    public boolean hasTotal() {
        // A zero or negative total counts as unknown.
        return total > 0;
    }

    /**
     * Share of the pages done, from 0 to 1; 0 without a total.
     */
    public double fraction() {
        // A negative page counts as 0 and a page past the total stops at 1, e.g. page 12 of 10
        // gives 1.0.
        return hasTotal() ? Math.min(1.0, Math.max(0, page) / (double) total) : 0.0;
    }

    /**
     * The position as "page/total", e.g. "3/10"; empty without a total.
     */
    public String progressText() {
        // Not clamped like fraction: page 12 of 10 reads "12/10".
        return hasTotal() ? page + "/" + total : "";
    }
}
