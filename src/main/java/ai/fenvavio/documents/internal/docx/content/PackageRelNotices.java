/*
 * Marks package parts dropped on conversion, such as thumbnails, printer settings and signature
 * parts, with a notice code. RelNoticeHandler matches each relationship element whose Type ends in
 * a known suffix, and labels the resolved target part with the code's name in the model. At
 * planning time, noticesFor turns any model property whose value names a code into a notice for
 * that property's path. Printer settings elements get a handler that leaves them unchanged.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.formats.docx.DocxNoticeCode;
import ai.fenvavio.documents.plan.NamedCode;
import ai.fenvavio.documents.format.handler.ContentTypeElement;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.FormatBuilder;
import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.plan.PartChanges;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

/**
 * Pranešimai apie pašalinamas paketo dalis (miniatiūrą, spausdintuvo nustatymus, parašus),
 * randamas pagal paketo ryšių tipus.
 */
public final class PackageRelNotices {

    private static final QName relationIdAttr = PackageRelationships.typeAttribute;
    private static final QName printerSettingsName = WordNames.wordQName("printerSettings");
    /** Ryšio tipo pabaiga ir pranešimo kodas. */
    private static final Map<String, DocxNoticeCode> noticeByPath = Map.of(
            "/metadata/thumbnail",
            DocxNoticeCode.THUMBNAIL_REMOVED,
            "/printersettings",
            DocxNoticeCode.PRINTER_SETTINGS_REMOVED,
            "/digital-signature/origin",
            DocxNoticeCode.SIGNATURE_REMOVED,
            "/digital-signature/signature",
            DocxNoticeCode.SIGNATURE_REMOVED,
            "/digital-signature/certificate",
            DocxNoticeCode.SIGNATURE_REMOVED);

    private PackageRelNotices() {}

    /**
     * Registruoja paketo ryšių ir spausdintuvo nustatymų dalių apdorojimą.
     *
     * @param builder formato konstruktorius
     * @param printerPartTypes spausdintuvo nustatymų dalių turinio tipai
     */
    public static void registerRelationships(
            FormatBuilder.Builder builder,
            List<String> printerPartTypes) {
        // Relationship parts are handled at their Relationship element, and each listed printer
        // settings content type is handled at w:printerSettings.
        builder.withContentTypeHandler(
                new ContentTypeElement(
                        "application/vnd.openxmlformats-package.relationships+xml",
                        PackageRelationships.relationshipElement),
                new RelNoticeHandler());
        for (String printerPartType : printerPartTypes) {
            builder.withContentTypeHandler(
                    new ContentTypeElement(printerPartType, printerSettingsName),
                    new KeepRelHandler());
        }
        builder.withPlanFunction(PackageRelNotices::noticesFor);
    }

    /**
     * Dokumento savybės, kurių reikšmė yra pranešimo kodas, tampa dalių pakeitimų pranešimais.
     *
     * @param model dokumentas
     * @return dalių pakeitimai su pranešimais
     */
    private static PartChanges noticesFor(DocumentModel model) {
        // Values are matched against code names exactly; a property whose value names no code gets
        // no notice.
        Map<String, NamedCode> notices = new HashMap<>();
        model.getProperties()
                .forEach((path, value) -> findNoticeCode(value)
                .ifPresent(noticeCode -> notices.put(path, noticeCode)));
        // All property paths are passed as the first argument, not only those that got a notice.
        return new PartChanges(model.getProperties().keySet(), Map.of(), notices);
    }

    private static Optional<DocxNoticeCode> findNoticeCode(String value) {
        // A linear search by name, which returns empty for an unknown name instead of throwing as
        // valueOf would.
        return Arrays.stream(DocxNoticeCode.values())
                .filter(noticeCode -> noticeCode.name().equals(value))
                .findFirst();
    }

    /** Ryšį, kurio tipas žymi pašalinamą dalį, paverčia tikslinės dalies savybe su pranešimo kodu. */
    private static final class RelNoticeHandler implements ElementHandler {
        @Override
        public boolean matches(ElementInfo element) {
            // Elements without a Type attribute, or with a type that ends in no known suffix, are
            // not matched.
            return element.attributeValue(relationIdAttr).flatMap(PackageRelNotices::noticeForPath).isPresent();
        }

        @Override
        public void apply(ElementInfo element, ConversionContext context) {
            // orElseThrow relies on matches having accepted this element, so a notice code is
            // always found here.
            String noticePath = element.attributeValue(relationIdAttr)
                    .flatMap(PackageRelNotices::noticeForPath)
                    .orElseThrow()
                    .name();
            // Relationships are read again from the source part of this .rels part, and only those
            // whose element index equals this element's position are labelled.
            String relPartPath = PackageRelationships.sourceOfRelsPart(element.value());
            for (Relationship relationship : context.packageReader().relationshipsOf(relPartPath)) {
                if (relationship.elementIndex() != element.position()) {
                    continue;
                }
                // Targets that resolveTarget cannot resolve are skipped.
                context.packageReader()
                        .resolveTarget(relationship)
                        .ifPresent(targetPath -> context.currentModel().addLabelledPart(targetPath, noticePath));
            }
        }
    }

    static Optional<DocxNoticeCode> noticeForPath(String relType) {
        // Lowercasing with Locale.ROOT makes the match case-insensitive in every locale; for
        // example, a type ending in /Metadata/Thumbnail gives THUMBNAIL_REMOVED.
        String lowerPath = relType.toLowerCase(Locale.ROOT);
        return noticeByPath.entrySet().stream()
                .filter(entry -> lowerPath.endsWith(entry.getKey()))
                .map(Map.Entry::getValue)
                .findFirst();
    }

    /** Spausdintuvo nustatymų elementas paliekamas nepakeistas. */
    private static final class KeepRelHandler implements ElementHandler {
        @Override
        public boolean matches(ElementInfo element) {
            return true;
        }

        /**
         * Nothing is recorded at read time; buildChange alone decides that the element is kept.
         */
        @Override
        public void apply(ElementInfo element, ConversionContext context) {
        }

        @Override
        public XmlChange buildChange(ElementInfo element, SaveContext save) {
            return new XmlChange.KeepChange();
        }
    }
}
