package ai.torlavio.solutions.torlavio.sweeper.controller.interaction;

import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

/**
 * A place a bar can be put up in; installing returns what takes it down.
 */
@FunctionalInterface
public interface BarSlot {

    Runnable installBar(Node bar);

    /**
     * A slot on the top of the given frame: the bar replaces whatever was
     * there, and taking it down puts that back.
     */
    static BarSlot topOf(BorderPane frame) {
        return bar -> {
            // Read at install time, so taking the bar down restores whatever was on top when it
            // went up, even if that was null.
            Node top = frame.getTop();
            frame.setTop(bar);
            return () -> frame.setTop(top);
        };
    }
}
