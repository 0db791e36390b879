package ai.fenvavio.documents.internal.docx.support;

import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.internal.docx.util.XmlChanges;

/// The change an external relationship gets on saving.
public final class ExternalTargets {

    private ExternalTargets() {
    }

    /// An attached template is metadata: its settings entry leaves with the metadata, so its
    /// relationship goes with it. Every other external target is still referenced by kept content
    /// (a link, a linked picture) and stays.
    public static XmlChange change(ElementInfo relationship, SaveContext context) {
        // Under any choice other than REMOVE, forContext leaves the template relationship too, so
        // it follows its settings entry either way.
        return PackageRelationships.isAttachedTemplate(relationship) ? XmlChanges.forContext(context) : XmlChange.EMPTY;
    }
}
