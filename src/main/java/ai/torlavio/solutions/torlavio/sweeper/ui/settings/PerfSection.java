/*
 * Builds the performance section, where a spinner wrapped in ThreadsField edits the stored page
 * count, limited to the available cores. The saved value is clamped by Parallelism.clampToCores
 * both when the field is first filled and on revert(). Any change of the spinner value or of its
 * editor's text marks the section dirty. apply() stores threadsField.value() as the page count.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;
import ai.torlavio.solutions.torlavio.sweeper.util.Parallelism;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.ThreadsField;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.VBox;

final class PerfSection implements SettingsSection {
    private final ThreadsField threadsField;
    private final ExportSettings appSettings;
    private final VBox pane;

    @FXML private Spinner<Integer> threadsSpinner;
    @FXML private Label rangeLabel;
    @FXML private Button threadsToDefault;

    PerfSection(ExportSettings appSettings, Runnable markDirty) {
        this.appSettings = appSettings;
        // The spinner, label and button are injected by this load, so the ThreadsField is built
        // only afterwards.
        this.pane = SettingsUiFactory.loadSection("performance", this);
        this.threadsField = new ThreadsField(threadsSpinner, rangeLabel,
                Parallelism.availableCores(),
                Parallelism.clampToCores(appSettings.getPageCount()));
        ToDefaultButton.ofThreads(threadsToDefault, threadsField);
        this.threadsSpinner.valueProperty().addListener((o, ov, nv) -> markDirty.run());
        // Also reacts to text typed into the editor that the spinner has not yet committed to its
        // value.
        this.threadsSpinner.getEditor().textProperty().addListener((o, ov, nv) -> markDirty.run());
    }

    @Override
    public VBox getPane() {
        return pane;
    }

    @Override
    public void apply() {
        appSettings.setPageCount(threadsField.value());
    }

    @Override
    public void revert() {
        threadsField.show(Parallelism.clampToCores(appSettings.getPageCount()));
    }
}
