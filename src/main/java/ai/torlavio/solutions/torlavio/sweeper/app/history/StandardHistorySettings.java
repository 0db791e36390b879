/*
 * Answers the settings window's history questions from the current project's configuration and the
 * document archive, and shows its confirmation cards on the given overlay. Caps and archive lists
 * are read afresh from `project.current()` on each call. Archive failures are logged and replaced
 * by an empty list. Every card question builds a new `HistoryCardFlow` that shares this object's
 * entry listing, busy flag and operations.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.history;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.DestructiveConfirmCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.settings.HistorySettingsHost;

import java.util.List;
import java.util.function.BooleanSupplier;

import javafx.beans.property.ReadOnlyBooleanProperty;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The settings window's {@link HistorySettingsHost} in an open project — its answers
 * read from the archive and the project's configuration, its cards dressed in the
 * history's own words.
 */
@RequiredArgsConstructor
@Slf4j
public final class StandardHistorySettings implements HistorySettingsHost {

    private final DocumentArchiveService archive;
    private final DefaultProjectHolder project;
    private final HistoryOperations operations;
    /**
     * The same busy property is returned to the window and handed to every card flow built here.
     */
    private final ReadOnlyBooleanProperty busy;

    @Override
    public int maxEntries() {
        // The current project is looked up on each call, so a change of project needs no new
        // instance.
        return project.current().config().historyMaxEntries();
    }

    @Override
    public long maxBytes() {
        return project.current().config().historyMaxBytes();
    }

    @Override
    public List<ArchiveEntry> entries() {
        try {
            return archive.listArchives(project.current());
        } catch (RuntimeException e) {
            log.error("Could not read the history for the settings window; showing it empty.", e);
            return List.of();
        }
    }

    @Override
    public List<ArchiveEntry> excessUnder(int maxEntries, long maxBytes) {
        try {
            // The proposed caps go to `trimHistory` for the current project. When it fails, the
            // empty list leaves the caller with no entries to ask about.
            return archive.trimHistory(project.current(), maxEntries, maxBytes);
        } catch (RuntimeException e) {
            log.error("Could not tell what the new caps would drop from the history; asking about nothing.", e);
            return List.of();
        }
    }

    @Override
    public ReadOnlyBooleanProperty busyProperty() {
        return busy;
    }

    @Override
    public void saveCaps(int maxEntries, long maxBytes) {
        project.saveCaps(maxEntries, maxBytes);
    }

    @Override
    public void trimToCaps() {
        operations.trimToCaps();
    }

    @Override
    public void askClear(ModalOverlay overlay) {
        cards(overlay).askClear(overlay::hide);
    }

    @Override
    public void askShowAll(ModalOverlay overlay) {
        cards(overlay).showAll(null);
    }

    private HistoryCardFlow cards(ModalOverlay overlay) {
        // The flow reads entries through `this::entries`, so archive errors inside it also end as
        // an empty list. The last argument is a no-op callback.
        return new HistoryCardFlow(this::entries, overlay, busy, operations, () -> { });
    }

    @Override
    public void askSwitchOff(ModalOverlay overlay, List<ArchiveEntry> entries,
                             Runnable keepAndSwitch, BooleanSupplier clearAndSwitch) {
        new SwitchOffQuestion(overlay, cards(overlay)).ask(entries, keepAndSwitch, clearAndSwitch);
    }

    @Override
    public void askNewCaps(ModalOverlay overlay, List<ArchiveEntry> excess, Runnable onConfirmed) {
        // Confirming runs `onConfirmed` wrapped by `overlay.hidingFirst`; cancelling only hides
        // the overlay.
        overlay.show(DestructiveConfirmCardController.load(HistoryCards.newCaps(excess),
            overlay.hidingFirst(onConfirmed), overlay::hide));
    }
}
