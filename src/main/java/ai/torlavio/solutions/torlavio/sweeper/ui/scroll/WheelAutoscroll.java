package ai.torlavio.solutions.torlavio.sweeper.ui.scroll;

import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.Overlay;

import java.time.Duration;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

/**
 * Middle-button autoscroll. A middle press on the area drops a marker at that point; moving the pointer
 * away from it scrolls the axes that listen there, faster the farther it goes past a small still zone.
 *
 * <p>A run ends on a click, a key, or the window losing focus.
 *
 * <p>{@link Target} decides what each axis actually scrolls, so this class only handles geometry, input
 * and timing.
 */
@Slf4j
public final class WheelAutoscroll {

    /** What listens at a point, and the scrolling a frame asks for. */
    public interface Target {
        /** The axes whose content scrolls at this point. */
        Set<Orientation> axesAt(double sceneX, double sceneY);

        /** Scroll the listening content by these amounts. */
        void scrollBy(double dHorizontal, double dVertical);
    }

    /** The clock driving a run. */
    public interface Frames {
        void start(Consumer<Duration> onFrame);
        void stop();

        /**
         * Frames.ofPulses hands back a PulseFrames clock; start takes a callback that is fed each
         * frame's elapsed time, and stop ends those calls.
         */
        static Frames ofPulses() {
            return new PulseFrames();
        }
    }

    /** Pixels of free motion around the anchor that scroll nothing at all. */
    static final double STILL_RADIUS = 12;
    /** Speed a second gained for each pixel past the still zone. */
    static final double SPEED_PER_PIXEL = 8.0;
    /** The highest speed a second ever asked for. */
    static final double FASTEST = 4000.0;
    /** The longest a single frame is credited with. */
    static final Duration LONGEST_FRAME = Duration.ofMillis(100);

    /**
     * Converts a Duration's nanoseconds into seconds, so the pixel-per-second speeds turn into a
     * per-frame distance.
     */
    private static final double NANOS_A_SECOND = 1_000_000_000.0;

    private final Node area;
    private final Target target;
    private final Frames frames;
    private final AutoscrollMarker marker;

    /** One live run: its anchor, the current pointer, the listening axes, and the cursor it replaced. */
    private static final class Session {
        private final Scene scene;
        private final Optional<Window> window;
        private final Point2D origin;
        private final Set<Orientation> axes;
        private final Cursor cursorBefore;
        private Point2D pointer;
        /**
         * Latches to true once the pointer has left the still zone, and never goes back to false
         * during a run.
         */
        private boolean travelled;

        private Session(Scene scene, Point2D origin, Set<Orientation> axes, Cursor cursorBefore) {
            this.scene = scene;
            // The window is captured at start, so the focus listener is removed from the same
            // window even if the scene moves to another one later.
            this.window = Optional.ofNullable(scene.getWindow());
            this.origin = origin;
            this.axes = axes;
            this.cursorBefore = cursorBefore;
            this.pointer = origin;
        }

        void pointTo(Point2D point) {
            pointer = point;
            travelled |= point.distance(origin) > STILL_RADIUS;
        }

        Scene scene() { return scene; }
        Optional<Window> window() { return window; }
        Point2D origin() { return origin; }
        Set<Orientation> axes() { return axes; }
        Cursor cursorBefore() { return cursorBefore; }
        Point2D pointer() { return pointer; }
        boolean travelled() { return travelled; }
    }

    /**
     * Method references are kept in fields, because remove calls need the very same handler
     * instance that add was given.
     */
    private final EventHandler<MouseEvent> mouseDuring = this::mouseDuring;
    private final EventHandler<KeyEvent> keyDuring = this::keyDuring;
    private final InvalidationListener focusDuring = this::focusDuring;

    private Session session;
    /** The press that ended the last run — see EndingClick. */
    private Optional<EndingClick> ending = Optional.empty();
    /** The scene whose MouseEvent.ANY filter is installed, if any. */
    private Optional<Scene> mouseScene = Optional.empty();

    public WheelAutoscroll(Node area, Pane overlay, Target target, Frames frames) {
        this.area = area;
        this.target = target;
        this.frames = frames;
        this.marker = new AutoscrollMarker(overlay);
        area.addEventFilter(MouseEvent.MOUSE_PRESSED, this::pressedOnArea);
        // Any change of scene, including being taken out of one, ends the run and drops the scene
        // filters, so none are left on an old scene.
        area.sceneProperty().addListener((obs, was, is) -> stop());
    }

    /** Whether a run is live. */
    public boolean running() {
        return session != null;
    }

    /** End any run and everything it listens to; also called when the area changes scene. */
    public void stop() {
        endRun();
        // Clearing the ending click here is why releaseMouse can take the mouse filter off too.
        ending = Optional.empty();
        releaseMouse();
    }

    /** Stop the run's listeners and frames, keeping the ending click and the mouse filter. */
    private void endRun() {
        if (session == null) {
            return;
        }
        // session is set to null before the teardown calls, so a frame or event that comes in
        // during teardown sees no run.
        Session live = session;
        session = null;
        frames.stop();
        marker.hide();
        area.setCursor(live.cursorBefore());
        live.scene().removeEventFilter(KeyEvent.KEY_PRESSED, keyDuring);
        live.window().ifPresent(window -> window.focusedProperty().removeListener(focusDuring));
    }

    /** Remove the scene's mouse filter. */
    private void releaseMouse() {
        mouseScene.ifPresent(scene -> scene.removeEventFilter(MouseEvent.ANY, mouseDuring));
        mouseScene = Optional.empty();
    }

