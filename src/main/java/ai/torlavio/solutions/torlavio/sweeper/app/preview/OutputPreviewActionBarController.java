package ai.torlavio.solutions.torlavio.sweeper.app.preview;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

import lombok.Getter;

/**
 * Holds the pieces of the preview screen's action bar: back, and revert to editing. The screen
 * asks for a typed confirmation before the revert acts.
 */
public class OutputPreviewActionBarController {

    /**
     * The getters let the screen wire the buttons; the bar itself holds no behaviour.
     */
    @Getter
    @FXML
    private HBox root;

    @Getter
    @FXML
    private Button backButton;

    @Getter
    @FXML
    private Region spacer;

    /**
     * Its action opens the typed confirmation first; the revert never runs straight from the
     * click.
     */
    @Getter
    @FXML
    private Button revertButton;
}
