/*
 * Carries one export job: the source file, the document to export, an optional sink for
 * user-visible messages and an optional listener for write failures. Both optional parts may be
 * null, and the helper methods then do nothing.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

public record ExportRequest(File file, DocumentEntity entity, Consumer<String> logSink,
                            FailureListener failureListener) {

    public ExportRequest(File file, DocumentEntity entity, Consumer<String> logSink) {
        // With this constructor no failure listener is set, so reportFailure becomes a no-op.
        this(file, entity, logSink, null);
    }

    public void log(String message) {
        if (logSink != null) {
            logSink.accept(message);
        }
    }

    public void reportFailure(File target, IOException cause) {
        if (failureListener != null) {
            failureListener.notWritten(target, cause);
        }
    }

    @FunctionalInterface
    public interface FailureListener {

        /**
         * Called with the file that could not be written and the I/O error that caused it.
         */
        void notWritten(File target, IOException cause);
    }
}
