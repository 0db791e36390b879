package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentActivity;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PageProgress;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.ErrorMessages;

import java.io.File;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files the decisions of a saved document in the history, under a veil over the editor, and
 * reports the outcome.
 *
 * <ol>
 *   <li>{@link #capture} takes the decisions of the document, if archiving is enabled.</li>
 *   <li>{@link Capture#file} files them, or reports why they could not be taken or filed.</li>
 * </ol>
 */
@RequiredArgsConstructor
public final class HistoryArchiving {

    public interface Feedback {
        void saved(String line);

        /** The document was filed in the history. */
        void filed(String line);

        void failed(String title, String detail);
    }

    private static final Logger log = LoggerFactory.getLogger(HistoryArchiving.class);

    private static final String ERROR_HEADING = "Dokument nie trafił do historii";

    private final DocumentEditorModel editorState;

    private final Supplier<DocumentArchiver> archiver;

    /** Run before the decisions are captured. */
    private final Runnable beforeCapture;
    private final Feedback feedback;

    /**
     * Takes the decisions of {@code sourceFile} for the history when archiving is enabled. A
     * failure is kept in the capture and reported when it is filed.
     */
    public Capture capture(File sourceFile, DocumentEntity entity) {
        // With archiving off, or no archiver to get, the capture is empty and filing it does
        // nothing.
        DocumentArchiver probe = editorState.isEnabled() ? archiver.get() : null;
        if (probe == null) return new Capture(sourceFile, null, null);
        try {
            // beforeCapture runs only when there is an archiver, and its exceptions are kept as a
            // capture failure like the archiver's own.
            beforeCapture.run();
            var job = probe.capture(sourceFile, entity);
            return new Capture(sourceFile, job, null);
        } catch (RuntimeException e) {
            log.error("Could not take the decisions of {} for the history.", sourceFile.getName(), e);
            return new Capture(sourceFile, null, e);
        }
    }

    /** Puts the editor under the archiving veil while the document is filed. */
    void raiseVeil(final File file) {
        editorState.setHistoryBlocked(true);
        // Approval is cleared while the document is being filed.
        editorState.setApproved(false);
        editorState.startExternalActivityWithDetail(
                DocumentActivity.ARCHIVING, new PageProgress(file.getName(), 0, 0));
    }

    /** Lifts the veil on every outcome of a filing. */
    void liftVeil() {
        editorState.startExternalActivity(DocumentActivity.IDLE);
        editorState.setHistoryBlocked(false);
    }

    private static String reasonPart(final Throwable reason) {
        if (ErrorMessages.isOutOfMemory(reason)) {
            return ": zabrakło pamięci komputera. Zamknij inne programy albo podziel dokument na"
                    + " mniejsze pliki i spróbuj ponownie.";
        }
        final String text = reasonText(reason);
        if (text.isEmpty()) return ".";
        // A trailing dot is trimmed so the sentence ends with exactly one, e.g. "disk full."
        // becomes ": disk full.".
        return ": " + (text.endsWith(".") ? text.substring(0, text.length() - 1) : text) + ".";
    }

    private static String reasonText(final Throwable reason) {
        if (reason instanceof FileSystemException failure) {
            // The other file of a two-file operation is named in preference to the first.
            final String file = nameOf(failure.getOtherFile() != null
                    ? failure.getOtherFile()
                    : failure.getFile());
            final String why = failure.getReason() == null
                    ? ""
                    : failure.getReason().strip();
            if (failure instanceof AccessDeniedException) return "brak dostępu do pliku " + file;
            if (failure instanceof NoSuchFileException) return "nie znaleziono pliku " + file;
            // An access or missing-file failure shows only its fixed text, and the reason is used
            // only for other file-system failures.
            return why.isEmpty() ? file : file + ": " + why;
        }
        return reason == null || reason.getMessage() == null ? "" : reason.getMessage().strip();
    }

    /** Just the file name of a path. */
    private static String nameOf(final String path) {
        if (path == null || path.isBlank()) return "";
        final Path fileName = Path.of(path).getFileName();
        // A root path has no file name, so the path itself is shown.
        return fileName == null ? path : fileName.toString();
    }

    private static String failureText(
            String document, final Throwable reason, final String written) {
        final StringBuilder text = new StringBuilder("Nie udało się zapisać dokumentu ")
                .append(document)
                .append(" w historii")
                .append(reasonPart(reason));
        // written, when given, adds a sentence that the output file itself was written.
        if (written != null) text.append(" Plik ").append(written).append(" został zapisany.");
        return text.toString();
    }

    /**
     * Decisions taken for the history, or the failure that kept them from being taken, to be
     * filed once the save is done.
     */
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public final class Capture {

        private final File document;
        private final DocumentArchiver.ArchiveJob job;
        private final RuntimeException captureFailure;

        /**
         * Reports the save, then files the capture. {@code endSave} runs at once when there is
         * nothing to file.
         */
        void finishSave(final String followed, final String written, final Runnable endSave) {
            editorState.setSelected(false);
            feedback.saved(followed);
            // endSave runs here only when there was nothing to file; when a filing starts, it is
            // the caller's task to end the save after that.
            if (!file(written)) endSave.run();
        }

        public boolean file(final String written) {
            return file(written, () -> {});
        }

        /**
         * Files the captured decisions in the history and reports the outcome. Returns whether there
         * was anything to file.
         */
        public boolean file(final String written, final Runnable after) {
            // An empty capture neither raises the veil nor reports anything.
            if (job == null && captureFailure == null) return false;
            raiseVeil(document);
            if (captureFailure != null) {
                // A capture failure is reported at filing time, under the veil that failed then
                // lifts.
                failed(captureFailure, written);
                return true;
            }
            try {
                job.file(() -> filed(after), reason -> failed(reason, written));
            } catch (RuntimeException e) {
                log.error("Could not start filing {} in the history.", document.getName(), e);
                failed(e, written);
            }
            return true;
        }

        private void filed(final Runnable after) {
            editorState.setSelected(false);
            liftVeil();
            feedback.filed("Zapisano w historii: " + document.getName());
            // after runs only on a successful filing, never after a failure.
            after.run();
        }

        private void failed(final Throwable reason, final String written) {
            liftVeil();
            feedback.failed(
                    ERROR_HEADING, failureText(document.getName(), reason, written));
        }
    }
}
