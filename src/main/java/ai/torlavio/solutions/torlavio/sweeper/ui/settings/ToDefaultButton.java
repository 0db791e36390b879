package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.ui.field.ThreadsField;
import ai.torlavio.solutions.torlavio.sweeper.util.Parallelism;

import java.util.function.BooleanSupplier;

import javafx.beans.Observable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import lombok.experimental.UtilityClass;

import org.kordamp.ikonli.javafx.FontIcon;

/// "Wróć do domyślnego" buttons: each puts its control back to the default value and is
/// hidden while the control holds it.
@UtilityClass
public class ToDefaultButton {
    private static final String STYLE_CLASS = "settings-to-default";
    private static final String ICON_STYLE_CLASS = "settings-to-default-icon";
    private static final String ICON = "fas-undo-alt";
    private static final String LABEL = "Wróć do domyślnego: ";
    private static final String ON = "włączone";
    private static final String OFF = "wyłączone";

    /// For a check box; the default is shown as "włączone"/"wyłączone".
    Button ofSwitch(Button button, CheckBox control, boolean defaultValue) {
        return of(button, control, defaultValue ? ON : OFF,
                () -> control.setSelected(defaultValue),
                () -> control.isSelected() == defaultValue,
                control.selectedProperty());
    }

    /// For a combo box; `shownDefault` names the default value.
    <T> Button ofCombo(Button button, ComboBox<T> combo, T defaultValue, String shownDefault) {
        return of(button, combo, shownDefault,
                () -> combo.setValue(defaultValue),
                () -> defaultValue.equals(combo.getValue()),
                combo.valueProperty());
    }

    /// For a text field; an empty default is shown as "(puste)".
    Button ofText(Button button, TextField field, String defaultText) {
        // An empty default would give a blank tooltip, so it is shown as "(puste)".
        String shown = defaultText.isEmpty() ? "(puste)" : defaultText;
        return of(button, field, shown,
                () -> field.setText(defaultText),
                () -> defaultText.equals(field.getText()),
                field.textProperty());
    }

    /// Sets up the button: icon, tooltip and accessible text naming the default, an action that
    /// puts the default (keeping focus on the control when the button had it), and visibility
    /// following the `followed` observables.
    Button of(Button button, Node control, String shownDefault, Runnable putDefault,
              BooleanSupplier holdsDefault, Observable... followed) {
        FontIcon icon = new FontIcon(ICON);
        icon.getStyleClass().add(ICON_STYLE_CLASS);
        button.setGraphic(icon);
        button.getStyleClass().add(STYLE_CLASS);
        String tooltipText = LABEL + shownDefault;
        button.setTooltip(new Tooltip(tooltipText));
        button.setAccessibleText(tooltipText);
        button.setOnAction(event -> {
            // Focus is read before putDefault because the button is hidden right after, which can
            // move focus off it.
            boolean focused = button.isFocused();
            putDefault.run();
            if (focused) control.requestFocus();
        });
        Runnable runnable = () -> button.setVisible(!holdsDefault.getAsBoolean());
        // A listener is added on every call, so calling this twice on one button adds two
        // listeners.
        for (Observable observable : followed) observable.addListener(change -> runnable.run());
        // Visibility is set once at setup, because the listeners only fire on later changes.
        runnable.run();
        return button;
    }

    /// For the threads field; the default is the default number of workers.
    public Button ofThreads(Button button, ThreadsField field) {
        // Parallelism.defaultWorkers is read once for the shown text and again on each reset.
        String shown = String.valueOf(Parallelism.defaultWorkers());
        return of(button, field.control(), shown,
                () -> field.show(Parallelism.defaultWorkers()),
                () -> shown.equals(field.text().get()),
                field.text());
    }
}
