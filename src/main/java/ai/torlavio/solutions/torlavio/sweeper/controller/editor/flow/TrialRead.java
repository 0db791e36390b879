package ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentLoadException;
import ai.torlavio.solutions.torlavio.sweeper.service.document.DocumentLoader;
import ai.torlavio.solutions.torlavio.sweeper.service.document.LoadedDocument;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.ErrorMessages;
import ai.fenvavio.documents.model.ModelOption;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Reads a file the way opening it would, to learn what opening it would amount to.
 */
final class TrialRead {

    /**
     * What reading the file gave.
     */
    sealed interface Outcome {

        /**
         * The file was read.
         *
         * @param document what was read
         */
        record Read(LoadedDocument document) implements Outcome {
        }

        /**
         * The file was read and holds changes the user is to be asked about.
         *
         * @param accepted what was read
         */
        record ChangesToAccept(LoadedDocument accepted) implements Outcome {
        }

        /**
         * The file was refused by the loader.
         */
        record Refused(DocumentLoadException reason) implements Outcome {
        }

        /**
         * Reading the file failed.
         */
        record Failed(Throwable cause) implements Outcome {
        }

    }

    private TrialRead() {
    }

    /**
     * Reads the file as opening it would.
     *
     * @param loader      the loader the document would be opened with
     * @param file        the file to read
     * @param decisions   the document's entity
     * @param readOptions the options the file is read with
     */
    static Outcome of(DocumentLoader loader, File file,
                                 DocumentEntity decisions, Set<ModelOption> readOptions) {
        try {
            // Failures from the read and from the change check are sorted into the outcomes below;
            // nothing thrown here leaves this method.
            LoadedDocument document = DocumentOpenFlow.readFor(loader, file, decisions, readOptions);
            return DocumentOpenFlow.asksAboutChanges(document, readOptions, decisions)
                    ? new Outcome.ChangesToAccept(document) : new Outcome.Read(document);
        } catch (DocumentLoadException e) {
            return ofRefusal(e);
        } catch (IOException | RuntimeException | Error e) {
            return new Outcome.Failed(e);
        }
    }

    /**
     * A refusal caused by a file error counts as a failure.
     */
    private static Outcome ofRefusal(DocumentLoadException refused) {
        // A refusal that is a file error becomes a Failed outcome instead of Refused.
        return ErrorMessages.isFileError(refused) ? new Outcome.Failed(refused) : new Outcome.Refused(refused);
    }

}
