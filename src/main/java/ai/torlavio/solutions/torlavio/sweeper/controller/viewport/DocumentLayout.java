package ai.torlavio.solutions.torlavio.sweeper.controller.viewport;

import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;

import java.util.List;
import java.util.Objects;
import java.util.function.IntUnaryOperator;

/**
 * The geometry of the whole document: where every page sits in the scrollable content and which
 * part of it the window is showing.
 * <p>
 * Every scroll position is a point in content space: the page stack is centred in the view
 * whenever it is narrower than the window, and the widest page sits at a small fixed margin when
 * it is not.
 * <p>
 * Hand the current scroll in, take geometry, a page number or a scroll position out.
 */
final class DocumentLayout {

    /**
     * Stands for no page, as the previous current page before any was reported.
     */
    static final int NO_PAGE = -1;

    /** The vertical gap between pages, and the horizontal margin of a page that is wider than the view. */
    static final double GAP = 12;

    /**
     * How much of a viewport one Page Up or Page Down jump moves.
     */
    private static final double SCREEN_SHARE = 0.875;

    /**
     * Absorbs floating-point error: a page whose edge lands a hair outside the view still counts
     * as wholly in view, and a share of 49.9999999 per cent floors to 50, not 49.
     */
    private static final double ROUNDING_TOLERANCE = 1e-6;

    /**
     * A page before any zoom applies.
     * <p>
     * The size a page takes on the screen is kept apart from the zoom, so pages rendered at
     * different resolutions are still drawn at the same size.
     *
     * @param width                  the page width in image pixels
     * @param height                 the page height in image pixels
     * @param screenPerImagePixel    how large one pixel of the page's <em>image</em> is drawn,
     *                               measured in screen pixels
     */
    record PageSize(double width, double height, double screenPerImagePixel) {
        PageSize {
            // Written as a negated positive test so that NaN is rejected as well; a plain "width
            // <= 0" would let NaN through.
            if (!(width > 0 && height > 0))
                throw new IllegalArgumentException("A page needs a positive size, got " + width + " x " + height);
            if (!(screenPerImagePixel > 0))
                throw new IllegalArgumentException("An image pixel needs a positive size on screen, got " + screenPerImagePixel);
        }

        /**
         * The whole drawing scale from an image pixel to a screen pixel.
         */
        double scaleAt(final double zoom) {
            return screenPerImagePixel * zoom;
        }

        /**
         * The width the page is drawn with at {@code zoom}, turned a quarter when {@code quarterTurned}.
         */
        double shownWidth(final boolean quarterTurned, final double zoom) {
            return (quarterTurned ? height : width) * scaleAt(zoom);
        }

        /**
         * The height the page is drawn with at {@code zoom}, turned a quarter when {@code quarterTurned}.
         */
        double shownHeight(final boolean quarterTurned, final double zoom) {
            return (quarterTurned ? width : height) * scaleAt(zoom);
        }
    }

    /**
     * A rectangle in screen pixels: a page in content space, or an area relative to a page.
     */
    record Area(double x, double y, double width, double height) {
        double right() { return x + width; }

        double bottom() { return y + height; }

        double centerX() { return x + width / 2; }

        double centerY() { return y + height / 2; }

        /**
         * Shifts a rectangle that is relative to a page into document coordinates.
         */
        Area on(final Area page) {
            return new Area(page.x + x, page.y + y, width, height);
        }
    }

    /**
     * A fraction of a page, so a marked region keeps its place through a zoom and through a
     * rotation.
     */
    record Share(double x, double y, double width, double height) {
        static Share of(final Area onPage, final Area page) {
            return new Share(onPage.x() / page.width(), onPage.y() / page.height(),
                    onPage.width() / page.width(), onPage.height() / page.height());
        }

        Area placedOn(final Area page) {
            return new Area(page.x() + x * page.width(), page.y() + y * page.height(),
                    width * page.width(), height * page.height());
        }
    }

