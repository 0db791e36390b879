package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.fenvavio.documents.look.Pages;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;

/**
 * The page geometry a row lays its content out in: the sheet's width, its margins, the gap between paragraphs and, for a
 * document, the sheet's height. A TXT has no real page, so its sheet is at least as wide as an A4 page and otherwise as wide
 * as its text plus a margin on either side, with no height.
 */
record SheetMetrics(double width, double leftMargin, double rightMargin, double topMargin, double bottomMargin,
                    double paragraphGap, OptionalDouble height) {

    /** The width of an A4 page, in pixels, at the display's 96 dots per inch. */
    static final double A4_WIDTH = 793.7d;

    /** The height of an A4 page, in pixels, at the display's 96 dots per inch. */
    static final double A4_HEIGHT = 1_122.5d;

    /** The default margin of a document page, in pixels. */
    static final double WORD_MARGIN = 94.5d;

    /** The margin on either side of a TXT sheet's lines. */
    static final double TXT_MARGIN = 24d;

    /** The gap between two paragraphs, in pixels. */
    static final double PARAGRAPH_GAP = 8d;

    /** The gap a sheet leaves between itself and the next one. */
    static final double SHEET_GAP = 16d;

    /** How many pixels one millipoint spans at the display's 96 dots per inch. */
    static final double PIXELS_PER_MILLIPOINT = 0.0013333333333333333d;

    /**
     * The measurements of an A4 page with the default margins on every side, all scaled by the
     * zoom; at zoom 1 the text width is 793.7 - 2 * 94.5 = 604.7 pixels.
     */
    static SheetMetrics document(double zoom) {
        return new SheetMetrics(
                A4_WIDTH * zoom, WORD_MARGIN * zoom, WORD_MARGIN * zoom, WORD_MARGIN * zoom, WORD_MARGIN * zoom,
                PARAGRAPH_GAP * zoom, OptionalDouble.of(A4_HEIGHT * zoom));
    }

    /** The measurements the document's own page sets, each falling back to the A4 default where the page gives none. */
    static SheetMetrics document(double zoom, Optional<Pages.PageLayout> page) {
        // With no page layout at all every measurement is the A4 default, the same as when each
        // field is absent.
        if (page.isEmpty()) {
            return document(zoom);
        }
        Pages.Margins margins = page.get().margins();
        return new SheetMetrics(
                pixels(page.get().width(), A4_WIDTH) * zoom,
                pixels(margins.left(), WORD_MARGIN) * zoom,
                pixels(margins.right(), WORD_MARGIN) * zoom,
                pixels(margins.top(), WORD_MARGIN) * zoom,
                pixels(margins.bottom(), WORD_MARGIN) * zoom,
                PARAGRAPH_GAP * zoom,
                OptionalDouble.of(pixels(page.get().height(), A4_HEIGHT) * zoom));
    }

    /**
     * Converts a length in millipoints to pixels, or gives the fallback where none is set; a 12 pt
     * margin of 12000 millipoints gives 16 pixels.
     */
    static double pixels(OptionalInt millipoints, double otherwise) {
        return millipoints.isPresent() ? millipoints.getAsInt() * PIXELS_PER_MILLIPOINT : otherwise;
    }

    /**
     * The measurements of a TXT: at least an A4 page's width, wider if the text plus a margin on either side needs it, with
     * no vertical margins, no paragraph gap and no height.
     */
    static SheetMetrics lines(double zoom, double textWidth) {
        // The gutter scales with the zoom so the lines keep the same margin relative to the text;
        // a 1000-pixel text at zoom 1 gives a 1048-pixel sheet.
        double gutter = TXT_MARGIN * zoom;
        return new SheetMetrics(
                Math.max(A4_WIDTH * zoom, textWidth + 2 * gutter), gutter, gutter, 0d, 0d, 0d,
                OptionalDouble.empty());
    }

    /** The width the text may wrap into: the sheet's width less its two margins, at least one pixel. */
    double textWidth() {
        // The one-pixel floor keeps a wrap width positive when the margins take up the whole
        // sheet.
        return Math.max(1d, width - leftMargin - rightMargin);
    }
}
