package ai.torlavio.solutions.torlavio.sweeper.controller;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * The splash shown while the application starts ({@code /fxml/loading_view.fxml}).
 */
public class LoadingController {

    @FXML
    private Label projectsMark;

    /** Shows the PRO mark, for licences that grant the project list. */
    public void wearProjectsMark() {
        // The mark is made managed as well as visible, so it also takes layout space once shown.
        projectsMark.setVisible(true);
        projectsMark.setManaged(true);
    }
}
