/*
 * Keyframes at 0, 300, 600, 900 and 1200 ms take opacity 1, 0.3, 1, 0.3, 1, easing out on the way
 * down and in on the way up. Callers get the Timeline so they can stop it early, but Timeline.stop
 * does not fire the finish handler, so a stopped shape keeps its glow and current opacity until
 * the caller resets them.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.render;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;
import javafx.util.Duration;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Flashes a shape with a pink glow and a blinking opacity, then removes the glow, restores
 * full opacity and runs the given callback.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class RectangleFlash {

    public static final Color PINK = Color.web("#ec69c9");

    /** Total length of the flash: two blinks. */
    public static final Duration LENGTH = Duration.millis(1200);

    /** Opacity at the bottom of each blink. */
    private static final double LOW_OPACITY = 0.3;

    public static Timeline play(Shape shape, Runnable onFinished) {
        return playFrom(shape, javafx.util.Duration.ZERO, onFinished);
    }

    public static Timeline playFrom(Shape shape, javafx.util.Duration from, Runnable onFinished) {
        // The glow is set before the timeline exists, so it shows from the first frame even when
        // playing starts partway through.
        shape.setEffect(new DropShadow(25, PINK));
        Timeline timeline = new Timeline(
                new KeyFrame(javafx.util.Duration.ZERO, new KeyValue(shape.opacityProperty(), 1d)),
                new KeyFrame(javafx.util.Duration.millis(300), new KeyValue(shape.opacityProperty(), LOW_OPACITY, Interpolator.EASE_OUT)),
                new KeyFrame(javafx.util.Duration.millis(600), new KeyValue(shape.opacityProperty(), 1d, Interpolator.EASE_IN)),
                new KeyFrame(javafx.util.Duration.millis(900), new KeyValue(shape.opacityProperty(), LOW_OPACITY, Interpolator.EASE_OUT)),
                new KeyFrame(LENGTH, new KeyValue(shape.opacityProperty(), 1d, Interpolator.EASE_IN)));
        timeline.setOnFinished(event -> {
            shape.setEffect(null);
            shape.setOpacity(1d);
            onFinished.run();
        });
        // Starting at from skips the earlier keyframes: from 600 ms only the second blink plays,
        // lasting 600 ms.
        timeline.playFrom(from);
        return timeline;
    }
}
