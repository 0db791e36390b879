package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.time.Duration;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * Whether the progress card of an editor stands on the screen: it comes up once work on the
 * document has run for {@link #DELAY}, goes when the work ends, and can be put aside to the
 * status bar and brought back while the work runs.
 */
public final class ProgressCard {

    /**
     * Work shorter than this never shows the card.
     */
    public static final Duration DELAY = Duration.ofSeconds(1);

    private final DocumentEditorModel editor;
    private final HistoryBlocker.Scheduler scheduler;
    private final ReadOnlyBooleanWrapper shown = new ReadOnlyBooleanWrapper(false);
    private final ReadOnlyBooleanWrapper dismissed = new ReadOnlyBooleanWrapper(false);
    /**
     * What scheduler.after returned for the delay armed last; it is run before a new delay is
     * armed and when the work ends.
     */
    private Runnable pending = () -> {};

    public ProgressCard(DocumentEditorModel editor, HistoryBlocker.Scheduler scheduler) {
        this.editor = editor;
        this.scheduler = scheduler;
        // Also public, so the card can be brought in line with the activity without a change
        // firing.
        editor.activityProperty().addListener((o, was, now) -> onActivityChanged());
    }

    /**
     * Follows the editor's activity: work starting arms the delay, work ending takes the card
     * down and forgets a dismissal.
     */
    public void onActivityChanged() {
        DocumentActivity activity = editor.activity();
        boolean working = activity != null && activity.isWorking();
        if (!working) {
            // Run before it is replaced, so an earlier delay does not outlive the work.
            pending.run();
            pending = () -> {};
            shown.set(false);
            // The dismissal is forgotten, so the next piece of work shows the card again after the
            // delay.
            dismissed.set(false);
        } else if (!shown.get() && !dismissed.get()) {
            pending.run();
            pending = scheduler.after(DELAY, () -> {
                DocumentActivity now = editor.activity();
                // Checked again when the delay fires: the work may have ended, or the card been
                // put aside, in the meantime.
                if (now != null && now.isWorking() && !dismissed.get()) {
                    shown.set(true);
                }
            });
        }
    }

    /** Puts the card aside; the work goes on, shown on the status bar. */
    public void dismiss() {
        pending.run();
        pending = () -> {};
        // Only marked when there is something to put aside; otherwise the flag would stay set with
        // no work to clear it.
        if (shown.get() || isWorking()) {
            dismissed.set(true);
        }
        shown.set(false);
    }

    /** Brings a card put aside back while the work runs. */
    public void restore() {
        // Has no effect unless the card was put aside and the work still runs.
        if (dismissed.get() && isWorking()) {
            dismissed.set(false);
            shown.set(true);
        }
    }

    private boolean isWorking() {
        DocumentActivity activity = editor.activity();
        return activity != null && activity.isWorking();
    }

    public ReadOnlyBooleanProperty shownProperty() {
        return shown.getReadOnlyProperty();
    }

    /** The card is on the screen; the same flag as {@link #shownProperty()}. */
    public ReadOnlyBooleanProperty visibleProperty() {
        // The same property object that shownProperty returns.
        return shown.getReadOnlyProperty();
    }

    public ReadOnlyBooleanProperty dismissedProperty() {
        return dismissed.getReadOnlyProperty();
    }
}
