package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Pane;

/**
 * Places views in the holder pane next to the graphical view, so they can stand in for it.
 *
 * <p>At most one of them is shown at a time; while none is, the graphical view is shown.
 */
public final class ViewSlots {

    private final Pane holder;

    private final ScrollPane graphicalView;

    private final List<Node> views = new ArrayList<>();

    /**
     * The view on display, or {@code null} for the graphical one.
     */
    private Node shown;

    /**
     * @param holder        the pane holding the graphical view
     * @param graphicalView the holder's child that is shown while no other view is
     */
    public ViewSlots(Pane holder, ScrollPane graphicalView) {
        this.holder = Objects.requireNonNull(holder, "holder");
        this.graphicalView = Objects.requireNonNull(graphicalView, "graphicalView");
        if (!holder.getChildren().contains(graphicalView)) {
            throw new IllegalArgumentException("the graphical view does not stand in the holder given for it");
        }
    }

    /**
     * Adds the view after the graphical view and the views added before it, hidden until its
     * slot switches it on.
     */
    public PreviewSlot add(Node view) {
        // Puts each view right after the graphical view and the views added before it, in the
        // order they were added.
        holder.getChildren().add(holder.getChildren().indexOf(graphicalView) + views.size() + 1, view);
        views.add(view);
        // Hides the new view at once, unless another view is already on.
        apply();
        return on -> ViewSlots.this.show(view, on);
    }

    /**
     * Switches a view on or off. Switching off a view that is not shown changes nothing.
     */
    private void show(Node view, boolean on) {
        if (on) {
            // Switching a view on replaces whichever view was on; that view's slot is not told.
            shown = view;
        } else if (shown == view) {
            shown = null;
        } else {
            return;
        }
        apply();
    }

    /**
     * Shows only the current view, or the graphical view when there is none.
     */
    private void apply() {
        for (Node node : views) {
            node.setVisible(node == shown);
            // Unmanaged nodes take no layout space, so the hidden views do not push the shown one
            // aside.
            node.setManaged(node == shown);
        }
        graphicalView.setVisible(shown == null);
        graphicalView.setManaged(shown == null);
    }

}
