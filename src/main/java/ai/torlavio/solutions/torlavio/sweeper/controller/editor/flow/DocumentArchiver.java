package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;

import java.io.File;
import java.util.function.Consumer;

/**
 * Archives the source of a masked save.
 */
public interface DocumentArchiver {

    /**
     * Captures what is to be archived, and leaves the filing to
     * {@link ArchiveJob#file(java.lang.Runnable, java.util.function.Consumer)}.
     *
     * @return the job that files the captured source
     */
    ArchiveJob capture(File source, DocumentEntity entity);

    /** Files a captured source. */
    interface ArchiveJob {

        /**
         * Files the captured source; {@code onArchived} runs when it is done and {@code onFailure} receives what went wrong.
         */
        void file(Runnable onArchived, Consumer<Throwable> onFailure);
    }
}
