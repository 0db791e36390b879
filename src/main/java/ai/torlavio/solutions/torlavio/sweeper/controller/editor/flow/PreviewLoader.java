package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.MaskPreview;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Reads a file to preview it.
 */
interface PreviewLoader {

    /**
     * Begins reading {@code file}.
     *
     * @param file       the file to read
     * @param catalogue  the text positions of the document
     * @param onComplete called with the finished preview
     * @param onFailed   called with the cause of a failure
     * @return a handle onto the read, for cancelling it
     */
    Loading load(
            File file, List<TextPosition> catalogue, Consumer<MaskPreview> onComplete, Consumer<Throwable> onFailed);

    /**
     * Completes once reading {@code file} is done.
     */
    CompletableFuture<Void> whenDoneReading(File file);

    /**
     * A read that has been begun.
     */
    interface Loading {

        /**
         * Cancels the read.
         */
        void cancel();

    }

}