    /**
     * A position in content space, in pixels.
     */
    record Scroll(double x, double y) {
    }

    /**
     * What to steady through the re-stack a zoom or a rotation causes: a share of one page.
     */
    record Hold(int page, Share share) {
    }

    /**
     * Where a view lands and what to keep holding on to once it has.
     */
    record Landing(Scroll scroll, Hold hold) {
    }

    /**
     * Which page is considered current, and which way it was decided.
     *
     * @param page     the current page
     * @param fromHold whether a reading position chosen by hand still holds it there
     */
    record CurrentPage(int page, boolean fromHold) {
    }

    /**
     * The pages a scroll position shows, first and last inclusive. Empty when none does.
     */
    record PageRange(int first, int last) {
        /**
         * A range whose last index is below its first means no page; an empty layout yields first
         * 0, last -1.
         */
        boolean isEmpty() {
            return first > last;
        }
    }

    private final Area[] pages;
    private final double viewportWidth;
    private final double viewportHeight;
    private final double contentWidth;
    private final double contentHeight;

    /**
     * Lays the document out for one zoom and one viewport.
     *
     * @param unrotatedSizes the pages exactly as the file states them, before any zoom applies
     * @param rotationOf     the rotation of a page, by its index
     * @param zoom           the zoom in multiples of 100 per cent
     * @param viewportWidth  the width of the visible window
     * @param viewportHeight the height of the visible window
     */
    DocumentLayout(final List<PageSize> unrotatedSizes, final IntUnaryOperator rotationOf,
                   final double zoom, final double viewportWidth, final double viewportHeight) {
        if (!(zoom > 0))
            throw new IllegalArgumentException("The zoom must be positive, got " + zoom);
        if (!(viewportWidth >= 0 && viewportHeight >= 0))
            throw new IllegalArgumentException("The viewport cannot have a negative size, got "
                    + viewportWidth + " x " + viewportHeight);
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;

        final var size = unrotatedSizes.size();
        final var quarterTurned = new boolean[size];
        var widestPage = 0d;
        var stackedHeight = 0d;
        for (var i = 0; i < size; ++i) {
            quarterTurned[i] = PdfPageRenderer.isQuarterTurn(rotationOf.applyAsInt(i));
            widestPage = Math.max(widestPage, unrotatedSizes.get(i).shownWidth(quarterTurned[i], zoom));
            stackedHeight += unrotatedSizes.get(i).shownHeight(quarterTurned[i], zoom);
        }

        // With no pages the content collapses to the viewport size, because the max with the
        // viewport wins below.
        final var fittedWidth = size == 0 ? 0 : widestPage + 2 * GAP;
        // One gap above every page plus one below the last: three pages 100 high give 300 + 4 * 12
        // = 348.
        final var fittedHeight = size == 0 ? 0 : stackedHeight + (size + 1) * GAP;
        // Content is never smaller than the viewport, so maxScrollX and maxScrollY are never
        // negative and clamped stays valid.
        this.contentWidth = Math.max(fittedWidth, viewportWidth);
        this.contentHeight = Math.max(fittedHeight, viewportHeight);

        this.pages = new Area[size];
        var top = GAP;
        for (var i = 0; i < size; ++i) {
            final var width = unrotatedSizes.get(i).shownWidth(quarterTurned[i], zoom);
            final var height = unrotatedSizes.get(i).shownHeight(quarterTurned[i], zoom);
            // Centred in the content width, so a page narrower than the widest one sits in the
            // middle, and the widest sits exactly GAP from the left edge.
            pages[i] = new Area((contentWidth - width) / 2, top, width, height);
            top += height + GAP;
        }
    }

    int pageCount() {
        return pages.length;
    }

    Area page(final int page) {
        if (page < 0 || page >= pages.length)
            throw new IndexOutOfBoundsException("Page " + page + " is outside a document of " + pages.length);
        return pages[page];
    }

    double contentWidth() {
        return contentWidth;
    }

    double contentHeight() {
        return contentHeight;
    }

