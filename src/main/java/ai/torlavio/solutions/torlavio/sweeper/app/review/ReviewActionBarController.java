/*
 * Exposes the FXML-injected controls of a review action bar through Lombok getters and reveals its
 * mask sheet controls on request. Each show method makes the shared separator and group visible
 * and managed, then does the same for its own host and button, and returns that button to the
 * caller.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.review;

import ai.torlavio.solutions.torlavio.sweeper.controller.editor.EditorDocumentToolsController;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import lombok.Getter;

@Getter
public class ReviewActionBarController {

	@FXML
	private HBox root;

	@FXML
	private Button backButton;

	@FXML
	private Button prevButton;

	@FXML
	private Button nextButton;

	@FXML
	private EditorDocumentToolsController documentToolsController;

	@FXML
	private Region spacer;

	@FXML
	private Button saveChangesButton;

	@FXML
	private Button approveButton;

	@FXML
	private Separator maskSheetSeparator;

	@FXML
	private VBox maskSheetGroup;

	@FXML
	private StackPane applyMaskSheetHost;

	@FXML
	private Button applyMaskSheetButton;

	@FXML
	private StackPane correctPlacementHost;

	@FXML
	private Button correctPlacementButton;

	/**
	 * Only sets flags to true, so repeated calls or calls after the other show method change
	 * nothing.
	 */
	public Button showApplyMaskSheetButton() {
		return revealMaskSheetControl(applyMaskSheetHost, applyMaskSheetButton);
	}

	public Button showCorrectPlacementButton() {
		return revealMaskSheetControl(correctPlacementHost, correctPlacementButton);
	}

	// Makes the mask sheet section and the given host and control visible and part of the layout.
	private Button revealMaskSheetControl(StackPane host, Button control) {
		maskSheetSeparator.setVisible(true);
		maskSheetSeparator.setManaged(true);
		maskSheetGroup.setVisible(true);
		maskSheetGroup.setManaged(true);
		// Visible and managed are set together so the HBox both draws the node and gives it layout
		// space; visible alone would not reserve room for it.
		for (Node node : List.of(host, control)) {
			node.setVisible(true);
			node.setManaged(true);
		}
		return control;
	}
}
