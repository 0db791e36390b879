package ai.torlavio.solutions.torlavio.sweeper.service.document;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import java.io.Closeable;
import java.io.IOException;

/** An opened document; closing it releases what it holds. */
public interface LoadedDocument extends Closeable {

    DocumentType documentType();

    /**
     * Implementations that hold nothing open may leave this empty, as TextDocument does.
     */
    @Override
    void close() throws IOException;
}
