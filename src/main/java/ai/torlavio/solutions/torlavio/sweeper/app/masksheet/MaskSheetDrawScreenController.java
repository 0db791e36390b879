package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.controller.EditorController;
import ai.torlavio.solutions.torlavio.sweeper.controller.interaction.BarSlot;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

/**
 * The mask-sheet drawing screen: the shared editor content with its own
 * drawing bar ({@link MaskSheetDrawBarController}), framed by a modal overlay.
 */
public class MaskSheetDrawScreenController {

    private final EditorController editor;
    private final Runnable onLeft;

    private final ModalOverlay overlay = new ModalOverlay();
    private MaskSheetDrawBarController bar;
    private BorderPane content;

    public MaskSheetDrawScreenController(EditorController editor, Runnable onLeft) {
        this.editor = editor;
        this.onLeft = onLeft;
    }

    /**
     * Assembles the screen from the editor content and the drawing bar and
     * wires the bar's tools, the overlay and the way out.
     */
    public Parent build(Parent editorContent,
                        HBox barSlot,
                        MaskSheetDrawBarController barController,
                        MaskSheetHandoff handoff) {
        bar = barController;

        editor.wireDocumentTools(barController.getDocumentToolsController());
        editor.wireExportOverlay(overlay);

        // Leaving the screen hides the draw table before handing over.
        Runnable onLeftScreen = () -> {
            editor.hideMaskSheetDrawTable();
            onLeft.run();
        };
        handoff.wireDrawingBar(editor, overlay,
                barController::showSaveAsMaskSheetButton, onLeftScreen);
        barController.getBackButton().setOnAction(event -> onLeftScreen.run());

        // The draw table is shown only after the way out is wired, and the boxes are redrawn so
        // they appear with it.
        editor.showMaskSheetDrawTable();
        editor.redrawBoxes();

        // The editor content fills the centre and the bar slot sits on top, which barSlot() relies
        // on.
        content = new BorderPane(editorContent, barSlot, null, null, null);
        return overlay.framing(content);
    }

    /** The slot at the top of the screen's content. */
    public BarSlot barSlot() {
        return BarSlot.topOf(content);
    }

    public ModalOverlay overlay() {
        return overlay;
    }

    /**
     * A freshly opened document starts in the draw mode of the document tools.
     */
    public void documentOpened() {
        // Calling this before build leaves bar null.
        bar.getDocumentToolsController().selectDrawMode();
    }
}
