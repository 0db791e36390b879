package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.ui.render.HitColors;
import ai.fenvavio.documents.look.Paragraphs;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.effect.BlendMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

/**
 * One block of text, broken into pieces that each carry their own font and colour and shown as a
 * TextFlow, with filled marks drawn under it, outlines over it and pulses on top.
 */
final class BlockText extends Region {

    /**
     * The outline colour of a switched-off mark.
     */
    static final Color SWITCHED_OFF_FRAME = Color.GRAY;

    static final double FRAME_WIDTH = 2;

    static final double FRAME_DASH = 6;

    static final double FRAME_GAP = 4;

    private static final Color MATCH = Color.web("#f4a742");

    private static final Color DRAGGED = Color.web("#ffd966", 0.55);

    /**
     * The corner radius of a mark.
     */
    static final double CORNER = 3;

    /**
     * How far above the baseline a raised character sits, as a share of its size.
     */
    private static final double RAISE = 0.45;

    /**
     * A run of text and the look it carries; one element of what a document handed the view.
     */
    record Piece(String text, Font font, Color fill, boolean underline) {

        @Override
        public String toString() {
            // Only the length and size, not the text itself.
            return "Piece[length " + text.length() + ", " + font.getSize() + " px]";
        }
    }

    /**
     * A piece shown raised, inserted before the character at the given index.
     */
    record Inline(int index, Piece piece) {}

    /**
     * Handed out only through block(); this class never uses it itself.
     */
    private final int block;

    /**
     * The number of characters in front of the whole flow that the model's indices do not count, such
     * as a block's numbering. Everything the flow reports is in its own coordinates, so this is what turns
     * them back into the model's.
     */
    private final int prefixLength;

    /**
     * The pieces shown raised between the characters, in index order, with their indices in the model's
     * coordinates. They take up no index in the model.
     */
    private final List<Inline> inlines;

    /**
     * The span the model's indices cover, in its coordinates.
     */
    private final int length;

    private final double wrapWidth;

    private final TextFlow flow = new TextFlow();

    /**
     * Filled marks, kept below the flow so that text shows through a mask without moving.
     */
    private final Pane under = new Pane();

    /**
     * Outlines and other marks, kept above the flow, so that they are seen whatever is under them.
     */
    private final Pane over = new Pane();

    private final PulseLayer pulses = new PulseLayer();

    private final Color textColour;

    private final Font ellipsisFont;

    private List<Mark> marks = List.of();

    private boolean repeated;

    BlockText(int block, Piece prefix, List<Piece> pieces, double wrapWidth) {
        this(block, prefix, pieces, List.of(), wrapWidth);
    }

    BlockText(int block, Piece prefix, List<Piece> pieces, List<Inline> inlines, double wrapWidth) {
        this.block = block;
        // Without a prefix the offset is zero, so flow and model indices differ only by the
        // inlines.
        this.prefixLength = prefix == null ? 0 : prefix.text().length();
        // The inlines are sorted here, since addPieces, labelsBefore and locate walk them in index
        // order and locate stops at the first one past the position.
        this.inlines = inlines.stream().sorted(Comparator.comparingInt(Inline::index)).toList();
        // The prefix and inlines are left out, so the length counts only the model's characters.
        this.length = pieces.stream().mapToInt(piece -> piece.text().length()).sum();
        this.wrapWidth = wrapWidth;

        // Unmanaged layers are left out of the region's own sizing, so marks never change the
        // block's size.
        under.setManaged(false);
        over.setManaged(false);
        under.setMouseTransparent(true);
        over.setMouseTransparent(true);

        if (prefix != null) {
            flow.getChildren().add(text(prefix));
        }
        addPieces(pieces);

        // A flow with no text measures no height; an empty text in the block's font keeps one line
        // for a blank block.
        if (pieces.isEmpty() || length == 0) {
            // An empty text in the block's font gives a blank block a line.
            final Font blankFont = pieces.isEmpty() ? Font.getDefault() : pieces.getFirst().font();
            flow.getChildren().add(text(new Piece("", blankFont, Color.BLACK, false)));
        }

        // The ellipsis is drawn in the colour of the first visible piece.
        this.textColour = pieces.stream()
                .filter(piece -> !Color.TRANSPARENT.equals(piece.fill()))
                .findFirst()
                .map(Piece::fill)
                .orElse(ViewState.TEXT);
        // The ellipsis takes its font from the first piece even when that piece is transparent and
        // its colour comes from a later one.
        this.ellipsisFont = pieces.isEmpty() ? Font.getDefault() : pieces.getFirst().font();

        // Children paint in this order: fills under the text, outlines over it, pulses on top.
        getChildren().addAll(under, flow, over, pulses);
        getStyleClass().add("doc-view-text");
    }

