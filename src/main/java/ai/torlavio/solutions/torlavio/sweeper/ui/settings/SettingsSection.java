package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.ui.field.NumberInput;

import java.util.List;

import javafx.scene.layout.VBox;

/// One page of the [SettingsDialogController].
interface SettingsSection {

    /// The page shown in the dialog's content area.
    VBox getPane();

    /// Writes the shown values to the settings; called on Apply once the checks have passed.
    default void apply() {}

    /// Puts the shown values back to the current settings.
    default void revert() {}

    /// Number inputs checked before [#apply]; none by default.
    default List<NumberInput> numberInputs() {
        // An empty list leaves the section out of the number checks.
        return List.of();
    }
}
