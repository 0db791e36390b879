package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.formats.DocumentFormats;
import ai.fenvavio.documents.model.DocumentModel;

/**
 * Builds the {@link ViewLayout} a document is shown in: a txt in a {@link ScrollView},
 * every other format through {@link DocumentLayout}.
 */
public final class DocumentViewFactory {

    private static final String formatId = DocumentFormats.txtFormat().formatName();

    private DocumentViewFactory() {
    }

    public static ViewLayout create(final DocumentModel model) {
        // Only the exact txt format id picks the scroll view; every other id is laid out.
        return formatId.equals(model.getInfo().format())
                ? new ScrollView(model)
                : DocumentLayout.create(model);
    }
}
