package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.ModalFxml;
import ai.torlavio.solutions.torlavio.sweeper.util.PiTypeLabels;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.experimental.UtilityClass;

/// Shared building blocks of the settings dialog sections.
@UtilityClass
public class SettingsUiFactory {
    /// Polish locale.
    static final Locale PL_LOCALE = new Locale("pl", "PL");

    /// Loads the page `/fxml/settings/<name>.fxml` and wires it to its [SettingsSection].
    static VBox loadSection(String name, SettingsSection section) {
        // The cast assumes the root of the FXML is a VBox; the section object becomes the FXML
        // controller.
        return (VBox) ModalFxml.loadInto("/fxml/settings/" + name + ".fxml", section);
    }

    /// Adds the rows to the box as table rows, marking the last one.
    static void addTableRows(VBox box, List<? extends Region> rows) {
        for (int i = 0; i < rows.size(); i++) {
            var row = rows.get(i);
            row.getStyleClass().add("settings-table-row");
            // With a single row, that row gets both classes.
            if (i == rows.size() - 1) row.getStyleClass().add("settings-table-row-last");
            box.getChildren().add(row);
        }
    }

    /// Shows the selected value of the combo centred in its button cell, with the given label.
    public static <T> void centreSelectedValue(ComboBox<T> combo, Function<T, String> label) {
        ListCell<T> cell = new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or null items show no text, so label is never called with null.
                setText(empty || item == null ? null : label.apply(item));
            }
        };
        cell.setAlignment(Pos.CENTER);
        combo.setButtonCell(cell);
    }

    /// Selects the mask character, adding it to the items when it is missing.
    static void selectMaskChar(ComboBox<String> combo, char maskChar) {
        String text = String.valueOf(maskChar);
        // A character not in the list is appended, so the combo can still show a value stored
        // outside the offered set.
        if (!combo.getItems().contains(text)) combo.getItems().add(text);
        combo.setValue(text);
    }

    /// Orders the types by their label.
    static Comparator<PiType> byPolishName() {
        return PiTypeLabels.labelComparator();
    }
}
