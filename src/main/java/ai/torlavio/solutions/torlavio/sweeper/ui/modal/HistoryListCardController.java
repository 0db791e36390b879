/*
 * Fills the archive table card from a list of archive entries and wires its buttons to the
 * caller's Actions. Rows are HistoryItem views of the entries, with text columns backed by
 * read-only wrappers. The busy property, shared with the caller, disables open, remove and clear
 * while it is true. Every action receives the ArchiveEntry behind the selected or clicked row, not
 * the HistoryItem.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.HistoryItem;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.HistoryLabels;

import java.util.List;
import java.util.function.Consumer;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseButton;

/**
 * Archive browser as a card: the archived entries in a table, with open, remove and
 * clear actions. Markup: {@code modal/history_list_card.fxml}.
 */
public final class HistoryListCardController {

    private static final String FXML = "/fxml/modal/history_list_card.fxml";

    /**
     * The row actions. Opening is offered only when {@code open} is set; otherwise the
     * open button is hidden and a double-click does nothing.
     */
    public record Actions(Consumer<ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry> open,
                          Consumer<ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry> remove,
                          Runnable clear,
                          Runnable close) {

        boolean opens() {
            return open != null;
        }
    }

    @FXML
    private TableView<HistoryItem> table;

    @FXML
    private TableColumn<HistoryItem, String> nameColumn;

    @FXML
    private TableColumn<HistoryItem, String> savedColumn;

    @FXML
    private TableColumn<HistoryItem, String> sizeColumn;

    @FXML
    private Label summary;

    @FXML
    private Button removeButton;

    @FXML
    private Button clearButton;

    @FXML
    private Button openButton;

    @FXML
    private Button closeButton;

    public static Parent load(List<ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry> entries,
                              ReadOnlyBooleanProperty busy,
                              Actions actions) {
        ModalFxml.Loaded<HistoryListCardController> loaded = ModalFxml.load(FXML);
        HistoryListCardController controller = loaded.controller();
        controller.fill(entries, busy, actions);
        return loaded.root();
    }

    private void fill(List<ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry> entries,
                      ReadOnlyBooleanProperty busy,
                      Actions actions) {
        // Each cell gets a wrapper around a fixed string, so a column shows the row's text as it
        // was when the cell asked for it.
        nameColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().fileName()));
        savedColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().savedText()));
        sizeColumn.setCellValueFactory(cell -> new ReadOnlyStringWrapper(cell.getValue().sizeText()));
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        table.setItems(FXCollections.observableArrayList(HistoryItem.fromEntries(entries)));
        // Computed once from the entries passed in; it is not updated if the table's items change
        // later.
        summary.setText(HistoryLabels.describe(entries));

        var selected = table.getSelectionModel().selectedItemProperty();
        // Both need a selected row, because their handlers call selected.get().entry(); busy
        // disables them as well.
        removeButton.disableProperty().bind(selected.isNull().or(busy));
        openButton.disableProperty().bind(selected.isNull().or(busy));
        // Clear needs no selection, only a non-empty table and an idle state; Bindings.isEmpty
        // follows the item list as it changes.
        clearButton.disableProperty().bind(busy.or(Bindings.isEmpty(table.getItems())));

        // A double-click on a row opens it.
        table.setRowFactory(view -> {
            TableRow<HistoryItem> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // The double-click opens only when opening is offered, the primary button is
                // double-clicked, the row holds an item and nothing is busy. Empty rows fill the
                // space below the last item when the table is taller than its content.
                if (actions.opens()
                        && event.getButton() == MouseButton.PRIMARY
                        && event.getClickCount() == 2
                        && !row.isEmpty()
                        && !busy.get()) {
                    actions.open().accept(row.getItem().entry());
                }
            });
            return row;
        });

        // With a null open consumer the button is hidden and dropped from layout, so its handler
        // can't be clicked.
        openButton.setVisible(actions.opens());
        openButton.setManaged(actions.opens());
        openButton.setOnAction(event -> actions.open().accept(selected.get().entry()));
        removeButton.setOnAction(event -> actions.remove().accept(selected.get().entry()));
        clearButton.setOnAction(event -> actions.clear().run());
        closeButton.setOnAction(event -> actions.close().run());
    }
}
