package ai.fenvavio.documents.internal.text;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.TextSource;

/**
 * Reads the {@link TextSource} entry a byte-sourced document's model carries in
 * {@link DocumentModel#getTextSource()}.
 */
public final class ByteEncodings {

    private ByteEncodings() {
    }

    /**
     * Returns the model's entry, or throws a masking error when the model has none.
     */
    public static TextSource encodingOf(DocumentModel model) {
        return model.getTextSource()
                .orElseThrow(() -> new MaskingException(
                        "A byte-sourced format's model names no encoding"));
    }

}
