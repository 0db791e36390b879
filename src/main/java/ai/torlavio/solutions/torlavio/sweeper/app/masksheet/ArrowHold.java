package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.util.Duration;

/**
 * Holding a slide arrow repeats its step: after a delay, the step runs again and again until the
 * hold is stopped.
 */
class ArrowHold {

    /**
     * With a 350 ms delay, a press shorter than that runs no repeat; after the delay, one step
     * runs every 60 ms.
     */
    private static final Duration DELAY = Duration.millis(350);
    private static final Duration INTERVAL = Duration.millis(60);

    private Timeline timeline;
    private Runnable activeStep;

    boolean isRunning() {
        // Stopping sets timeline to null, so this reports false after stopNow even though the
        // Timeline object still exists.
        return timeline != null;
    }

    /** Whether the hold running now is repeating {@code step}. */
    boolean isActive(Runnable step) {
        // Compared by identity, so a step has to be passed as the same Runnable instance to match.
        return activeStep == step;
    }

    /** Stops any hold, then repeats {@code step} after a delay until {@link #stopNow}. */
    void start(Runnable step) {
        // Stops first, so two holds can never run at once and the old step is never repeated after
        // the new one starts.
        stopNow();
        this.activeStep = step;
        // The first repeat fires at the delay plus one interval; the press itself runs the step
        // outside this class.
        timeline = new Timeline(new KeyFrame(INTERVAL, event -> step.run()));
        timeline.setDelay(DELAY);
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    void stopNow() {
        if (timeline != null) {
            timeline.stop();
            timeline = null;
        }
        activeStep = null;
    }
}
