package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPage;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.MaskSheetRectState;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.RectSummaryRow;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;

/**
 * The left-sidebar list of a mask sheet's rectangles while its placement is corrected: one row per
 * numbered rectangle, with a row per page beneath a rectangle that shows on several pages. Picking
 * rows picks the rectangles on the page; a page row leads to its page, and its tick shows or hides
 * the rectangle there when per-page controls are allowed.
 */
public class MaskSheetRectListController {

    /** A page of a rectangle chosen in the list. */
    public record PageChoice(int rectNumber, int filePage) {
    }

    /** A rectangle shown or hidden on one page from the list. */
    public record PageToggle(int rectNumber, int filePage, boolean shown) {
    }

    @FXML
    private Label totalLabel;
    @FXML
    private TreeTableView<RectSummaryRow> rectTable;
    @FXML
    private TreeTableColumn<RectSummaryRow, String> numberColumn;
    @FXML
    private TreeTableColumn<RectSummaryRow, String> nameColumn;
    @FXML
    private TreeTableColumn<RectSummaryRow, String> pagesColumn;
    @FXML
    private TreeTableColumn<RectSummaryRow, String> stateColumn;
    @FXML
    private TreeTableColumn<RectSummaryRow, Boolean> shownColumn;

    private Consumer<Set<Integer>> onPickedChanged;
    private Consumer<PageChoice> onPageChosen;
    private Consumer<PageToggle> onPageToggled;
    /** True while the list changes its own selection, so no pick is reported back. */
    private boolean restating;

