package ai.torlavio.solutions.torlavio.sweeper.ui.overlay;

import java.util.Arrays;
import java.util.Optional;

import javafx.scene.input.KeyCharacterCombination;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * The keyboard shortcuts of the row menu. The {@link #keys} combination triggers the matching menu row; the
 * {@link #shown} combination is how the shortcut is displayed — for the arrows the unicode arrow glyphs, while the
 * other shortcuts are shown as they are typed.
 */
public enum MenuShortcut {
    /**
     * The arrow rows carry a separate display combination; matching still goes by the key code in
     * the first argument.
     */
    MOVE_UP(alt(KeyCode.UP), symbols("\u2191")),
    MOVE_DOWN(alt(KeyCode.DOWN), symbols("\u2193")),
    MOVE_TO_TOP(alt(KeyCode.HOME)),
    MOVE_TO_BOTTOM(alt(KeyCode.END)),
    RENAME(new KeyCodeCombination(KeyCode.F2)),
    DELETE(new KeyCodeCombination(KeyCode.DELETE));

    private static KeyCombination alt(KeyCode key) {
        return new KeyCodeCombination(key, KeyCombination.ALT_DOWN);
    }

    /// The unicode-arrow spelling of an `Alt`-modified key, used only for display; matching goes by the key code.
    private static KeyCombination symbols(String arrow) {
        return new KeyCharacterCombination(arrow, KeyCombination.ALT_DOWN);
    }

    private final KeyCombination keys;
    private final KeyCombination shown;

    /**
     * Without a display spelling, the shortcut is shown exactly as it is matched.
     */
    MenuShortcut(KeyCombination keys) {
        this(keys, keys);
    }

    MenuShortcut(KeyCombination keys, KeyCombination shown) {
        this.keys = keys;
        this.shown = shown;
    }

    /// The shortcut the pressed key combination triggers, or empty when it is none of these.
    public static Optional<MenuShortcut> of(KeyEvent event) {
        // Declaration order decides ties: the first constant whose keys match wins, so two
        // constants sharing a combination would leave the later one unreachable.
        return Arrays.stream(values()).filter(shortcut -> shortcut.keys.match(event)).findFirst();
    }

    /// The combination shown for this shortcut.
    KeyCombination shown() {
        return shown;
    }
}
