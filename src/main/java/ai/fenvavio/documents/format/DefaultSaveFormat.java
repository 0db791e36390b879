package ai.fenvavio.documents.format;

import ai.fenvavio.documents.internal.masking.MaskedDocumentWriter;
import ai.fenvavio.documents.save.SaveResult;

import java.io.IOException;

/**
 * A format whose save is delegated to {@link MaskedDocumentWriter}.
 */
public interface DefaultSaveFormat extends DocumentFormat {

    /** @see MaskedDocumentWriter */
    @Override
    default SaveResult save(final FormatSave save) throws IOException {
        // Each save builds a fresh writer over the request, so no writer state carries over
        // between saves.
        return new MaskedDocumentWriter(save).save();
    }
}
