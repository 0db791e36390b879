package ai.fenvavio.documents.internal.docx.shared;

import ai.fenvavio.documents.format.handler.StateKey;

/// State keys shared by the DOCX handlers.
public final class LinkKeys {

    /// Marks that a link was removed from the document.
    public static final StateKey<Boolean> linkRemovedKey = StateKey.of("docx:link-removed");

    /**
     * The class holds constants only and is never instantiated.
     */
    private LinkKeys() {
    }
}
