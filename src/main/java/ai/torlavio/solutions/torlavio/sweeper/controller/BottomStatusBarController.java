package ai.torlavio.solutions.torlavio.sweeper.controller;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.EngineState;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.FileStep;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SchedulerPhase;

import java.util.List;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * The persistent bottom status bar. The engine line shows the engine's state word, coloured after
 * it, with a Stop button appearing while the engine runs. The file line carries the current-step
 * word, the file, the progress bar and the page counter.
 */
public class BottomStatusBarController {

    // Style classes colouring the engine line by state.
    private static final String ENGINE_STOPPED = "bottom-status-stopped";
    private static final String ENGINE_CHANGING = "bottom-status-changing";
    private static final String ENGINE_WAITING = "bottom-status-waiting";
    private static final String ENGINE_WORKING = "bottom-status-working";
    private static final List<String> ENGINE_STATE_CLASSES =
            List.of(ENGINE_STOPPED, ENGINE_CHANGING, ENGINE_WAITING, ENGINE_WORKING);

    @FXML
    private HBox engineLine;
    @FXML
    private Label engineStateLabel;
    @FXML
    private Label stepLabel;
    @FXML
    private Label fileNameLabel;
    @FXML
    private HBox progressTrack;
    @FXML
    private Region progressFill;
    @FXML
    private Label pagesLabel;
    @FXML
    private Button stopButton;

    /**
     * Share of the track the fill covers; PageProgress supplies it, and the fill width follows it
     * through the bindings set in initialize.
     */
    private final DoubleProperty progressFraction = new SimpleDoubleProperty();
    private SchedulerPhase enginePhase = SchedulerPhase.STOPPED;
    private boolean workingOnFile;
    private Runnable stopEngine;

    @FXML
    private void initialize() {
        // The fill takes exactly the bound share of the track's live width.
        progressFill.setMinWidth(0);
        // Binding both preferred and max width to track width times fraction pins the fill
        // exactly; with only the preferred width the layout could stretch it. A 300 px track at
        // 0.25 gives a 75 px fill.
        progressFill.prefWidthProperty().bind(progressTrack.widthProperty().multiply(progressFraction));
        progressFill.maxWidthProperty().bind(progressTrack.widthProperty().multiply(progressFraction));
        renderEngineState();
    }

    /**
     * Wired once. Stopping is offered only while the engine runs.
     */
    public void setStopAction(final Runnable stopEngine) {
        this.stopEngine = stopEngine;
        renderEngineState();
    }

    public void setEngineState(final SchedulerPhase phase) {
        // A null phase is treated as STOPPED, so the bar never renders from a missing phase.
        this.enginePhase = phase == null ? SchedulerPhase.STOPPED : phase;
        renderEngineState();
    }

    /** A pipeline step is working on a file — the file line appears in full. */
    public void setFileProgress(final FileStep step, final String fileName, final int page, final int total) {
        // Set before rendering so EngineState.of sees the file work and the engine word can move
        // from waiting to processing.
        workingOnFile = true;
        var progress = new PageProgress(fileName, page, total);
        setShown(stepLabel, true);
        setShown(fileNameLabel, true);
        setShown(progressTrack, true);
        setShown(pagesLabel, true);
        stepLabel.setText(step.word());
        fileNameLabel.setText(fileName);
        pagesLabel.setText(progress.progressText());
        progressFraction.set(progress.fraction());
        renderEngineState();
    }

    /** Back to the coloured engine word; the file line is bare. */
    public void clearFileProgress() {
        workingOnFile = false;
        setShown(stepLabel, false);
        setShown(fileNameLabel, false);
        setShown(progressTrack, false);
        setShown(pagesLabel, false);
        renderEngineState();
    }

    private void renderEngineState() {
        // The Stop button shows only when a stop action is wired and the phase is RUNNING; it is
        // re-enabled here because a click disables it and nothing else frees it.
        boolean stopShown = stopEngine != null && enginePhase == SchedulerPhase.RUNNING;
        setShown(stopButton, stopShown);
        if (stopShown) {
            stopButton.setDisable(false);
        }
        EngineState state = EngineState.of(enginePhase, workingOnFile);
        String styleClass = engineStateClass(state);
        // Every state class is removed before one is added, so the line carries exactly one colour
        // class at a time.
        engineLine.getStyleClass().removeAll(ENGINE_STATE_CLASSES);
        engineLine.getStyleClass().add(styleClass);
        engineStateLabel.getStyleClass().removeAll(ENGINE_STATE_CLASSES);
        engineStateLabel.getStyleClass().add(styleClass);
        engineStateLabel.setText(state.label());
    }

    private static String engineStateClass(final EngineState state) {
        // The switch has no default, so adding an EngineState constant fails compilation here
        // until it is given a colour.
        return switch (state) {
            case PAUSED -> ENGINE_STOPPED;
            case STARTING, STOPPING -> ENGINE_CHANGING;
            case WAITING -> ENGINE_WAITING;
            case PROCESSING -> ENGINE_WORKING;
        };
    }

    /** Lock the button and hand off to the stop action. */
    @FXML
    private void onStopClicked() {
        // Disabled before the action runs so a second click cannot issue a second stop;
        // renderEngineState re-enables it the next time the engine is RUNNING.
        stopButton.setDisable(true);
        if (stopEngine != null) {
            stopEngine.run();
        }
    }

    /**
     * Hiding also unmanages the node, so a hidden element takes no room in the layout.
     */
    private static void setShown(final Node node, final boolean shown) {
        node.setVisible(shown);
        node.setManaged(shown);
    }
}
