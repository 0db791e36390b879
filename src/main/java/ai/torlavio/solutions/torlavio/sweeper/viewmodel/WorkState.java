package ai.torlavio.solutions.torlavio.sweeper.viewmodel;

import java.util.EnumSet;
import java.util.Set;

/// Whether the user has pending work that leaving the current screen would lose.
public sealed interface WorkState {

    /// Nothing is pending.
    record Idle() implements WorkState {}

    /// Work at stake; the set names what it is.
    record Busy(Set<PendingWork> pending) implements WorkState {

        /**
         * A Busy state always names at least one kind of work; empty work must be Idle.
         */
        public Busy {
            if (pending == null || pending.isEmpty()) {
                throw new IllegalArgumentException("Work at stake must name what it is");
            }

            // The set is copied so later changes to the caller's set cannot alter the state.
            pending = Set.copyOf(pending);
        }
    }

    /// State for the shell: a working engine, an unsaved review and a running review save.
    static WorkState forPhase(final SchedulerPhase phase, final boolean unsavedReview, final RunningReviewSave save) {
        if (phase == null) {
            throw new IllegalArgumentException("The shell always has an engine phase; use forEditor for the editor");
        }

        if (save == null) {
            throw new IllegalArgumentException("Say NONE when no review save is running");
        }

        // EnumSet keeps the pending work in declaration order of PendingWork.
        final Set<PendingWork> pending = EnumSet.noneOf(PendingWork.class);

        if (isEngineActive(phase)) {
            pending.add(PendingWork.ENGINE_WORKING);
        }

        if (unsavedReview) {
            pending.add(PendingWork.UNSAVED_REVIEW);
        }

        switch (save) {
            case STOPPABLE -> pending.add(PendingWork.REVIEW_SAVE_STOPPABLE);

            case UNSTOPPABLE -> pending.add(PendingWork.REVIEW_SAVE_UNSTOPPABLE);

            // Any other save value, such as NONE, adds no work.
            default -> {
            }
        }

        // The same inputs with nothing pending yield Idle, so Busy is never built empty.
        return pending.isEmpty() ? new Idle() : new Busy(pending);
    }

    /// State for the editor: an unsaved document, an open document that left history, and archiving to history.
    static WorkState forDocument(final boolean unsavedDocument, final boolean openDocumentLeftHistory,
                                 final boolean archivingToHistory) {
        final Set<PendingWork> pending = EnumSet.noneOf(PendingWork.class);

        if (unsavedDocument) {
            pending.add(PendingWork.UNSAVED_DOCUMENT);
        }

        if (openDocumentLeftHistory) {
            pending.add(PendingWork.OPEN_DOCUMENT_LEFT_HISTORY);
        }

        if (archivingToHistory) {
            pending.add(PendingWork.ARCHIVING_TO_HISTORY);
        }

        return pending.isEmpty() ? new Idle() : new Busy(pending);
    }

    /// Adds the given work to whatever the current state already holds.
    static WorkState withWork(final WorkState current, final PendingWork work) {
        // The new work is kept even when the current state is Idle, so the result is always Busy.
        final Set<PendingWork> pending = EnumSet.of(work);

        if (current instanceof Busy busy) {
            pending.addAll(busy.pending());
        }

        return new Busy(pending);
    }

    // Every phase other than STOPPED counts as the engine working.
    private static boolean isEngineActive(final SchedulerPhase phase) {
        return phase != SchedulerPhase.STOPPED;
    }
}
