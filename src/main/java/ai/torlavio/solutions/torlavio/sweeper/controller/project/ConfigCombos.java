/*
 * Sets up ComboBoxes for configuration choices. The full fill overload replaces the items and
 * installs a DescribedOptionCell for each dropdown row, greying out values the predicate marks
 * unavailable. It also installs a button cell that shows the prompt text while nothing is chosen.
 * The shorter overloads default the description to an empty string and mark no value unavailable.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.ui.field.DescribedOptionCell;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.css.PseudoClass;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;

final class ConfigCombos {

    private static final PseudoClass PROMPT = PseudoClass.getPseudoClass("prompt");
    private static final String NO_DESCRIPTION = "";

    private ConfigCombos() {}

    static <T> void fill(ComboBox<T> combo, List<T> values, Function<T, String> label, Function<T, String> description) {
        fill(combo, values, label, description, value -> false);
    }

    static <T> void fill(ComboBox<T> combo, List<T> values, Function<T, String> label) {
        fill(combo, values, label, value -> NO_DESCRIPTION);
    }

    static <T> void fill(
            ComboBox<T> combo,
            List<T> values,
            Function<T, String> label,
            Function<T, String> description,
            Predicate<T> unavailable) {
        combo.getItems().setAll(values);
        combo.setCellFactory(list -> {
            var cell = new DescribedOptionCell<T>(combo, label, description);
            // Cells are reused for different items, so the disabled state is recomputed on each
            // item change, and a null item re-enables the cell.
            cell.itemProperty().addListener((obs, was, is) -> cell.setDisable(is != null && unavailable.test(is)));
            return cell;
        });
        combo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                var showPrompt = empty || item == null;
                setText(showPrompt ? combo.getPromptText() : label.apply(item));
                // The prompt pseudo-class lets the stylesheet style the prompt text apart from a
                // chosen value.
                pseudoClassStateChanged(PROMPT, showPrompt);
            }
        });
    }

    /** Selects the first item of the same class as the given value, or the first item if none matches. */
    static <T> void selectSameVariant(ComboBox<T> combo, T value) {
        for (var existing : combo.getItems()) {
            // Matches the exact runtime class, so a subclass instance does not count as the same
            // variant; a null value throws here.
            if (existing.getClass().equals(value.getClass())) {
                combo.getSelectionModel().select(existing);
                return;
            }
        }
        combo.getSelectionModel().selectFirst();
    }
}
