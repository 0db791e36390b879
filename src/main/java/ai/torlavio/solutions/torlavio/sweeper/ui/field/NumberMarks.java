package ai.torlavio.solutions.torlavio.sweeper.ui.field;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.TextField;

/**
 * The wrong-number mark on numeric fields.
 */
public final class NumberMarks {

    public static final String REFUSED = "settings-input-error";

    /** A mark lifts itself on the first change after it lands. */
    private final Map<TextField, ChangeListener<String>> marked = new HashMap<>();

    /**
     * Shows the marks over the failures of a validation, replacing the ones it left behind.
     *
     * @param wrong the fields to mark; empty just clears the marks
     */
    public void mark(List<TextField> wrong) {
        clear();
        wrong.forEach(this::add);
    }

    /** Removes every mark. */
    public void clear() {
        // Keys are copied because remove edits the map during the walk.
        List.copyOf(marked.keySet()).forEach(this::remove);
    }

    private void add(TextField field) {
        // Any text change, even one restoring the old value, lifts the mark.
        ChangeListener<String> lift = (text, was, is) -> remove(field);
        // Marking a field twice would replace its listener while the old one stays attached; mark
        // clears first to avoid that.
        marked.put(field, lift);
        field.getStyleClass().add(REFUSED);
        field.textProperty().addListener(lift);
    }

    private void remove(TextField field) {
        field.textProperty().removeListener(marked.remove(field));
        field.getStyleClass().remove(REFUSED);
    }
}
