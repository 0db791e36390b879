package ai.torlavio.solutions.torlavio.sweeper.ui.field;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.NumberParser;

import java.util.regex.Pattern;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;
import javafx.util.StringConverter;

/**
 * The thread count box: a spinner for the count and a label beside it showing the allowed range.
 */
public final class ThreadsField {

    /** Marks the range label once an edit is refused; cleared when the range is shown again. */
    public static final String RANGE_REFUSED = "threads-range-refused";

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private final Spinner<Integer> spinner;
    private final Label range;
    private final int max;

    /**
     * @param spinner the count box; made editable, fitted to the range and started at the initial count
     * @param range   the label beside it, shown as {@code (1–max)}
     * @param max     the highest count allowed
     * @param initial the count shown at first
     */
    public ThreadsField(Spinner<Integer> spinner, Label range, int max, int initial) {
        this.spinner = spinner;
        this.range = range;
        this.max = max;
        spinner.setEditable(true);
        // The value factory bounds the count to 1..max; the initial count must be given within it.
        spinner.setValueFactory(valueFactory(initial));
        // Only digits making a count within the range may be typed.
        spinner.getEditor().setTextFormatter(new TextFormatter<>(this::allowed));
        // Enter commits the typed count.
        spinner.getEditor().setOnAction(event -> commit());
        // Leaving the box commits it as well.
        spinner.getEditor().focusedProperty().addListener((focus, had, has) -> {
            if (!has) {
                commit();
            }
        });
        showRange();
    }

    /** The count, after committing whatever is typed. */
    public int value() {
        commit();
        return spinner.getValue();
    }

    /** The editor's text as typed. */
    public ReadOnlyStringProperty text() {
        return spinner.getEditor().textProperty();
    }

    /** The control for the card's box. */
    public Node control() {
        return spinner;
    }

    /** Shows a count in the box and commits it. */
    public void show(int number) {
        // Any half-typed edit is dropped first, so the commit below does not overwrite the shown
        // number with it.
        spinner.cancelEdit();
        spinner.getValueFactory().setValue(number);
        commit();
    }

    private void commit() {
        // Commit runs through the converter, so text that does not fit keeps the current value
        // instead of failing.
        spinner.commitValue();
        // Cancelling the edit rewrites the editor from the committed value.
        spinner.cancelEdit();
        showRange();
    }

    private SpinnerValueFactory<Integer> valueFactory(int initial) {
        SpinnerValueFactory.IntegerSpinnerValueFactory factory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(1, max, initial) {
            @Override
            public void increment(int steps) {
                super.increment(steps);
                // Arrow steps change the value but not the editor text; cancelling the edit
                // rewrites it from the new value.
                spinner.cancelEdit();
            }

            @Override
            public void decrement(int steps) {
                super.decrement(steps);
                spinner.cancelEdit();
            }
        };
        factory.setConverter(new StringConverter<>() {
            @Override
            public String toString(Integer object) {
                return String.valueOf(object);
            }

            @Override
            public Integer fromString(String string) {
                // Text that does not fit keeps the current value.
                return fits(string) ? Integer.valueOf(string) : factory.getValue();
            }
        });
        return factory;
    }

    /**
     * Refuses an edit whose text is not a count within the range, and shows the range label as
     * refused; empty text passes. Passes on what is not a content change.
     */
    private TextFormatter.Change allowed(TextFormatter.Change change) {
        if (!change.isContentChange()) {
            return change;
        }
        String next = change.getControlNewText();
        if (next.isEmpty() || fits(next)) {
            showRange();
            return change;
        }
        // The refusal is shown on the range label, as the typed text stays as it was.
        showRefused();
        return null;
    }

    // digits only, reading as a number from 1 to max
    private boolean fits(String whole) {
        return DIGITS.matcher(whole).matches()
                && NumberParser.parseWhole(whole).stream().anyMatch(number -> number >= 1L && number <= max);
    }

    private void showRange() {
        range.setText("(1\u2013" + max + ")");
        range.getStyleClass().remove(RANGE_REFUSED);
    }

    private void showRefused() {
        range.setText("Od 1 do " + max);
        // The class is added only once, so a single removal in showRange clears it.
        if (!range.getStyleClass().contains(RANGE_REFUSED)) {
            range.getStyleClass().add(RANGE_REFUSED);
        }
    }

}
