package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.StoredMetadataChoice;
import ai.torlavio.solutions.torlavio.sweeper.ui.text.MetadataWords;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * The configuration card with the keep-or-remove choice for metadata in the copy. The values are
 * labelled through {@link MetadataWords}.
 */
final class MetadataChoiceCard {

    /**
     * The extension key checked against the allowed set; the card is disabled unless it is
     * allowed.
     */
    private static final String DOCX = "docx";

    private static final double COMBO_WIDTH = 360.0;
    private static final double FIELD_GAP = 6.0;

    private final ComboBox<MetadataChoice> combo = new ComboBox<>();

    MetadataChoiceCard(VBox card, ProjectConfig config, ExtensionSet access) {
        Label title = new Label("Metadane w kopii");
        title.getStyleClass().add("config-card-title");

        combo.setId("metadataChoiceCombo");
        combo.getStyleClass().add("config-combo");
        combo.setPrefWidth(COMBO_WIDTH);
        // Only keep or remove are offered.
        ConfigCombos.fill(combo, List.of(MetadataChoice.REMOVE, MetadataChoice.KEEP), MetadataWords::name);
        // The combo starts on the choice the config shows, which may be a default rather than a
        // stored choice.
        combo.setValue(config.metadataChoiceShown());

        VBox field = new VBox(FIELD_GAP, combo);
        // Tell the user when metadata is kept only because no choice was stored.
        if (config.keepsMetadataForWantOfAChoice()) {
            field.getChildren().add(helpLine("metadataChoiceNoneStored",
                    "Ten projekt nie ma zapisanego wyboru metadanych, więc zostawia je w kopii."));
        }
        // The sentence under the combo depends on which extensions are allowed, so it is built
        // from the same access as the disable rule.
        field.getChildren().add(helpLine("metadataChoiceSentence", MetadataWords.sentenceUnder(access)));
        // The choice applies only when DOCX files are allowed.
        field.setDisable(!access.extensions().contains(DOCX));
        // setAll replaces whatever the card held, so building the card twice leaves one title and
        // one field.
        card.getChildren().setAll(title, field);
    }

    private static Label helpLine(String id, String text) {
        Label label = new Label(text);
        label.setId(id);
        label.getStyleClass().add("config-setting-help");
        label.setWrapText(true);
        return label;
    }

    Node value() {
        return combo;
    }

    /** The choice currently selected in the combo, in its stored form. */
    StoredMetadataChoice chosen() {
        return StoredMetadataChoice.of(combo.getValue());
    }

}
