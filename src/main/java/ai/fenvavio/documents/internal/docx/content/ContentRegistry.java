/*
 * Registers the content handlers of a Word reader on a format builder, keyed by content type and
 * element name. For each given document-face content type it adds stored-text handlers that read
 * value attributes of named elements, plus a form field name handler. The settings part gets its
 * own stored-text handlers, and relationship elements get one chain that places relationship
 * targets as stored text. Reading goes through readStoredText, which places a non-empty value as a
 * block and records it as a text part. The relationship chain consults a reference collector so
 * hyperlink targets already read through their part's links are not placed twice.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ContentTypeElement;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.FormatBuilder;
import ai.fenvavio.documents.format.handler.SaveContext;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.format.handler.XmlChange;
import ai.fenvavio.documents.internal.docx.support.ExternalTargets;
import ai.fenvavio.documents.model.BlockKind;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

/** Wires the content handlers contributed to a reader's registry. */
public final class ContentRegistry {

    private static final QName hyperlinkName = PackageRelationships.targetAttribute;
    /**
     * Maps an element local name to the attributes read from it as stored text; permStart is read
     * through its ed attribute, every other entry through its value attribute.
     */
    private static final Map<String, List<QName>> storedTextElements = Map.of(
            "alias", List.of(WordNames.valName),
            "tag", List.of(WordNames.valName),
            "permStart", List.of(WordNames.wordQName("ed")),
            "attr", List.of(WordNames.valName),
            "helpText", List.of(WordNames.valName),
            "statusText", List.of(WordNames.valName));
    private static final QName nameAttribute = WordNames.wordQName("name");
    private static final QName ffDataName = WordNames.wordQName("ffData");
    private static final Map<String, List<QName>> settingsElements = Map.of(
            "addressFieldName", List.of(WordNames.valName),
            "mailSubject", List.of(WordNames.valName),
            "udl", List.of(WordNames.valName),
            "table", List.of(WordNames.valName),
            "name", List.of(WordNames.valName),
            "mappedName", List.of(WordNames.valName));

    private ContentRegistry() {}

    /** Registers under these document-face content types and part names. */
    public static void register(
        FormatBuilder.Builder builder, List<String> contentTypes, List<String> partNames) {
        for (String contentType : contentTypes) {
            // Stored text on this content type's elements, and legacy form field names
            storedTextElements.forEach((name, attributes) -> builder
                    .withContentTypeHandler(new ContentTypeElement(contentType, WordNames.wordQName(name)),
                        new ElementNameHandler(attributes, Optional.empty())));
            builder.withContentTypeHandler(
                    new ContentTypeElement(contentType, nameAttribute), new FormFieldHandler());
        }
        // Stored text in the settings part
        settingsElements.forEach((name, attributes) -> builder
                .withContentTypeHandler(
                    new ContentTypeElement("application/vnd.openxmlformats-officedocument"
                            + ".wordprocessingml.settings+xml", WordNames.wordQName(name)),
                    new ElementNameHandler(attributes, Optional.empty())));
        // Attributes that reference relationships, per content type and part name
        Map<String, List<QName>> referencedByPart = new HashMap<>();
        // Content types are scanned for the package-level HyperlinkHandler's link attribute
        // followed by its child names; part names are scanned for the child names only.
        List<QName> linkAttributes = Stream
                .concat(Stream.of(ai.fenvavio.documents.internal.docx.content.HyperlinkHandler.hyperlinkName),
                    ai.fenvavio.documents.internal.docx.content.HyperlinkHandler.linkChildNames.stream())
                .toList();
        contentTypes.forEach(type -> referencedByPart.put(type, linkAttributes));
        // Runs after the content types, so a string given both as a content type and as a part
        // name ends up with the shorter list.
        partNames.forEach(part -> referencedByPart.put(part, ai.fenvavio.documents.internal.docx.content.HyperlinkHandler.linkChildNames));
        // One chain serves all relationships: the counting handler wraps the hyperlink handler,
        // which owns the collector built from the map above.
        builder.withContentTypeHandler(new ContentTypeElement(
            "application/vnd.openxmlformats-package.relationships+xml",
            PackageRelationships.relationshipElement),
            new BlockCountingHandler(
                    new HyperlinkHandler(new ReferencedIdCollector(referencedByPart))));
    }

