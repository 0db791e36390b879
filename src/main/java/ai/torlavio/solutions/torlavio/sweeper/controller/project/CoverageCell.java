/*
 * Renders a row's file coverage as a single cell graphic: an optional icon in a fixed 16-pixel
 * leading slot, a label that shrinks with a middle ellipsis, and trailing badge icons. The row
 * itself is the cell item. On each updateItem the constructor's function maps it to a
 * FileCoverage, which refills the reused nodes and rebuilds the tooltip as a two-column grid of
 * detail titles and texts. EntriesGrid sizes that grid so wrapped text inside the width-capped
 * tooltip keeps its full height.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.CoverageDetail;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.CoverageIcon;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.FileCoverage;

import java.util.List;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.kordamp.ikonli.javafx.FontIcon;

final class CoverageCell<S> extends TableCell<S, S> {

    private static final double LEADING_SLOT = 16;
    private static final int ICON_SIZE = 14;
    private static final double TOOLTIP_WIDTH = 480;
    private static final double TOOLTIP_TITLE_WIDTH = 200;

    private final Function<S, FileCoverage> coverageOf;
    private final StackPane leading = new StackPane();
    private final Label text = new Label();
    private final HBox trailing = new HBox(4);
    private final HBox content = new HBox(6, leading, text, trailing);
    private final Tooltip tooltip = new Tooltip();

    CoverageCell(Function<S, FileCoverage> coverageOf) {
        this.coverageOf = coverageOf;
        leading.setMinWidth(LEADING_SLOT);
        leading.setPrefWidth(LEADING_SLOT);
        leading.setMaxWidth(LEADING_SLOT);
        text.getStyleClass().add("coverage-text");
        text.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);
        text.setEllipsisString("…");
        // Min width 0 with ALWAYS grow lets the label take spare space and shrink below its text
        // width. Long names then get the middle ellipsis instead of pushing the badges out.
        text.setMinWidth(0);
        text.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(text, Priority.ALWAYS);
        trailing.setAlignment(Pos.CENTER_RIGHT);
        // Trailing badges keep their preferred width, so only the label shrinks when the column
        // narrows.
        trailing.setMinWidth(Region.USE_PREF_SIZE);
        content.setAlignment(Pos.CENTER_LEFT);
        tooltip.setMaxWidth(TOOLTIP_WIDTH);
        tooltip.setWrapText(true);
        tooltip.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    @Override
    protected void updateItem(S row, boolean empty) {
        super.updateItem(row, empty);
        // A reused cell that becomes empty must drop the previous row's graphic, tooltip and
        // accessible text.
        if (empty || row == null) {
            setGraphic(null);
            setTooltip(null);
            setAccessibleText(null);
            return;
        }
        var coverage = coverageOf.apply(row);
        var hasIcon = coverage.icon() != null;
        leading.getChildren().setAll(hasIcon ? List.of(icon(coverage.icon())) : List.<Node>of());
        // Unmanaged and hidden when there is no icon, so the slot and its spacing take no room and
        // the text starts at the left.
        leading.setManaged(hasIcon);
        leading.setVisible(hasIcon);
        text.setText(coverage.label());
        // Removing the class first stops it piling up, and stops it lingering when a reused cell
        // moves to a NAME-ranked row.
        text.getStyleClass().remove("coverage-muted");
        if (coverage.rank() != FileCoverage.Rank.NAME) {
            text.getStyleClass().add("coverage-muted");
        }
        trailing.getChildren().setAll(coverage.badges().stream().map(CoverageCell::icon).toList());
        tooltip.setGraphic(entries(coverage.details()));
        setTooltip(tooltip);
        setAccessibleText(coverage.detailsText());
        setGraphic(content);
    }

    private static Node icon(CoverageIcon icon) {
        var node = new FontIcon(icon.getLiteral());
        node.setIconSize(ICON_SIZE);
        // Color.web parses the colour string and throws IllegalArgumentException if it is not a
        // valid web colour.
        node.setIconColor(Color.web(icon.getColour()));
        return node;
    }

    private static GridPane entries(List<CoverageDetail> entries) {
        var grid = new EntriesGrid();
        grid.getStyleClass().add("coverage-tip");
        var titleColumn = new ColumnConstraints();
        // Titles keep their preferred width, capped at 200 below, while the detail column takes
        // the remaining width.
        titleColumn.setMinWidth(Region.USE_PREF_SIZE);
        var detailColumn = new ColumnConstraints();
        detailColumn.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().setAll(titleColumn, detailColumn);
        for (var row = 0; row < entries.size(); row++) {
            var title = label(entries.get(row).label(), "coverage-tip-title");
            title.setMaxWidth(TOOLTIP_TITLE_WIDTH);
            grid.addRow(row, title, label(entries.get(row).text(), "coverage-tip-detail"));
        }
        return grid;
    }

    private static Label label(String text, String styleClass) {
        var label = new Label(text);
        label.getStyleClass().add(styleClass);
        label.setWrapText(true);
        // Min height at preferred size stops the grid from clipping wrapped lines.
        label.setMinHeight(Region.USE_PREF_SIZE);
        GridPane.setValignment(label, VPos.TOP);
        return label;
    }

    /** Grid that caps its preferred width to the parent's max width so wrapped text gets its full height. */
    private static final class EntriesGrid extends GridPane {

        @Override
        protected double computePrefWidth(double height) {
            var natural = super.computePrefWidth(height);
            // Example: a parent max width of 480 with 8-pixel insets on each side gives a ceiling
            // of 464, so a natural width of 600 becomes 464. A parent whose max width is not
            // positive, such as a computed-size constant, leaves the natural width.
            if (getParent() instanceof Region parent && parent.getMaxWidth() > 0) {
                var ceiling = parent.getMaxWidth() - parent.snappedLeftInset() - parent.snappedRightInset();
                return Math.min(natural, ceiling);
            }
            return natural;
        }

        @Override
        protected double computePrefHeight(double width) {
            // Ignores the width passed in and measures height at the capped preferred width, so
            // labels wrap at the width the grid will actually get.
            return super.computePrefHeight(computePrefWidth(-1));
        }

        @Override
        protected double computeMinHeight(double width) {
            // Min height equal to preferred height keeps the tooltip from squeezing the wrapped
            // rows.
            return computePrefHeight(width);
        }
    }
}