    double maxScrollX() {
        return contentWidth - viewportWidth;
    }

    double maxScrollY() {
        return contentHeight - viewportHeight;
    }

    /**
     * The pages a scroll position shows, first and last inclusive. Empty for space outside the
     * document.
     */
    PageRange visiblePages(final Scroll scroll) {
        // Both searches rely on pages being stacked top to bottom without overlap, which the
        // constructor guarantees.
        final var first = firstEndingBelow(scroll.y());
        final var last = lastStartingAbove(scroll.y() + viewportHeight);
        return new PageRange(first, last);
    }

    /**
     * Decides which page is current for a position the reader has not chosen by hand,
     * {@code previous} is the last page so reported, {@link #NO_PAGE} in the beginning.
     * <p>
     * A page stays current for as long as it is wholly visible vertically and still overlaps the
     * viewport across; a scroll onto pure whitespace repeats the last report. Otherwise the page
     * with most of itself visible takes over.
     */
    CurrentPage currentPage(final Scroll scroll, final int previous) {
        requirePages();
        // Sticky first, so scrolling within a fully visible page does not flip the report to a
        // neighbour that shows a larger share.
        if (previous != NO_PAGE && staysCurrent(page(previous), scroll))
            return new CurrentPage(previous, false);
        return new CurrentPage(mostVisible(scroll, previous), false);
    }

    /**
     * Like {@link #currentPage(Scroll, int)}, but a hand-set reading position wins for as long as
     * the position it was set at is in view.
     * <p>
     * Once the reader has scrolled elsewhere the hold is spent and the reporting falls back to the
     * scroll.
     */
    CurrentPage currentPage(final Scroll scroll, final int previous, final Hold hold) {
        Objects.requireNonNull(hold, "hold");
        requirePages();
        // The held share is re-placed on the page in this layout, so the hold survives a zoom or
        // rotation of the page.
        if (staysCurrent(hold.share().placedOn(page(hold.page())), scroll))
            return new CurrentPage(hold.page(), true);
        return currentPage(scroll, previous);
    }

    /**
     * Where a jump from the page list lands: centred horizontally when the page fits, else on the
     * page's leftmost point, so the page's beginning is not scrolled away. Clamped, so the scroll
     * bars tell the truth.
     */
    Scroll jumpTo(final int page) {
        final var area = page(page);
        return clamped(scrollAcrossTo(area), area.y());
    }

    /**
     * Where a document opens: at the top, placed across as for a jump to the first page.
     */
    Scroll opening() {
        return clamped(scrollAcrossTo(page(0)), 0);
    }

    /**
     * Page Up and Page Down: moves by a share of one viewport, clamped to the content.
     */
    Scroll byScreens(final Scroll current, final int screens) {
        return clamped(current.x(), current.y() + screens * viewportHeight * SCREEN_SHARE);
    }

    /**
     * Home: the top of the content, keeping the horizontal position.
     */
    Scroll toTop(final Scroll current) {
        return clamped(current.x(), 0);
    }

    /**
     * End: the bottom of the content, keeping the horizontal position.
     */
    Scroll toBottom(final Scroll current) {
        return clamped(current.x(), maxScrollY());
    }

    private double scrollAcrossTo(final Area area) {
        // The min prefers the page's left edge when centring would push it off to the left, which
        // happens only for a page wider than the view.
        return Math.min(area.x(), area.centerX() - viewportWidth / 2);
    }

    /**
     * Brings an area of a page into view: the current scroll stays when the area is wholly in
     * view already, else the area is centred in the window. Returns that scroll together with the
     * matching hold.
     */
    Landing reveal(final int page, final Area pinOnPage, final Scroll current) {
        final var area = page(page);
        // The pin is stored as a share and placed back on the page, so the returned hold describes
        // the same spot after a later re-layout.
        final var share = Share.of(pinOnPage, area);
        final var pin = share.placedOn(area);
        final var scroll = whollyInViewVertically(pin, current.y()) && whollyInViewAcross(pin, current.x())
                ? current
                : clamped(pin.centerX() - viewportWidth / 2, pin.centerY() - viewportHeight / 2);
        return new Landing(scroll, new Hold(page, share));
    }

