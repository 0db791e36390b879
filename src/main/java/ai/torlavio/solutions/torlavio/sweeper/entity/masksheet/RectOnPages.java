package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import java.util.List;

/**
 * A rectangle id and the pages it applies to.
 */
public record RectOnPages(String rectId, List<Integer> pages) {

    /**
     * Null pages become an empty list, and the copy keeps the record from changing with the
     * caller's list.
     */
    public RectOnPages {
        pages = pages == null ? List.of() : List.copyOf(pages);
    }

    /**
     * The dropped flag of the cut is not carried over.
     */
    public static RectOnPages of(RectCut cut) {
        return new RectOnPages(cut.rectId(), cut.pages());
    }
}
