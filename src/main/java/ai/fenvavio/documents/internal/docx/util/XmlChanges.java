package ai.fenvavio.documents.internal.docx.util;

import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.save.MetadataChoice;

/// The change a metadata element gets on saving.
public final class XmlChanges {

    private XmlChanges() {
    }

    /// Under [MetadataChoice#REMOVE] the element goes whole, its children with it; otherwise it
    /// is left as it is.
    public static XmlChange forContext(SaveContext context) {
        // The comparison uses ==, so a null choice also leaves the element as it is.
        return context.metadata() == MetadataChoice.REMOVE ? new XmlChange.DropChange() : XmlChange.EMPTY;
    }
}
