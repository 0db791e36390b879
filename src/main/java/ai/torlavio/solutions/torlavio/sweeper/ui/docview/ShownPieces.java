package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.docview.PreviewBlock;
import ai.fenvavio.documents.look.RunStyle;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.model.StyledRange;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javafx.scene.paint.Color;

/**
 * Splits a block's text into pieces, one per stretch of equal formatting, with a piece boundary at every run edge and at
 * every ellipsis edge. Ellipsis ranges are drawn transparent. Fixed-width lines ignore the runs.
 */
final class ShownPieces {

    /** The grey that hidden text and page-coloured text is drawn in. */
    static final Color HIDDEN = Color.web("#9a9a9a");

    /** The brightness above which a colour reads as the page's, not as ink on it. */
    private static final double PAPER_LIKE = 0.90d;

    /** The saturation below which a bright colour still reads as the page's. */
    private static final double PALE = 0.15d;

    private final List<StyledRange> runs;
    private final boolean fixedWidthLines;
    private final double zoom;

    ShownPieces(List<StyledRange> runs, boolean fixedWidthLines, double zoom) {
        // Fixed-width lines drop the runs, so every piece then takes the plain style and no run
        // edge splits the text.
        this.runs = fixedWidthLines ? List.of() : List.copyOf(runs);
        this.fixedWidthLines = fixedWidthLines;
        this.zoom = zoom;
    }

    /**
     * Pieces for a block that shows its own text: every run and ellipsis edge, clamped into the
     * text, starts a new piece, so one piece never straddles a change of style or of visibility.
     */
    List<BlockText.Piece> of(Block block, boolean dimmed, List<Range> ellipses) {
        String text = block.text();
        // Seeding the text's two ends makes the pieces cover the whole text; an empty text yields
        // the single edge 0 and so no pieces.
        TreeSet<Integer> edges = new TreeSet<>(List.of(0, text.length()));
        runs.forEach(run -> {
            edges.add(Math.clamp(run.range().start(), 0, text.length()));
            edges.add(Math.clamp(run.range().end(), 0, text.length()));
        });
        ellipses.forEach(range -> {
            edges.add(Math.clamp(range.start(), 0, text.length()));
            edges.add(Math.clamp(range.end(), 0, text.length()));
        });
        List<BlockText.Piece> pieces = new ArrayList<>();
        Integer from = edges.first();
        // Each piece runs from one edge to the next; its style and colour are taken at its first
        // character, which holds for the whole piece because no edge falls inside it.
        for (Integer to = edges.higher(from); to != null; to = edges.higher(to)) {
            RunStyle style = styleAt(from);
            // An ellipsis range is drawn transparent so its text still takes up space but does not
            // show.
            Color colour = within(ellipses, from) ? Color.TRANSPARENT : fill(style, dimmed);
            pieces.add(piece(text.substring(from, to), style, colour));
            from = to;
        }
        return pieces;
    }

    /**
     * Pieces for a block shown through its preview: the block's runs are mapped onto the shown text, and masks are drawn in
     * the ordinary text colour.
     */
    List<BlockText.Piece> of(PreviewBlock shown, boolean dimmed, List<Range> ellipses) {
        String text = shown.text();
        TreeSet<Integer> edges = new TreeSet<>(List.of(0, text.length()));
        // Runs are mapped onto the shown text; a run that the preview does not show adds no edge.
        runs.forEach(run -> shown.mapRange(run.range()).ifPresent(range -> {
            edges.add(Math.clamp(range.start(), 0, text.length()));
            edges.add(Math.clamp(range.end(), 0, text.length()));
        }));
        // Mask and ellipsis edges are added unclamped, so they are expected to lie within the
        // shown text already; an edge past its end would make substring throw.
        shown.masks().forEach(mask -> {
            edges.add(mask.target().start());
            edges.add(mask.target().end());
        });
        ellipses.forEach(range -> {
            edges.add(range.start());
            edges.add(range.end());
        });
        List<BlockText.Piece> pieces = new ArrayList<>();
        Integer from = edges.first();
        for (Integer to = edges.higher(from); to != null; to = edges.higher(to)) {
            int start = from;
            // The style is the one at the source position the shown character comes from; shown
            // text with no source, such as inserted text, is plain.
            RunStyle style = shown.sourceRangeAt(start).map(range -> styleAt(range.start())).orElse(RunStyle.plain());
            Color colour = within(ellipses, start) ? Color.TRANSPARENT
                    : inMask(shown, start) ? ViewState.TEXT : fill(style, dimmed);
            pieces.add(piece(shown.text().substring(start, to), style, colour));
            from = to;
        }
        return pieces;
    }

    private static boolean inMask(PreviewBlock shown, int position) {
        return shown.masks().stream().anyMatch(mask -> mask.target().start() <= position && position < mask.target().end());
    }

    private static boolean within(List<Range> ranges, int position) {
        return ranges.stream().anyMatch(range -> range.start() <= position && position < range.end());
    }

    /**
     * Dimming overrides everything, then hidden runs are grey, then the run's colour.
     */
    private static Color fill(RunStyle style, boolean dimmed) {
        if (dimmed) {
            return ViewState.DIMMED;
        }
        if (style.isHidden()) {
            return HIDDEN;
        }
        // The run's own colour, or the text colour; a colour as bright and pale as the page is drawn grey so it stays visible.
        Color colour = style.colours().color()
                .map(c -> Color.rgb(c.red(), c.green(), c.blue()))
                .orElse(ViewState.TEXT);
        // A near-white colour, brighter than 0.90 with saturation under 0.15, would vanish on the
        // page, so it is drawn grey.
        return colour.getBrightness() > PAPER_LIKE && colour.getSaturation() < PALE ? HIDDEN : colour;
    }

    private BlockText.Piece piece(String text, RunStyle style, Color fill) {
        return new BlockText.Piece(text, ViewFonts.of(style, fixedWidthLines, zoom), fill, style.isUnderline());
    }

    /**
     * The first run covering the position wins where runs overlap; a position outside every run is
     * plain.
     */
    RunStyle styleAt(int position) {
        for (StyledRange run : runs) {
            if (run.range().start() <= position && position < run.range().end()) {
                return run.style();
            }
        }
        return RunStyle.plain();
    }

    /** The ranges of the runs styled as hidden. */
    List<Range> hidden() {
        return runs.stream().filter(run -> run.style().isHidden()).map(StyledRange::range).toList();
    }
}
