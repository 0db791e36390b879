/*
 * Builds the scoring section with one ScoreRow for each type in
 * RuntimeDetectionSettings.PERSONAL_TYPES, sorted by Polish name and sharing one four-decimal
 * formatter. The rows are created before the pane loads; after loading, a header and the rows are
 * added to the injected rowsBox. apply() writes every row's weight and threshold into the settings
 * and then refreshes the saved labels, and revert() resets every row. numberInputs() exposes both
 * fields of each row for fraction validation.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.ui.field.NumberInput;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.project.DecimalValidators;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

final class ScoringSection implements SettingsSection {
    private final List<ScoreRow> scoreRows;
    private final RuntimeDetectionSettings settings;
    private final VBox pane;

    @FXML private VBox rowsBox;

    ScoringSection(RuntimeDetectionSettings settings, Runnable markDirty) {
        this.settings = settings;
        var df = numberFormat();
        this.scoreRows = RuntimeDetectionSettings.PERSONAL_TYPES.stream()
                .sorted(SettingsUiFactory.byPolishName())
                .map(type -> new ScoreRow(type, df, markDirty, settings))
                .toList();
        // rowsBox is injected by this load, so the header and rows are added only afterwards.
        this.pane = SettingsUiFactory.loadSection("scoring", this);
        rowsBox.getChildren().add(ScoreRow.header());
        SettingsUiFactory.addTableRows(rowsBox, scoreRows.stream().map(ScoreRow::row).toList());
    }

    @Override
    public VBox getPane() {
        return pane;
    }

    @Override
    public void apply() {
        // Every row's values are written before any label is refreshed.
        for (ScoreRow row : scoreRows) {
            settings.setWeight(row.type, row.scoreValue());
            settings.setThreshold(row.type, row.thresholdValue());
        }
        // The saved labels now describe the values just applied.
        scoreRows.forEach(ScoreRow::refreshLoadedLabels);
    }

    @Override
    public void revert() {
        scoreRows.forEach(ScoreRow::resetToPersisted);
    }

    @Override
    public List<NumberInput> numberInputs() {
        // Yields two inputs per row, weight then threshold, in the sorted row order.
        return scoreRows.stream()
                .flatMap(row -> List.of(row.field, row.thresholdField).stream())
                .map(field -> new NumberInput(field, DecimalValidators.FRACTION_VALIDATOR))
                .toList();
    }

    private static DecimalFormat numberFormat() {
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(SettingsUiFactory.PL_LOCALE);
        // With minimum and maximum fraction digits both set to 4 and grouping off, 0.5 formats as
        // "0,5000" and 1234.5 as "1234,5000".
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingUsed(false);
        return df;
    }
}
