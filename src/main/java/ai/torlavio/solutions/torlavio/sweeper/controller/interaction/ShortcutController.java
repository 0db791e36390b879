package ai.torlavio.solutions.torlavio.sweeper.controller.interaction;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.ScrollEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * Keyboard and ctrl+scroll shortcuts bound to the scene of a reference
 * node.
 *
 * <ul>
 *   <li>Key shortcuts go into the scene's {@code accelerators}.</li>
 *   <li>Ctrl+scroll is caught in an event filter on the scene, counted
 *       in whole wheel notches by {@link WheelNotches}.</li>
 * </ul>
 */
@Slf4j
public class ShortcutController {

    private final Node referenceNode;
    private final Map<KeyCombination, Runnable> shortcuts = new LinkedHashMap<>();
    private final Map<ScrollDirection, Consumer<ScrollEvent>> scrollShortcuts = new EnumMap<>(ScrollDirection.class);
    private final EventHandler<ScrollEvent> scrollFilter = this::handleCtrlScroll;
    /**
     * Guards against putting the filter and accelerators on a scene twice.
     */
    private boolean bound;

    /** Accumulates scroll deltas into whole notches. */
    private final WheelNotches wheelNotches = new WheelNotches();

    /** @param referenceNode a node whose scene the shortcuts are applied to */
    public ShortcutController(Node referenceNode) {
        this.referenceNode = Objects.requireNonNull(referenceNode);
    }

    /** Registers a key shortcut. */
    public ShortcutController registerShortcut(KeyCombination combination, Runnable action) {
        shortcuts.put(Objects.requireNonNull(combination), Objects.requireNonNull(action));
        return this;
    }

    /** Registers an action for scrolling in the given direction with ctrl held. */
    public ShortcutController registerCtrlScroll(ScrollDirection direction, Consumer<ScrollEvent> action) {
        scrollShortcuts.put(Objects.requireNonNull(direction), Objects.requireNonNull(action));
        return this;
    }

    /**
     * Binds the shortcuts through a {@link SceneFollower}, so they follow
     * the reference node's scene. Only the first call has an effect.
     */
    public void bind() {
        if (bound) {
            log.warn("Shortcuts were bound twice on the same controller; the second call is ignored.");
            return;
        }
        bound = true;
        // Deferred to a later FX pulse, so shortcuts registered after bind but before that pulse
        // are still included.
        Platform.runLater(() -> {
            if (referenceNode.getScene() == null) {
                log.info("Shortcuts deferred: their node is not on a scene yet, so they go up when it is mounted.");
            }
            // The follower is not kept, so these shortcuts stay bound for the node's life; stop is
            // never called here.
            SceneFollower.follow(referenceNode, this::applyTo, this::unbindFrom);
        });
    }

    /** Puts all shortcuts on the given scene. */
    private void applyTo(Scene scene) {
        bindKeyboardShortcuts(scene);
        bindCtrlScrollShortcuts(scene);
    }

    /** Takes all shortcuts off the given scene. */
    private void unbindFrom(Scene scene) {
        // Removes every registered combination, including one another controller may have bound to
        // the same key on this scene.
        shortcuts.forEach(scene.getAccelerators()::remove);
        // Guarded the same way as adding, so a filter that was never added is not removed.
        if (!scrollShortcuts.isEmpty()) scene.removeEventFilter(ScrollEvent.SCROLL, scrollFilter);
    }

    /** Adds the key shortcuts to the scene's accelerators. */
    private void bindKeyboardShortcuts(Scene scene) {
        shortcuts.forEach(scene.getAccelerators()::put);
    }

    /** Adds the scroll filter, if any ctrl+scroll shortcut is registered. */
    private void bindCtrlScrollShortcuts(Scene scene) {
        if (scrollShortcuts.isEmpty()) return;
        scene.addEventFilter(ScrollEvent.SCROLL, scrollFilter);
    }

    /**
     * Handles a scroll with ctrl held: the event is consumed, inertia
     * events are ignored, and the action for the direction runs once a
     * whole notch has accumulated.
     */
    private void handleCtrlScroll(ScrollEvent e) {
        // Without ctrl the event passes on untouched and nothing accumulates.
        if (!e.isControlDown()) return;
        // Consumed so that nothing else scrolls while ctrl is held.
        e.consume();
        // Inertia events are consumed but not counted, so a flick yields only the notches the
        // wheel actually turned.
        if (e.isInertia()) return;
        int step = wheelNotches.step(e.getDeltaY(), e.getMultiplierY());
        if (step == 0) return;
        Consumer<ScrollEvent> consumer = scrollShortcuts.get(step > 0 ? ScrollDirection.UP : ScrollDirection.DOWN);
        if (consumer != null) consumer.accept(e);
    }
}