    @FXML
    private void initialize() {
        // The hidden root holds one child per rectangle, and any page rows sit one level below
        // their rectangle.
        rectTable.setShowRoot(false);
        rectTable.setRoot(new TreeItem<>());
        rectTable.setEditable(true);
        rectTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Page rows have no id, so their number cell is left blank.
        numberColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(
                c.getValue().getValue().hasId() ? String.valueOf(c.getValue().getValue().id()) : ""));
        nameColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(nameOf(c.getValue().getValue())));
        pagesColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getValue().scopeText()));
        stateColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue().getValue().pagesText()));
        // Ticks stay read-only until setPerPageTogglesAllowed(true) makes the column editable.
        shownColumn.setEditable(false);
        shownColumn.setCellValueFactory(c -> shownToggle(c.getValue()));
        shownColumn.setCellFactory(CheckBoxTreeTableCell.forTreeTableColumn(shownColumn));
        // Every selection change is reported, except while restating is set.
        rectTable.getSelectionModel().getSelectedItems().addListener(
                (ListChangeListener<TreeItem<RectSummaryRow>>) change -> reportPicked());
        rectTable.setRowFactory(table -> {
            TreeTableRow<RectSummaryRow> row = new TreeTableRow<>();
            row.setOnMouseClicked(event -> {
                TreeItem<RectSummaryRow> item = row.getTreeItem();
                // Only a double-click on a row with a page leads there. A page row reports its
                // parent rectangle's number.
                if (event.getClickCount() == 2 && item != null && item.getValue().hasPage() && onPageChosen != null) {
                    onPageChosen.accept(new PageChoice(numberOf(item), item.getValue().pageIndex()));
                }
            });
            return row;
        });
    }

    /** Lists the subject's rectangles as the fit places them, marking the shown page. */
    public void showPlan(AimSubject subject, MaskSheetFit fit, int shownPage, int pageCount,
                         Set<RectOnPage> offPage) {
        // The pick is read before the rebuild because clearing the children drops the selection.
        // It is applied again at the end so it survives a refresh.
        Set<Integer> picked = pickedNumbers();
        List<RectSummaryRow> rows = RectSummaryRow.buildRows(
                subject.plan(), fit, subject.repeatsPagePattern(), shownPage, pageCount, offPage);
        // Selection changes caused by clearing and refilling the tree must not be reported as a
        // user pick.
        restating = true;
        try {
            TreeItem<RectSummaryRow> root = rectTable.getRoot();
            root.getChildren().clear();
            for (RectSummaryRow row : rows) {
                TreeItem<RectSummaryRow> item = new TreeItem<>(row);
                row.children().forEach(child -> item.getChildren().add(new TreeItem<>(child)));
                item.setExpanded(true);
                root.getChildren().add(item);
            }
            totalLabel.setText(subject.listTotal());
        } finally {
            restating = false;
        }
        // This runs after the flag is reset, but select sets the flag again itself, so restoring
        // the pick reports nothing either.
        select(picked);
    }

    /** Marks the rectangles with the given list numbers, without reporting a pick. */
    public void select(Set<Integer> numbers) {
        restating = true;
        try {
            rectTable.getSelectionModel().clearSelection();
            // Only rectangle rows are selected again, so a page row that was picked comes back as
            // its rectangle's row. Numbers that no longer appear are ignored.
            for (TreeItem<RectSummaryRow> item : rectTable.getRoot().getChildren()) {
                if (item.getValue().hasId() && numbers.contains(item.getValue().id())) {
                    rectTable.getSelectionModel().select(item);
                }
            }
        } finally {
            restating = false;
        }
    }

    public void clearPicked() {
        select(Set.of());
    }

    public void setOnPickedChanged(Consumer<Set<Integer>> onPickedChanged) {
        this.onPickedChanged = onPickedChanged;
    }

    public void setOnPageChosen(Consumer<PageChoice> onPageChosen) {
        this.onPageChosen = onPageChosen;
    }

    public void setOnPageToggled(Consumer<PageToggle> onPageToggled) {
        this.onPageToggled = onPageToggled;
    }

    /** Whether the page rows take ticks that show or hide a rectangle on their page. */
    public void setPerPageTogglesAllowed(boolean allowed) {
        shownColumn.setEditable(allowed);
        // The column is hidden as well as locked, so the ticks cannot be seen while they are not
        // allowed.
        shownColumn.setVisible(allowed);
    }

    private void reportPicked() {
        if (!restating && onPickedChanged != null) {
            onPickedChanged.accept(pickedNumbers());
        }
    }

    /** The numbers of the picked rectangles; a picked page row picks its rectangle. */
    private Set<Integer> pickedNumbers() {
        // A LinkedHashSet keeps the selection order and merges a rectangle picked both by its own
        // row and by a page row into one number.
        Set<Integer> numbers = new LinkedHashSet<>();
        for (TreeItem<RectSummaryRow> item : rectTable.getSelectionModel().getSelectedItems()) {
            if (item != null && item.getValue() != null) {
                numbers.add(numberOf(item));
            }
        }
        return numbers;
    }

    /**
     * A page row takes its parent's id; for example, the page rows under rectangle 3 give 3. The
     * result is -1 when neither the row nor its parent has an id.
     */
    private static int numberOf(TreeItem<RectSummaryRow> item) {
        RectSummaryRow row = item.getValue();
        if (row.hasId()) {
            return row.id();
        }
        TreeItem<RectSummaryRow> parent = item.getParent();
        return parent != null && parent.getValue() != null && parent.getValue().hasId() ? parent.getValue().id() : -1;
    }

    private static String nameOf(RectSummaryRow row) {
        return row.name() != null ? row.name() : row.piType();
    }

    /** The tick of a page row; rectangle rows carry none. */
    private SimpleBooleanProperty shownToggle(TreeItem<RectSummaryRow> item) {
        RectSummaryRow row = item.getValue();
        if (row.hasId() || !row.hasPage()) {
            // Returning null leaves the check box cell empty for rectangle rows and for rows
            // without a page.
            return null;
        }
        // The tick starts on unless the state is OFF. The listener is added after the initial
        // value is set, so only real toggles are reported.
        SimpleBooleanProperty shown = new SimpleBooleanProperty(row.state() != MaskSheetRectState.OFF);
        shown.addListener((o, was, now) -> {
            if (onPageToggled != null) {
                onPageToggled.accept(new PageToggle(numberOf(item), row.pageIndex(), now));
            }
        });
        return shown;
    }
}
