/*
 * Runs the table of drawn rectangles. `init` gives each column the whole `AnnotationRow` as its
 * cell value and a cell that builds a label, text field, combo box or button for that row. Edits,
 * removals and row clicks go to the `MaskSheetDrawTableActions` passed to `init`, tagged with the
 * row's annotation. `init` must run before `show`, because `show` only replaces the items and
 * toggles the empty-state label.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.EmptyBehaviour;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnEveryPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.OnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectScope;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.masksheet.AnnotationRow;

import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.StringConverter;

/**
 * The left-sidebar table of the rectangles drawn for a new mask sheet: per row its number and
 * page, the kind it is given, the pages it repeats on and what it does where nothing is read;
 * each change goes to the actions, which also remove a row or point at its box.
 */
public class MaskSheetDrawTableController {

    @FXML
    private TableView<AnnotationRow> drawTable;
    @FXML
    private TableColumn<AnnotationRow, AnnotationRow> indexColumn;
    @FXML
    private TableColumn<AnnotationRow, AnnotationRow> kindColumn;
    @FXML
    private TableColumn<AnnotationRow, AnnotationRow> scopeColumn;
    @FXML
    private TableColumn<AnnotationRow, AnnotationRow> behaviourColumn;
    @FXML
    private TableColumn<AnnotationRow, AnnotationRow> removeColumn;
    @FXML
    private Label emptyLabel;

    private MaskSheetDrawTableActions actions;

    /**
     * Call once, before the first `show`; the lambdas below capture the `actions` parameter.
     */
    public void init(MaskSheetDrawTableActions actions) {
        this.actions = actions;
        // Every column gets the row object itself as its value, so a cell can read any field of
        // the row.
        indexColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        indexColumn.setCellFactory(c -> new RowCell() {
            @Override
            void show(AnnotationRow row) {
                // The page is shown 1-based: index 3 on page 0 reads "3 · str. 1".
                setText(row.index() + " · str. " + (row.pageNumber() + 1));
            }
        });
        kindColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        kindColumn.setCellFactory(c -> new RowCell() {
            @Override
            void show(AnnotationRow row) {
                TextField field = new TextField(row.label());
                field.setPromptText("Rodzaj");
                // Enter forwards the text as typed, even if it is unchanged.
                field.setOnAction(e -> actions.kindChosen(row.annotation(), field.getText()));
                field.focusedProperty().addListener((o, was, now) -> {
                    // On focus loss the text is forwarded only if, once trimmed, it differs from
                    // the current label. Label "Nip" with text "Nip " sends nothing.
                    if (!now && !field.getText().trim().equals(row.label())) {
                        actions.kindChosen(row.annotation(), field.getText());
                    }
                });
                setGraphic(field);
            }
        });
        scopeColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        scopeColumn.setCellFactory(c -> new RowCell() {
            @Override
            void show(AnnotationRow row) {
                ComboBox<RectScope> choice = new ComboBox<>();
                // The only choices are this row's own page or every page; a fresh `OnPage` is
                // built for each cell.
                choice.getItems().setAll(new OnPage(row.pageNumber()), new OnEveryPage());
                choice.setConverter(new Named<>(RectScope::displayName));
                // The value is set before the action handler is installed, so filling the cell
                // does not report a change.
                choice.setValue(row.scope());
                choice.setOnAction(e -> {
                    // The comparison uses `equals`, so picking the current scope again sends
                    // nothing.
                    if (choice.getValue() != null && !choice.getValue().equals(row.scope())) {
                        actions.pagesChosen(row.annotation(), choice.getValue());
                    }
                });
                setGraphic(choice);
            }
        });
        behaviourColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        behaviourColumn.setCellFactory(c -> new RowCell() {
            @Override
            void show(AnnotationRow row) {
                ComboBox<EmptyBehaviour> choice = new ComboBox<>();
                choice.getItems().setAll(EmptyBehaviour.values());
                choice.setConverter(new Named<>(EmptyBehaviour::displayName));
                choice.setValue(row.behaviour());
                choice.setOnAction(e -> {
                    // Enum constants compare by identity; re-picking the current behaviour sends
                    // nothing.
                    if (choice.getValue() != null && choice.getValue() != row.behaviour()) {
                        actions.whenEmptyChosen(row.annotation(), choice.getValue());
                    }
                });
                setGraphic(choice);
            }
        });
        removeColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        removeColumn.setCellFactory(c -> new RowCell() {
            @Override
            void show(AnnotationRow row) {
                Button remove = new Button("Usuń");
                remove.getStyleClass().add("link-button");
                // Removal goes straight to the actions; this cell does not touch the table items.
                remove.setOnAction(e -> actions.remove(row.annotation()));
                setGraphic(remove);
            }
        });
        drawTable.setRowFactory(table -> {
            TableRow<AnnotationRow> row = new TableRow<>();
            // A click anywhere on a filled row points at its annotation; an empty filler row has a
            // null item and is ignored.
            row.setOnMouseClicked(e -> {
                if (row.getItem() != null) {
                    actions.point(row.getItem().annotation());
                }
            });
            return row;
        });
    }

    /** Shows the drawn rectangles, one row each. */
    public void show(List<AnnotationRow> rows) {
        // The rows replace the whole content rather than being appended.
        drawTable.getItems().setAll(rows);
        emptyLabel.setVisible(rows.isEmpty());
        // When not managed, the hidden label also gives up its layout space.
        emptyLabel.setManaged(rows.isEmpty());
    }

    /** A cell drawn from its whole row. */
    private abstract static class RowCell extends TableCell<AnnotationRow, AnnotationRow> {

        /**
         * Only called for a non-empty cell with a non-null row.
         */
        abstract void show(AnnotationRow row);

        @Override
        protected void updateItem(AnnotationRow row, boolean empty) {
            super.updateItem(row, empty);
            // Cells are reused across rows, so the old text and control are cleared first;
            // otherwise an empty cell would keep the previous row's field.
            setText(null);
            setGraphic(null);
            if (!empty && row != null) {
                show(row);
            }
        }
    }

    /**
     * Shows each combo value through the given name function; the combo boxes are never made
     * editable, so `fromString` is never needed and returns null.
     */
    private static final class Named<T> extends StringConverter<T> {

        private final java.util.function.Function<T, String> name;

        Named(java.util.function.Function<T, String> name) {
            this.name = name;
        }

        @Override
        public String toString(T value) {
            // Shows an empty selection as "".
            return value == null ? "" : name.apply(value);
        }

        @Override
        public T fromString(String text) {
            return null;
        }
    }
}
