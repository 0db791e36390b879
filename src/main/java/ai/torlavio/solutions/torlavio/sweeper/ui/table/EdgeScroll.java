package ai.torlavio.solutions.torlavio.sweeper.ui.table;

import java.util.Objects;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.geometry.Bounds;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.TableView;
import javafx.scene.control.skin.VirtualFlow;
import javafx.util.Duration;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Scrolls a table while a drag is held near its top or bottom edge, until the pointer is dragged
 * back off the edge or the drag ends.
 */
final class EdgeScroll {

    /** How often an edge keeps the list moving, and so how fast: one row each beat. */
    static final Duration STEP = Duration.millis(100);

    /** The row height before the first row is laid out, when {@code fixedCellSize} is unset. */
    private static final double ROW_HEIGHT_BEFORE_LAYOUT = 24;

    private final TableView<?> table;
    private final Ticker ticker;
    private final Runnable afterStep;
    /** The edge being scrolled: {@code -1} the top one, {@code 1} the bottom, {@code 0} none. */
    private int direction;

    /**
     * @param afterStep run after each step: the view changes underneath a held pointer that has not moved
     */
    EdgeScroll(TableView<?> table, Ticker ticker, Runnable afterStep) {
        this.table = Objects.requireNonNull(table, "table");
        this.ticker = Objects.requireNonNull(ticker, "ticker");
        this.afterStep = Objects.requireNonNull(afterStep, "afterStep");
    }

    /** Scrolls while the pointer sits on an edge and stops when it moves off; cheap to call on every move. */
    void follow(Double pointerY) {
        int wanted = directionAt(pointerY);
        // Unchanged direction keeps the running ticker, so calling this on every pointer move does
        // not restart the beat.
        if (wanted == direction) {
            return;
        }
        direction = wanted;
        if (direction == 0) {
            ticker.stop();
        } else {
            // The ticker's start replaces any earlier step, so a jump straight from one edge to
            // the other switches direction without stopping first.
            ticker.start(this::scrollOneRow);
        }
    }

    /** The bounds of the table's virtual flow in table coordinates, or {@code null} without a flow. */
    Bounds rowsInView() {
        VirtualFlow flow = flow();
        return flow == null ? null : table.sceneToLocal(flow.localToScene(flow.getLayoutBounds()));
    }

    /** The edge band is half a row deep at the top and at the bottom of the rows in view. */
    private int directionAt(Double pointerY) {
        Bounds view = rowsInView();
        if (pointerY == null || view == null) {
            return 0;
        }
        double band = rowHeight() / 2;
        // The top band is tested first; in a view shorter than one row it takes the pointer before
        // the bottom band does.
        if (pointerY < view.getMinY() + band) {
            return -1;
        }
        return pointerY >= view.getMaxY() - band ? 1 : 0;
    }

    /** One held beat, one row. The flow only moves once it lays out again. */
    private void scrollOneRow() {
        VirtualFlow flow = flow();
        // A beat that arrives after the direction went back to 0 does nothing.
        if (flow == null || direction == 0) {
            return;
        }
        flow.scrollPixels(direction * rowHeight());
        // Laid out at once so that afterStep sees the rows in their new places.
        table.layout();
        afterStep.run();
    }

    /** The table's fixed cell size if set, else the first visible cell's height, else a default. */
    private double rowHeight() {
        if (table.getFixedCellSize() > 0) {
            return table.getFixedCellSize();
        }
        VirtualFlow flow = flow();
        IndexedCell cell = flow == null ? null : flow.getFirstVisibleCell();
        return cell == null ? ROW_HEIGHT_BEFORE_LAYOUT : cell.getHeight();
    }

    private VirtualFlow<?> flow() {
        return table.lookup(".virtual-flow") instanceof VirtualFlow flow ? flow : null;
    }

    /** Production scheduling: one row per {@code step}, for as long as the edge is held. */
    static TimelineTicker every(Duration step) {
        return new TimelineTicker(step);
    }

    interface Ticker {
        void start(Runnable step);

        void stop();
    }

    /** {@link Ticker} on a free-running {@link Timeline}. */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    static final class TimelineTicker implements Ticker {

        private final Duration step;
        @Getter(AccessLevel.PACKAGE)
        private Timeline timeline;

        @Override
        public void start(Runnable onStep) {
            // Stops any running timeline first, so two never drive the scroll at once.
            stop();
            timeline = new Timeline(new KeyFrame(step, event -> onStep.run()));
            timeline.setCycleCount(Animation.INDEFINITE);
            timeline.play();
        }

        @Override
        public void stop() {
            if (timeline != null) {
                timeline.stop();
                timeline = null;
            }
        }
    }
}
