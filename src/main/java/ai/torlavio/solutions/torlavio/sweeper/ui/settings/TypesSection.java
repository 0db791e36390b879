/*
 * Builds the page of enabled PI types as one check box per applicable type, split into a grid of
 * personal types and a grid of the rest. The boxes start from the current settings, and each tick
 * calls the dialog's dirty callback. [#apply] writes the ticked set back, and [#revert] re-reads
 * it. A listener on every box keeps the select-default button in step with whether all default
 * types are ticked.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.RuntimeDetectionSettings;
import ai.torlavio.solutions.torlavio.sweeper.ui.BetaTypeMark;
import ai.torlavio.solutions.torlavio.sweeper.util.PiTypeLabels;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/// Section choosing which PI types are enabled. The types in
/// [RuntimeDetectionSettings#PERSONAL_TYPES] get their own grid, apart from the others.
final class TypesSection implements SettingsSection {
    private static final int COLUMNS = 3;

    private final RuntimeDetectionSettings settings;
    /**
     * Holds every box of both grids keyed by type, so apply, revert and the bulk buttons work
     * across both grids.
     */
    private final Map<PiType, CheckBox> typeBoxes = new EnumMap<>(PiType.class);
    private final VBox pane;

    @FXML private GridPane ordinaryGrid;
    @FXML private GridPane scoredGrid;
    @FXML private Button selectDefaultButton;

    TypesSection(RuntimeDetectionSettings settings, Runnable markDirty) {
        this.settings = settings;
        // Loading the FXML first injects the grids and the button, which fill and
        // followDefaultTypes use right after.
        this.pane = SettingsUiFactory.loadSection("types", this);
        fill(markDirty);
        typeBoxes.values().forEach(box -> box.selectedProperty()
                .addListener((observable, wasTicked, isTicked) -> followDefaultTypes()));
        // Sets the button's initial state, since the listeners only react to later changes.
        followDefaultTypes();
    }

    @Override
    public VBox getPane() {
        return pane;
    }

    @Override
    public void apply() {
        // Writes the ticked types as the whole enabled set, so an unticked type ends up disabled.
        settings.setEnabledTypes(typeBoxes.entrySet().stream()
                .filter(entry -> entry.getValue().isSelected())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet()));
    }

    @Override
    public void revert() {
        typeBoxes.forEach((type, cb) -> cb.setSelected(settings.isEnabled(type)));
    }

    @FXML private void onSelectAll() {
        typeBoxes.values().forEach(box -> box.setSelected(true));
    }

    @FXML private void onClearAll() {
        typeBoxes.values().forEach(box -> box.setSelected(false));
    }

    @FXML private void onSelectDefault() {
        defaultTypeBoxes().forEach(box -> box.setSelected(true));
    }

    /// Disables the select-default button while all default types are ticked.
    private void followDefaultTypes() {
        selectDefaultButton.setDisable(defaultTypeBoxes().stream().allMatch(CheckBox::isSelected));
    }

    private List<CheckBox> defaultTypeBoxes() {
        return RuntimeDetectionSettings.defaultEnabledTypes().stream().map(typeBoxes::get).toList();
    }

    /// Splits the applicable types between the two grids, each sorted by label.
    private void fill(Runnable markDirty) {
        Set<PiType> applicable = RuntimeDetectionSettings.applicableTypes();
        List<PiType> scoredTypes = applicable.stream()
                .filter(RuntimeDetectionSettings.PERSONAL_TYPES::contains)
                .sorted(SettingsUiFactory.byPolishName())
                .toList();
        List<PiType> ordinaryTypes = applicable.stream()
                .filter(type -> !RuntimeDetectionSettings.PERSONAL_TYPES.contains(type))
                .sorted(SettingsUiFactory.byPolishName())
                .toList();
        addTypeCheckboxes(ordinaryGrid, ordinaryTypes, markDirty);
        addTypeCheckboxes(scoredGrid, scoredTypes, markDirty);
    }

    /// Fills the grid column by column, in [#COLUMNS] columns of equal width.
    private void addTypeCheckboxes(GridPane grid, List<PiType> types, Runnable markDirty) {
        for (int i = 0; i < COLUMNS; i++) {
            var constraints = new ColumnConstraints();
            constraints.setPercentWidth(100.0 / COLUMNS);
            grid.getColumnConstraints().add(constraints);
        }
        // Rounds up so the types fit in COLUMNS columns; for example, 7 types give 3 per column,
        // laid out as columns of 3, 3 and 1, with index 4 at column 1, row 1. An empty list gives
        // 0, but the loop never divides then.
        int perColumn = (types.size() + COLUMNS - 1) / COLUMNS;
        for (int index = 0; index < types.size(); index++) {
            PiType type = types.get(index);
            var box = new CheckBox(PiTypeLabels.labelOf(type));
            box.getStyleClass().add("config-check");
            box.setWrapText(true);
            box.setMaxWidth(Double.MAX_VALUE);
            // The initial value is set before the listener is added, so filling the grid does not
            // mark the dialog dirty.
            box.setSelected(settings.isEnabled(type));
            BetaTypeMark.markIfBeta(box, type);
            box.selectedProperty().addListener((observable, wasTicked, isTicked) -> markDirty.run());
            typeBoxes.put(type, box);
            // The column is index / perColumn and the row is index % perColumn, so the sorted
            // order runs down each column first.
            grid.add(box, index / perColumn, index % perColumn);
        }
    }
}
