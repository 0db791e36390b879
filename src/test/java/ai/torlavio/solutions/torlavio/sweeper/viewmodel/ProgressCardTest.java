/*
 * Drives a ProgressCard from a DocumentEditorModel with a fake scheduler, so the test decides when
 * the card's delay ends. Scheduled actions are collected in due and run only when delayPasses is
 * called.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * When the progress card of an editor stands on the screen.
 */
class ProgressCardTest {

    private final List<Runnable> due = new ArrayList<>();
    private final DocumentEditorModel editor = new DocumentEditorModel(new DocumentTree(new DocumentEntity()));
    /**
     * The returned handle removes the action from due, so a cancelled action does not run when the
     * delay passes.
     */
    private final ProgressCard card = new ProgressCard(editor, (delay, action) -> {
        due.add(action);
        return () -> due.remove(action);
    });

    private void delayPasses() {
        // Iterates over a copy so actions that cancel themselves do not change the list mid-loop;
        // clear then empties it, including anything scheduled during the run.
        new ArrayList<>(due).forEach(Runnable::run);
        due.clear();
    }

    @Test
    void comesUpOnlyForWorkThatOutlastsTheDelay() {
        // Work that ends before the delay passes never shows the card.
        editor.startActivity(DocumentActivity.LOADING);
        assertFalse(card.shownProperty().get());
        editor.startActivity(DocumentActivity.IDLE);
        delayPasses();
        assertFalse(card.shownProperty().get());

        editor.startActivity(DocumentActivity.SCANNING);
        delayPasses();
        assertTrue(card.shownProperty().get());
        // Once the work ends, the card hides at once, without waiting for another delay.
        editor.startActivity(DocumentActivity.IDLE);
        assertFalse(card.shownProperty().get());
    }

    @Test
    void putAsideUntilBroughtBackOrTheWorkEnds() {
        editor.startExternalActivity(DocumentActivity.SAVING);
        delayPasses();
        // Dismissing hides the card but sets dismissed; restore brings it back.
        card.dismiss();
        assertFalse(card.visibleProperty().get());
        assertTrue(card.dismissedProperty().get());
        card.restore();
        assertTrue(card.visibleProperty().get());

        card.dismiss();
        // When the work ends, dismissed is cleared, so the next piece of work starts undismissed.
        editor.startExternalActivity(DocumentActivity.IDLE);
        assertFalse(card.dismissedProperty().get());
    }
}
