/*
 * Reads the document property parts into the model. addDocPropsRules registers one shared
 * PropertyText handler for each listed text element of the core, extended and custom property
 * content types, and a CustomPropertyName handler for the custom property element. PropertyText
 * keeps a stack of open properties in the conversion state. apply pushes an entry, onText writes
 * into a METADATA block opened on the first non-empty text, and beforeElement pops the entry and
 * closes its block. CustomPropertyName only records the property's name in TypedProperties.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ContentTypeElement;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementHandler;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.FormatBuilder;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockSource;
import ai.fenvavio.documents.model.BlockWriter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The document properties: the texts of the core, extended and custom properties become
 * metadata blocks, and the names of the custom properties are recorded as typed properties.
 */
public final class DocPropsMapping {

    private static final String corePropertiesType = "application/vnd.openxmlformats-package.core-properties+xml";
    private static final String extendedPropertiesType =
            "application/vnd.openxmlformats-officedocument.extended-properties+xml";
    private static final String customPropertiesType =
            "application/vnd.openxmlformats-officedocument.custom-properties+xml";
    private static final String dublinCoreNs = "http://purl.org/dc/elements/1.1/";

    /**
     * Dublin Core and core-properties elements whose text is read; any other core property element
     * gets no handler here.
     */
    private static final List<QName> coreTexts = List.of(
            new QName(dublinCoreNs, "title"), new QName(dublinCoreNs, "subject"),
            new QName(dublinCoreNs, "creator"), new QName(dublinCoreNs, "description"),
            new QName(WordNames.corePropertiesNs, "keywords"), new QName(WordNames.corePropertiesNs, "lastModifiedBy"),
            new QName(WordNames.corePropertiesNs, "category"), new QName(WordNames.corePropertiesNs, "contentStatus"));
    private static final List<QName> extendedTexts = List.of(
            new QName(WordNames.extendedPropertiesNs, "Company"), new QName(WordNames.extendedPropertiesNs, "Manager"),
            new QName(WordNames.extendedPropertiesNs, "Template"),
            new QName(WordNames.extendedPropertiesNs, "HyperlinkBase"));
    /**
     * The string value types a custom property can hold; a value held in any other vt element gets
     * no metadata block.
     */
    private static final List<QName> customTexts = List.of(
            new QName(WordNames.docPropsVTypesNs, "lpwstr"), new QName(WordNames.docPropsVTypesNs, "lpstr"),
            new QName(WordNames.docPropsVTypesNs, "bstr"));
    private static final QName customPropertyName = new QName(WordNames.customPropertiesNs, "property");
    private static final QName nameAttribute = new QName("name");

    private DocPropsMapping() {
    }

    /** Registers the readers of the three property parts. */
    public static void addDocPropsRules(FormatBuilder.Builder builder) {
        // One instance serves every registration, so all property texts share its one state key
        // and one stack.
        PropertyText text = new PropertyText();
        coreTexts.forEach(name -> builder.withContentTypeHandler(new ContentTypeElement(corePropertiesType, name), text));
        extendedTexts.forEach(name -> builder.withContentTypeHandler(
                new ContentTypeElement(extendedPropertiesType, name), text));
        customTexts.forEach(name -> builder.withContentTypeHandler(
                new ContentTypeElement(customPropertiesType, name), text));
        builder.withContentTypeHandler(new ContentTypeElement(customPropertiesType, customPropertyName),
                new CustomPropertyName());
    }

    /** Records a custom property's name as typed, for the check against the fields that show it. */
    private static final class CustomPropertyName implements ElementHandler {
        @Override
        public boolean matches(ElementInfo element) {
            // A property element without a name attribute is not matched and so records nothing.
            return element.attributeValue(nameAttribute).isPresent();
        }

        @Override
        public void apply(ElementInfo element, ConversionContext context) {
            // Only the name is recorded here; the property's string value is read by PropertyText
            // through the customTexts registrations.
            TypedProperties.of(context).addTyped(element.attributeValue(nameAttribute).orElseThrow());
        }
    }

    /** Puts the text of a property element in a metadata block. */
    private static final class PropertyText implements ElementHandler {

        /**
         * A stack of the properties whose text is being read, newest at the head. Each entry
         * remembers the part name and element position used to place its block.
         */
        private final StateKey<Deque<OpenProperty>> openKey = StateKey.of("open property texts");

        private static final class OpenProperty {
            private final String part;
            private final int position;
            private BlockWriter block;

            OpenProperty(ElementInfo element) {
                this.part = element.value();
                this.position = element.position();
            }
        }

        private Deque<OpenProperty> open(ConversionContext context) {
            return context.getOrCreateState(openKey, ArrayDeque::new);
        }

        @Override
        public boolean matches(ElementInfo element) {
            // Every element registered for this handler is taken; the registration lists already
            // choose which ones.
            return true;
        }

        @Override
        public void apply(ElementInfo element, ConversionContext context) {
            open(context).push(new OpenProperty(element));
            // A property holds text only; a child element stops the read.
            context.finish();
        }

        @Override
        public void onText(String text, ConversionContext context) {
            OpenProperty property = open(context).peek();
            // Empty text opens no block, so an empty property leaves none behind.
            if (property == null || text.isEmpty()) {
                return;
            }
            // The block opens on the first non-empty text only, and later text of the same
            // property is appended to it. A property split over several text events therefore
            // still yields one block.
            if (property.block == null) {
                property.block = context.currentModel().openBlock(BlockKind.METADATA,
                        BlockSource.atNamed(property.part, property.position));
                property.block.addPart(property.part, property.position, 0);
            }
            property.block.appendText(text);
        }

        @Override
        public void beforeElement(ElementInfo element, ConversionContext context) {
            // poll takes from the head, where push put the newest entry, so the innermost open
            // property is closed first. An entry that got no text is dropped without a block.
            OpenProperty property = open(context).poll();
            if (property != null && property.block != null) {
                property.block.close();
            }
        }
    }
}
