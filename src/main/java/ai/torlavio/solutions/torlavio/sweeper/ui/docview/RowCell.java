package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.docview.MarginComment;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow.EmptyRow;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow.FrameRow;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow.Role;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow.Span;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow.TableRow;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.ViewRow.TextRow;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.IntToDoubleFunction;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/// A list cell that paints one row of the document view on a white paper; a
/// gap between sheets is an empty row given only a height. When the document
/// has comments, they are shown in a strip to the right of the paper.
/// The graphic is rebuilt when the item changes or when {@link ViewState#redraws()}
/// has moved on since it was drawn. The text nodes it shows are held by
/// {@link ViewState} and released when the cell rebinds.
final class RowCell extends ListCell<ViewRow>
{
    /// The paper: white.
    private static final Background PAPER =
            new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY));
    /// A table cell's border.
    private static final Color CELL_LINE = Color.web("#bfbfbf");
    /// A text box's frame line, darker than a cell's.
    private static final Color TEXT_BOX_LINE = Color.web("#7f7f7f");
    /// A comment box's fill.
    private static final Color COMMENT_FILL = Color.web("#fdf6e3");
    /// A comment box's border, a step darker than its fill.
    private static final Color COMMENT_LINE = Color.web("#e0cf9f");
    /// The space between the paper and the comment strip, and between the
    /// comments in it.
    private static final double MARGIN_GAP = 8;
    /// The padding inside a table cell, a frame and a comment box.
    private static final double CELL_PADDING = 4;
    /// The indent per nesting level of a reply or a table row.
    private static final double NESTING_INDENT = 12;
    /// The change bar's color.
    static final Color CHANGE_BAR = Color.web("#d13438");
    /// The bar's width and its gap to the text.
    private static final double CHANGE_BAR_WIDTH = 3, CHANGE_BAR_GAP = 8;

    private final ViewState state;
    private final IntFunction<SheetMetrics> metrics;
    private final PictureNodes pictures;
    private final IntToDoubleFunction leastHeight;
    /// The {@link BlockText} nodes this row currently shows: released back to
    /// the state and cleared when the cell rebinds.
    private final List<BlockText> shown = new ArrayList<>();
    /// The {@link ViewState#redraws()} count the graphic was built against.
    private long drawnAt = -1;

    RowCell(ViewState state, IntFunction<SheetMetrics> metrics, PictureNodes pictures,
            IntToDoubleFunction leastHeight)
    {
        this.state = state;
        this.metrics = metrics;
        this.pictures = pictures;
        this.leastHeight = leastHeight;
        getStyleClass().add("doc-view-row");
    }

    /// Binds the row; while drawing is held the cell is emptied instead.
    @Override
    protected void updateItem(ViewRow row, boolean empty)
    {
        var held = state.drawingHeld();
        // While drawing is held, the cell is bound to no item and marked empty, so the paint step
        // below is skipped.
        super.updateItem(held ? null : row, empty || held);
        // The text nodes from the previous binding go back to the state before any new ones are
        // taken. Otherwise each rebind would leave nodes held and never released.
        shown.forEach(state::release);
        shown.clear();
        setText(null);
        // The redraw count is stored before painting, so the next isItemChanged call compares
        // against this draw.
        drawnAt = state.redraws();
        // The row is shown as a graphic; the cell's own text stays empty.
        setGraphic(empty || held || row == null || !state.hasDocument() ? null
                : paint(row, getIndex()));
    }

    /// A changed redraw count rebuilds the cell even when its row is the same.
    @Override
    protected boolean isItemChanged(ViewRow oldRow, ViewRow newRow)
    {
        // The cell is rebuilt when the redraw count has changed since the last draw, even if the
        // row object is the same. Without this check, a cell showing an unchanged row would keep a
        // stale graphic.
        return drawnAt != state.redraws() || super.isItemChanged(oldRow, newRow);
    }

    private Node paint(ViewRow row, int index)
    {
        // This is counted once per painted row. Empty rows are counted too, because gap() returns
        // only after this call.
        state.rowDrawn();
        SheetMetrics m = metrics.apply(row.index());
        var paper = new VBox();
        paper.setBackground(PAPER);
        fixWidth(paper, m.width());
        // The top and bottom margins pad only a sheet's first and last rows.
        var opensSheet = startsSheet(row, index);
        var closesSheet = endsSheet(row, index);
        paper.setPadding(new Insets((opensSheet ? m.topMargin() : 0) + spaceBefore(row),
                m.rightMargin(),
                (closesSheet ? m.bottomMargin() : 0) + spaceAfter(row, index, m),
                m.leftMargin()));
        paper.setMinHeight(leastHeight.applyAsDouble(index));
        switch (row)
        {
            case TextRow paragraph -> paintParagraph(paper, paragraph, m);
            case TableRow table -> paper.getChildren().add(tableRow(table, m));
            case FrameRow frame -> paper.getChildren().add(frame(frame, m));
            // A gap returns early, so it gets no paper, no margins and no comment strip. Only its
            // fixed height is drawn.
            case EmptyRow ignored -> { return gap(); }
        }
        // The strip is added whenever the document has comments, even on rows that have none. This
        // keeps the paper in the same horizontal place on every row.
        var graphic = new StackPane(state.hasComments() ? withMargin(paper, index) : paper);
        graphic.setAlignment(Pos.TOP_CENTER);
        return graphic;
    }

    /// The comment strip beside the paper: the comments at this row, a reply
    /// indented by its depth. Width and gaps follow the zoom.
    private Node withMargin(VBox paper, int index)
    {
        var strip = new VBox(MARGIN_GAP * state.zoom());
        strip.getStyleClass().add("doc-view-comment-margin");
        var width = 260 * state.zoom();
        fixWidth(strip, width);
        // The strip's top padding copies the paper's top padding, so the comments line up with the
        // first line of the row's text.
        strip.setPadding(new Insets(paper.getPadding().getTop(), 0, 0, MARGIN_GAP * state.zoom()));
        // The notice about the comments choice heads the strip on the sheet's
        // first row with comments.
        var comments = state.layout().notesFor(index);
        // The notice appears only once per sheet, and only on a row that actually has comments.
        if (!comments.isEmpty() && state.firstCommentRowOfSheet(index))
        {
            commentsLine().ifPresent(line -> strip.getChildren().add(line));
        }
        // The comment boxes are narrower than the strip by its left padding.
        var textWidth = width - MARGIN_GAP * state.zoom();
        for (var comment : comments)
        {
            strip.getChildren().add(commentBox(comment, textWidth));
        }
        // Paper and strip side by side, no wider than both together.
        var panes = new HBox(paper, strip);
        panes.setAlignment(Pos.TOP_LEFT);
        panes.setFillHeight(true);
        panes.setMaxWidth(Region.USE_PREF_SIZE);
        return panes;
    }

    /// The notice telling what happens to the comments under the chosen
    /// metadata option; empty while no choice is made.
    private Optional<Label> commentsLine()
    {
        return state.choice().map(choice ->
        {
            var line = new Label(choice == MetadataChoice.KEEP
                    ? "Komentarze zostaną w kopii, z zamaskowanymi danymi."
                    + " Odbiorca je zobaczy."
                    : "Komentarze nie trafią do kopii.");
            line.getStyleClass().add("doc-view-comments-line");
            line.setWrapText(true);
            line.setMouseTransparent(true);
            return line;
        });
    }

    /// A comment box: its title over the comment's text and pictures,
    /// indented by the comment's depth.
    private Node commentBox(MarginComment comment, double width)
    {
        //noinspection SuspiciousNameCombination
        var indent = comment.depth() * NESTING_INDENT * state.zoom();
        var padding = CELL_PADDING * state.zoom();
        var box = new VBox();
        box.getStyleClass().add("doc-view-comment");
        // Width is clamped to at least 1 pixel. A deep reply in a narrow strip would otherwise get
        // a zero or negative width.
        fixWidth(box, Math.max(1, width - indent));
        // The box is shifted by translation, so the layout width stays the same. That is why its
        // width is reduced by the indent above.
        box.setTranslateX(indent);
        box.setPadding(new Insets(padding));
        box.setBackground(new Background(new BackgroundFill(
                COMMENT_FILL, new CornerRadii(3), Insets.EMPTY)));
        box.setBorder(new Border(new BorderStroke(COMMENT_LINE, BorderStrokeStyle.SOLID,
                new CornerRadii(3), new BorderWidths(1))));
        var author = new Label(ViewTexts.commentTitle(comment.author(), comment.isIndented()));
        author.getStyleClass().add("doc-view-item-label");
        author.setMouseTransparent(true);
        box.getChildren().add(author);
        // The text area is the box's width minus the padding on both sides, with a floor of 1
        // pixel.
        var textWidth = Math.max(1, width - indent - 2 * padding);
        for (int id : comment.block())
        {
            box.getChildren().add(barredText(id, textWidth, false));
            addPictures(box, id, textWidth);
        }
        return box;
    }

    /// A paragraph. Above the first row of a comment that is not shown in the
    /// margin goes the comments notice.
    private void paintParagraph(VBox paper, TextRow paragraph, SheetMetrics m)
    {
        if (paragraph.role() == Role.COMMENT && firstComment(paragraph)
                && !state.commentsInMarginOf(paragraph.index()))
        {
            commentsLine().ifPresent(line -> paper.getChildren().add(line));
        }
        // In the plain layout the text is not wrapped.
        double width = state.layout().hasOverflow() ? -1 : m.textWidth();
        paper.getChildren().add(barredText(paragraph.line(), width, paragraph.isHeaderOrFooter()));
        // markIfRepeated reads the last entry of shown, so it must come right after barredText has
        // added this block's text.
        markIfRepeated(paragraph.line());
        addPictures(paper, paragraph.line(), m.textWidth());
    }

    /// A text box, chart or diagram: a bordered box with a label over its
    /// blocks, sized from the frame's width and height and no wider than the
    /// text column.
    private Node frame(FrameRow frame, SheetMetrics m)
    {
        // The frame's width is turned into pixels at zoom 1, with the unzoomed text width as the
        // fallback, and then zoomed. It is capped at the column, so a frame is never wider than
        // the text.
        var area = Math.min(m.textWidth(),
                SheetMetrics.pixels(frame.firstLine(), m.textWidth() / state.zoom())
                        * state.zoom());
        var box = new VBox();
        box.getStyleClass().add("doc-view-frame");
        fixWidth(box, area);
        // A fallback of 0 means a frame with no height gets no minimum height beyond its content.
        box.setMinHeight(SheetMetrics.pixels(frame.lastLine(), 0) * state.zoom());
        var padding = CELL_PADDING * state.zoom();
        box.setPadding(new Insets(padding));
        box.setBorder(new Border(new BorderStroke(TEXT_BOX_LINE, BorderStrokeStyle.SOLID,
                CornerRadii.EMPTY, new BorderWidths(1))));
        var badge = switch (frame.kind())
        {
            case TEXT_BOX -> "Pole tekstowe";
            case CHART -> "Wykres";
            case DIAGRAM -> "SmartArt";
        };
        var label = new Label(badge);
        label.getStyleClass().add("doc-view-item-label");
        label.setMouseTransparent(true);
        box.getChildren().add(label);
        double width = Math.max(1, area - 2 * padding);
        for (int id : frame.ids())
        {
            box.getChildren().add(barredText(id, width, false));
            // The same rule about order applies here: the block's text was just added to shown.
            markIfRepeated(id);
            addPictures(box, id, width);
        }
        return box;
    }

    /// Adds the block's pictures below its text, at the given width and the
    /// zoom.
    private void addPictures(VBox paper, int id, double width)
    {
        state.look().entriesFor(id)
                .forEach(p -> paper.getChildren().add(pictures.of(p, width, state.zoom())));
    }

    /// A paragraph's own space before, scaled by the zoom; none in the plain
    /// layout or for other rows.
    private double spaceBefore(ViewRow row)
    {
        return row instanceof TextRow paragraph && !state.layout().hasOverflow()
                ? SheetMetrics.pixels(state.look().styleAt(paragraph.line()).spacing().before(), 0) * state.zoom()
                : 0;
    }

    /// None between two rows of the same table; else a paragraph's own space
    /// after when it has one, or the sheet's paragraph gap.
    private double spaceAfter(ViewRow row, int index, SheetMetrics sheet)
    {
        // Consecutive rows of one table, which share a start line, get no space between them, so
        // the table is drawn without breaks.
        if (sameTableFollows(row, index))
        {
            return 0;
        }
        if (row instanceof TextRow paragraph && !state.layout().hasOverflow())
        {
            var space = state.look().styleAt(paragraph.line()).spacing().after();
            // A paragraph's own space after takes priority. The sheet's gap is used only when the
            // paragraph sets none.
            return space.isPresent() ? SheetMetrics.pixels(space, 0) * state.zoom()
                    : sheet.paragraphGap();
        }
        return sheet.paragraphGap();
    }

    /// The block's text, with a change bar when the block has changed.
    private Node barredText(int id, double wrapWidth, boolean auxiliary)
    {
        var text = text(id, wrapWidth, auxiliary);
        return state.changed(id) ? withChangeBar(text) : text;
    }

    /// Holds a region at one width.
    private static void fixWidth(Region region, double width)
    {
        region.setMinWidth(width);
        region.setPrefWidth(width);
        region.setMaxWidth(width);
    }

    /// The bar beside the text, shifted left by its width and gap so the text
    /// keeps its place.
    private Node withChangeBar(BlockText text)
    {
        var bar = new Region();
        bar.getStyleClass().add("doc-view-change-bar");
        bar.setBackground(new Background(new BackgroundFill(CHANGE_BAR, CornerRadii.EMPTY, Insets.EMPTY)));
        var step = CHANGE_BAR_WIDTH * state.zoom();
        fixWidth(bar, step);
        var rowNode = new HBox(CHANGE_BAR_GAP * state.zoom(), bar, text);
        // The bar and its gap are shifted left by their combined width. The text therefore starts
        // where it would without a bar, and the bar sits in the margin.
        rowNode.setTranslateX(-(step + CHANGE_BAR_GAP * state.zoom()));
        return rowNode;
    }

    /// Whether the paragraph is the first comment row: the row above is no
    /// comment paragraph with the same index.
    private boolean firstComment(TextRow paragraph)
    {
        var row = getIndex();
        // The first row of the list, a row that is not a paragraph above, or a paragraph above
        // with another role or index all make this the first comment row.
        return row == 0 || !(state.layout().rowAt(row - 1) instanceof TextRow before)
                || before.role() != Role.COMMENT || before.index() != paragraph.index();
    }

    /// A table row: bordered cells at their columns, empty space where columns
    /// are skipped, indented by the row's depth.
    private Node tableRow(TableRow row, SheetMetrics sheet)
    {
        var box = new HBox();
        //noinspection SuspiciousNameCombination
        var indent = row.columnCount() * NESTING_INDENT * state.zoom();
        box.setPadding(new Insets(0, 0, 0, indent));
        // The indent is taken from the available width as well as added as padding, so an indented
        // row does not go past the text column.
        var widths = columnWidths(row, sheet.textWidth() - indent);
        var padding = CELL_PADDING * state.zoom();
        // This is the first column not yet drawn. A span that starts further on gets an empty
        // region for the skipped columns, so later cells stay in their columns.
        var drawn = 0;
        for (Span span : row.spans())
        {
            if (span.start() > drawn)
            {
                // Skipped columns take their width as empty space.
                Region gap = new Region();
                fixWidth(gap, span(widths, drawn, span.start() - drawn));
                box.getChildren().add(gap);
            }
            var cell = new VBox();
            var cellWidth = span(widths, span.start(), span.end());
            fixWidth(cell, cellWidth);
            cell.setPadding(new Insets(padding));
            cell.setBorder(new Border(new BorderStroke(CELL_LINE, BorderStrokeStyle.SOLID,
                    CornerRadii.EMPTY, new BorderWidths(0.75))));
            // The text width is the cell's width minus the padding on both sides, with a floor of
            // 1 pixel.
            double width = Math.max(1, cellWidth - 2 * padding);
            for (int id : span.ids())
            {
                cell.getChildren().add(barredText(id, width, false));
                markIfRepeated(id);
                addPictures(cell, id, width);
            }
            box.getChildren().add(cell);
            drawn = span.start() + span.end();
        }
        return box;
    }

    /// The row's column widths in pixels: the stored widths, scaled down to
    /// the available width when wider; equal columns when the stored widths
    /// are missing or not all positive.
    private double[] columnWidths(TableRow row, double available)
    {
        // A row that reports zero columns still gets one column, so there is never a division by
        // zero and the array is never empty.
        var columns = Math.max(1, row.alphabetCount());
        var widths = new double[columns];
        var stored = state.look().findIndexes(row.startLine()).orElse(List.of());
        // One missing, zero or negative stored width makes the whole row use equal columns. For
        // example, 600 pixels available over 3 columns gives 200 pixels each. The row never mixes
        // stored widths with equal ones.
        if (stored.size() < columns || stored.stream().anyMatch(w -> w <= 0))
        {
            Arrays.fill(widths, available / columns);
        }
        else
        {
            double total = 0;
            for (var column = 0; column < columns; column++)
            {
                // Stored widths are scaled by the factor shown and then by the zoom. For example,
                // stored widths of 3000 and 6000 at zoom 1 give 4 and 8 pixels. If the total is
                // more than the available width, both are scaled down by the same ratio.
                widths[column] = stored.get(column) * 0.0013333333333333333 * state.zoom();
                total += widths[column];
            }
            double scale = total > available ? available / total : 1;
            for (var column = 0; column < columns; column++)
            {
                widths[column] *= scale;
            }
        }
        return widths;
    }

    private static double span(double[] widths, int start, int length)
    {
        double value = 0;
        // The end is capped at the array's length, so a span that reaches past the last column
        // adds only the columns that exist. A span starting past the end adds nothing and counts
        // as 0.
        for (int column = start; column < Math.min(widths.length, start + length); column++)
        {
            value += widths[column];
        }
        return value;
    }

    /// The block's text node, kept in {@link #shown} so that it is released
    /// when the cell rebinds.
    private BlockText text(int id, double wrapWidth, boolean auxiliary)
    {
        var text = state.textOf(id, wrapWidth, auxiliary);
        shown.add(text);
        return text;
    }

    /// Marks the text shown last as repeated when its block's first row is
    /// another row than this one.
    private void markIfRepeated(int id)
    {
        var cell = shown.getLast();
        // A block without a row of its own counts as this row's.
        cell.setRepeated(state.layout().indexOf(id).orElse(getIndex()) != getIndex());
    }

    /// An empty row: a fixed gap between sheets.
    private Node gap()
    {
        var space = new Region();
        space.setMinHeight(16);
        space.setPrefHeight(16);
        space.setMaxHeight(16);
        return space;
    }

    /// A sheet starts at the first row, after a gap, or where the row above has
    /// another index.
    private boolean startsSheet(ViewRow row, int index)
    {
        // A row right after a gap, or after a row with another index, starts a sheet and so gets
        // the top margin.
        return index == 0 || state.layout().rowAt(index - 1) instanceof EmptyRow
                || state.layout().rowAt(index - 1).index() != row.index();
    }

    /// Whether the next row is a row of the same table, so that no space goes
    /// between them.
    private boolean sameTableFollows(ViewRow row, int index)
    {
        var next = index + 1;
        // The bounds check comes before row(next), so the last row never asks for a row past the
        // end.
        return row instanceof TableRow table && next < state.layout().pageCount()
                && state.layout().rowAt(next) instanceof TableRow below
                && below.startLine() == table.startLine();
    }

    /// A sheet ends at the last row, before a gap, or where the next row has
    /// another index.
    private boolean endsSheet(ViewRow row, int index)
    {
        var next = index + 1;
        // The last row, a row before a gap, or a row before one with another index ends a sheet
        // and so gets the bottom margin.
        return next >= state.layout().pageCount()
                || state.layout().rowAt(next) instanceof EmptyRow
                || state.layout().rowAt(next).index() != row.index();
    }
}
