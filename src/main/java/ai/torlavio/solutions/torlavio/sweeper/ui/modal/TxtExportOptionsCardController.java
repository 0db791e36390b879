/*
 * Loads the txt export options card from FXML and wires it up: the two pairs of radio buttons go
 * into separate toggle groups, with grid and anonymized preselected, and Save turns the current
 * selection into a LayoutOptions for the Chosen callback. Cancel and the close button both run the
 * dismiss callback.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.service.export.LayoutTextExporter;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

/**
 * The card that asks how the txt copy should read: its layout (flow or grid) and whether it is
 * anonymized or keeps the original text.
 */
public final class TxtExportOptionsCardController {

    private static final String FXML = "/fxml/modal/txt_export_options_card.fxml";

    @FXML
    private RadioButton flow;

    @FXML
    private RadioButton grid;

    @FXML
    private RadioButton anonymized;

    @FXML
    private RadioButton original;

    @FXML
    private Button saveButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Button closeButton;

    /** The user's choices. */
    @FunctionalInterface
    public interface Chosen {
        void accept(LayoutTextExporter.LayoutOptions options);
    }

    public static Parent load(Chosen onChosen, Runnable onDismiss) {
        var loaded = ModalFxml.<TxtExportOptionsCardController>load(FXML);
        // fill runs after the FXML loader has injected the fields it uses, once per loaded card.
        loaded.controller().fill(onChosen, onDismiss);
        return loaded.root();
    }

    private void fill(Chosen onChosen, Runnable onDismiss) {
        // Grid is the default layout.
        flow.setToggleGroup(new ToggleGroup());
        // Sharing flow's group makes the two layouts exclusive; the second group keeps
        // anonymization independent of layout.
        grid.setToggleGroup(flow.getToggleGroup());
        grid.setSelected(true);

        anonymized.setToggleGroup(new ToggleGroup());
        original.setToggleGroup(anonymized.getToggleGroup());
        anonymized.setSelected(true);

        // The selection is read when Save is pressed; if grid is not selected, the layout is FLOW.
        saveButton.setOnAction(event -> onChosen.accept(new LayoutTextExporter.LayoutOptions(
                grid.isSelected() ? LayoutTextExporter.Layout.GRID : LayoutTextExporter.Layout.FLOW,
                anonymized.isSelected())));

        // The card does not hide itself; the dismiss callback decides what closing means.
        cancelButton.setOnAction(event -> onDismiss.run());
        closeButton.setOnAction(event -> onDismiss.run());
    }
}
