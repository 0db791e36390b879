package ai.torlavio.solutions.torlavio.sweeper.controller.interaction;

import java.util.Objects;
import java.util.function.Consumer;

import javafx.beans.value.ChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;

/**
 * Following a node into whatever scene it is in, and whatever scene it
 * moves to.
 *
 * <p>A node may have no scene; an attachment is made only while it has
 * one, and is undone on the scene it was made in when the node leaves it
 * or when following {@link #stop stops}.
 */
public final class SceneFollower {

    private final Node node;
    private final Consumer<Scene> attach;
    private final Consumer<Scene> detach;
    /**
     * Only the joined scene matters; the left one is known from attachedTo, which also covers
     * scenes attached before the listener existed.
     */
    private final ChangeListener<Scene> membership = (observed, left, joined) -> moveTo(joined);
    private Scene attachedTo;

    private SceneFollower(Node node, Consumer<Scene> attach, Consumer<Scene> detach) {
        this.node = Objects.requireNonNull(node);
        this.attach = Objects.requireNonNull(attach);
        this.detach = Objects.requireNonNull(detach);
    }

    /**
     * Attaches to the node's current scene, if any, and keeps the
     * attachment following every scene the node moves to.
     *
     * @param attach what is attached to a scene
     * @param detach what undoes it, handed the scene it was made in
     */
    public static SceneFollower follow(Node node, Consumer<Scene> attach, Consumer<Scene> detach) {
        SceneFollower follower = new SceneFollower(node, attach, detach);
        // Attaching before adding the listener means a scene already present is picked up once,
        // not missed.
        follower.moveTo(node.getScene());
        node.sceneProperty().addListener(follower.membership);
        return follower;
    }

    /**
     * Stops following: the listener comes off the node and any current
     * attachment is undone.
     */
    public void stop() {
        node.sceneProperty().removeListener(membership);
        // Moving to null detaches from the scene the attachment was made in and leaves attachedTo
        // null, so a second stop does nothing more.
        moveTo(null);
    }

    private void moveTo(Scene scene) {
        // Identity check makes repeated moves to the same scene no-ops, so attach never runs twice
        // for one scene.
        if (attachedTo == scene) return;
        if (attachedTo != null) detach.accept(attachedTo);
        // Set before attach so the follower is in its new state even if attach throws.
        attachedTo = scene;
        if (scene != null) attach.accept(scene);
    }
}
