package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.ui.HoverText;

import java.util.Optional;
import java.util.function.Consumer;

import javafx.css.PseudoClass;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

/**
 * The editing of the Scale field: entering, stepping and escaping. Whether what is typed can be read
 * and is in range is for {@link ScalePercent} to say; what an entered value does is up to the
 * consumer set with {@link #setOnEntered}.
 */
final class ScaleField {

    static final String OUT_OF_RANGE = "Wpisz od 50 do 200%";

    private static final String CAPTION = "Skala";
    private static final PseudoClass ERROR = PseudoClass.getPseudoClass("error");

    private final HBox box;
    private final TextField text;
    private final Button up;
    private final StackPane upHost;
    private final Button down;
    private final StackPane downHost;
    private final Label caption;

    /**
     * The no-op defaults let the field work before any consumer is set.
     */
    private Consumer<ScalePercent> onEntered = ignored -> {};
    private Consumer<Boolean> onRejectedChanged = ignored -> {};

    /**
     * What is applied: the value the field is showing when it is not showing what has been typed, and
     * what the buttons step from.
     */
    private ScalePercent applied = ScalePercent.ofFactor(1.0);
    /**
     * lowest and highest start as the range and widen only through show.
     */
    private ScalePercent lowest = ScalePercent.MIN;
    private ScalePercent highest = ScalePercent.MAX;
    private boolean typing;
    /**
     * showing is true only while the field writes its own readout, so the listener and filter
     * leave that text alone.
     */
    private boolean showing;
    private boolean rejected;

    ScaleField(MaskSheetFitBarController bar) {
        this.box = bar.getScaleBox();
        this.text = bar.getScaleText();
        this.up = bar.getScaleUpButton();
        this.upHost = bar.getScaleUpHost();
        this.down = bar.getScaleDownButton();
        this.downHost = bar.getScaleDownHost();
        this.caption = bar.getScaleCaption();
        // A typed point becomes a comma; text that could never become a scale is refused.
        text.setTextFormatter(new TextFormatter<>(this::filtered));
        // Only user edits start typing; the readout written by showText does not.
        text.textProperty().addListener((observed, previous, current) -> {
            if (!showing) {
                typing = true;
                restate();
            }
        });
        text.setOnAction(event -> enter());
        // Leaving the field enters what was typed; it never discards it.
        text.focusedProperty().addListener((observed, was, now) -> {
            if (Boolean.FALSE.equals(now)) {
                enter();
            }
        });
        text.addEventFilter(KeyEvent.KEY_PRESSED, this::onKey);
        showText();
        restate();
    }

    void setOnEntered(Consumer<ScalePercent> onEntered) {
        this.onEntered = onEntered;
    }

    void setOnRejectedChanged(Consumer<Boolean> onRejectedChanged) {
        this.onRejectedChanged = onRejectedChanged;
    }

    boolean isRejected() {
        return rejected;
    }

    /**
     * The scale is showing {@code factor}: the value the buttons step from, and the field's readout
     * unless something is being typed. The limits are the range's, widened only so that a factor
     * outside the range is still shown as it is.
     */
    void show(double factor) {
        this.applied = ScalePercent.ofFactor(factor);
        // For example, a factor of 0.3 sets lowest to 30%, so the readout is kept and only the up
        // arrow stays enabled.
        this.lowest = applied.compareTo(ScalePercent.MIN) < 0 ? applied : ScalePercent.MIN;
        this.highest = applied.compareTo(ScalePercent.MAX) > 0 ? applied : ScalePercent.MAX;
        // An outside update never overwrites what the user is still typing.
        if (!typing) {
            showText();
        }
        restate();
    }

    /** Forget what is typed, and show the scale as it is applied. */
    void discardTyped() {
        typing = false;
        showText();
        restate();
    }

    /** Disabling the field also discards what is typed. */
    void setEnabled(boolean enabled) {
        if (!enabled) {
            discardTyped();
        }
        box.setDisable(!enabled);
        restate();
    }

    void step(int direction) {
        // Stepping starts from a valid typed value if there is one, otherwise from the applied
        // value.
        ScalePercent stepped = typedValue().orElse(applied)
                .stepped(direction)
                .within(lowest, highest);
        // At a limit the clamped step equals the applied value, so it drops the typing and
        // reapplies nothing.
        if (stepped.equals(applied)) {
            // Nothing to step to: back to the applied value.
            discardTyped();
            return;
        }
        enterValue(stepped);
    }

    private void enter() {
        Optional<ScalePercent> value = typedValue();
        if (value.isEmpty()) {
            // Empty, unreadable, or out of range: nothing is applied, and only the
            // caption says why. Back to what applies only on Escape.
            return;
        }
        // Entering the applied value again does not call the consumer.
        if (value.get().equals(applied)) {
            discardTyped();
            return;
        }
        enterValue(value.get());
    }

    private void enterValue(ScalePercent value) {
        // typing is cleared before the consumer runs, so a show call from it updates the readout.
        typing = false;
        onEntered.accept(value);
        // Show what is applied now, which the consumer may have set to another value.
        showText();
        restate();
    }

    /** What is typed, but only while it is typed, readable, and in range or equal to the applied value. */
    private Optional<ScalePercent> typedValue() {
        if (!typing) {
            return Optional.empty();
        }
        return ScalePercent.read(text.getText())
                .filter(value -> value.equals(applied) || value.inRange());
    }

    private void onKey(KeyEvent event) {
        if (event.getCode() == KeyCode.ESCAPE && typing) {
            discardTyped();
            event.consume();
        } else if (event.getCode() == KeyCode.UP || event.getCode() == KeyCode.DOWN) {
            step(event.getCode() == KeyCode.UP ? 1 : -1);
            event.consume();
        }
    }

    private TextFormatter.Change filtered(TextFormatter.Change change) {
        // The field's own readout, and changes to selection or caret alone, pass through
        // unfiltered.
        if (showing || !change.isContentChange()) {
            return change;
        }
        change.setText(change.getText().replace('.', ','));
        // Returning null drops the keystroke, so the text always matches the typeable pattern.
        return ScalePercent.couldBecome(change.getControlNewText()) ? change : null;
    }

    private void showText() {
        showing = true;
        // The finally resets showing even if setText throws, or later typing would be ignored.
        try {
            text.setText(applied.shown());
        } finally {
            showing = false;
        }
    }

    private void restate() {
        // Empty or unreadable reads exactly the same: nothing the field would apply.
        boolean invalid = typing && typedValue().isEmpty();
        box.pseudoClassStateChanged(ERROR, invalid);
        caption.pseudoClassStateChanged(ERROR, invalid);
        caption.setText(invalid ? OUT_OF_RANGE : CAPTION);
        ScalePercent shown = typedValue().orElse(applied);
        // The arrows compare against the widened limits, so the up arrow is disabled at 200% or at
        // an applied value above it.
        restateArrow(up, upHost, shown.compareTo(highest) >= 0);
        restateArrow(down, downHost, shown.compareTo(lowest) <= 0);
        // Reported only when the reading actually changes, not on every keystroke.
        if (invalid != rejected) {
            rejected = invalid;
            onRejectedChanged.accept(rejected);
        }
    }

    private void restateArrow(Button arrow, StackPane host, boolean atEnd) {
        arrow.setDisable(atEnd);
        // The hover explains an arrow at its end, unless the whole field is disabled.
        HoverText.say(host, atEnd && !box.isDisable() ? OUT_OF_RANGE : null);
    }
}