    /**
     * Computes the scroll in this layout that keeps the point at {@code x}, {@code y} of the
     * viewport on the same spot of the same page as at {@code scrollBefore} in {@code before}.
     * <p>
     * Inside a page the point keeps its proportion of the page; beside a page it keeps its
     * distance to the page's edge.
     */
    Scroll keepingInPlace(final DocumentLayout before, final Scroll scrollBefore,
                          final double x, final double y) {
        if (before.pageCount() != pageCount())
            throw new IllegalArgumentException("Both layouts must be of the same document, got "
                    + before.pageCount() + " and " + pageCount() + " pages");
        if (pages.length == 0)
            return clamped(0, 0);
        final var fromX = scrollBefore.x() + x;
        final var fromY = scrollBefore.y() + y;
        // The 6-pixel lift makes a point in the gap just below a page belong to that page rather
        // than the next; the min keeps a point below the last page on the last page.
        final var page = Math.min(before.firstEndingBelow(fromY - 6), pages.length - 1);
        final var oldArea = before.pages[page];
        final var newArea = pages[page];
        // The anchor point moves and the viewport offset is subtracted again, so the point stays
        // at x, y of the window.
        return clamped(carryAcross(fromX, oldArea.x(), oldArea.width(), newArea.x(), newArea.width()) - x,
                carryAcross(fromY, oldArea.y(), oldArea.height(), newArea.y(), newArea.height()) - y);
    }

    /**
     * Like {@link #keepingInPlace}, but starts at the top when the two layouts have different page
     * counts.
     */
    Scroll keepingAnchorOf(final DocumentLayout before, final Scroll scrollBefore,
                           final double x, final double y) {
        return before.pageCount() == pageCount() ? keepingInPlace(before, scrollBefore, x, y) : clamped(0, 0);
    }

    /**
     * Keeps the viewport's top-left corner in place vertically. Across, a page that fits the view
     * is centred, and a wider page whose left edge was in view before shows that edge at the
     * margin.
     */
    Scroll keepingTopLeftOf(final DocumentLayout before, final Scroll scrollBefore, final int page) {
        // Computed first so every early return and the vertical position share the same
        // anchor-based result.
        final var fallback = keepingAnchorOf(before, scrollBefore, 0, 0);
        if (before.pageCount() != pageCount() || page < 0 || page >= pages.length)
            return fallback;
        final var after = pages[page];
        if (after.width() <= viewportWidth)
            return clamped(after.centerX() - viewportWidth / 2, fallback.y());
        final var oldLeft = before.pages[page].x();
        // Only a left edge that was actually visible is pinned to the margin; otherwise the
        // proportional anchor is kept.
        return oldLeft >= scrollBefore.x() && oldLeft <= scrollBefore.x() + before.viewportWidth
                ? clamped(after.x() - GAP, fallback.y())
                : fallback;
    }

    private void requirePages() {
        if (pages.length == 0)
            throw new IllegalStateException("The document has no pages");
    }

    private int mostVisible(final Scroll scroll, final int previous) {
        final var range = visiblePages(scroll);
        if (range.isEmpty())
            return previous != NO_PAGE ? previous : Math.min(range.first(), pages.length - 1);
        var best = range.first();
        var bestShare = visiblePercent(pages[best], scroll);
        for (var page = best + 1; page <= range.last(); ++page) {
            final var share = visiblePercent(pages[page], scroll);
            // Strictly greater, so on a tie the upper page wins.
            if (share > bestShare) {
                best = page;
                bestShare = share;
            }
        }
        return best;
    }

    private boolean staysCurrent(final Area page, final Scroll scroll) {
        return whollyInViewVertically(page, scroll.y()) && overlapsAcross(page, scroll.x());
    }

