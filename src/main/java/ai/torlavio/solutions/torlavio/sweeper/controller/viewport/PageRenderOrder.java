package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Which pages to render, and in what order.
 *
 * <p>Pages in the near range that are in view and overlap the horizontal scroll are visible;
 * the rest of the near range is nearby, ordered by the last vertical scroll direction.
 */
final class PageRenderOrder {

    /**
     * Visible pages in page order; nearby pages in the scroll direction first, each side
     * nearest first.
     */
    record Order(List<Integer> visible, List<Integer> nearby) {}

    /**
     * An empty range, with last below first, that equals no real in-view range.
     */
    private DocumentLayout.PageRange inViewRange = new DocumentLayout.PageRange(0, -1);
    /**
     * NaN is never equal to itself, so the first changedSince always reports a change.
     */
    private double cachedScrollX = Double.NaN;
    private double lastScrollY;
    private boolean scrollingUp;

    /**
     * Whether the in-view range or the horizontal scroll differs from the last one ordered.
     * Vertical movement alone changes neither.
     */
    boolean changedSince(DocumentLayout.PageRange inView, DocumentLayout.Scroll scroll) {
        return !inView.equals(inViewRange) || scroll.x() != cachedScrollX;
    }

    /**
     * @param rebuilt whether the layout was rebuilt; a vertical scroll change then does not
     *     count as a scroll direction
     */
    Order order(
            DocumentLayout.PageRange near,
            DocumentLayout.PageRange inView,
            DocumentLayout.Scroll scroll,
            boolean rebuilt,
            DocumentLayout layout) {
        var visible = new ArrayList<Integer>();
        var before = new ArrayList<Integer>();
        var after = new ArrayList<Integer>();
        for (int page = near.first(); page <= near.last(); page++) {
            if (page >= inView.first() && page <= inView.last() && layout.overlapsAcross(page, scroll)) {
                visible.add(page);
            } else if (page < inView.first()) {
                before.add(page);
            } else {
                after.add(page);
            }
        }
        // Reversed so that the page just above the view comes first, nearest first.
        Collections.reverse(before);
        // The last direction is kept while the vertical scroll does not move.
        if (!rebuilt && scroll.y() != lastScrollY) {
            scrollingUp = scroll.y() < lastScrollY;
        }
        var nearby = new ArrayList<>(scrollingUp ? before : after);
        nearby.addAll(scrollingUp ? after : before);
        inViewRange = inView;
        cachedScrollX = scroll.x();
        lastScrollY = scroll.y();
        return new Order(visible, nearby);
    }

    /** Assumes downward scrolling until the next upward movement. */
    void forgetDirection() {
        scrollingUp = false;
    }

    /** Forgets the last in-view range, so the next {@link #changedSince} reports a change. */
    void forgetView() {
        inViewRange = new DocumentLayout.PageRange(0, -1);
    }
}