    /**
     * Cuts the pieces into texts, inserting each inline raised before the character at its index;
     * inlines past the end go last.
     */
    private void addPieces(List<Piece> pieces) {
        int at = 0;
        int next = 0;
        for (Piece piece : pieces) {
            final int end = at + piece.text().length();
            int from = 0;
            // Every inline whose index falls before the end of this piece is handled here, before
            // the piece's rest is added.
            while (next < inlines.size() && inlines.get(next).index() < end) {
                // An inline that falls before this piece's start is clamped to a cut of 0, so it
                // goes in front of the piece.
                int cut = Math.max(inlines.get(next).index(), at) - at;
                if (cut > from) {
                    flow.getChildren().add(text(slice(piece, from, cut)));
                }
                // Two inlines at the same index give the same cut, so the second adds no empty
                // text and just follows the first.
                from = Math.max(from, cut);
                flow.getChildren().add(raised(inlines.get(next++).piece()));
            }
            if (from < piece.text().length()) {
                // An uncut piece is added as it is, without being copied.
                flow.getChildren().add(text(from == 0 ? piece : slice(piece, from, piece.text().length())));
            }
            at = end;
        }
        // Inlines at or past the total length sit after every piece, at the end of the flow.
        while (next < inlines.size()) {
            flow.getChildren().add(raised(inlines.get(next++).piece()));
        }
    }

    private static Piece slice(Piece piece, int from, int to) {
        return new Piece(piece.text().substring(from, to), piece.font(), piece.fill(), piece.underline());
    }

    private static Text raised(Piece piece) {
        final Text text = text(piece);
        // Lifted by a share of the font size: a 20 px piece sits 9 px up. Only the drawing moves;
        // the line box stays where it was.
        text.setTranslateY(-piece.font().getSize() * RAISE);
        return text;
    }

    /**
     * Where a range starting at the model's index starts in the flow: after the prefix and after every
     * inline at or before that index.
     */
    private int flowStart(int index) {
        // An inline at the range's start is counted, so the range starts after it: prefix "1. "
        // (3) and a two-character inline at 4 put model index 4 at flow 9.
        return index + prefixLength + labelsBefore(index, true);
    }

    /**
     * Where a range ending at the model's index ends in the flow: after the prefix and the inlines
     * before that index, but before those at it.
     */
    private int flowEnd(int index) {
        // An inline at the range's end is left out, so a range ending at 4 stops at flow 7, before
        // that inline.
        return index + prefixLength + labelsBefore(index, false);
    }

    private int labelsBefore(int index, boolean withLabelsAtIndex) {
        int width = 0;
        for (Inline inline : inlines) {
            if (inline.index() < index || (withLabelsAtIndex && inline.index() == index)) {
                width += inline.piece().text().length();
            }
        }
        return width;
    }

    /**
     * The model's index of the character at a flow index, or empty where the flow shows the prefix or
     * an inline.
     */
    private OptionalInt shownCharAt(int flowIndex) {
        final Located at = locate(flowIndex);
        return at.onLabel() ? OptionalInt.empty() : OptionalInt.of(at.index());
    }

    /**
     * The model's index for a caret at a flow index; within an inline it is the inline's index.
     */
    private int shownInsertionAt(int flowIndex) {
        return locate(flowIndex).index();
    }

    /**
     * A flow position in the model's coordinates, and whether the position is on the prefix or an
     * inline rather than on a character of the model.
     */
    private record Located(int index, boolean onLabel) {}

    private Located locate(int flowIndex) {
        final int position = flowIndex - prefixLength;
        // A position inside the prefix maps to index 0 but counts as a label, so it is not a
        // character.
        if (position < 0) {
            return new Located(0, true);
        }
        int width = 0;
        for (Inline inline : inlines) {
            int from = inline.index() + width;
            // Because the inlines are in index order, the first one past the position ends the
            // search.
            if (position < from) {
                break;
            }
            int labelLength = inline.piece().text().length();
            if (position < from + labelLength) {
                // Any place inside an inline maps to the inline's own index, where a caret goes in
                // front of it.
                return new Located(inline.index(), true);
            }
            width += labelLength;
        }
        // The widths of the inlines passed are subtracted to give the model index.
        return new Located(position - width, false);
    }

    private static Text text(Piece piece) {
        final Text node = new Text(piece.text());
        node.setFont(piece.font());
        node.setFill(piece.fill());
        node.setUnderline(piece.underline());
        return node;
    }

    int block() {
        return block;
    }

    int length() {
        return length;
    }

    void setRepeated(boolean value) {
        this.repeated = value;
    }

    boolean repeated() {
        return repeated;
    }

