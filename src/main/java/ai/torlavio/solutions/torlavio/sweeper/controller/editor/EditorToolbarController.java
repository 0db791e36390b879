package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.controller.control.NodeGroupController;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;
import ai.torlavio.solutions.torlavio.sweeper.profile.DocumentTypes;
import ai.torlavio.solutions.torlavio.sweeper.ui.BetaTypeMark;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.ExportActions;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SweeperViewModel;

import java.io.IOException;
import java.util.List;
import java.util.function.Supplier;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

/**
 * The controller of the editor's top bar: open, keep work, the save and export menus, settings and
 * help, plus the history and mask-sheet buttons that are revealed on demand.
 * <p>
 * Button presses are delegated to the {@link Actions} passed to {@link #init}.
 */
@Slf4j
public class EditorToolbarController {
	/**
	 * The commands the toolbar hands off to its owner.
	 *
	 * @param openFile     opens another document
	 * @param saveWork     keeps the work as an editable document
	 * @param savePdf      saves the document as a PDF
	 * @param saveText     saves the document in its own text format
	 * @param undo         undoes the last change
	 * @param redo         redoes the last undone change
	 * @param openSettings opens the settings window
	 */
	public record Actions(Runnable openFile, Runnable saveWork, Runnable savePdf, Runnable saveText, Runnable undo,
	                      Runnable redo, Runnable openSettings) {
	}

	/**
	 * Keep work is off while a scan or draw runs, while the editor is loading, and whenever the
	 * editor state is not enabled; all three are live bindings, so the button follows them without
	 * further calls.
	 */
	static BooleanBinding saveWorkDisabled(SweeperViewModel viewModel, DocumentEditorModel editorState) {
		return viewModel.isScanOrDraw().or(editorState.loading()).or(editorState.enabled().not());
	}

	@FXML
	private StackPane saveWorkHost;

	@FXML
	private Button saveWorkButton;

	@FXML
	private Button openButton;

	@FXML
	private MenuButton saveMenuButton;

	@FXML
	private MenuButton exportMenuButton;

	@FXML
	private EditorDocumentToolsController documentToolsController;

	@FXML
	private Button settingsButton;

	@FXML
	private Button helpButton;

	@FXML
	private Button historyButton;

	@FXML
	private Separator historySeparator;

	@FXML
	private VBox historyGroup;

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

	@FXML
	private HBox root;

	private SweeperViewModel viewModel;
	private PdfPageRenderer session;
	private Actions actions;
	private Supplier<ExportActions> exportActionsSupplier;
	private BooleanProperty readOnly;
	private DocumentEditorModel editorState;

	/**
	 * Wires the bar to a document's state and session.
	 */
	public void init(SweeperViewModel viewModel, DocumentEditorModel editorState,
	                 ActionHistoryController history, NodeGroupController nodeGroups, PdfPageRenderer session, Actions actions,
	                 Supplier<ExportActions> exportActionsSupplier) {
		this.viewModel = viewModel;
		this.session = session;
		this.actions = actions;
		this.exportActionsSupplier = exportActionsSupplier;

		// The file commands follow the editor state's read-only property.
		readOnly = editorState.loading();
		this.editorState = editorState;

		openButton.disableProperty().bind(readOnly);
		// Unlike open, keep work also depends on the enabled state, so it has its own binding
		// rather than reusing readOnly.
		saveWorkButton.disableProperty().bind(saveWorkDisabled(viewModel, editorState));
		// The save menu is off during a scan or draw as well as while loading; open stays usable
		// during a scan or draw.
		saveMenuButton.disableProperty().bind(viewModel.isScanOrDraw().or(readOnly));

		// Undo and redo live in the document tools, so they get their runnables here; init must
		// run before any undo or redo press reaches them.
		documentToolsController.init(viewModel, editorState, history, actions.undo(), actions.redo());

		// The save and export menus are registered as one group of file nodes.
		nodeGroups.setFileNodes(saveMenuButton, exportMenuButton);
	}

	/**
	 * Reveals the history button together with its separator and group.
	 */
	public Button showHistoryButton() {
		// Both visible and managed are set, so hidden nodes take no room in the bar until
		// revealed; the separator and group come along so the button never shows without them.
		for (Node x : List.of(historySeparator, historyGroup, historyButton)) {
			x.setVisible(true);
			x.setManaged(true);
		}
		return historyButton;
	}

	/**
	 * Reveals the keep-work button; while history is switched off, its host shows a tooltip saying so.
	 */
	public void showSaveWorkButton() {
		saveWorkHost.setVisible(true);
		saveWorkHost.setManaged(true);
		// The hint is set for the current state first, because the listener only reacts to later
		// changes.
		showHintWhileHistoryIsOff(editorState.isEnabled());
		// Each call adds another listener; since install and uninstall act on one shared tooltip,
		// repeated calls repeat the same work rather than stacking different hints.
		editorState.enabled().addListener((obs, was, kept) -> showHintWhileHistoryIsOff(kept));
	}

	// A disabled button shows no tooltip, so the hint goes on the button's host.
	private final Tooltip historyOffHint = new Tooltip("Historia jest wyłączona w Ustawieniach");