    /**
     * Whether a page overlaps the viewport across when scrolled to {@code scroll}.
     */
    boolean overlapsAcross(final int page, final Scroll scroll) {
        return overlapsAcross(page(page), scroll.x());
    }

    /**
     * Whether an area overlaps the view horizontally when scrolled to {@code scrollX}.
     */
    private boolean overlapsAcross(final Area page, final double scrollX) {
        return page.right() > scrollX && page.x() < scrollX + viewportWidth;
    }

    /**
     * Whether part of an area placed on a page lies inside the view at {@code scroll}.
     *
     * @param page   the page the area is relative to
     * @param onPage the area in this page's screen pixels
     * @param scroll the view's position in content space
     */
    boolean overlapsView(final int page, final Area onPage, final Scroll scroll) {
        final var placed = onPage.on(page(page));
        return overlapsAcross(placed, scroll.x()) && overlapsDown(placed, scroll.y());
    }

    /**
     * Whether an area overlaps the viewport vertically when scrolled to {@code scrollY}.
     */
    private boolean overlapsDown(final Area page, final double scrollY) {
        return page.bottom() > scrollY && page.y() < scrollY + viewportHeight;
    }

    /**
     * The share of a page's area that the view covers, floored to integer percent.
     */
    private int visiblePercent(final Area page, final Scroll scroll) {
        final var vertical = Math.min(page.bottom(), scroll.y() + viewportHeight) - Math.max(page.y(), scroll.y());
        final var across = Math.min(page.right(), scroll.x() + viewportWidth) - Math.max(page.x(), scroll.x());
        // Vertical and horizontal fractions multiply: half the height and half the width visible
        // give 25 per cent.
        final var share = (Math.max(0, vertical) / page.height())
                * (Math.max(0, across) / page.width()) * 100;
        return (int) Math.floor(share + ROUNDING_TOLERANCE);
    }

    /**
     * The first page that does not lie wholly above {@code y}, {@link #pageCount()} when no page
     * reaches it.
     */
    private int firstEndingBelow(final double y) {
        var low = 0;
        var high = pages.length;
        while (low < high) {
            // Unsigned shift keeps the midpoint correct even if low + high exceeded the int range.
            final var mid = (low + high) >>> 1;
            if (pages[mid].bottom() > y)
                high = mid;
            else
                low = mid + 1;
        }
        return low;
    }

    /**
     * The last page that starts above {@code y}, {@link #NO_PAGE} when no page does.
     */
    private int lastStartingAbove(final double y) {
        var low = 0;
        var high = pages.length;
        while (low < high) {
            final var mid = (low + high) >>> 1;
            if (pages[mid].y() < y)
                low = mid + 1;
            else
                high = mid;
        }
        return low - 1;
    }

    private static double carryAcross(final double point,
                                      final double startBefore, final double lengthBefore,
                                      final double startAfter, final double lengthAfter) {
        if (point < startBefore)
            return startAfter - (startBefore - point);
        var end = startBefore + lengthBefore;
        if (point > end)
            return startAfter + lengthAfter + (point - end);
        // Inside the span the point keeps its proportion: 30 into a 100-long span lands 60 into a
        // 200-long one.
        return startAfter + (point - startBefore) / lengthBefore * lengthAfter;
    }

    private boolean whollyInViewVertically(final Area page, final double scrollY) {
        return page.y() >= scrollY - ROUNDING_TOLERANCE
                && page.bottom() <= scrollY + viewportHeight + ROUNDING_TOLERANCE;
    }

    private boolean whollyInViewAcross(final Area page, final double scrollX) {
        return page.x() >= scrollX - ROUNDING_TOLERANCE
                && page.right() <= scrollX + viewportWidth + ROUNDING_TOLERANCE;
    }

    private Scroll clamped(final double x, final double y) {
        // Min before max, so if maxScroll were ever negative the result still falls back to 0.
        return new Scroll(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
    }
}
