package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

/**
 * The place in the editor where a preview is shown.
 */
public interface PreviewSlot {

    /**
     * Shows or hides the preview.
     */
    void showPreview(boolean shown);

}
