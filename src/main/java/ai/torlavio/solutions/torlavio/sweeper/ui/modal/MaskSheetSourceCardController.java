package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.controller.masksheet.MaskSheetListController;

import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * The "new mask sheet" dialog: from where to take the mask list.
 *
 * <p>With no project to draw from, "From the disk" is the one choice and a note on the card says so.
 */
public final class MaskSheetSourceCardController {

    private static final String FXML = "/fxml/modal/mask_sheet_source_card.fxml";

    @FXML
    private Label title, subtitle;
    @FXML
    private RadioButton fromProject, fromDisk;
    @FXML
    private VBox projectRow, fileRow;
    @FXML
    private ComboBox<MaskSheetListController.ProjectOption> projectCombo;
    @FXML
    private ComboBox<String> fileCombo;
    @FXML
    private Label noProjectFileNote;
    @FXML
    private Button nextButton, closeButton, cancelButton;


    /**
     * @param onChosen whether a project is chosen, the selected project's id (null when none is selected) and the
     *                 selected file name
     */
    public static Parent load(
            final Heading heading,
            final Map<MaskSheetListController.ProjectOption, List<String>> waiting,
            final Chosen onChosen,
            final Runnable onDismiss) {
        final ModalFxml.Loaded<MaskSheetSourceCardController> loaded = ModalFxml.load(FXML);
        loaded.controller().fill(heading, waiting, onChosen, onDismiss);
        return loaded.root();
    }


    private void fill(
            final Heading heading,
            final Map<MaskSheetListController.ProjectOption, List<String>> waiting,
            final Chosen onChosen,
            final Runnable onDismiss) {
        title.setText(heading.title());
        subtitle.setText(heading.subtitle());

        final ToggleGroup source = new ToggleGroup();
        fromProject.setToggleGroup(source);
        fromDisk.setToggleGroup(source);

        // The listener is added before the first selection, so selecting the first project fills
        // the file combo with its files.
        projectCombo.getItems().setAll(waiting.keySet());
        // The file combo lists the files of whichever project is selected.
        projectCombo.getSelectionModel().selectedItemProperty().addListener((obs, was, project) -> {
            fileCombo.getItems().setAll(waiting.getOrDefault(project, List.of()));
        });
        projectCombo.getSelectionModel().selectFirst();
        // With no project the file combo stays empty and its value is null.
        fileCombo.getSelectionModel().selectFirst();

        // Without any project, only the disk can be chosen.
        final boolean hasProjectData = !waiting.isEmpty();
        fromProject.setDisable(!hasProjectData);
        (hasProjectData ? fromProject : fromDisk).setSelected(true);
        noProjectFileNote.setVisible(!hasProjectData);
        noProjectFileNote.setManaged(!hasProjectData);

        // Both rows hide when the project option is off, the file row with its combo.
        projectRow.visibleProperty().bind(fromProject.selectedProperty());
        fileRow.visibleProperty().bind(fromProject.selectedProperty());

        nextButton.setOnAction(event -> {
            // The project id is null when nothing is selected; the file name is passed even when
            // the disk is chosen.
            final MaskSheetListController.ProjectOption project = projectCombo.getValue();
            onChosen.accept(fromProject.isSelected(),
                    project == null ? null : project.id(),
                    fileCombo.getValue());
        });
        cancelButton.setOnAction(event -> onDismiss.run());
        closeButton.setOnAction(event -> onDismiss.run());
    }


    /** The card's title and subtitle. */
    public record Heading(String title, String subtitle) {
    }


    @FunctionalInterface
    public interface Chosen {

        /**
         * @param projectId the selected project's id, null when no project is selected
         * @param fileName  the selected file of that project
         */
        void accept(boolean fromProject, String projectId, String fileName);
    }
}
