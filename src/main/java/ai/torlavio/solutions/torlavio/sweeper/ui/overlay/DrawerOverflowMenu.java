package ai.torlavio.solutions.torlavio.sweeper.ui.overlay;

import ai.torlavio.solutions.torlavio.sweeper.ui.icon.AppIcon;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javafx.css.PseudoClass;
import javafx.geometry.Bounds;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * The „•••” button of a drawer or a table cell and the menu it opens.
 *
 * <p>Opened from a table cell, it selects that cell's row first and lines the menu's right edge up with
 * the cell's. Arrows walk the entries and TAB closes the menu.
 */
@Slf4j
public final class DrawerOverflowMenu {

    /** The style class of the button. */
    static final String BUTTON = "drawer-overflow";

    /** The menu's assumed width when it is first placed; {@link #keepRightEdge} corrects for the real one. */
    private static final double WIDTH = 280;

    private static final PseudoClass DISABLED = PseudoClass.getPseudoClass("disabled");

    /** The style class of a note line; notes are skipped when walking with the arrows. */
    private static final String NOTE = "drawer-menu-note";

    private final ContextMenu menu;
    private final Button button;
    private final Runnable beforeShowing;

    private double rightEdge;

    /** Whether the skin is already following the content — one listener for the menu's whole life. */
    private boolean followsItsWidth;

    /**
     * Whether the button's last press came from the mouse. A keyboard press also focuses the first entry,
     * see {@link #openFromKeyboard()}.
     */
    private boolean pressedWithMouse;

