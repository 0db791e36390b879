/*
 * Keeps a slider and a text field in step so a value can be dragged or typed. Slider moves rewrite
 * the field through the format function. Pressing Enter or leaving the field calls commit, which
 * moves the slider to the typed number once the rule accepts the text.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.ui.field.NumberInput;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.InputRule;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.NumberParser;

import java.util.function.DoubleFunction;

import javafx.scene.control.Slider;
import javafx.scene.control.TextField;

final class SliderField {

    private final Slider slider;

    private final InputRule rule;

    private final DoubleFunction<String> format;

    private final TextField field;

    SliderField(Slider slider, InputRule rule, DoubleFunction<String> format) {
        this.slider = slider;
        this.rule = rule;
        this.format = format;
        field = new TextField(format.apply(slider.getValue()));
        field.getStyleClass().add("config-input");
        field.setPrefWidth(80.0);
        slider.valueProperty().addListener((o, from, to) -> field.setText(format.apply(to.doubleValue())));
        field.setOnAction(e -> commit());
        field.focusedProperty().addListener((o, was, has) -> { if (!has) {commit();} });
    }

    TextField field() {
        return field;
    }

    NumberInput input() {
        return new NumberInput(field, rule);
    }

    /**
     * Does nothing when the text already equals the formatted slider value or the rule refuses it.
     * It relies on accepted text parsing as a decimal, since orElseThrow throws otherwise.
     */
    void commit() {
        String text = field.getText();
        if (text.equals(format.apply(slider.getValue())) || rule.refusal(text).isPresent()) {return;}
        slider.setValue(NumberParser.parseDecimal(text).orElseThrow().doubleValue());
        // Rewrites the field even when the value is unchanged. For example, with "5.0" typed over
        // "5", no slider change fires the listener, so only this line restores "5".
        field.setText(format.apply(slider.getValue()));
    }
}
