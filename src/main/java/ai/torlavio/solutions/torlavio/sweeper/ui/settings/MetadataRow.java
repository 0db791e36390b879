/*
 * Builds the settings block where the user picks whether a copy's metadata is removed or kept. It
 * holds a line with a label, the choice combo and a button that puts
 * MaskingSettings.DEFAULT_METADATA_CHOICE back, and under it a wrapped sentence from
 * MetadataWords. The constructor shows the given choice and then calls markDirty on each later
 * change. chosen() reads the current pick and show() sets it again. The whole block is disabled
 * unless the allowed extensions contain "docx".
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.settings;

import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.MetadataWords;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.fenvavio.documents.save.MetadataChoice;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

final class MetadataRow {

    private static final String DOCX = "docx";
    private static final double ROW_GAP = 8;
    /** Gap between the “Metadane w kopii” label, the combo box and the default button. */
    private static final double CONTROL_GAP = 10;
    private static final double COMBO_WIDTH = 280;

    /**
     * Offers exactly the two choices, REMOVE first and KEEP second.
     */
    private final ComboBox<MetadataChoice> combo =
            new ComboBox<>(FXCollections.observableArrayList(MetadataChoice.REMOVE, MetadataChoice.KEEP));
    /** The whole block: the “Metadane w kopii” line and the sentence under it. */
    private final VBox node;

    MetadataRow(MetadataChoice shown, ExtensionSet access, Runnable markDirty) {
        this.combo.setId("metadataCombo");
        this.combo.getStyleClass().add("config-combo");
        this.combo.setPrefWidth(COMBO_WIDTH);
        // Drop-down entries show MetadataWords names instead of the enum's own text.
        this.combo.setCellFactory(list -> new NamedCell());
        SettingsUiFactory.centreSelectedValue(this.combo, MetadataWords::name);
        // The value is set before the listener is attached, so showing the starting choice does
        // not mark the settings dirty.
        this.combo.setValue(shown);
        this.combo.valueProperty().addListener((o, was, now) -> markDirty.run());

        // The VBox stacks the label line above the explanatory sentence, ROW_GAP apart.
        this.node = new VBox(ROW_GAP, line(), sentence(access));
        // The block is disabled while DOCX is not allowed.
        this.node.setDisable(!access.extensions().contains(DOCX));
    }

    Node node() {
        return node;
    }

    MetadataChoice chosen() {
        return combo.getValue();
    }

    /**
     * Setting a different value fires the combo listener, so markDirty runs; setting the value
     * already shown does not.
     */
    void show(MetadataChoice choice) {
        combo.setValue(choice);
    }

    private HBox line() {
        Label label = new Label("Metadane w kopii");
        label.getStyleClass().add("config-field-label");

        // The reset button targets the shipped default and uses that choice's display name as its
        // caption.
        var d = MaskingSettings.DEFAULT_METADATA_CHOICE;
        Button resetButton = ToDefaultButton.ofCombo(new Button(), combo, d, MetadataWords.name(d));
        resetButton.setId("metadataToDefault");

        HBox line = new HBox(CONTROL_GAP, label, combo, resetButton);
        line.setAlignment(Pos.CENTER_LEFT);
        return line;
    }

    /** Explains the choice in words. */
    private static Label sentence(ExtensionSet access) {
        Label sentence = new Label(MetadataWords.sentenceUnder(access));
        sentence.setId("metadataSentence");
        sentence.getStyleClass().add("config-setting-help");
        sentence.setWrapText(true);
        return sentence;
    }

    private static final class NamedCell extends ListCell<MetadataChoice> {
        @Override
        protected void updateItem(MetadataChoice item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are reused, so an empty cell or a null item must clear its text rather than
            // keep an earlier name.
            setText(empty || item == null ? null : MetadataWords.name(item));
        }
    }
}
