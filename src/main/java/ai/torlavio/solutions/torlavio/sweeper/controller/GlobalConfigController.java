package ai.torlavio.solutions.torlavio.sweeper.controller;

import ai.torlavio.solutions.torlavio.sweeper.config.ProcessingSettings;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.ThreadsField;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.SettingsStatusLine;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.ToDefaultButton;
import ai.torlavio.solutions.torlavio.sweeper.util.Parallelism;

import java.util.function.BooleanSupplier;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;

import lombok.extern.slf4j.Slf4j;

/**
 * The app-wide settings screen: the OCR worker count, persisted like every other choice.
 */
@Slf4j
public class GlobalConfigController {

    private static final String NOT_SAVED =
            "Nie udało się zapisać ustawień. Zmiany działają tylko do zamknięcia programu.";

    /**
     * Holds the worker count; initialize reads it and Save writes it.
     */
    private final ProcessingSettings schedulerConfig;
    private final BooleanSupplier persist;
    private final Runnable onDone;

    @FXML
    private Spinner<Integer> ocrThreadsSpinner;
    @FXML
    private Label threadsRangeLabel;
    @FXML
    private Button threadsToDefault;
    @FXML
    private Label status;

    private ThreadsField threadsField;
    /** What the screen shows and the store already holds — what Save writes only when it moved. */
    private int shownForTheSettings;

    public GlobalConfigController(final ProcessingSettings schedulerConfig, final BooleanSupplier persist,
                                  final Runnable onDone) {
        this.schedulerConfig = schedulerConfig;
        this.persist = persist;
        this.onDone = onDone;
    }

    @FXML
    private void initialize() {
        int maxThreads = maxThreads();
        // A stored count outside 1..max is pulled into range before display, e.g. 20 on an 8-core
        // machine shows as 8 and 0 shows as 1.
        shownForTheSettings = clampToRange(schedulerConfig.getWorkerCount(), maxThreads);
        threadsField = new ThreadsField(ocrThreadsSpinner, threadsRangeLabel, maxThreads, shownForTheSettings);
        ToDefaultButton.ofThreads(threadsToDefault, threadsField);
    }

    /**
     * Writes the thread count only when it changed, then persists. A failure to save is shown at
     * once, since the changes then last only until the program closes.
     */
    @FXML
    private void onSave() {
        int value = threadsField.value();
        // The store is written only when the value moved, yet persist still runs on every Save.
        if (value != shownForTheSettings) {
            schedulerConfig.setWorkerCount(value);
            // Kept in step with the store so a second Save with no change writes nothing.
            shownForTheSettings = value;
        }
        if (persist.getAsBoolean()) {
            onDone.run();
        } else {
            new SettingsStatusLine(status).show(NOT_SAVED, SettingsStatusLine.Kind.ERROR);
        }
    }

    /** At most 12, and never above the cores available. */
    private static int maxThreads() {
        // The lower of 12 and the core count, e.g. 12 on a 16-core machine and 4 on a 4-core one.
        return Math.min(12, Parallelism.availableCores());
    }

    private static int clampToRange(final int requested, final int max) {
        // The lower bound of 1 wins even when max is below 1.
        return Math.max(1, Math.min(requested, max));
    }

    @FXML
    private void onCancel() {
        onDone.run();
    }
}
