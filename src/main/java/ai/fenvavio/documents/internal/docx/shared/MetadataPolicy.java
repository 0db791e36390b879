package ai.fenvavio.documents.internal.docx.shared;

import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.save.MetadataChoice;

/// The change made to a document's metadata parts on saving.
public final class MetadataPolicy {

    private MetadataPolicy() {
    }

    /// The change for the metadata parts: a new one when the metadata is to be removed,
    /// otherwise the shared empty change.
    public static XmlChange policyFor(SaveContext context) {
        // Only REMOVE produces a change object, a fresh one on each call. Every other choice
        // returns the shared XmlChange.EMPTY.
        return context.metadata() == MetadataChoice.REMOVE ? new XmlChange.KeepChange() : XmlChange.EMPTY;
    }
}