    void setMarks(List<Mark> next) {
        // The marks are copied, so the caller may reuse its list; they are drawn on the next
        // layout.
        this.marks = List.copyOf(next);
        requestLayout();
    }

    void pulse(List<Range> ranges, Duration from) {
        pulses.pulse(ranges, from);
        requestLayout();
    }

    void stopPulse() {
        pulses.stop();
    }

    @Override protected double computePrefWidth(double height) {
        return wrapWidth >= 0 ? wrapWidth : flow.prefWidth(-1);
    }

    @Override protected double computePrefHeight(double width) {
        // A negative wrap width means no wrapping: the flow is measured at its own preferred
        // width.
        return flow.prefHeight(wrapWidth >= 0 ? wrapWidth : -1);
    }

    @Override protected double computeMinHeight(double width) {
        // Never shorter than its text.
        return computePrefHeight(width);
    }

    @Override
    protected void layoutChildren() {
        final double width = wrapWidth >= 0 ? wrapWidth : flow.prefWidth(-1);
        flow.resizeRelocate(0, 0, width, flow.prefHeight(width));
        // The flow is laid out before marks are measured, because rangeShape reads where it has
        // placed the glyphs.
        flow.layout();
        drawMarks();
        pulses.draw(this::rects);
    }

    private void drawMarks() {
        // Everything is redrawn on each layout, so marks follow rewrapping and nothing old is left
        // behind.
        under.getChildren().clear();
        over.getChildren().clear();
        for (Mark mark : marks) {
            for (Bounds rect : rects(mark.range())) {
                (isFill(mark.kind()) ? under : over).getChildren().add(shape(rect, mark.kind()));
            }
        }
    }

    private static boolean isFill(Mark.Kind kind) {
        return kind == Mark.Kind.APPROVED
                || kind == Mark.Kind.UNDECIDED
                || kind == Mark.Kind.DRAGGED
                || kind == Mark.Kind.CURRENT_MATCH;
    }

    private Node shape(Bounds rect, Mark.Kind kind) {
        return switch (kind) {
            case ELLIPSIS -> ellipsis(rect);
            case HIDDEN -> dottedUnderline(rect);
            default -> rectangle(rect, kind);
        };
    }

    /**
     * An ellipsis in the text's colour and font, placed at the top left of the bounds.
     */
    private Node ellipsis(Bounds where) {
        final Text dots = new Text("…");
        dots.setFont(Font.font(ellipsisFont.getFamily(), ellipsisFont.getSize()));
        dots.setFill(textColour);
        dots.setTextOrigin(VPos.TOP);
        dots.relocate(where.getMinX(), where.getMinY());
        return dots;
    }

    /**
     * A dotted line along the bottom of the bounds.
     */
    private static Node dottedUnderline(Bounds where) {
        final Line line = new Line(where.getMinX(), where.getMaxY() - 1, where.getMaxX(), where.getMaxY() - 1);
        line.setStroke(ShownPieces.HIDDEN);
        line.getStrokeDashArray().setAll(1d, 2d);
        return line;
    }

    private static Node rectangle(Bounds rect, Mark.Kind kind) {
        final Rectangle node = new Rectangle(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight());
        node.setArcWidth(CORNER * 2);
        node.setArcHeight(CORNER * 2);
        switch (kind) {
            case APPROVED -> {
                node.setFill(HitColors.APPROVED);
                // Multiply blending darkens the text under it rather than covering it, so it stays
                // readable.
                node.setBlendMode(BlendMode.MULTIPLY);
            }
            case UNDECIDED -> {
                node.setFill(HitColors.INDETERMINATE);
                node.setBlendMode(BlendMode.MULTIPLY);
            }
            case DRAGGED -> node.setFill(DRAGGED);
            case CURRENT_MATCH -> node.setFill(MATCH.deriveColor(0, 1, 1, 0.45));
            case MATCH -> {
                node.setFill(Color.TRANSPARENT);
                node.setStroke(MATCH);
                node.setStrokeWidth(1.5);
            }
            case SWITCHED_OFF -> {
                // A dashed, square-cornered frame.
                node.setArcWidth(0);
                node.setArcHeight(0);
                node.setFill(Color.TRANSPARENT);
                node.setStroke(SWITCHED_OFF_FRAME);
                node.setStrokeWidth(FRAME_WIDTH);
                node.getStrokeDashArray().setAll(FRAME_DASH, FRAME_GAP);
            }
            // Ellipsis and hidden marks are handled in shape(), so reaching here means a kind with
            // no drawing of its own.
            default -> throw new IllegalArgumentException("Not a rectangle: " + kind);
        }
        return node;
    }

