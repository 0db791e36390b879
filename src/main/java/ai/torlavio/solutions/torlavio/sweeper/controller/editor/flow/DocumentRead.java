package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.service.document.LoadedDocument;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

/**
 * One worker's read of a file.
 * The worker hands its result over and ends on its own, so the read has to release the file in either order.
 */
@Slf4j
final class DocumentRead {

    private final File file;

    /** Completes once no close can still reach the file. */
    private final CompletableFuture<Void> released = new CompletableFuture<>();

    // Set once the read is given up; a document returned after that is closed at once.
    private boolean abandoned;

    /**
     * What the worker returned and no one has claimed yet.
     */
    private LoadedDocument returned;

    DocumentRead(File file) {
        this.file = file;
    }

    /** @return the guarantee of this read — completes once no close can still reach the file */
    CompletableFuture<Void> released() {
        return released;
    }

    /**
     * Records what the worker produced, or closes it when the read has already been abandoned,
     * so a read no one waits for does not leak its file.
     */
    void returned(LoadedDocument document) {
        // The close happens outside the lock, so a slow close does not block claim or abandon.
        synchronized (this) {
            if (!abandoned) {
                returned = document;
                return;
            }
        }
        close(document);
    }

    /** Records the worker's exit in case the read failed instead, so no one waits on a read that will not return. */
    synchronized void workerEnded() {
        // After a successful return, released waits for a claim or abandon instead, as the
        // document still holds the file.
        if (returned == null) {
            released.complete(null);
        }
    }

    /**
     * @return the produced document — null after abandon, or when no read has returned yet; the caller
     * decides which of the two is an error. A successful claim releases whoever waits on the read.
     */
    synchronized LoadedDocument claim() {
        // Released is left alone here: abandon already closed, or a later return will close,
        // whatever was read.
        if (abandoned) {
            return null;
        }
        LoadedDocument claimed = returned;
        returned = null;
        // Completed even when nothing was returned yet, so a claim made too early also stops
        // anyone waiting on the read.
        released.complete(null);
        return claimed;
    }

    /**
     * Gives the read up. Closes a document already in hand; a later {@link #returned(LoadedDocument)}
     * closes instead of storing one.
     */
    void abandon() {
        LoadedDocument held;
        synchronized (this) {
            if (abandoned) {
                return;
            }
            abandoned = true;
            held = returned;
            // Cleared under the lock, so a concurrent claim cannot take a document that is being
            // closed here.
            returned = null;
        }
        // With nothing in hand, released completes later, when a returned document is closed or
        // workerEnded runs.
        if (held != null) {
            close(held);
        }
    }

    private void close(LoadedDocument document) {
        try {
            document.close();
            log.info("Closed {}, which the editor stopped waiting for.", file.getName());
        } catch (IOException | RuntimeException e) {
            log.warn("Could not close {}, which the editor stopped waiting for.", file.getName(), e);
        } finally {
            // Success and failure alike release the file.
            released.complete(null);
        }
    }
}
