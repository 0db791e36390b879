package ai.torlavio.solutions.torlavio.sweeper.service.docview;

/**
 * This is called with a draft after it has been edited.
 */
public interface EditListener {
    /**
     * Handles an edited draft.
     */
    void edit(Draft draft);

}
