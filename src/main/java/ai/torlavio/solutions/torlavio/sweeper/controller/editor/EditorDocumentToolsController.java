package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.controller.action.ActionHistoryController;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.AppMode;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.SweeperViewModel;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;

/**
 * The draw and preview toggles and the undo and redo buttons. The app-mode toggles are plain
 * {@code @FXML} handlers that switch the mode themselves; undo and redo are disabled from the
 * history state.
 */
public class EditorDocumentToolsController {

    @FXML private ToggleGroup modeToggleGroup;
    @FXML private ToggleButton drawModeButton;
    @FXML private ToggleButton previewModeButton;
    @FXML private Button undoButton;
    @FXML private Button redoButton;

    private SweeperViewModel viewModel;

    /** Binds the mode toggles to {@link SweeperViewModel} and undo/redo to history state. */
    public void init(
            SweeperViewModel viewModel,
            DocumentEditorModel editorState,
            ActionHistoryController history,
            Runnable undo,
            Runnable redo) {
        this.viewModel = viewModel;

        BooleanProperty property = editorState.loading();
        // While loading is true, all four buttons are disabled on top of each button's own
        // condition.
        drawModeButton.disableProperty().bind(viewModel.isScanOrNonVisual().or(property));
        previewModeButton.disableProperty().bind(viewModel.canEdit().or(property));

        // The bindings follow the history's flags, so undo and redo need no manual refresh after
        // perform, undo or redo.
        undoButton.disableProperty().bind(history.canUndoProperty().not().or(property));
        redoButton.disableProperty().bind(history.canRedoProperty().not().or(property));
        // The buttons run the supplied Runnables rather than the history itself, because the
        // history needs the document passed in at call time.
        undoButton.setOnAction(e -> undo.run());
        redoButton.setOnAction(e -> redo.run());

        // This changes only the selected toggle, never the mode. True selects preview and false
        // clears the selection.
        viewModel.dirtyProperty().addListener((o, was, on) -> modeToggleGroup.selectToggle(on ? previewModeButton : null));
    }

    /** Clears mode selection. */
    public void clearModeSelection() {
        modeToggleGroup.selectToggle(null);
    }

    /** Switches to DRAW mode and selects its button. */
    public void selectDrawMode() {
        viewModel.setMode(AppMode.DRAW);
        modeToggleGroup.selectToggle(drawModeButton);
    }

    /** Toggles DRAW: a second click leaves DRAW and unselects the button. */
    @FXML
    private void onDrawClicked() {
        // Leaving DRAW always goes to EDIT, whatever mode came before it.
        if (viewModel.getMode() == AppMode.DRAW) {
            viewModel.setMode(AppMode.EDIT);
            modeToggleGroup.selectToggle(null);
        } else {
            // There is no selectToggle call here, because the click on the ToggleButton has
            // already selected it.
            viewModel.setMode(AppMode.DRAW);
        }
    }

    /** Toggles PREVIEW. A second click from it returns to EDIT and unselects the button. In
     * NON_VISUAL mode the click flips the preview flag instead. */
    @FXML
    private void onPreviewClicked() {
        if (viewModel.getMode() == AppMode.NON_VISUAL) {
            // In NON_VISUAL the mode stays as it is. Flipping the flag triggers the listener in
            // init, which selects or clears the preview button.
            viewModel.dirtyProperty().set(!viewModel.dirtyProperty().get());
            return;
        }
        if (viewModel.getMode() == AppMode.PREVIEW) {
            viewModel.setMode(AppMode.EDIT);
            modeToggleGroup.selectToggle(null);
        } else {
            viewModel.setMode(AppMode.PREVIEW);
        }
    }
}
