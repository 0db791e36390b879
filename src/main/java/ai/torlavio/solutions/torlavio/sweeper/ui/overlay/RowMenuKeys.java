package ai.torlavio.solutions.torlavio.sweeper.ui.overlay;

import ai.torlavio.solutions.torlavio.sweeper.ui.table.RowInView;

import java.util.Objects;
import java.util.Optional;

import javafx.scene.Parent;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * The keyboard way to the row menu: Shift+F10 or the menu key opens it, and the {@link MenuShortcut} keys press one of
 * its rows — on the open drawer's menu, or on the menu of the row selected in the table.
 */
@Slf4j
public final class RowMenuKeys {

    private static final KeyCombination SHIFT_F10 = new KeyCodeCombination(KeyCode.F10, KeyCombination.SHIFT_DOWN);
    private static final KeyCombination MENU_KEY  = new KeyCodeCombination(KeyCode.CONTEXT_MENU);

    private final TableView<?> table;
    private final DetailDrawer drawer;

    private RowMenuKeys(TableView<?> table, DetailDrawer drawer) {
        this.table = Objects.requireNonNull(table, "table");
        this.drawer = Objects.requireNonNull(drawer, "drawer");
    }

    /**
     * Listen, on the parent the drawer sits in, for the keys to the menu. The drawer must already have a parent.
     */
    public static void install(TableView<?> table, DetailDrawer drawer) {
        // The filter goes on the drawer's parent, so keys aimed at the table and the drawer both
        // pass through it.
        Parent screen = Objects.requireNonNull(drawer.getParent(), "the drawer is not on a screen yet");
        var keys = new RowMenuKeys(table, drawer);
        screen.addEventFilter(KeyEvent.KEY_PRESSED, keys::route);
    }

    private void route(KeyEvent event) {
        // Shift+F10 and the menu key open the menu; the menu shortcuts press one of its rows. Anything else is left
        // alone.
        boolean open = SHIFT_F10.match(event) || MENU_KEY.match(event);
        var onMenuRow = MenuShortcut.of(event);
        var at = event.getTarget() instanceof javafx.scene.Node node ? node : null;
        // Only the open keys and the menu shortcuts are handled; other keys are not consumed.
        if ((!open && onMenuRow.isEmpty()) || at == null) return;

        // Keys typed into a text field stay there.
        if (at instanceof TextInputControl) return;

        // A card open besides the drawer takes the keys.
        if (aCardIsOpen()) return;

        boolean fromDrawer = drawer.isShowing() && isWithin(at, drawer);
        // Keys from outside both the drawer and the table are left to their target.
        if (!fromDrawer && !isWithin(at, table)) return;

        // Consumed before the menu is looked up, so the key is swallowed even when no menu is
        // found.
        event.consume();
        // Opening follows where the key began; a shortcut goes to the drawer's menu while it shows, else to the
        // selected row's.
        Optional<DrawerOverflowMenu> menu = open
                ? (fromDrawer ? drawerMenu() : selectedRowMenu())
                : (drawer.isShowing() ? drawerMenu() : selectedRowMenu());

        if (open) {
            menu.ifPresent(DrawerOverflowMenu::openFromKeyboard);
        } else {
            // Safe to get: when open is false, the early return ensured a shortcut matched.
            menu.ifPresent(m -> m.press(onMenuRow.get()));
        }
    }

    /// Whether an overlay other than the drawer is showing in the table's scene. The key belongs to that one, not to
    /// a menu beneath it.
    private boolean aCardIsOpen() {
        var scene = table.getScene();
        return scene != null && showsAnOverlayBesidesTheDrawer(scene.getRoot());
    }

    private boolean showsAnOverlayBesidesTheDrawer(Parent parent) {
        for (var node : parent.getChildrenUnmodifiable()) {
            // The drawer is itself an Overlay, so it is skipped or it would always block the keys.
            if (node instanceof Overlay overlay && overlay != drawer && overlay.isShowing()) return true;
            if (node instanceof Parent subtree && showsAnOverlayBesidesTheDrawer(subtree)) return true;
        }
        return false;
    }

    /// The menu behind the drawer's own button.
    private Optional<DrawerOverflowMenu> drawerMenu() {
        var trigger = drawer.lookup(".drawer-overflow");
        if (trigger == null) {
            log.warn("The open drawer has no \u201e\u2022\u2022\u2022\u201d; the key acts on nothing.");
            return Optional.empty();
        }
        return DrawerOverflowMenu.behind(trigger);
    }

    /// The menu of the row selected in the table, or none when nothing is selected — or when no visible cell shows
    /// the row, which is logged rather than thrown.
    private Optional<DrawerOverflowMenu> selectedRowMenu() {
        int index = table.getSelectionModel().getSelectedIndex();
        if (index < 0) return Optional.empty();
        // A selected row may stand outside the viewport, its cells not built.
        RowInView.reveal(table, index);
        var menu = table.lookupAll(".drawer-overflow").stream()
                .filter(trigger -> showsRow(DrawerOverflowMenu.nearest(trigger, TableCell.class), index))
                .findFirst()
                .flatMap(DrawerOverflowMenu::behind);
        if (menu.isEmpty()) {
            log.warn("Row {} is selected but no \u201e\u2022\u2022\u2022\u201d shows it; the key acts on nothing.", index);
        }
        return menu;
    }

    /// Whether this cell is visible, not empty and shows the row at `index`, in a visible table row.
    private static boolean showsRow(TableCell<?, ?> cell, int index) {
        // Virtualised tables reuse cells, so the index, emptiness and visibility checks keep a
        // stale or spare cell from matching.
        return cell != null && cell.isVisible()
                && !cell.isEmpty() && cell.getIndex() == index
                && cell.getTableRow() != null && cell.getTableRow().isVisible();
    }

    private static boolean isWithin(javafx.scene.Node node, javafx.scene.Node container) {
        for (var n = node; n != null; n = n.getParent()) {
            if (n == container) return true;
        }
        return false;
    }
}
