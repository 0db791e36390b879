package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * The masking section of the settings: the character each format is masked with, and the metadata choice.
 *
 * <p>Formats that are not allowed stay listed but disabled.
 */
public final class MaskingSection implements SettingsSection {

        // Panel layout constants (settings page controls).
        private static final double SETTINGS_ROW_HEIGHT = 52.0;
        private static final double SETTINGS_COMBO_WIDTH = 120.0;

        /** The stored mask settings this section edits. */
        private final MaskingSettings maskFormatSettings;
        /** Which formats may be masked; the others are shown disabled. */
        private final ExtensionSet access;
        private final Runnable markDirty;

        /**
         * The per-format character combos and their to-default buttons, built once and shared by the pane and
         * the fields grid.
         */
        private final Map<String, ComboBox<String>> charCombos = new LinkedHashMap<>();
        private final Map<String, Button> toDefault = new LinkedHashMap<>();
        private GridPane grid;

        /** The whole section body, null until {@link #getPane()} first loads it. */
        private VBox pane;

        /** The metadata picker, loaded with the pane; empty until then, and filled once. */
        private Optional<MetadataRow> metadataRow = Optional.empty();

        @FXML
        private VBox rowsBox;
        @FXML
        private VBox metadataBox;

        public MaskingSection(MaskingSettings maskFormatSettings, ExtensionSet access, Runnable markDirty) {
                this.maskFormatSettings = maskFormatSettings;
                this.access = access;
                this.markDirty = markDirty;
                // Build the per-format character combos + their to-default buttons once, showing the stored choices.
                MaskingSettings.SUPPORTED_EXTENSIONS.forEach(ext -> {
                        charCombos.put(ext, charCombo(ext, markDirty));
                        // The to-default button is built on a new Button with the block glyph
                        // given both as the default and as the value to compare against.
                        toDefault.put(ext, ToDefaultButton.ofCombo(new Button(), charCombos.get(ext),
                                        String.valueOf('\u2588'),
                                        String.valueOf('\u2588')));
                });
        }

        public void removeWayBack() {
                // Remove every format's to-default button from its row.
                toDefault.values().forEach(button -> ((Pane) button.getParent()).getChildren().remove(button));
        }

        @Override
        public VBox getPane() {
                // Loaded lazily, and only once; before the first call, rowsBox and metadataBox are
                // not injected.
                if (pane == null) {
                        pane = SettingsUiFactory.loadSection("masking", this);
                        // Rows reuse the combos and buttons made in the constructor, so the pane
                        // and the grid share the same controls, and a control can sit in only one
                        // of them at a time.
                        SettingsUiFactory.addTableRows(rowsBox, MaskingSettings.SUPPORTED_EXTENSIONS.stream()
                                        .map(this::settingsRow)
                                        .toList());
                        // Built from the stored metadata choice at load time; later changes are
                        // shown through revert.
                        var choice = new MetadataRow(maskFormatSettings.getMetadataChoice(), access, markDirty);
                        metadataBox.getChildren().add(choice.node());
                        metadataRow = Optional.of(choice);
                }
                return pane;
        }

        /**
         * The per-format fields as a grid, built on first use.
         */
        public GridPane getFieldsGrid() {
                if (grid == null) {
                        grid = buildGrid();
                }
                return grid;
        }

        @Override
        public void apply() {
                // An empty choice falls back to the full block.
                for (String ext : MaskingSettings.SUPPORTED_EXTENSIONS) {
                        // The value may be null when nothing is selected.
                        String value = charCombos.get(ext).getValue();
                        // Only the first char of the chosen symbol is stored.
                        maskFormatSettings.settingsFor(ext).setMaskChar(
                                        (value == null || value.isEmpty()) ? '\u2588'
                                                        : value.charAt(0));
                }
                // If the pane was never opened there is no row, and the stored metadata choice is
                // kept.
                metadataRow.ifPresent(row -> maskFormatSettings.setMetadataChoice(row.chosen()));
        }

        @Override
        public void revert() {
                for (String ext : MaskingSettings.SUPPORTED_EXTENSIONS) {
                        SettingsUiFactory.selectMaskChar(charCombos.get(ext),
                                        maskFormatSettings.settingsFor(ext).getMaskChar());
                }
                // Before the pane loads, only the combos are reverted.
                metadataRow.ifPresent(row -> row.show(maskFormatSettings.getMetadataChoice()));
        }

        /** The glyph picker for one format: a combo over the symbols, marked so the CSS styles it like the others. */
        private ComboBox<String> charCombo(String ext, Runnable markDirty) {
                var combo = new ComboBox<>(FXCollections.observableArrayList(MaskingSettings.MASK_SYMBOLS));
                combo.getStyleClass().add("config-combo");
                // The combo shows each symbol as its own text.
                SettingsUiFactory.centreSelectedValue(combo, character -> character);
                SettingsUiFactory.selectMaskChar(combo, maskFormatSettings.settingsFor(ext).getMaskChar());
                // Any change of value marks the settings dirty, including the selection revert
                // makes.
                combo.valueProperty().addListener((obs, ov, nv) -> markDirty.run());
                return combo;
        }

        /**
         * The row for one format: its chip, the «Znak:» label, then the glyph combo and its reset. Disabled when
         * the format is not allowed.
         */
        private HBox settingsRow(String ext) {
                var chip = new Label(ext.toUpperCase());
                chip.getStyleClass().add("settings-format-chip");

                var combo = charCombos.get(ext);
                combo.setPrefWidth(SETTINGS_COMBO_WIDTH);

                var charLabel = new Label("Znak:");
                charLabel.getStyleClass().add("config-field-label");

                var row = new HBox(10.0, chip, charLabel, combo, toDefault.get(ext));
                row.setStyle("-fx-min-height: " + SETTINGS_ROW_HEIGHT + ";");
                // Disallowed formats still show their stored glyph, but cannot be edited.
                row.setDisable(!access.extensions().contains(ext));
                return row;
        }

        /**
         * Build the per-format character grid: one row per format, its label, then the character combo and its
         * reset.
         */
        private GridPane buildGrid() {
                var grid = new GridPane();
                grid.setHgap(15.0);
                grid.setVgap(15.0);
                grid.setPadding(new Insets(10));

                for (int i = 0; i < MaskingSettings.SUPPORTED_EXTENSIONS.size(); i++) {
                        var ext = MaskingSettings.SUPPORTED_EXTENSIONS.get(i);
                        var allowed = access.extensions().contains(ext);

                        var formatLabel = new Label(ext.toUpperCase());
                        formatLabel.getStyleClass().add("mask-format-label");
                        formatLabel.setDisable(!allowed);
                        grid.add(formatLabel, 0, i);

                        // Adding the same combo and button here moves them out of any settings row
                        // they are already in.
                        var charWrapper = new HBox(5.0, new Label("Znak:"), charCombos.get(ext), toDefault.get(ext));
                        charWrapper.setAlignment(Pos.CENTER_LEFT);
                        charWrapper.setDisable(!allowed);
                        grid.add(new VBox(5.0, charWrapper), 1, i);
                }
                return grid;
        }
}