	/**
	 * The flag is the enabled state: true means history is kept, so the hint comes off; false puts
	 * it on the host.
	 */
	private void showHintWhileHistoryIsOff(boolean historyKept) {
		if (historyKept) {
			Tooltip.uninstall(saveWorkHost, historyOffHint);
		} else {
			Tooltip.install(saveWorkHost, historyOffHint);
		}
	}

	/**
	 * Reveals the toolbar's mask–sheet group (the section separator included) and its apply button.
	 *
	 * @return the apply button
	 */
	public Button showApplyMaskSheetButton() {
		return revealMaskSheetControl(applyMaskSheetHost, applyMaskSheetButton);
	}

	/**
	 * Reveals the mask–sheet group and its correct–placement button (see {@link #showApplyMaskSheetButton}).
	 *
	 * @return the correct-placement button
	 */
	public Button showCorrectPlacementButton() {
		return revealMaskSheetControl(correctPlacementHost, correctPlacementButton);
	}

	/**
	 * The shared separator and group are revealed by whichever mask-sheet control is shown first;
	 * revealing them again later changes nothing.
	 */
	private Button revealMaskSheetControl(StackPane host, Button control) {
		for (Node group : List.of(maskSheetSeparator, maskSheetGroup)) {
			group.setVisible(true);
			group.setManaged(true);
		}

		for (Node x : List.of(host, control)) {
			x.setVisible(true);
			x.setManaged(true);
		}

		return control;
	}

	/**
	 * Rebuilds the save menu: one entry named after the file's extension for text-based documents,
	 * a PDF entry otherwise.
	 */
	public void updateSaveMenuOptions() {
		// Before init there is no session, and the menu keeps whatever it held.
		if (session == null) {
			return;
		}

		// Items are cleared before the file check, so a session without a file leaves the menu
		// empty.
		saveMenuButton.getItems().clear();

		if (session.getFile() == null) {
			return;
		}

		DocumentType type = DocumentTypes.typeOf(session.getFile());

		if (type.isTextBased()) {
			// The entry reads as the upper-cased extension, e.g. a file named "report.docx" gives
			// the entry "DOCX".
			String name = FileNames.extension(session.getFile().getName()).toUpperCase();
			MenuItem item = new MenuItem(name);
			BetaTypeMark.markIfSavedAsABeta(item, type);
			item.setOnAction(e -> actions.saveText().run());
			saveMenuButton.getItems().add(item);
		} else {
			MenuItem item = new MenuItem("PDF");
			item.setOnAction(e -> actions.savePdf().run());
			saveMenuButton.getItems().add(item);
		}
	}

	/**
	 * Rebuilds the export menu with a JSON and a TXT entry. Unavailable entries stay visible but
	 * disabled, and the button is disabled when neither is available or the editor is read-only.
	 */
	public void updateExportMenuOptions() {
		if (exportActionsSupplier == null) {
			return;
		}

		exportMenuButton.getItems().clear();

		// The supplier is asked on every rebuild, so availability reflects the moment of the call.
		ExportActions actions = exportActionsSupplier.get();
		boolean empty = !actions.json().available() && !actions.txt().available();

		// Unlike the save menu, this disable state is set once per rebuild, not bound; it does not
		// follow later loading changes until the menu is rebuilt again.
		exportMenuButton.setDisable(empty || readOnly.get());
		exportMenuButton.getItems().addAll(exportItem("JSON", actions.json()), exportItem("TXT", actions.txt()));
	}

	private static MenuItem exportItem(String text, ExportActions.ExportAction action) {
		MenuItem item = new MenuItem(text);
		item.setDisable(!action.available());
		item.setOnAction(e -> action.task().run());
		return item;
	}

	public void clearModeSelection() {
		documentToolsController.clearModeSelection();
	}

	public EditorDocumentToolsController documentToolsController() {
		return documentToolsController;
	}

	@FXML
	private void onOpenClicked() {
		actions.openFile().run();
	}

	@FXML
	private void onSaveWorkClicked() {
		actions.saveWork().run();
	}

	@FXML
	private void onSavePdfClicked() {
		actions.savePdf().run();
	}

	@FXML
	private void onSettingsClicked() {
		actions.openSettings().run();
	}

	/**
	 * Opens the help window as a modal window owned by the editor's window, with its icons.
	 */
	@FXML
	private void onHelpClicked() {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/help.fxml"));
			Parent root = loader.load();
			Stage helpStage = new Stage();
			helpStage.setTitle("Pomoc");
			helpStage.setScene(new Scene(root));

			Window owner = ownerWindow();

			if (owner != null) {
				helpStage.initOwner(owner);

				// Only a Stage owner has icons to copy; other windows leave the help window with
				// the default icons.
				if (owner instanceof Stage ownerStage) {
					helpStage.getIcons().addAll(ownerStage.getIcons());
				}
			}

			// Application-modal, so showAndWait blocks input to every other window until help is
			// closed.
			helpStage.initModality(Modality.APPLICATION_MODAL);
			helpStage.showAndWait();
		} catch (IOException e) {
			log.error("Could not load the help window.", e);
		}
	}

	private Window ownerWindow() {
		// With no help button or no scene yet, the help window opens without an owner.
		Scene scene = helpButton == null ? null : helpButton.getScene();
		return scene == null ? null : scene.getWindow();
	}
}