    private DrawerOverflowMenu(List<MenuItem> items, Runnable beforeShowing) {
        this.beforeShowing = beforeShowing;

        // The items are copied into the menu once; changes made to the list later are not
        // reflected in the menu.
        menu = new ContextMenu(items.toArray(MenuItem[]::new));
        menu.getStyleClass().add("drawer-menu");
        // Arrows walk the entries and TAB closes the menu.
        menu.addEventFilter(KeyEvent.KEY_PRESSED, this::steer);
        menu.setOnHidden(event -> giveTheRowItsFocusBack());

        button = new Button(null, AppIcon.of("fas-ellipsis-h"));
        button.getStyleClass().add(BUTTON);
        // Lets behind() find this menu from its button.
        button.getProperties().put(DrawerOverflowMenu.class, this);
        // Filters run before the action, so the flag records which input caused this press; it is
        // reset after every action.
        button.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> pressedWithMouse = true);
        button.addEventFilter(KeyEvent.KEY_PRESSED, event -> pressedWithMouse = false);
        button.setOnAction(event -> {
            if (pressedWithMouse) {
                open();
            } else {
                openFromKeyboard();
            }
            pressedWithMouse = false;
        });
    }

    /** The button — what goes into a cell or a header beside the title. */
    public static Button of(List<MenuItem> items) {
        return of(items, () -> {});
    }

    /** The button, with a step that runs before the menu shows or a shortcut fires. */
    public static Button of(List<MenuItem> items, Runnable beforeShowing) {
        return new DrawerOverflowMenu(items, beforeShowing).button;
    }

    /** The menu behind a button made by {@link #of}, if any. */
    static Optional<DrawerOverflowMenu> behind(Node button) {
        return button.getProperties().get(DrawerOverflowMenu.class) instanceof DrawerOverflowMenu menu
                ? Optional.of(menu)
                : Optional.empty();
    }

    /** Whether the menu behind this button is showing. */
    public static boolean isOpen(Node button) {
        return behind(button).filter(found -> found.menu.isShowing()).isPresent();
    }

    /** A plain entry with an icon. */
    public static MenuItem item(String label, String iconLiteral) {
        var item = new MenuItem(label);
        item.setGraphic(AppIcon.of(iconLiteral));
        return item;
    }

    /** An entry that shows its shortcut and can be fired through it — see {@link MenuShortcut}. */
    public static MenuItem item(String label, String iconLiteral, MenuShortcut shortcut) {
        var item = item(label, iconLiteral);
        item.setAccelerator(shortcut.shown());
        item.getProperties().put(MenuShortcut.class, shortcut);
        return item;
    }

    /** An entry styled as a dangerous one. */
    public static MenuItem dangerItem(String label, String iconLiteral, MenuShortcut shortcut) {
        var item = item(label, iconLiteral, shortcut);
        item.getStyleClass().add("menu-item-danger");
        return item;
    }

    /** A line of text in the menu that cannot be chosen, hidden until the caller shows it. */
    public static CustomMenuItem note(Label sentence) {
        var item = new CustomMenuItem(sentence, false);
        item.getStyleClass().add(NOTE);
        item.setVisible(false); // shown only when there is something to say
        return item;
    }

    /** The nearest enclosing parent of this type, or {@code null}. */
    static <T> T nearest(Node node, Class<T> type) {
        for (Node current = node == null ? null : node.getParent(); current != null; current = current.getParent()) {
            if (type.isInstance(current)) {
                return type.cast(current);
            }
        }
        return null;
    }

    void open() {
        // Null when the button is not in a window; in that case nothing opens and no row is
        // selected.
        var openingFrom = button.localToScreen(button.getBoundsInLocal());
        if (openingFrom == null) {
            log.warn("A „•••” menu was asked to open from a button on no screen; nothing opens.");
            return;
        }
        // Opened from a table cell, the cell's row is selected first.
        var cell = nearest(button, TableCell.class);
        if (cell != null && !cell.isEmpty() && cell.getTableView() != null) {
            // Selection happens before beforeShowing, so that step can read the row being acted
            // on.
            cell.getTableView().getSelectionModel().clearAndSelect(cell.getIndex());
        }
        beforeShowing.run();
        var cellOnScreen = screenBounds(cell);
        var rowOnScreen = screenBounds(nearest(button, TableRow.class));
        if (cellOnScreen != null && rowOnScreen != null) {
            // The menu's right edge at the cell's, just below the row.
            var width = WIDTH;
            // The vertical offset from the button's bottom to the row's bottom, plus 4 px, places
            // the menu just under the whole row and not just under the button.
            var below = rowOnScreen.getMaxY() - openingFrom.getMaxY();
            // Example: cell right edge at 900 and button left edge at 860 give an x offset of 900
            // - 860 - 280 = -240, which aligns the assumed 280 px width to the cell's edge.
            menu.show(button, Side.BOTTOM, cellOnScreen.getMaxX() - openingFrom.getMinX() - width, below + 4);
        } else {
            // Outside a table: the menu's right edge at the button's, just below it.
            menu.show(button, Side.BOTTOM, button.getWidth() - WIDTH, 4);
        }
        // Keeps the right edge in place as the menu's real width settles; the listener is added once.
        var content = menu.getSkin().getNode();
        rightEdge = (cellOnScreen == null ? openingFrom : cellOnScreen).getMaxX();
        if (!followsItsWidth) {
            // Added only once, even though open() runs every time; rightEdge is a field so the
            // listener always reads the latest value.
            content.layoutBoundsProperty().addListener((observed, before, now) -> keepRightEdge(now));
            followsItsWidth = true;
        }
        keepRightEdge(content.getLayoutBounds());
        // The menu takes the keys while it is open.
        content.requestFocus();
    }

    /** Opens the menu and focuses its first entry. */
    void openFromKeyboard() {
        open();
        if (menu.isShowing()) {
            // Called only if the menu actually opened; open() returns early when the button is on
            // no screen.
            entries().findFirst().ifPresent(Node::requestFocus);
        }
    }

    /** Hands focus back to the table when the closing menu leaves it on the button. */
    private void giveTheRowItsFocusBack() {
        var table = nearest(button, TableView.class);
        if (table != null
                && button.getScene() != null
                && button.getScene().getFocusOwner() == button) {
            table.requestFocus();
        }
    }

    /** Arrows walk the entries, wrapping at both ends; TAB closes the menu. */
    private void steer(KeyEvent event) {
        switch (event.getCode()) {
            case UP, DOWN -> {
                event.consume();
                step(event.getCode() == KeyCode.DOWN);
            }
            case TAB -> {
                event.consume();
                menu.hide();
            }
            default -> {}
        }
    }

    /** Moves the focus to the next or previous entry, or to the first or last when none has it. */
    private void step(boolean down) {
        var all = entries().toList();
        if (all.isEmpty()) {
            return;
        }
        // Stays -1 when no entry is focused, for example right after a mouse open.
        var current = -1;
        for (var i = 0; i < all.size(); i++) {
            if (all.get(i).isFocused()) {
                current = i;
            }
        }
        // floorMod wraps both ways: with 4 entries, moving up from 0 gives 3 and moving down from
        // 3 gives 0.
        var target = current < 0 ? (down ? 0 : all.size() - 1) : Math.floorMod(current + (down ? 1 : -1), all.size());
        all.get(target).requestFocus();
    }

    /** The entries that can take the focus: visible, enabled, and neither separators nor notes. */
    private Stream<Node> entries() {
        // Before the first show there is no skin, so there is nothing to walk.
        if (menu.getSkin() == null) {
            return Stream.empty();
        }
        return menu.getSkin().getNode().lookupAll(".menu-item").stream()
                .filter(Node::isVisible)
                .filter(entry -> !entry.getPseudoClassStates().contains(DISABLED))
                .filter(entry -> !entry.getStyleClass().contains("separator-menu-item"))
                .filter(entry -> !entry.getStyleClass().contains(NOTE));
    }

    /** Runs the before-showing step, then fires the first visible, enabled entry with this shortcut. */
    void press(MenuShortcut shortcut) {
        beforeShowing.run();
        // The match is by identity on the shortcut object stored by item(); a hidden or disabled
        // entry is skipped and a later one can fire instead.
        menu.getItems().stream()
                .filter(item -> item.getProperties().get(MenuShortcut.class) == shortcut)
                .filter(MenuItem::isVisible)
                .filter(item -> !item.isDisable())
                .findFirst()
                .ifPresent(MenuItem::fire);
    }

    /** Moves the menu so its right edge stays at {@code rightEdge}. */
    private void keepRightEdge(Bounds content) {
        // A zero width means the skin is not laid out yet.
        if (menu.isShowing() && content.getWidth() > 0) {
            // Example: rightEdge 900 and a real width of 310 move the anchor to 590.
            menu.setAnchorX(rightEdge - content.getWidth());
        }
    }

    private static Bounds screenBounds(Node node) {
        // Null for a null node or for a node that is not shown on a screen.
        return node == null ? null : node.localToScreen(node.getBoundsInLocal());
    }
}
