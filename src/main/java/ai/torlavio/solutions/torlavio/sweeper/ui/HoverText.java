package ai.torlavio.solutions.torlavio.sweeper.ui;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Texts shown only while the pointer hovers, as tooltips that take no room in the layout.
 */
public final class HoverText {

    private HoverText() {}

    /** The key under which the tooltip is kept in the node's properties, so {@link #say} finds it again. */
    public static final String KEY = "hover-text.tooltip";

    /** How long a tooltip stays after the pointer leaves. */
    private static final Duration HIDE_DELAY = Duration.millis(400);

    /**
     * Enables or disables a button and explains why it is disabled.
     *
     * @param whyNot <code>null</code> enables the button; otherwise the button is disabled
     *     and this text tells why.
     */
    public static void offer(Button button, String whyNot) {
        // A null reason both enables the button and removes its tooltip.
        button.setDisable(whyNot != null);
        // the tooltip goes on a wrapping StackPane if there is one
        Node anchor = button.getParent() instanceof StackPane stack ? stack : button;
        say(anchor, whyNot);
    }

    /**
     * Shows the note as a tooltip on the target, updating one already there;
     * <code>null</code> removes it.
     */
    public static void say(Node target, String note) {
        // The tooltip is kept in the node's properties so later calls update or remove this same
        // one instead of stacking new ones.
        Tooltip shown = (Tooltip) target.getProperties().get(KEY);
        if (note == null) {
            if (shown != null) {
                Tooltip.uninstall(target, shown);
                // Dropping the key too, so a later note installs a fresh tooltip.
                target.getProperties().remove(KEY);
            }
        } else if (shown == null) {
            var appeared = new Tooltip(note);
            appeared.setHideDelay(HIDE_DELAY);
            Tooltip.install(target, appeared);
            target.getProperties().put(KEY, appeared);
        } else {
            // Changing the text in place keeps one installed tooltip per node.
            shown.setText(note);
        }
    }
}
