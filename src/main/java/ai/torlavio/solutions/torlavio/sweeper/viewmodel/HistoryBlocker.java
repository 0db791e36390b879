package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.time.Duration;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.ReadOnlyStringWrapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The history block held over an editor while a document is opened from the history: the flag on
 * the editor, the blocked state shown after a delay, and the progress message.
 */
@RequiredArgsConstructor
@Slf4j
public final class HistoryBlocker {

    /**
     * The delay after which a block that is still held is shown as blocked.
     */
    public static final Duration HISTORY_DELAY = Duration.ofMillis(300);

    /**
     * The editor holding the state.
     */
    private final DocumentEditorModel editor;

    /**
     * The scheduler the delay is held on.
     */
    private final Scheduler scheduler;

    /**
     * Whether the history is shown as blocked.
     */
    private final ReadOnlyBooleanWrapper blockedWrapper = new ReadOnlyBooleanWrapper(false);

    /**
     * The progress message of the block.
     */
    private final ReadOnlyStringWrapper messageWrapper = new ReadOnlyStringWrapper("");

    /**
     * Who holds the current block; null while nothing is blocked.
     */
    private Object blockOwner;

    /**
     * Cancels the scheduled, not yet fired showing of the block.
     */
    private Runnable pendingRelease = () -> {};

    /**
     * Begins a block for opening a document from the history.
     *
     * @param owner  the requesting presenter.
     * @param record the human readable name of the instance.
     */
    public void openFromHistory(Object owner, String record) {
        beginBlock(owner, "Otwieranie z historii: " + record + "…");
    }

    /**
     * Begins a block for opening a document again.
     *
     * @param owner  the requesting presenter.
     * @param record the human readable name of the instance.
     */
    public void reopen(Object owner, String record) {
        beginBlock(owner, "Otwieranie ponownie: " + record + "…");
    }

    /**
     * Begins a block for an owner, replacing any earlier one.
     */
    private void beginBlock(Object owner, String message) {
        // Cancels the delayed showing of an earlier block, so it cannot mark this new block as
        // blocked.
        this.pendingRelease.run();
        this.blockOwner = owner;
        // Setting modified makes the editor block at once, before the delayed blocked state is
        // shown.
        this.editor.setModified(true);
        this.messageWrapper.set(message);
        this.pendingRelease = this.scheduler.after(HISTORY_DELAY, () -> {
            // Compared by identity: if another owner has begun a block or it has ended, the late
            // timer does nothing.
            if (this.blockOwner == owner) {
                this.blockedWrapper.set(true);
            }
        });
    }

    /**
     * Ends a block, unless another owner has taken it over in the meantime.
     *
     * @param owner the ending presenter.
     */
    public void endBlock(Object owner) {
        // Identity check; an owner whose block was replaced cannot lift the newer one.
        if (this.blockOwner != owner) {
            log.info("Not lifting the history block: an unpacking that no longer holds it has ended.");
            return;
        }
        this.blockOwner = null;
        // Cancels the showing if it has not fired yet; the no-op put in its place makes a later
        // cancel harmless.
        this.pendingRelease.run();
        this.pendingRelease = () -> {};
        this.blockedWrapper.set(false);
        // This unblocks the editor even if modified had been set for some reason other than this
        // block.
        this.editor.setModified(false);
    }

    /**
     * Gets a value stating whether the history is blocked.
     *
     * @return a value stating whether the history is blocked.
     */
    public ReadOnlyBooleanProperty blocked() {
        return this.blockedWrapper.getReadOnlyProperty();
    }

    /**
     * Gets the progress message of the block.
     *
     * @return the progress message of the block.
     */
    public ReadOnlyStringProperty message() {
        return this.messageWrapper.getReadOnlyProperty();
    }

    /**
     * Schedules an action after a delay.
     */
    @FunctionalInterface
    public interface Scheduler {

        /**
         * Runs an action after the delay, unless cancelled in time.
         *
         * @param delay  the delay to wait before the action runs.
         * @param action the action to schedule.
         * @return the cancellation handle.
         */
        Runnable after(Duration delay, Runnable action);
    }
}
