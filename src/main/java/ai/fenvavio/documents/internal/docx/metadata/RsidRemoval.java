/*
 * RsidRemoval.register wires the metadata handling of a Word package into a format builder. It
 * sets the part selector from CommentPartCollector, registers the revision save id attribute names
 * and adds the comment-removal write hook. One shared PassThroughHandler covers the listed
 * settings elements, the rsid element of both styles content types and the data-binding element of
 * each given content type. Package relationships get their own handler, which matches only
 * internal attached-template relationships.
 */
package ai.fenvavio.documents.internal.docx.metadata;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.format.handler.ContentTypeElement;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.FormatBuilder;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.internal.docx.util.XmlChanges;

import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Registers the handling of revision save ids, settings entries, data bindings, package relationships and comment
 * parts of a Word package.
 */
public final class RsidRemoval {

    /**
     * Seven revision save id attributes, all in the main WordprocessingML namespace, registered as
     * element names.
     */
    private static final Set<QName> RSID_ATTRIBUTES = Set.of(
            WordNames.wordQName("rsidR"), WordNames.wordQName("rsidRPr"), WordNames.wordQName("rsidRDefault"),
            WordNames.wordQName("rsidP"), WordNames.wordQName("rsidDel"), WordNames.wordQName("rsidSect"),
            WordNames.wordQName("rsidTr"));

    /** Elements of the settings part handled on save. */
    private static final List<QName> SETTINGS_RSID_PARTS = List.of(
            WordNames.wordQName("rsids"), WordNames.wordQName("docVars"), WordNames.wordQName("attachedTemplate"));

    /** The revision save id element of the styles parts. */
    private static final QName RSID_NAME = WordNames.wordQName("rsid");

    private static final QName DATA_BINDING_NAME =
            new QName("http://schemas.microsoft.com/office/word/2012/wordml", "dataBinding");

    private RsidRemoval() {
    }

    public static void register(FormatBuilder.Builder builder, List<String> containedContentTypes) {
        // The part selector, the attribute names and the write hook are registered once per call,
        // before the content type handlers.
        builder.withPartSelector(CommentPartCollector::collectParts)
                .withElementNames(RSID_ATTRIBUTES)
                .withWriteHook(new CommentRemovalNotice());
        PassThroughHandler passThrough = new PassThroughHandler();
        // The same handler instance is registered once for each of the three settings elements.
        for (QName root : SETTINGS_RSID_PARTS) {
            builder.withContentTypeHandler(new ContentTypeElement(
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.settings+xml", root),
                    passThrough);
        }
        // The rsid element is handled in both styles content types.
        for (String stylesType : List.of(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.styles+xml",
                "application/vnd.ms-word.stylesWithEffects+xml")) {
            builder.withContentTypeHandler(new ContentTypeElement(stylesType, RSID_NAME), passThrough);
        }
        // The data-binding element is handled in every content type the caller passes.
        for (String storyType : containedContentTypes) {
            builder.withContentTypeHandler(new ContentTypeElement(storyType, DATA_BINDING_NAME), passThrough);
        }
        builder.withContentTypeHandler(
                new ContentTypeElement("application/vnd.openxmlformats-package.relationships+xml",
                        PackageRelationships.relationshipElement),
                new PackageRelsHandler());
    }

    /** Handles the package relationships that are not external but are removal targets. */
    private static final class PackageRelsHandler implements ElementHandler {

        @Override
        public boolean matches(ElementInfo element) {
            // External relationships never match, whatever their type.
            return !PackageRelationships.isExternal(element) && PackageRelationships.isAttachedTemplate(element);
        }

        @Override
        public void apply(ElementInfo element, ConversionContext context) {
        }

        @Override
        public XmlChange buildChange(ElementInfo element, SaveContext save) {
            return XmlChanges.forContext(save);
        }
    }
}
