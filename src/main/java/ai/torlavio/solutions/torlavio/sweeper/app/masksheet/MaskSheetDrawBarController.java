package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorDocumentToolsController;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.Getter;

/**
 * The drawing bar of the mask-sheet screen: the back button, the nested
 * document tools and the mask-sheet group (adjust, save as mask sheet),
 * which stays hidden until revealed.
 */
@Getter
public class MaskSheetDrawBarController {

    @FXML
    private HBox root;
    @FXML
    private Button backButton;
    @FXML
    private EditorDocumentToolsController documentToolsController;
    @FXML
    private Separator maskSheetSeparator;
    @FXML
    private VBox maskSheetGroup;
    @FXML
    private StackPane adjustHost;
    @FXML
    private Button adjustButton;
    @FXML
    private Button saveAsMaskSheetButton;
    @FXML
    private Region spacer;

    /**
     * Reveals the mask-sheet group and returns its save button.
     */
    public Button showSaveAsMaskSheetButton() {
        // Each node is made both visible and managed so the hidden group takes up layout space
        // again, not just becomes drawn.
        maskSheetSeparator.setVisible(true);
        maskSheetSeparator.setManaged(true);
        maskSheetGroup.setVisible(true);
        maskSheetGroup.setManaged(true);
        adjustHost.setVisible(true);
        adjustHost.setManaged(true);
        adjustButton.setVisible(true);
        adjustButton.setManaged(true);
        saveAsMaskSheetButton.setVisible(true);
        saveAsMaskSheetButton.setManaged(true);
        return saveAsMaskSheetButton;
    }
}
