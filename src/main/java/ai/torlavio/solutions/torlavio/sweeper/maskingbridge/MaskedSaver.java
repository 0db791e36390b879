package ai.torlavio.solutions.torlavio.sweeper.maskingbridge;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import ai.fenvavio.documents.DocumentFacade;
import ai.fenvavio.documents.save.SaveRequest;
import ai.fenvavio.documents.save.SaveResult;

/**
 * Saves masked documents when the licence allows it. A save headed for the requested
 * target is first written into a session folder and then copied through the target's
 * stream; a save to any other path is written there directly.
 */
@Slf4j
@RequiredArgsConstructor
public final class MaskedSaver {

    private final DocumentFacade documents;
    private final SaveTarget target;
    private final SaveFolders folders;
    private final BooleanSupplier licensed;

    /**
     * Saves the masked document if the licence in force now allows it.
     *
     * @param request what to save, and the user's metadata choice
     * @return the save's outcome
     * @throws IOException if writing or copying the masked file fails
     */
    public SaveOutcome save(final SaveRequest request) throws IOException {
        // The licence is asked at each save, not once at construction, so a change of licence
        // takes effect on the next save.
        if (!licensed.getAsBoolean()) {
            log.warn("Not saved: this licence may not save a format the library writes without the Demo mark.");
            return new SaveOutcome.Declined();
        }
        final SaveSession session = new SaveSession(request);
        // The boolean writeTo returns is not used; the outcome comes from the result the session
        // recorded.
        target.writeTo(request.target(), session);
        // toOutcome switches on the recorded result, so writeTo must have called attempt at least
        // once before this.
        return session.toOutcome();
    }

    /**
     * One save from its asking to its outcome; remembers the result of the last write.
     */
    private final class SaveSession implements SaveTarget.PathAction {

        private final SaveRequest request;
        private SaveResult result;

        private SaveSession(final SaveRequest request) {
            this.request = request;
        }

        @Override
        public boolean attempt(final Path reachablePath) throws IOException {
            // Only the requested target goes through a session folder and the target's stream; any
            // other path the target hands over is written directly.
            result = request.target().equals(reachablePath)
                    ? saveViaFolder()
                    : saveTo(reachablePath);
            return result instanceof SaveResult.Completed;
        }

        /**
         * Writes the file into a fresh session folder and, if that succeeded, copies it
         * through the target's stream. The folder's lock is held until the copy is done.
         */
        private SaveResult saveViaFolder() throws IOException {
            try (SaveFolders.FolderLease lease = folders.openSession()) {
                // The document is saved into the session folder first, so the destination's stream
                // is opened only once a complete masked file exists.
                final SaveResult produced = saveTo(lease.maskedFile());
                if (produced instanceof SaveResult.Completed) {
                    try (OutputStream destination = target.openStream(request.target())) {
                        Files.copy(lease.maskedFile(), destination);
                    }
                }
                // A failed save is returned without opening the destination stream, so nothing is
                // written to the destination.
                return produced;
            }
        }

        /**
         * Saves the request's document, with the request's choices, at the given path.
         */
        private SaveResult saveTo(final Path writable) throws IOException {
            // A new request is built so every choice is kept from the caller's request and only
            // the path is replaced.
            return documents.saveDocument(new SaveRequest(
                    request.model(), request.source(), request.plan(),
                    request.metadata(), writable, request.cancel()));
        }

        private SaveOutcome toOutcome() {
            return switch (result) {
                case SaveResult.Completed completed -> new SaveOutcome.Saved(completed.silentExits());
                case SaveResult.Failed failed -> {
                    log.info("Not saved: {}.", failed.reason());
                    yield new SaveOutcome.Refused(failed.reason());
                }
            };
        }
    }
}
