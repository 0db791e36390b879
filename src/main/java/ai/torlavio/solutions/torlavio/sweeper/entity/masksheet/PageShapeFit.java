package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;

import java.util.Optional;

/**
 * The difference in SHAPE between the page a rectangle was drawn on and the page it is being checked against.
 *
 * <p>Pages that are the same shape to within two per cent are left untouched. Otherwise each axis is
 * stretched by the ratio of the drawn page to this one.
 */
public record PageShapeFit(double horizontalScale, double verticalScale) {

    /**
     * Shared by every exact result, so isExact holds for it and place, lay and asked hand
     * rectangles back unchanged.
     */
    private static final PageShapeFit EXACT = new PageShapeFit(1.0, 1.0);

    /** How close two edges may run and still be taken to touch. */
    static final double TOUCHING = 1e-9;

    /**
     * The stretch from the page a sheet was drawn on onto the given canvas.
     *
     * <p>Exact when either page is unknown or the two are the same shape.
     */
    public static PageShapeFit onto(SourcePage drawnOn, PageCanvas canvas) {
        // A missing page, an unknown shape or a canvas with no area gives no ratio to stretch by,
        // so nothing is stretched.
        if (drawnOn == null || canvas == null || !drawnOn.isKnown() || canvas.widthPx() <= 0 || canvas.heightPx() <= 0) {
            return EXACT;
        }

        // Within two per cent of the same shape the page is treated as identical, so small
        // rounding in page sizes never moves a rectangle.
        if (drawnOn.fits(canvas)) {
            return EXACT;
        }

        // Only the shape is known: stretch the height alone.
        if (!drawnOn.hasSize()) {
            // Aspect is height over width, so only the vertical ratio can be formed: a drawn
            // aspect of 1.5 on a canvas of 1.2 stretches heights by 1.25.
            return new PageShapeFit(1.0, drawnOn.aspect() / canvas.aspect());
        }
        // Each axis by its own ratio: drawn 1000 by 1500 onto 800 by 1500 gives 1.25 across and
        // 1.0 down.
        return new PageShapeFit((double) drawnOn.widthPx() / canvas.widthPx(), (double) drawnOn.heightPx() / canvas.heightPx());
    }

    /**
     * Whether the two pages are the same shape and nothing stretches at all.
     */
    public boolean isExact() {
        // Compared exactly because EXACT is built from literal ones; a computed ratio that merely
        // rounds to 1 still counts as a stretch.
        return horizontalScale == 1.0 && verticalScale == 1.0;
    }

    /**
     * The rectangle stretched onto this page and cut at its right and bottom edges.
     *
     * @return empty when the rectangle starts past the edge of this page
     */
    public Optional<MaskRect> place(MaskRect rect) {
        if (isExact()) return Optional.of(rect);

        // Origins below zero are not clamped here; only the right and bottom edges are cut.
        double x = rect.x() * horizontalScale;
        double y = rect.y() * verticalScale;
        // A rectangle that starts on or past the far edge would keep no width or height, so it is
        // dropped rather than placed.
        if (x >= 1.0 || y >= 1.0) return Optional.empty();

        // Width and height are cut to what remains before the edge: x 0.8 with a stretched width
        // of 0.5 keeps 0.2.
        return Optional.of(rect.withGeometry(x, y, Math.min(rect.w() * horizontalScale, 1.0 - x),
                Math.min(rect.h() * verticalScale, 1.0 - y)));
    }

    /**
     * Lays the aimed rectangle on this page: pressed on when the drawn one lies whole on it, otherwise
     * stretched across and cut at the edge.
     */
    public Laid lay(MaskRect drawn, MaskRect aimed) {
        // What was asked for is worked out before any pressing or cutting, so Laid can compare the
        // result with it.
        PageArea wanted = asked(aimed);
        // A drawn rectangle that fits within the part of the sheet this page covers is pressed
        // whole; only one running past is cut.
        if (isExact() || liesWhole(drawn)) return new Laid(pressed(aimed), wanted);
        // Runs past this page: stretch it across and cut at the edge.
        return new Laid(place(aimed).orElse(null), wanted);
    }

    /**
     * Pressed onto the page whole rather than cut.
     */
    public Laid keptWhole(MaskRect aimed) {
        return new Laid(pressed(aimed), asked(aimed));
    }

    /**
     * Cut at the page edges rather than pressed onto it; nothing stands when too little is left.
     */
    public Laid cut(MaskRect source, PageArea aimed) {
        PageArea wanted = asked(aimed);
        // When the whole asked area is already on the page it is used as it stands, without
        // clamping.
        if (wanted.liesOnPage()) return new Laid(source.withGeometry(wanted.x(), wanted.y(), wanted.w(), wanted.h()), wanted);

        double minX = Math.max(0.0, wanted.x());
        double minY = Math.max(0.0, wanted.y());
        double maxX = Math.min(1.0, wanted.x() + wanted.w());
        double maxY = Math.min(1.0, wanted.y() + wanted.h());
        // A sliver no wider or taller than TOUCHING counts as nothing left, so the result is
        // dropped rather than kept near zero.
        if (maxX - minX <= TOUCHING || maxY - minY <= TOUCHING) return new Laid(null, wanted);

        return new Laid(source.withGeometry(minX, minY, maxX - minX, maxY - minY), wanted);
    }

