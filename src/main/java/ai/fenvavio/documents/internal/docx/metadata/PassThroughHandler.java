/*
 * A handler that adds nothing while reading and hands change building to XmlChanges on save;
 * RsidRemoval shares one instance across its settings, styles and data-binding registrations.
 */
package ai.fenvavio.documents.internal.docx.metadata;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.internal.docx.util.XmlChanges;

/**
 * Matches every element it is registered for; the change on save comes from {@link XmlChanges}.
 */
final class PassThroughHandler implements ElementHandler {

    @Override
    public boolean matches(ElementInfo element) {
        return true;
    }

    @Override
    public void apply(ElementInfo element, ConversionContext context) {
    }

    @Override
    public XmlChange buildChange(ElementInfo element, SaveContext save) {
        return XmlChanges.forContext(save);
    }
}
