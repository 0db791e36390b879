package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import java.util.Arrays;
import java.util.Objects;

import javafx.scene.control.Label;

import org.kordamp.ikonli.javafx.FontIcon;

/// The status line of the settings dialog: a message shown with the style class and icon
/// of its [Kind]; the style classes of the other kinds are removed first.
public final class SettingsStatusLine {

    public enum Kind {
        PLAIN(null, null),
        OK("settings-status-ok", "fas-check-circle"),
        WARNING("settings-status-warn", "fas-exclamation-triangle"),
        ERROR("settings-status-error", "fas-times-circle");

        private final String styleClass;
        private final String icon;

        Kind(String styleClass, String icon) {
            this.styleClass = styleClass;
            this.icon = icon;
        }
    }

    private final Label label;

    public SettingsStatusLine(Label label) {
        this.label = label;
    }

    public void show(String message, Kind kind) {
        label.setText(message);
        // The classes of all kinds are removed first, so at most one kind class stays on the
        // label.
        label.getStyleClass().removeAll(
                Arrays.stream(Kind.values()).map(each -> each.styleClass).filter(Objects::nonNull).toList());
        if (kind.styleClass != null) label.getStyleClass().add(kind.styleClass);
        // PLAIN has no icon, so it clears any graphic left by an earlier message.
        label.setGraphic(kind.icon == null ? null : icon(kind.icon));
    }

    void clear() {
        // Clearing shows empty PLAIN text, which also drops the kind style and icon.
        show("", Kind.PLAIN);
    }

    private static FontIcon icon(String literal) {
        FontIcon icon = new FontIcon(literal);
        icon.getStyleClass().add("app-icon");
        return icon;
    }
}
