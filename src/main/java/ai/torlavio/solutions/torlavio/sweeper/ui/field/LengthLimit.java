package ai.torlavio.solutions.torlavio.sweeper.ui.field;

import javafx.css.PseudoClass;
import javafx.scene.control.Label;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;

/**
 * A maximum length for a free-text field, enforced while typing and shown as a counter.
 *
 * <p>Lengths are counted in code units, as {@code String.length} does.
 */
public record LengthLimit(int max) {

    private static final PseudoClass FULL = PseudoClass.getPseudoClass("full");

    public static final LengthLimit PROJECT_NAME = new LengthLimit(80);

    public static final LengthLimit SHEET_NAME = new LengthLimit(80);

    public static final LengthLimit SHEET_NOTE = new LengthLimit(300);

    /**
     * @throws IllegalArgumentException when the limit leaves no room for a single character
     */
    public LengthLimit {
        // Zero or negative limits are rejected here, so every method can rely on max being at
        // least 1.
        if (max < 1) {
            throw new IllegalArgumentException("A length limit has to leave room for a character: " + max);
        }
    }

    /** The given text cut down to the limit; never null, since a null text counts as empty. */
    public String fit(String text) {
        if (text == null) {
            return "";
        }
        // A cut may split a surrogate pair, since lengths count code units.
        return text.length() <= max ? text : text.substring(0, max);
    }

    /**
     * Cuts the base so that the whole suffix still fits within the limit; a suffix that alone
     * reaches the limit is cut itself instead.
     */
    public String fitWithSuffix(String base, String suffix) {
        String tail = suffix == null ? "" : suffix;
        // Example: max 10, suffix "_copy_2024x" (11 units) returns its first 10 units with no
        // base.
        if (tail.length() >= max) {
            return fit(tail);
        }
        String head = base == null ? "" : base;
        int room = max - tail.length();
        // a cut base drops its trailing whitespace before the suffix
        String kept = head.length() <= room ? head : head.substring(0, room).stripTrailing();
        return kept + tail;
    }

    /** Caps a field and keeps its text within the cap, whatever it carried before. */
    public void applyTo(TextInputControl field) {
        String prefilled = field.getText();
        // The formatter only filters later edits, so the earlier text is trimmed separately just
        // after.
        field.setTextFormatter(new TextFormatter<>(this::capped));
        // Text present before the formatter is fitted here, since the formatter does not see it.
        field.setText(fit(prefilled));
    }

    /** The counter that goes under the field: {@literal "n / max"}. */
    public Label counterFor(TextInputControl field) {
        Label counter = new Label();
        counter.getStyleClass().add("field-counter");
        field.textProperty().addListener((observed, was, is) -> render(counter, is));
        render(counter, field.getText());
        return counter;
    }

    private void render(Label counter, String text) {
        int used = text == null ? 0 : text.length();
        counter.setText(used + " / " + max);
        // The full pseudo-class is on at max or above, so styling can flag a field that has
        // reached its cap.
        counter.pseudoClassStateChanged(FULL, used >= max);
    }

    /**
     * Trims an insertion that would pass the limit; refuses it when none of it fits.
     */
    private TextFormatter.Change capped(TextFormatter.Change change) {
        String resulting = change.getControlNewText();
        // Selection and caret moves pass untouched; so does any change that stays within the
        // limit.
        if (resulting.length() <= max || !change.isContentChange()) {
            return change;
        }
        String inserted = change.getText();
        int excess = resulting.length() - max;
        // When the excess eats all of the insertion, nothing useful is left and the edit is
        // refused.
        if (inserted.length() <= excess) {
            return null;
        }
        change.setText(inserted.substring(0, inserted.length() - excess));
        int caret = change.getRangeStart() + change.getText().length();
        // Caret and anchor move to the end of the kept insertion, so no stray selection remains.
        change.setCaretPosition(caret);
        change.setAnchor(caret);
        return change;
    }
}
