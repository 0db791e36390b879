package ai.torlavio.solutions.torlavio.sweeper.app;

import ai.torlavio.solutions.torlavio.sweeper.controller.BottomStatusBarController;
import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorStatusBarController;

import javafx.fxml.FXML;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/** The bottom status bar: an engine half plus a file half. */
public class DocumentStatusBarController {

    @FXML
    private VBox root;

    @FXML
    private HBox engineHalf;

    @FXML
    private BottomStatusBarController engineHalfController;

    @FXML
    private EditorStatusBarController fileHalfController;

    /** Hides the engine half entirely, reclaiming its space. */
    public void hideEngineHalf() {
        // Not managed as well as not visible, so the layout gives the hidden half no space.
        engineHalf.setVisible(false);
        engineHalf.setManaged(false);
    }

    public BottomStatusBarController engineHalfController() {
        return engineHalfController;
    }

    public EditorStatusBarController fileHalfController() {
        return fileHalfController;
    }
}