    private void pressedOnArea(MouseEvent event) {
        // Only a middle press on an area that sits in a scene starts a run; another middle press
        // while one is live goes to mouseWhileRunning.
        if (event.getButton() != MouseButton.MIDDLE || session != null || area.getScene() == null) {
            return;
        }
        var axes = target.axesAt(event.getSceneX(), event.getSceneY());
        if (axes.isEmpty()) {
            // Nothing under the press can scroll, so no run starts.
            log.info("A wheel press started no autoscroll: nothing under it scrolls.");
            return;
        }
        start(new Point2D(event.getSceneX(), event.getSceneY()), axes);
        // The starting press is consumed, so nothing under the area reacts to it.
        event.consume();
    }

    private void start(Point2D origin, Set<Orientation> axes) {
        // A stale mouse filter or ending click from the last run would otherwise stay installed
        // beside the new one.
        stop(); // clears anything a previous run left behind
        var scene = area.getScene();
        // The axes are copied, so the run keeps the set it started with whatever the target does
        // to its own set afterwards.
        session = new Session(scene, origin, Set.copyOf(axes), area.getCursor());
        scene.addEventFilter(MouseEvent.ANY, mouseDuring);
        mouseScene = Optional.of(scene);
        scene.addEventFilter(KeyEvent.KEY_PRESSED, keyDuring);
        session.window().ifPresent(window -> window.focusedProperty().addListener(focusDuring));
        area.setCursor(cursorFor(axes));
        marker.show(origin, axes);
        frames.start(this::frame);
    }

    /** A move cursor when both axes listen, else a resize cursor for the one that does. */
    private static Cursor cursorFor(Set<Orientation> axes) {
        // The target only returns Orientation values, so more than one entry means both axes are
        // listening.
        if (axes.size() > 1) {
            return Cursor.MOVE;
        }
        return axes.contains(Orientation.VERTICAL) ? Cursor.V_RESIZE : Cursor.H_RESIZE;
    }

    private void mouseDuring(MouseEvent event) {
        if (session != null) {
            mouseWhileRunning(event);
            return;
        }
        // Between runs only the ending click keeps the filter; once it does not take the event, stop listening.
        if (ending.map(pending -> !pending.take(event)).orElse(true)) {
            stop();
        }
    }

    /** During a run, presses, moves and releases drive it and are consumed. */
    private void mouseWhileRunning(MouseEvent event) {
        // A press on a floating card ends the run and is left to the card.
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED && isOnACard(event)) {
            stop();
            return;
        }
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            // Any other press ends the run and is remembered as the ending click.
            endRun();
            // endRun keeps the mouse filter, so the release and click that follow this press can
            // be taken by the ending click and not reach the content.
            ending = Optional.of(new EndingClick(event.getButton()));
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
            releasedDuring(event);
        } else if (event.getEventType() == MouseEvent.MOUSE_MOVED
                || event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            session.pointTo(new Point2D(event.getSceneX(), event.getSceneY()));
        } else {
            // Other mouse events, such as enter, exit and click, pass on untouched.
            return;
        }
        event.consume();
    }

    /**
     * Whether the press lands on something floating in a showing {@link Overlay}: walks from the press's
     * target up to the area, and the first showing overlay on the way decides.
     */
    private boolean isOnACard(MouseEvent event) {
        // When the target is not a Node, the walk finds nothing and the press counts as not on a
        // card.
        Node node = event.getTarget() instanceof Node targetNode ? targetNode : null;
        for (Node current = node; current != null && current != area; current = current.getParent()) {
            if (current instanceof Overlay overlay && overlay.isShowing()) {
                return overlay.floats(node);
            }
        }
        return false;
    }

    private void releasedDuring(MouseEvent event) {
        session.pointTo(new Point2D(event.getSceneX(), event.getSceneY()));
        // A run that has moved past the still zone ends on the middle release; one that has not keeps going.
        if (event.getButton() == MouseButton.MIDDLE && session.travelled()) {
            stop();
        }
    }

    private void keyDuring(KeyEvent event) {
        stop();
        // Any key ends the run; bare keys are swallowed, shortcuts pass on.
        if (!event.isShortcutDown() && !event.isControlDown() && !event.isAltDown() && !event.isMetaDown()) {
            event.consume();
        }
    }

    private void focusDuring(Observable focused) {
        // When there is no window, this never stops the run.
        if (session != null && session.window()
                .map(window -> !window.isFocused())
                .orElse(false)) {
            stop();
        }
    }

    private void frame(Duration elapsed) {
        if (session == null) {
            return; // no run: a late frame does nothing
        }
        // A negative elapsed time counts as 0, and a long stall as 100 ms, so a hitch cannot throw
        // the content a long way. For example 16 ms at a 100 px offset gives (100-12)*8 = 704 px/s
        // * 0.016 s, about 11.3 px.
        double seconds = Math.clamp(elapsed.toNanos(), 0, LONGEST_FRAME.toNanos()) / NANOS_A_SECOND;
        var offset = session.pointer().subtract(session.origin());

        double dx = session.axes().contains(Orientation.HORIZONTAL) ? speed(offset.getX()) * seconds : 0;
        double dy = session.axes().contains(Orientation.VERTICAL) ? speed(offset.getY()) * seconds : 0;

        // When the pointer is inside the still zone, scrollBy is not called at all.
        if (dx != 0 || dy != 0) {
            target.scrollBy(dx, dy);
        }
    }

    /** Zero inside the still zone; past it, speed grows linearly up to a cap. */
    private static double speed(double offset) {
        double past = Math.abs(offset) - STILL_RADIUS;
        if (past <= 0) {
            return 0;
        }
        // Keeps the sign of the offset. At 512 px past the zone, 512*8 = 4096 is capped to 4000
        // px/s.
        return Math.signum(offset) * Math.min(past * SPEED_PER_PIXEL, FASTEST);
    }
}
