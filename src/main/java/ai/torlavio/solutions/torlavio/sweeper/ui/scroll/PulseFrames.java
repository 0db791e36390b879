package ai.torlavio.solutions.torlavio.sweeper.ui.scroll;

import java.time.Duration;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;

/**
 * Frames driven by the JavaFX pulse: each step gets the time since the previous frame, zero for
 * the first.
 */
final class PulseFrames implements WheelAutoscroll.Frames {

    private AnimationTimer timer;

    @Override
    public void start(Consumer<Duration> step) {
        // Stopping first keeps two timers from both driving steps after a second start.
        stop();
        timer = new AnimationTimer() {
            // A per-timer field, so every start gives zero for its first frame.
            private long last = -1;

            @Override
            public void handle(long now) {
                // The pulse time is in nanoseconds, so the difference maps straight to ofNanos.
                step.accept(last < 0 ? Duration.ZERO : Duration.ofNanos(now - last));
                last = now;
            }
        };
        timer.start();
    }

    @Override
    public void stop() {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }
}
