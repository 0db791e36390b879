package ai.torlavio.solutions.torlavio.sweeper.app.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.DestructiveConfirmCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.HistoryListCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.scene.Parent;

import lombok.extern.slf4j.Slf4j;

/**
 * Drives the history cards: the list card, the clear-all confirmation and the per-entry
 * removal confirmation, with the transitions between them.
 */
@Slf4j
public final class HistoryCardFlow {

    private final Supplier<List<ArchiveEntry>> entries;
    private final ModalOverlay overlay;
    private final ReadOnlyBooleanProperty busy;
    private final HistoryRemovals removals;
    private final Runnable onReadFailed;
    private final ConfirmationCard confirmationCard;

    /**
     * @param entries       read when a card shows; a failure there is logged, answered with
     *                      {@code onReadFailed} and leaves the overlay down
     * @param onReadFailed  run when reading the entries fails
     */
    public HistoryCardFlow(Supplier<List<ArchiveEntry>> entries,
                           ModalOverlay overlay,
                           ReadOnlyBooleanProperty busy,
                           HistoryRemovals removals,
                           Runnable onReadFailed) {
        this(entries, overlay, busy, removals, onReadFailed, DestructiveConfirmCardController::load);
    }

    /**
     * Package-private so the confirmation card loader can be swapped without JavaFX loading.
     */
    HistoryCardFlow(Supplier<List<ArchiveEntry>> entries,
                    ModalOverlay overlay,
                    ReadOnlyBooleanProperty busy,
                    HistoryRemovals removals,
                    Runnable onReadFailed,
                    ConfirmationCard confirmationCard) {
        this.entries = entries;
        this.overlay = overlay;
        this.busy = busy;
        this.removals = removals;
        this.onReadFailed = onReadFailed;
        this.confirmationCard = confirmationCard;
    }

    /**
     * Shows the list of everything kept; picking an entry hides the overlay and hands the entry to
     * {@code open}, deleting from it leads to the matching confirmation card, and cancelling that
     * card returns to this list.
     *
     * @param open what opening a picked entry does; {@code null} offers no open action
     */
    public void showAll(Consumer<ArchiveEntry> open) {
        // Entries are read fresh on every show, so returning from a confirmation card lists what
        // is kept now; a failed read leaves the overlay as it was.
        read().ifPresent(all -> overlay.show(HistoryListCardController.load(
                all,
                busy,
                new HistoryListCardController.Actions(
                        open == null ? null : entry -> {
                            // The overlay hides before the entry is opened, so whatever open shows
                            // is not covered by the list card.
                            overlay.hide();
                            open.accept(entry);
                        },
                        entry -> askRemove(entry, open),
                        () -> askClear(() -> showAll(open)),
                        overlay::hide))));
    }

    /**
     * Confirms clearing the whole history; on confirmation the overlay hides first and the
     * history is cleared.
     *
     * @param onCancel run when the card is cancelled
     */
    public void askClear(Runnable onCancel) {
        askClear(onCancel, () -> true);
    }

    /**
     * As {@link #askClear(Runnable)}, but clears only when {@code onConfirmed} returns
     * {@code true}.
     */
    public void askClear(Runnable onCancel, BooleanSupplier onConfirmed) {
        read().ifPresent(all -> overlay.show(confirmationCard.load(
                HistoryCards.clear(all),
                overlay.hidingFirst(() -> {
                    // onConfirmed is asked only after the user confirms; false closes the card
                    // without clearing.
                    if (onConfirmed.getAsBoolean()) {
                        removals.clear();
                    }
                }),
                onCancel)));
    }

    private void askRemove(ArchiveEntry entry, Consumer<ArchiveEntry> open) {
        // Removing one entry needs no re-read, since the card names the entry already in hand;
        // cancelling returns to a freshly read list.
        overlay.show(confirmationCard.load(
                HistoryCards.removeOne(entry),
                overlay.hidingFirst(() -> removals.remove(entry)),
                () -> showAll(open)));
    }

    private Optional<List<ArchiveEntry>> read() {
        try {
            return Optional.of(entries.get());
        } catch (RuntimeException e) {
            log.error("Could not read the history to show it.", e);
            onReadFailed.run();
            return Optional.empty();
        }
    }

    /**
     * Loads a history confirmation card; by default {@link DestructiveConfirmCardController#load}.
     */
    @FunctionalInterface
    interface ConfirmationCard {
        Parent load(DestructiveConfirmCardController.Content content, Runnable onConfirm, Runnable onCancel);
    }
}
