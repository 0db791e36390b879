package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.ui.scroll.WheelAutoscroll;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.skin.VirtualFlow;

/**
 * The document list as a {@link WheelAutoscroll} target: vertically it scrolls through its flow, horizontally it sets
 * the horizontal bar. The bars are looked up among the current {@link VirtualFlow}'s children each time, never held.
 */
final class RowsScroll implements WheelAutoscroll.Target {

    private final ListView<?> rows;
    private final Supplier<Optional<VirtualFlow<?>>> flow;

    /** @param flow the list's {@link VirtualFlow} while it has one */
    RowsScroll(ListView<?> rows, Supplier<Optional<VirtualFlow<?>>> flow) {
        this.rows = rows;
        this.flow = flow;
    }

    @Override
    public Set<Orientation> axesAt(double sceneX, double sceneY) {
        EnumSet<Orientation> axes = EnumSet.noneOf(Orientation.class);
        if (rows.localToScene(rows.getBoundsInLocal()).contains(sceneX, sceneY)) {
            bars().filter(Node::isVisible).forEach(bar -> axes.add(bar.getOrientation()));
        }
        return axes;
    }

    @Override
    public void scrollBy(double dx, double dy) {
        // Only a dy that is not zero is passed on, so scrollPixels is not called for horizontal
        // wheel moves.
        if (dy != 0) flow.get().ifPresent(row -> row.scrollPixels(dy));
        if (dx != 0) bars().filter(bar -> bar.getOrientation() == Orientation.HORIZONTAL).findFirst().ifPresent(bar ->
            bar.setValue(Math.clamp(bar.getValue() + dx, bar.getMin(), bar.getMax())));
    }

    /** The flow's scrollbars right now. */
    private Stream<ScrollBar> bars() {
        // The flow is read again on every call, so a replaced skin is picked up.
        return flow.get().stream().flatMap(row -> row.getChildrenUnmodifiable().stream())
            .filter(ScrollBar.class::isInstance).map(ScrollBar.class::cast);
    }
}
