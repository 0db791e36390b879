/*
 * Builds one row of the scoring table for a single PiType: a weight field and a threshold field,
 * each with a reset button, followed by two labels saying whether the saved values are the
 * defaults. Both fields start from the settings, accept only text matching TYPEABLE, call onDirty
 * on every text change and are padded to four decimals on Enter or when focus leaves. The owning
 * section reads scoreValue() and thresholdValue() when applying, then calls refreshLoadedLabels(),
 * and calls resetToPersisted() on revert. row() and header() lay the rows out in fixed-width
 * columns.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.util.PiTypeLabels;
import ai.torlavio.solutions.torlavio.sweeper.ui.BetaTypeMark;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.NumberParser;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.DecimalValidators;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

final class ScoreRow {
    private static final double NAME_WIDTH = 140;
    /** Field plus its reset, held to one width so every score column starts at the same x. */
    private static final double FIELD_COLUMN_WIDTH = 150;
    private static final double FIELD_WIDTH = 96;
    private static final double RESET_GAP = 4;
    // Digits with an optional comma or dot and up to four decimals; the blank is accepted too.
    private static final Pattern TYPEABLE = Pattern.compile("\\d*([,.]\\d{0,4})?");

    /**
     * These fields are package-visible because ScoringSection reads the type and both text fields
     * directly.
     */
    final PiType type;
    final TextField field;
    final TextField thresholdField;
    final Label loadedLbl;
    final Label loadedThresholdLbl;
    final Button scoreToDefault;
    final Button thresholdToDefault;
    private final DecimalFormat df;
    private final Runnable onDirty;
    private final RuntimeDetectionSettings settings;

    ScoreRow(PiType type, DecimalFormat df, Runnable onDirty, RuntimeDetectionSettings settings) {
        this.type = type;
        // df and onDirty are assigned first because scoreField() uses both while the fields are
        // created.
        this.df = df;
        this.onDirty = onDirty;
        this.settings = settings;
        // Each field starts from the saved value.
        this.field = scoreField(settings.getWeight(type));
        this.thresholdField = scoreField(settings.getThreshold(type));
        this.loadedLbl = savedLabel();
        this.loadedThresholdLbl = savedLabel();
        this.scoreToDefault = toDefaultButton(field, RuntimeDetectionSettings.defaultWeight(type));
        this.thresholdToDefault = toDefaultButton(thresholdField, RuntimeDetectionSettings.defaultThreshold(type));
        // Fills both labels at construction from the saved values.
        refreshLoadedLabels();
    }

    HBox row() {
        Label nameLbl = new Label(PiTypeLabels.labelOf(type));
        nameLbl.getStyleClass().add("settings-type-name");
        BetaTypeMark.markIfBeta(nameLbl, type);
        nameLbl.setMinWidth(NAME_WIDTH);
        nameLbl.setPrefWidth(NAME_WIDTH);
        // Stacks the weight label above the threshold label in the last column.
        VBox loadedBox = new VBox(loadedLbl, loadedThresholdLbl);
        loadedBox.getStyleClass().add("settings-saved-box");
        return new HBox(nameLbl, fieldCell(field, scoreToDefault),
                fieldCell(thresholdField, thresholdToDefault), loadedBox);
    }

    /** Captions over the rows' two field columns, past the name column. */
    static HBox header() {
        Label weight = new Label("waga");
        weight.setPrefWidth(FIELD_COLUMN_WIDTH);
        HBox header = new HBox(weight, new Label("próg"));
        // The left padding equals the name column width and the weight caption is one field column
        // wide, so each caption sits over its field.
        header.setPadding(new Insets(0, 0, 0, NAME_WIDTH));
        return header;
    }

    private static HBox fieldCell(TextField field, Button toDefault) {
        field.getStyleClass().add("config-input");
        field.setPrefWidth(FIELD_WIDTH);
        field.setMaxWidth(FIELD_WIDTH);
        HBox box = new HBox(RESET_GAP, field, toDefault);
        box.setAlignment(Pos.CENTER_LEFT);
        // The cell is held at 150 wide: 96 for the field and 4 for the gap leave 50 for the reset
        // button.
        box.setMinWidth(FIELD_COLUMN_WIDTH);
        box.setPrefWidth(FIELD_COLUMN_WIDTH);
        return box;
    }

    /** Button that puts the default value back into the field. */
    private Button toDefaultButton(TextField field, double defaultValue) {
        // The target text is the formatted default, e.g. 0.5 becomes "0,5000" with the Polish
        // four-decimal formatter.
        return ToDefaultButton.of(new Button(), field, df.format(defaultValue),
                () -> field.setText(df.format(defaultValue)),
                () -> holds(field, defaultValue),
                field.textProperty());
    }

    private static boolean holds(TextField field, double value) {
        // The comparison is by number, so any text that parses to the same value counts as the
        // default; text that does not parse leaves the Optional empty and gives false.
        return NumberParser.parseDecimal(field.getText())
                .filter(typed -> typed.doubleValue() == value)
                .isPresent();
    }

    private static Label savedLabel() {
        Label label = new Label();
        label.getStyleClass().add("settings-saved");
        return label;
    }

    double scoreValue() {
        // Used when applying; this reads the text the user typed, not the saved setting.
        return DecimalValidators.parseDouble(field.getText());
    }

    double thresholdValue() {
        return DecimalValidators.parseDouble(thresholdField.getText());
    }

    // The labels say whether the saved values are the defaults.
    void refreshLoadedLabels() {
        // The labels follow the stored settings rather than the field text, so they change only
        // after apply or revert.
        boolean scoreDefault = RuntimeDetectionSettings.isDefaultWeight(type, settings.getWeight(type));
        boolean thresholdDefault = RuntimeDetectionSettings.isDefaultThreshold(type, settings.getThreshold(type));
        loadedLbl.setText(scoreDefault ? "waga: domyślna" : "waga: własna");
        loadedThresholdLbl.setText(thresholdDefault ? "próg: domyślny" : "próg: własny");
    }

    // Live fields follow the persisted settings again.
    void resetToPersisted() {
        // Each field whose text actually changes fires its listener, so onDirty can run during a
        // revert.
        field.setText(df.format(settings.getWeight(type)));
        thresholdField.setText(df.format(settings.getThreshold(type)));
        refreshLoadedLabels();
    }

    private TextField scoreField(double initial) {
        TextField field = new TextField(df.format(initial));
        // Returning null rejects any edit whose resulting text would not match TYPEABLE, so
        // letters or a fifth decimal never reach the field.
        field.setTextFormatter(new TextFormatter<>(c ->
                TYPEABLE.matcher(c.getControlNewText()).matches() ? c : null));
        field.textProperty().addListener((o, oldVal, newVal) -> onDirty.run());
        // Show four decimals on Enter and when focus leaves.
        field.setOnAction(e -> showFourDecimals(field));
        field.focusedProperty().addListener((o, was, is) -> {
            // Reformats only on losing focus, not on gaining it.
            if (Boolean.FALSE.equals(is)) showFourDecimals(field);
        });
        field.setTooltip(new Tooltip("0,0000 – 1,0000"));
        return field;
    }

    private void showFourDecimals(TextField tf) {
        // Reformats only when the fraction validator reports no refusal, so invalid text stays as
        // typed; valid text such as "0,5" becomes "0,5000".
        if (DecimalValidators.FRACTION_VALIDATOR.refusal(tf.getText()).isEmpty()) {
            tf.setText(df.format(DecimalValidators.parseDouble(tf.getText())));
        }
    }
}