    /** Reads plain text stored on an element, as an input token. */
    private record ElementNameHandler(
        List<QName> names, Optional<QName> attribute) implements ElementHandler {

        @Override
        public boolean matches(ElementInfo e) {
            // Every handler built in this file passes an empty attribute, so each one matches all
            // elements that its content type and element name select.
            return attribute.isEmpty() || e.parent().equals(attribute);
        }

        @Override
        public void apply(ElementInfo e, ConversionContext ctx) {
            for (QName name : names) readStoredText(e, name, ctx);
        }
    }

    /** Puts the element's value in a block and remembers it as input. */
    private static OptionalInt readStoredText(
        ElementInfo e, QName attribute, ConversionContext ctx) {
        // A missing or empty attribute places nothing and returns empty.
        Optional<String> value = e.attributeValue(attribute).filter(v -> !v.isEmpty());
        if (value.isEmpty()) return OptionalInt.empty();
        OptionalInt index = BlockPlacement.placeValue(ctx,
            BlockKind.STORED_TEXT,
            e,
            attribute);
        // The text part is registered only when placement produced a block index; that index is
        // also the result, which the relationship handler uses to flag external targets.
        index.ifPresent(
            i -> TextPartRegistry.registerTextPart("stored text", i, value.get(), ctx));
        return index;
    }

    /** Places a legacy form field's name through the bookmark handler. */
    private static final class FormFieldHandler implements ElementHandler {
        @Override
        public boolean matches(ElementInfo e) {
            // Only a name element directly inside ffData is a legacy form field name; other name
            // elements are not handled here.
            return e.parent().equals(Optional.of(ffDataName));
        }
        @Override
        public void apply(ElementInfo e, ConversionContext ctx) {
            BookmarkHandler.placeBookmark(e, WordNames.valName, ctx);
        }
    }

    /** Places a relationship's target as stored text unless a link in its part already read it. */
    private record HyperlinkHandler(ReferencedIdCollector map) implements ElementHandler {
        private static final StateKey<Set<Integer>> relationshipsReadKey =
                StateKey.of("relationships read by links");

        @Override
        public boolean matches(ElementInfo e) {
            // Relationship elements are taken only when PackageRelNotices has no notice for their
            // lowercased type.
            return e.qualifiedName().equals(PackageRelationships.relationshipElement)
                    && PackageRelNotices.noticeForPath(relationshipType(e)).isEmpty();
        }

        @Override
        public void apply(ElementInfo e, ConversionContext ctx) {
            // A hyperlink relationship already read through its link is skipped entirely,
            // including the flag step.
            if (alreadyRead(e, ctx)) return;
            OptionalInt plainBefore = readStoredText(e, hyperlinkName, ctx);
            // Only external targets that were actually placed are flagged in the current model.
            if (PackageRelationships.isExternal(e)) plainBefore.ifPresent(ctx.currentModel()::markFlagged);
        }

        @Override
        public XmlChange buildChange(ElementInfo e, SaveContext ctx) {
            // External relationships get their save-time change from ExternalTargets; internal
            // ones produce no change.
            return PackageRelationships.isExternal(e) ? ExternalTargets.change(e, ctx) : XmlChange.EMPTY;
        }

        /** Whether a hyperlink relationship is one the links of its part already read. */
        private boolean alreadyRead(ElementInfo e, ConversionContext ctx) {
            String type = relationshipType(e);
            // The type is lowercased, so the suffix test is case-insensitive; a relationship with
            // no type yields an empty string and is never treated as already read.
            if (!type.endsWith("/hyperlink")) return false;
            String target = PackageRelationships.sourceOfRelsPart(e.value());
            // The referenced positions come from context state under relationshipsReadKey, built
            // by the collector for the part this rels part belongs to; membership is tested by the
            // element's position.
            return ctx.getOrCreateState(relationshipsReadKey,
                () -> map.findReferencedIds(target, ctx)).contains(e.position());
        }

        private static String relationshipType(ElementInfo e) {
            return e.attributeValue(PackageRelationships.typeAttribute).orElse("").toLowerCase(Locale.ROOT);
        }
    }
}
