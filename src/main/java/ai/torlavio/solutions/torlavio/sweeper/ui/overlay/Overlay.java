package ai.torlavio.solutions.torlavio.sweeper.ui.overlay;

import java.util.Objects;
import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/**
 * A layer over the screen that dims what lies under it with a backdrop and shows cards on top. While showing it closes
 * on Escape, unless a showing overlay inside it takes the key, and holds the keyboard focus, giving it back to its
 * previous owner once hidden. A click on the backdrop closes it unless that is turned off.
 */
public abstract class Overlay extends StackPane {

    /** The backdrop laid over the screen, a child of its own next to the cards. */
    protected final Region backdrop;

    /**
     * Closes this overlay on Escape, unless a showing overlay inside it takes the key.
     */
    private final EventHandler<KeyEvent> escToClose = event -> {
        // A press already consumed is left alone.
        if (event.getCode() == KeyCode.ESCAPE && !event.isConsumed() && !somethingAboveTakesEscape()) {
            // Consumed so that any outer overlay's filter, which skips consumed presses, does not
            // close too.
            event.consume();
            this.hide();
        }
    };

    /** The scene the escape filter is bound to — held so [#unbindEscape()] can leave it. */
    private Scene boundScene;

    /**
     * Keeps the focus inside a showing overlay while this one holds it.
     */
    private final ChangeListener<Node> focusKeeper = (owner, was, now) -> keepFocus(now);

    /// The scene whose focus this is holding onto, and the node that had the focus before.
    private Scene focusScene;
    private Node focusBefore;

    protected Overlay(String className, String backdropStyleClass) {
        getStyleClass().add(className);
        backdrop = new Region();
        backdrop.getStyleClass().add(backdropStyleClass);
        // A click on the backdrop closes the overlay, when allowed.
        backdrop.setOnMouseClicked(_ -> {
            // Read at click time, so arming changes made after construction take effect.
            if (closesOnClickAway) this.hide();
        });
        closesOnClickAway = true;
        setVisible(false);
        // Unmanaged while hidden, so the hidden overlay takes no part in its parent's layout.
        setManaged(false);
    }

    /**
     * Whether a click on the backdrop hides the overlay.
     */
    private boolean closesOnClickAway;

    /**
     * Show these nodes in place of everything held before.
     */
    protected void reveal(Node... nodes) {
        // Replaces every child, including any overlay stacked above an earlier card.
        getChildren().setAll(nodes);
        setVisible(true);
        setManaged(true);
        // Needs the overlay already in a scene; otherwise no filter is bound and Escape does
        // nothing.
        bindEscape();
        takeFocus();
    }

    /**
     * Give the focus back, remove the nodes held and take the overlay off the screen.
     */
    protected void teardown() {
        // Focus is handed back before the children go, while the previous owner is still
        // reachable.
        giveFocusBack();
        getChildren().clear();
        setVisible(false);
        setManaged(false);
    }

    /**
     * Arm or disarm dismissing the card on a click away from it.
     */
    protected void setClosesOnClickAway(boolean closesOnClickAway) {
        this.closesOnClickAway = closesOnClickAway;
    }

    /// Whether `node` lies inside one of this overlay's cards rather than on its backdrop.
    public boolean floats(Node node) {
        for (Node n = node; n != null && n != this; n = n.getParent()) {
            // The child directly under this overlay decides: the backdrop means outside, any other
            // child a card. A node outside this overlay gives false.
            if (n.getParent() == this) return n != backdrop;
        }
        return false;
    }

    /**
     * Put the dialog away.
     */
    public void hide() {
        unbindEscape();
        teardown();
    }

    /**
     * Whether the overlay is on screen.
     */
    public boolean isShowing() {
        return isVisible();
    }

    /// Whether a showing overlay lies inside this one; Escape is then left to it.
    private boolean somethingAboveTakesEscape() {
        return showsOverlayInside(this, _ -> true);
    }

    /**
     * Whether any overlay in the scene is showing.
     */
    public static boolean anyShowingIn(Scene scene) {
        return anyShowingIn(scene, _ -> true);
    }

    /// As [#anyShowingIn(Scene)], with the overlay to exempt from the count.
    public static boolean anyShowingBesides(Scene scene, Overlay besides) {
        Objects.requireNonNull(besides, "besides");
        return anyShowingIn(scene, overlay -> overlay != besides);
    }

    /// Whether any counted overlay in the scene is showing.
    private static boolean anyShowingIn(Scene scene, Predicate<Overlay> counted) { return scene != null && scene.getRoot() != null && showsOverlayInside(scene.getRoot(), counted); }

    /// Whether any counted overlay below `parent` is showing.
    private static boolean showsOverlayInside(Parent parent, Predicate<Overlay> counted) {
        for (Node n : parent.getChildrenUnmodifiable()) {
            if (n instanceof Overlay overlay && overlay.isShowing() && counted.test(overlay)) return true;
            // Searches the whole subtree depth-first, so overlays nested at any level count.
            if (n instanceof Parent subtree && showsOverlayInside(subtree, counted)) return true;
        }
        return false;
    }

    /**
     * Watches every key pressed in the scene while the overlay is showing, whatever has the focus.
     */
    protected void bindEscape() {
        boundScene = getScene();
        // Bound to the scene rather than this node, so Escape is seen wherever the focus sits.
        if (boundScene != null) boundScene.addEventFilter(KeyEvent.KEY_PRESSED, escToClose);
    }

    /**
     * Stops watching the keys.
     */
    protected void unbindEscape() {
        if (boundScene != null) {
            boundScene.removeEventFilter(KeyEvent.KEY_PRESSED, escToClose);
            boundScene = null;
        }
    }

    /**
     * Hold the keyboard with the card, remembering who had it so it can be handed back once the card is gone.
     */
    private void takeFocus() {
        Scene scene = getScene();
        if (scene == null) return;
        // A second reveal in the same scene keeps the first remembered owner instead of recording
        // the overlay itself.
        if (focusScene != scene) {
            giveFocusBack();
            focusScene = scene;
            focusBefore = scene.getFocusOwner();
            scene.focusOwnerProperty().addListener(focusKeeper);
        }
        keepFocus(scene.getFocusOwner());
    }

    /**
     * Take the focus whenever something outside every showing overlay gets it.
     */
    private void keepFocus(Node owner) {
        // Focus anywhere inside any showing overlay, including ones stacked above, is left where
        // it is.
        if (!insideShowingOverlay(owner)) requestFocus();
    }

    /// Whether the node, or anything above it, is a showing overlay.
    private static boolean insideShowingOverlay(Node node) {
        for (Node n = node; n != null; n = n.getParent()) {
            if (n instanceof Overlay overlay && overlay.isShowing()) return true;
        }
        return false;
    }

    /**
     * Stop watching the focus and hand it back to the node that had it before.
     */
    private void giveFocusBack() {
        if (focusScene == null) return;
        focusScene.focusOwnerProperty().removeListener(focusKeeper);
        // Fields are cleared before the request, so focus changes it triggers see no remembered
        // owner.
        Node focusBefore = this.focusBefore;
        focusScene = null;
        this.focusBefore = null;
        if (focusBefore != null) focusBefore.requestFocus();
    }
}
