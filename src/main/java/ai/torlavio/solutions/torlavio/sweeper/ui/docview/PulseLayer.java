package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.ui.render.RectangleFlash;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javafx.animation.Timeline;
import javafx.geometry.Bounds;
import javafx.scene.effect.BlendMode;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

/**
 * Warstwa rysująca pulsujące prostokąty nad zakresami tekstu.
 *
 * <p>Nie bierze udziału w układzie rodzica i nie przechwytuje myszy.
 * Zakresy podane w {@link #pulse} czekają na następne {@link #draw}, które
 * zamienia je na prostokąty linii i uruchamia ich animację; prostokąt znika
 * po zakończeniu swojej animacji.
 */
final class PulseLayer extends Pane {

    private final List<Timeline> playing = new ArrayList<>();

    /** Zakresy czekające na narysowanie przy następnym {@link #draw}. */
    private List<Range> waiting = List.of();
    private Duration from = Duration.ZERO;

    PulseLayer() {
        // Unmanaged so flashes never resize or move the parent layout; mouse transparency lets
        // clicks reach the text below.
        setManaged(false);
        setMouseTransparent(true);
    }

    void pulse(List<Range> ranges, Duration from) {
        // A new pulse stops running animations and clears rectangles first, so old flashes never
        // overlap new ones.
        stop();
        this.waiting = List.copyOf(ranges);
        this.from = from;
    }

    void stop() {
        playing.forEach(Timeline::stop);
        playing.clear();
        getChildren().clear();
        waiting = List.of();
    }

    /**
     * Rysuje oczekujące zakresy jako prostokąty linii i uruchamia ich
     * animację od zapamiętanej chwili.
     */
    void draw(Function<Range, List<Bounds>> lines) {
        for (var range : waiting) {
            for (var box : lines.apply(range)) {
                var flash = new Rectangle(box.getMinX(), box.getMinY(),
                        box.getWidth(), box.getHeight());
                // zaokrąglone rogi, różowe wypełnienie mieszane przez mnożenie
                flash.setArcWidth(6);
                flash.setArcHeight(6);
                flash.setFill(RectangleFlash.PINK);
                flash.setBlendMode(BlendMode.MULTIPLY);
                getChildren().add(flash);
                // Each flash removes itself when its animation ends; stop() also clears any still
                // running.
                var play = RectangleFlash.playFrom(flash, from, () -> getChildren().remove(flash));
                playing.add(play);
            }
        }
        // Waiting ranges are drawn once; a later draw without a new pulse adds nothing.
        waiting = List.of();
    }

    /** Bieżące pozycje animacji w milisekundach. */
    List<Double> positions() {
        return playing.stream().map(play -> play.getCurrentTime().toMillis()).toList();
    }
}
