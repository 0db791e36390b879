package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.config.ExportSettings;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.NumberInput;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.HistoryCapsDecision;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.HistoryDeletion;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.HistoryLabels;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.Listing;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import lombok.extern.slf4j.Slf4j;

/**
 * The history section of the settings: whether history is kept, its two caps, and what it holds now.
 *
 * Each control's to-default button comes from {@link ToDefaultButton}.
 */
@Slf4j
final class HistorySection implements SettingsSection {

    private static final String BUSY_STYLE = "-fx-text-fill: #6b6d76;";

    private final HistorySettingsHost host;
    private final ExportSettings appSettings;
    private final ModalOverlay overlay;
    private final VBox pane;

    /** True when the last Apply could not store the caps. */
    private boolean saveFailed;

    /**
     * Re-reads the current-history line whenever the busy flag changes.
     */
    private final ChangeListener<Boolean> onBusyChanged = (obs, was, is) -> refreshCurrent();

    @FXML private CheckBox keepHistorySwitch;
    @FXML private Button keepHistoryToDefault;
    @FXML private TextField entriesField;
    @FXML private Button entriesToDefault;
    @FXML private TextField megabytesField;
    @FXML private Button megabytesToDefault;
    @FXML private Label currentLabel;
    @FXML private Button showAllButton;
    @FXML private Button clearButton;

    HistorySection(HistorySettingsHost host, ExportSettings appSettings, ModalOverlay overlay,
                   Runnable markDirty) {
        this.host = host;
        this.appSettings = appSettings;
        this.overlay = overlay;
        this.pane = SettingsUiFactory.loadSection("history", this);
        showStored();
        // Takes its default from a fresh ExportSettings, so it stays in step with that class's own
        // default.
        ToDefaultButton.ofSwitch(keepHistoryToDefault, keepHistorySwitch, new ExportSettings().isOpenAfterExport());
        ToDefaultButton.ofText(entriesToDefault, entriesField,
                String.valueOf(100));
        ToDefaultButton.ofText(megabytesToDefault, megabytesField,
                HistoryCapsDecision.formatMegabytes(2147483648L));
        keepHistorySwitch.selectedProperty().addListener((o, w, n) -> markDirty.run());
        entriesField.textProperty().addListener((o, w, n) -> markDirty.run());
        megabytesField.textProperty().addListener((o, w, n) -> markDirty.run());
        // Weak, so the host's property does not keep a closed section alive.
        host.busyProperty().addListener(new WeakChangeListener<>(onBusyChanged));
    }

        @Override
        public VBox getPane() {
                return pane;
        }

    private HistoryCapsDecision decision() {
        return HistoryCapsDecision.decide(entriesField.getText(), megabytesField.getText());
    }

    /** What applying the entered caps would delete. */
    HistoryDeletion plan() {
        // host::excessUnder is passed in, not called, so the plan decides whether it needs the
        // excess list.
        return HistoryDeletion.plan(decision(), host.maxEntries(), host.maxBytes(), host.busyProperty().get(),
                host::excessUnder);
    }

    /**
     * What switching history off would delete.
     */
    Listing switchPlan() {
        return Listing.decide(appSettings.isOpenAfterExport(), keepHistorySwitch.isSelected(),
                host.busyProperty().get(), host::entries);
    }

    @Override
    public List<NumberInput> numberInputs() {
        return List.of(
                new NumberInput(entriesField, HistoryCapsDecision.Cap.ENTRIES.rule()),
                new NumberInput(megabytesField, HistoryCapsDecision.Cap.MEGABYTES.rule()));
    }

    @Override
    public void apply() {
        appSettings.setOpenAfterExport(keepHistorySwitch.isSelected());
        // Reset before the save attempt, so the flag describes only this Apply.
        saveFailed = false;

        // Only allowed caps that differ from the stored ones are saved.
        if (decision() instanceof HistoryCapsDecision.Allowed allowed
                && allowed.differs(host.maxEntries(), host.maxBytes())) {
            try {
                host.saveCaps(allowed.entries(), allowed.bytes());
            } catch (RuntimeException e) {
                log.error("Could not save the history caps.", e);
                saveFailed = true;
            }
        }
        // Refreshed even when nothing was saved, so the label matches the switch and the caps.
        refreshCurrent();
    }

    boolean saveFailed() {
        return saveFailed;
    }

    @Override
    public void revert() {
        saveFailed = false;
        showStored();
    }

    @FXML
    private void onShowAll() {
        host.askShowAll(overlay);
    }

    @FXML
    private void onClear() {
        host.askClear(overlay);
    }

    private void showStored() {
        keepHistorySwitch.setSelected(appSettings.isOpenAfterExport());
        entriesField.setText(String.valueOf(host.maxEntries()));
        megabytesField.setText(HistoryCapsDecision.formatMegabytes(host.maxBytes()));
        refreshCurrent();
    }

    /** Read what the history holds afresh. */
    void refreshCurrent() {
        if (host.busyProperty().get()) {
            // While busy, no count is shown and the commands are disabled.
            currentLabel.setText("Teraz w historii: trwa usuwanie\u2026");
            currentLabel.setStyle(BUSY_STYLE);
            disableCommands(true);
            return;
        }
        // Clears the style set for the busy reading.
        currentLabel.setStyle("");
        var entries = host.entries();
        currentLabel.setText("Teraz w historii: " + HistoryLabels.describe(entries));
        // Disabled rather than hidden when there is nothing to act on.
        disableCommands(entries.isEmpty());
    }

    private void disableCommands(boolean disabled) {
        showAllButton.setDisable(disabled);
        clearButton.setDisable(disabled);
    }
}
