package ai.torlavio.solutions.torlavio.sweeper.ui.icon;

import javafx.scene.Node;

import org.kordamp.ikonli.javafx.FontIcon;

/**
 * The glyph that tells a file's state apart at a glance: a distinct shape and style class per
 * state.
 */
public enum FileStateIcon {

    TODO("far-hourglass", "icon-todo"),
    REVIEW("far-eye", "icon-review"),
    DONE("far-check-circle", "icon-done"),
    ERROR("far-times-circle", "icon-error");

    private final String iconLiteral;
    private final String styleClass;

    /**
     * Each state pairs a glyph literal with its own style class, so a state can be told apart by
     * shape and by colour.
     */
    FileStateIcon(String iconLiteral, String styleClass) {
        this.iconLiteral = iconLiteral;
        this.styleClass = styleClass;
    }

    /**
     * A new node on every call, since a JavaFX node can sit in only one parent; both the shared
     * and the per-state class go on.
     */
    public Node glyph() {
        FontIcon icon = new FontIcon(iconLiteral);
        icon.getStyleClass().addAll("file-state-icon", styleClass);
        return icon;
    }

}
