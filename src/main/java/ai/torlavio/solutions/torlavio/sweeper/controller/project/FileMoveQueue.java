package ai.torlavio.solutions.torlavio.sweeper.controller.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.ListMove;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFileRecord;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectFileIndex;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * The writing behind the mover buttons, one move at a time. Each request is written on
 * the background executor and only its outcome comes back, on the screen's executor.
 * Requests waiting behind a write that did not move the file or failed are dropped.
 */
@Slf4j
@RequiredArgsConstructor
final class FileMoveQueue {
    /** Writes one move of a file in the project's order. */
    @FunctionalInterface
    interface Writer {
        ProjectFileIndex.MoveOutcome move(String recordId, ListMove move, int steps, Set<String> rowIds);
    }

    /** How one written request ended, handed back on the screen's executor. */
    sealed interface Outcome {
        String recordId();
    }

    /** The file's order changed; {@code order} is the new one. */
    record Moved(String recordId, List<ProjectFileRecord> order) implements Outcome {}

    /** The file is already at the edge of the listing; nothing changed. */
    record AtEdge(String recordId) implements Outcome {}

    /** The write did not move the file; the waiting requests are dropped. */
    record NotMoved(String recordId) implements Outcome {}

    /** The write threw; the waiting requests are dropped. */
    record Failed(String recordId, Throwable cause) implements Outcome {}

    private final Writer writer;
    private final Executor background;
    /** Where {@link Outcome}s are handed back. */
    private final Executor screen;
    private final Consumer<Outcome> onWritten;

    /**
     * waiting and writing are touched only from request and from written on the screen executor;
     * the background task reads only its own Batch.
     */
    private final Deque<Batch> waiting = new ArrayDeque<>();
    private boolean writing;

    /**
     * Queue one button's worth of moves for {@code recordId}. When the last waiting
     * request is for the same file and the same move, the two become one request with
     * a larger count - one write, one repaint for all of them.
     *
     * @param rowIds the row ids of the table as shown when the clicks were taken
     */
    void request(String recordId, ListMove move, int steps, Set<String> rowIds) {
        Batch tail = waiting.peekLast();
        // Only the last waiting request merges. A, B, A stays three requests, but A up 1 followed
        // by A up 2 becomes one A up 3.
        if (tail != null && tail.takes(recordId, move)) {
            waiting.removeLast();
            waiting.addLast(tail.more(steps));
        } else {
            // The row ids are copied when the request is first queued, and merged requests keep
            // that first snapshot.
            waiting.addLast(new Batch(recordId, move, steps, Set.copyOf(rowIds)));
        }
        // While a write is in flight, the next one starts from written, so at most one write runs
        // at a time.
        if (!writing) {
            writeNext();
        }
    }

    /** Writes are pending or in flight. */
    boolean busy() {
        return writing || !waiting.isEmpty();
    }

    /** At least one more request waits to be written. */
    boolean moreToWrite() {
        return !waiting.isEmpty();
    }

    private void writeNext() {
        Batch batch = waiting.pollFirst();
        if (batch == null) {
            return;
        }
        writing = true;
        background.execute(() -> handBack(write(batch)));
    }

    private void handBack(Outcome outcome) {
        try {
            // The outcome goes back through the screen executor, so the queue state is only
            // changed there.
            screen.execute(() -> written(outcome));
        } catch (RuntimeException closingLifecycle) {
            /* The screen is closing; the outcome has nowhere to go. */
            log.warn("How the move of file {} ended could not reach the screen, which is closing.",
                    outcome.recordId(), closingLifecycle);
        }
    }

    private Outcome write(Batch batch) {
        String recordId = batch.recordId();
        try {
            ProjectFileIndex.MoveOutcome result = writer.move(recordId, batch.move(), batch.steps(), batch.rowIds());
            if (result instanceof ProjectFileIndex.MoveOutcome.Moved moved) {
                return new Moved(recordId, moved.records());
            }
            // Blocked means the file is already at the edge; any other non-Moved result counts as
            // not moved.
            return result instanceof ProjectFileIndex.MoveOutcome.Blocked
                    ? new AtEdge(recordId)
                    : new NotMoved(recordId);
        } catch (Throwable writeFailure) {
            /* Anything thrown, Errors included, becomes an outcome; otherwise the queue
               would stay busy for good. */
            return new Failed(recordId, writeFailure);
        }
    }

    private void written(Outcome outcome) {
        /* Cleared before the callback, so it sees whether more is coming. */
        writing = false;
        // AtEdge does not clear the queue, so requests for other files still go ahead.
        if (outcome instanceof NotMoved || outcome instanceof Failed) {
            /* Requests waiting behind a write that did not move the file or failed are dropped. */
            waiting.clear();
        }
        try {
            onWritten.accept(outcome);
        } finally {
            /* The next request is written even when the callback throws. */
            writeNext();
        }
    }

    /** One request for one file; merges with a following request for the same file and move. */
    private record Batch(String recordId, ListMove move, int steps, Set<String> rowIds) {
        boolean takes(String id, ListMove next) {
            return recordId.equals(id) && move == next;
        }

        Batch more(int further) {
            return new Batch(recordId, move, steps + further, rowIds);
        }
    }
}