    void setAlignment(Optional<Paragraphs.Alignment> alignment) {
        flow.setTextAlignment(switch (alignment.orElse(Paragraphs.Alignment.LEFT)) {
            case CENTER -> TextAlignment.CENTER;
            case RIGHT -> TextAlignment.RIGHT;
            case JUSTIFIED, DISTRIBUTED -> TextAlignment.JUSTIFY;
            default -> TextAlignment.LEFT;
        });
    }

    /**
     * Where the range's glyphs are in this block, in the block's coordinates, as the flow laid them out.
     */
    List<Bounds> rects(Range range) {
        // Both ends are clamped to the model's span before mapping, so ranges outside the block
        // give no boxes.
        final var from = flowStart(Math.clamp(range.start(), 0, length));
        final var to = flowEnd(Math.clamp(range.end(), 0, length));
        // An empty range, or one wholly outside, gives no boxes rather than a zero-width shape.
        if (from >= to) {
            return List.of();
        }
        return rectsOf(flow.rangeShape(from, to));
    }

    /**
     * The index in the block where the character under the point is, or -1 where nothing is: outside
     * the block, on the prefix or an inline, or beside the end of a line.
     */
    int charAt(double sceneX, double sceneY) {
        final var local = flow.sceneToLocal(sceneX, sceneY);
        // A null local point gives -1, the same as a click on nothing.
        if (local == null) {
            return -1;
        }
        final var hit = flow.hitTest(local);
        final int index = shownCharAt(hit.getCharIndex()).orElse(-1);
        // An index at or past the length is the end of the flow rather than a character, so it
        // gives -1 too.
        if (index < 0 || index >= length) {
            return -1;
        }
        // hitTest answers for the nearest glyph however far away it is, so an end-of-line click
        // would otherwise land on the last character of the line instead of counting as nothing.
        for (Bounds rect : rects(new Range(index, index + 1))) {
            if (rect.getMinX() <= local.getX() && local.getX() <= rect.getMaxX()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Where an insertion point would go, 0 through the length: the character boundary nearest the point.
     */
    int insertionAt(double sceneX, double sceneY) {
        final var local = flow.sceneToLocal(sceneX, sceneY);
        if (local == null) {
            return 0;
        }
        // A point the flow cannot map gives 0, the block's start.
        return Math.clamp(shownInsertionAt(flow.hitTest(local).getInsertionIndex()), 0, length);
    }

    /**
     * The filled marks, drawn under the text.
     */
    List<Node> fills() {
        return List.copyOf(under.getChildren());
    }

    /**
     * The marks drawn over it.
     */
    List<Node> frames() {
        return List.copyOf(over.getChildren());
    }

    List<Node> flashes() {
        return List.copyOf(pulses.getChildren());
    }

    List<Double> pulsePositions() {
        return pulses.positions();
    }

    /**
     * The text the flow shows, prefix and inlines included.
     */
    String shownText() {
        final StringBuilder drawn = new StringBuilder();
        // Every child is taken to be a Text; another kind of child would fail the cast.
        flow.getChildren().forEach(node -> drawn.append(((Text) node).getText()));
        return drawn.toString();
    }

    /**
     * The centre, in scene coordinates, of what is drawn for the character at this index, or the flow's
     * origin where it is not drawn at all.
     */
    Point2D sceneCentreOf(int index) {
        final var rects = rects(new Range(index, index + 1));
        if (rects.isEmpty()) {
            // A character with no box, such as one past the end or on a blank line, gives the
            // flow's origin.
            return flow.localToScene(0, 0);
        }
        final Bounds rect = rects.getFirst();
        return flow.localToScene(rect.getCenterX(), rect.getCenterY());
    }

    /**
     * The bounding box of each subpath of the range shape, one per {@link MoveTo}.
     */
    private static List<Bounds> rectsOf(PathElement[] path) {
        final List<Bounds> rects = new ArrayList<>();
        double[] run = null;
        for (PathElement segment : path) {
            // Each MoveTo starts a new subpath; the one before it is saved first.
            if (segment instanceof MoveTo move) {
                addIfVisible(rects, run);
                run = new double[] {move.getX(), move.getY(), move.getX(), move.getY()};
            } else if (segment instanceof LineTo line && run != null) {
                run[0] = Math.min(run[0], line.getX());
                run[1] = Math.min(run[1], line.getY());
                run[2] = Math.max(run[2], line.getX());
                run[3] = Math.max(run[3], line.getY());
            }
        }
        addIfVisible(rects, run);
        return rects;
    }

    /**
     * Adds the box only when it has both width and height.
     */
    private static void addIfVisible(List<Bounds> rects, double[] run) {
        // Zero-width or zero-height boxes, such as a caret-thin line, are dropped.
        if (run != null && run[2] > run[0] && run[3] > run[1]) {
            rects.add(new BoundingBox(run[0], run[1], run[2] - run[0], run[3] - run[1]));
        }
    }
}
