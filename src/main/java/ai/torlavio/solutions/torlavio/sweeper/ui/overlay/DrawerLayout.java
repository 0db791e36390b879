package ai.torlavio.solutions.torlavio.sweeper.ui.overlay;

import ai.torlavio.solutions.torlavio.sweeper.ui.icon.AppIcon;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The skeleton of every drawer: a header with a close button, the title and a badge on top, a
 * scrolling body in the middle, and optional action buttons at the bottom, outside the scroll range.
 */
public final class DrawerLayout extends VBox {

    private DrawerLayout(Node... children) {
        // 18 px between header, scroll body and actions.
        super(18, children);
        getStyleClass().add("drawer-content");
    }

    /** A drawer without a header menu. */
    public static DrawerLayout of(String title, Node badge, Runnable onClose, Node body, Node actions) {
        return of(title, badge, null, onClose, body, actions);
    }

    /** A drawer with an optional header menu on the right of the top row; {@code actions} may be {@code null}. */
    public static DrawerLayout of(
            String title,
            Node badge,
            Node headerMenu,
            Runnable onClose,
            Node body,
            Node actions) {
        var scroll = new ScrollPane(body);
        scroll.getStyleClass().add("drawer-scroll");
        // Fit to width with no horizontal bar, so wide body content wraps or shrinks inside the
        // fixed drawer width.
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // The scroll takes all spare height, pushing the actions to the bottom outside the
        // scrolled area.
        VBox.setVgrow(scroll, Priority.ALWAYS);

        var header = header(title, badge, headerMenu, onClose);
        if (actions == null) {
            return new DrawerLayout(header, scroll);
        }
        return new DrawerLayout(header, scroll, actions);
    }

    private static VBox header(String title, Node badge, Node headerMenu, Runnable onClose) {
        var closeButton = new Button(null, AppIcon.of("fas-times"));
        closeButton.getStyleClass().add("drawer-close");
        closeButton.setOnAction(event -> onClose.run());
        // The close button hangs into the padding so its glyph lines up with the left edge of the title below.
        HBox.setMargin(closeButton, new Insets(-10, 0, 0, -12));

        // The header menu hangs into the top padding the same way.
        HBox topRow;
        if (headerMenu == null) {
            topRow = new HBox(closeButton);
        } else {
            HBox.setMargin(headerMenu, new Insets(-10, 0, 0, 0));
            var topSpring = new Region();
            HBox.setHgrow(topSpring, Priority.ALWAYS); // the menu belongs to the right, the close button to the left
            topRow = new HBox(closeButton, topSpring, headerMenu);
            topRow.setMaxWidth(Double.MAX_VALUE);
            topRow.setAlignment(Pos.CENTER_LEFT);
        }

        // The title wraps rather than running off the panel.
        var titleLabel = new Label(title);
        titleLabel.getStyleClass().add("drawer-title");
        titleLabel.setWrapText(true);
        titleLabel.setMaxWidth(Double.MAX_VALUE);

        // The badge is wrapped in an HBox so it keeps its preferred width and does not stretch
        // across the header.
        var header = new VBox(10, topRow, titleLabel, new HBox(badge));
        header.getStyleClass().add("drawer-header");
        return header;
    }
}
