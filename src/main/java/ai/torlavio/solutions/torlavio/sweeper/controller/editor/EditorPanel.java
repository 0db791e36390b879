package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import javafx.fxml.FXML;

/**
 * Baza dla kontrolerów paneli edytora. Dziedziczący dostaje kontekst przez
 * {@link #init} i opcjonalnie nadpisuje hak {@link #onContextReady()};
 * {@code minimize} uruchamia akcję zwinięcia panelu.
 */
public abstract class EditorPanel {

    protected EditorPanelContext context;
    private Runnable minimizeAction;

    /**
     * init is final, so the context is always set before the hook runs; subclasses must not use
     * context before this call.
     */
    public final void init(EditorPanelContext context, Runnable minimizeAction) {
        this.context = context;
        this.minimizeAction = minimizeAction;
        onContextReady();
    }

    /** Hak wołany po ustawieniu kontekstu. */
    protected void onContextReady() {
    }

    @FXML
    public void minimize() {
        // Calling this before init throws, because the action is not set yet.
        minimizeAction.run();
    }
}