    /**
     * The centre of this page in the fractions of the sheet it was drawn on.
     */
    public PagePoint pageCentre() {
        // Dividing undoes the stretch: with a horizontal scale of 1.25 the centre lies at 0.4 of
        // the drawn sheet across.
        return new PagePoint(0.5 / horizontalScale, 0.5 / verticalScale);
    }

    /**
     * The area the rectangle asks for, in this page's fractions.
     */
    private PageArea asked(MaskRect aimed) {
        return asked(PageArea.of(aimed));
    }

    /**
     * The move, in the sheet's fractions, that brings the area back onto the page.
     */
    public PagePoint shiftBackOnto(PageArea aimed) {
        PageArea wanted = asked(aimed);
        // Clamps the origin into 0 to 1 minus the size on each axis and returns only the change;
        // an area wider than the page is pulled to 0.
        return backOnSheet(Math.max(0.0, Math.min(wanted.x(), 1.0 - wanted.w())) - wanted.x(), Math.max(0.0, Math.min(wanted.y(), 1.0 - wanted.h())) - wanted.y());
    }

    private PageArea asked(PageArea aimed) {
        // Returns the same area unchanged when nothing stretches, so no rounding creeps in.
        if (isExact()) return aimed;
        return new PageArea(aimed.x() * horizontalScale, aimed.y() * verticalScale, aimed.w() * horizontalScale, aimed.h() * verticalScale);
    }

    /** A moved amount turned back off the unit square onto the sheet, which a move is shown in. */
    private PagePoint backOnSheet(double dx, double dy) {
        // Moves are kept in sheet fractions, so the page-fraction shift is divided back by the
        // scale.
        return new PagePoint(dx / horizontalScale, dy / verticalScale);
    }

    /**
     * What laying a rectangle on a page gave, next to what was asked for.
     */
    public record Laid(MaskRect onPage, PageArea wanted) {

        /** Nothing ended up standing on the page. */
        public boolean dropped() {
            return onPage == null;
        }

        /** Anything cut off at all, across or down. */
        public boolean cut() {
            return cutAcross() || cutDown();
        }

        /** Narrower on the page than asked. */
        public boolean cutAcross() {
            // TOUCHING keeps rounding in the stretch from reading as a cut.
            return onPage != null && onPage.w() < wanted.w() - TOUCHING;
        }

        /** Shorter on the page than asked. */
        public boolean cutDown() {
            return onPage != null && onPage.h() < wanted.h() - TOUCHING;
        }

        /** Whether a cut leaves less than a whole pixel on the canvas. */
        public boolean leavesLessThanAPixelOn(PageCanvas canvas) {
            // An uncut rectangle is never reported, whatever its size on the canvas.
            if (!cut()) return false;
            BoxBounds box = onPage.expandOnto(canvas);
            return box.width() <= 0 || box.height() <= 0;
        }

        /** Moved back left or up from where it was asked to stand. */
        public boolean movedBack() {
            // Only leftward or upward moves count; a rectangle moved right or down does not.
            return onPage != null && (onPage.x() < wanted.x() - TOUCHING || onPage.y() < wanted.y() - TOUCHING);
        }
    }

    /**
     * Whether the rectangle, in the sheet's fractions, lies whole within what this page covers.
     */
    private boolean liesWhole(MaskRect rect) {
        // Only the right and bottom edges are checked, as those are the ones a stretch can pull
        // inward.
        return rect.x() + rect.w() <= rightEdge() + TOUCHING && rect.y() + rect.h() <= bottomEdge() + TOUCHING;
    }

    private MaskRect pressed(MaskRect id) {
        // Without a stretch the rectangle's own pressing is used.
        if (isExact()) return id.pressedOntoPage();

        // Kept within the part of the sheet this page covers, then stretched onto this page.
        double w = Math.min(id.w(), rightEdge());
        double h = Math.min(id.h(), bottomEdge());
        // Size is cut first so the origin can then slide left or up to keep the whole rectangle
        // inside.
        double x = Math.min(id.x(), rightEdge() - w);
        double y = Math.min(id.y(), bottomEdge() - h);
        return id.withGeometry(x * horizontalScale, y * verticalScale, w * horizontalScale, h * verticalScale);
    }

    /** How far across the sheet this page reaches, in the sheet's fractions. */
    private double rightEdge() {
        // A page larger than the sheet still reaches no further than the sheet's full width.
        return Math.min(1.0, 1.0 / horizontalScale);
    }

    /**
     * Same as rightEdge, down the page.
     */
    private double bottomEdge() {
        return Math.min(1.0, 1.0 / verticalScale);
    }
}
