package ai.torlavio.solutions.torlavio.sweeper.app.history;

import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.DocumentArchiver;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.ReviewSession;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.ArchiveListing;
import ai.torlavio.solutions.torlavio.sweeper.service.archive.DocumentArchiveService;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.history.HistoryLabels;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Runs history archiving and removals on a background queue.
 * <p>
 * Archiving reports its outcome through the callbacks on {@code ui}; every removal reports through
 * the {@link HistoryFeedback}: its message when the work was done, the failure message when it
 * was not.
 */
@Slf4j
@RequiredArgsConstructor
public final class HistoryOperations implements HistoryRemovals, DocumentArchiver {

    static final String CLEARING = "Czyszczenie historii…";
    static final String CLEARED = "Wyczyszczono historię";
    static final String CLEAR_FAILED = "Nie udało się usunąć całej historii — część plików jest zajęta przez inny " +
            "program. Spróbuj ponownie.";

    static final String TRIMMING = "Usuwanie najstarszych dokumentów z historii…";
    static final String TRIM_FAILED = "Nie udało się usunąć najstarszych dokumentów z historii — część plików jest " +
            "zajęta przez inny program. Spróbuj ponownie.";

    private final DocumentArchiveService archive;
    private final Supplier<ProjectEntity> project;

    /** The background executor the work runs on. */
    private final Executor queue;

    /**
     * The executor the archiving callbacks run on.
     */
    private final Executor ui;

    private final HistoryFeedback feedback;

    /** Tracks whether the open document's entry left the history. */
    private final OpenDocumentHistoryTracker tracker;

    /**
     * Told which entries a removal drops, so a pending reopen of one of them is forgotten.
     */
    private final ReopenGuard reopenGuard;

    private final AtomicBoolean removing = new AtomicBoolean();

    /**
     * Whether a removal is running.
     */
    public boolean isRemoving() {
        return removing.get();
    }

    /**
     * Builds the review session now; the returned job archives it on the queue and reports the
     * outcome on {@code ui}.
     */
    @Override
    public ArchiveJob capture(File original, DocumentEntity entity) {
        // The session is built on the caller's thread before queuing, so it holds the decisions as
        // they are at capture time, not when the queue gets to it.
        ReviewSession session = archive.newSession(project.get(), original.toPath(), entity);
        return (filed, failed) -> fileInBackground(original, session, filed, failed);
    }

    private void fileInBackground(
            File original,
            ReviewSession decisions,
            Runnable filed,
            Consumer<Throwable> failed
    ) {
        // A queue that refuses the work is reported like a failed archiving.
        try {
            // A RejectedExecutionException from execute is caught below; anything thrown inside
            // the task runs on the queue thread and is handled there.
            queue.execute(() -> {
                try {
                    var entry = archive.archiveSession(project.get(), original.toPath(), decisions);

                    // The entry id is recorded only after archiving succeeds, so a later removal
                    // of that id can mark the open document as gone.
                    tracker.inHistory(original, entry.fileId());
                } catch (Exception e) {
                    log.error("Could not archive {}; the saved file itself is fine.", original.getName(), e);

                    reportFailure(e, failed);
                    return;
                } catch (Error e) {
                    log.error("Could not archive {}; the saved file itself is fine.", original.getName(), e);

                    // Report the failure, then rethrow: an Error must not be swallowed.
                    reportFailure(e, failed);

                    throw e;
                }

                // Runs only on success; both catch paths either return or rethrow first, so filed
                // and failed are never both called.
                ui.execute(filed);
            });
        } catch (RejectedExecutionException e) {
            log.error("Could not queue {} for the history; the saved file itself is fine.", original.getName(), e);

            reportFailure(e, failed);
        }
    }

    private void reportFailure(Throwable reason, Consumer<Throwable> failed) {
        ui.execute(() -> failed.accept(reason));
    }

    @Override
    public void clear() {
        removal(
                CLEARING,
                fileId -> true,
                () -> archive.clearHistory(project.get()),
                result -> CLEARED,
                CLEAR_FAILED
        );
    }

    @Override
    public void remove(ArchiveEntry entry) {
        removal(
                removing(entry),
                fileId -> fileId.equals(entry.fileId()),
                () -> archive.removeArchive(project.get(), entry.fileId()),
                result -> result.entries().isEmpty() ? null : removed(entry),
                removeFailed(entry)
        );
    }

    static String removing(ArchiveEntry entry) {
        return "Usuwanie z historii: " + entry.fileName() + "…";
    }

    static String removed(ArchiveEntry entry) {
        return "Usunięto z historii: " + entry.fileName();
    }

    static String removeFailed(ArchiveEntry entry) {
        return "Nie udało się usunąć dokumentu " + entry.fileName() + " z historii — plik jest zajęty przez inny " +
                "program. Spróbuj ponownie.";
    }

    /**
     * Removes the entries beyond the caps of the current project settings.
     */
    public void trimToCaps() {
        removal(
                TRIMMING,
                goingUnderCaps(),
                () -> archive.pruneHistory(project.get()),
                result -> result.entries().isEmpty() ? null : "Usunięto z historii " +
                        HistoryLabels.countOldest(result.entries().size()),
                TRIM_FAILED
        );
    }

    /**
     * Which file ids the caps would drop, asked before the removal runs. If that cannot be told,
     * none is taken as going.
     */
    private Predicate<String> goingUnderCaps() {
        try {
            var entity = project.get();

            // The set is computed from the current caps before pruning starts; pruneHistory
            // decides on its own, so the two may differ if settings change in between.
            Set<String> goes = archive.trimHistory(
                            entity,
                            entity.config().historyMaxEntries(),
                            entity.config().historyMaxBytes()).stream()
                    .map(ArchiveEntry::fileId)
                    .collect(Collectors.toSet());
            return goes::contains;
        } catch (RuntimeException e) {
            log.warn("Could not tell which documents the caps would drop; no unpacking is dropped " +
                    "on their account.", e);

            // Matching nothing keeps every pending reopen; a reopen of a pruned entry is then left
            // to ReopenCheck.
            return fileId -> false;
        }
    }

    private void removal(
            String working,
            Predicate<String> goes,
            Supplier<ArchiveListing> work,
            Function<ArchiveListing, String> doneMessage,
            String failedMessage
    ) {
        // Only one removal runs at a time; a request while one is running is ignored.
        if (!removing.compareAndSet(false, true)) {
            log.info("A removal from the history is already running; ignoring the second one.");
            return;
        }

        // Forget a pending reopen whose entry is about to go.
        reopenGuard.dropIf(goes);

        feedback.working(working);
        // execute can throw a RejectedExecutionException here, which is not caught; removing then
        // stays true and later removals are ignored.
        queue.execute(() -> {
            try {
                var result = work.get();

                // Removed ids are passed to the tracker before reporting, whether or not every
                // file went.
                tracker.entriesRemoved(result.fileIds());

                // The flag is cleared before reporting, so a new removal can start as soon as the
                // outcome shows.
                removing.set(false);

                report(result, doneMessage.apply(result), failedMessage);
            } catch (RuntimeException e) {
                // A removal that throws is reported as failed.
                log.error("Removing from the history failed.", e);

                removing.set(false);
                feedback.failed(failedMessage);
            }
        });
    }

    private void report(ArchiveListing result, String doneMessage, String failedMessage) {
        // Leftover paths mean some files could not be deleted; that is a failure even though work
        // returned normally.
        if (!result.hasNoOrphans()) {
            feedback.failed(failedMessage);
        } else if (doneMessage == null) {
            feedback.idle();
        } else {
            feedback.done(doneMessage);
        }
    }
}
