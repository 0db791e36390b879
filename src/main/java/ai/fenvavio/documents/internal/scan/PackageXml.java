/*
 * Streams package XML with StAX and turns it into lookup data: a filtered content-type table,
 * relationship lists, or a check that relationships are well formed. Every entry point goes
 * through visitElements. It numbers start elements in document order, polls cancellation after
 * every event, rejects a DTD, and turns XML or I/O failures into a DAMAGED ReadStop. A missing
 * required attribute also gives DAMAGED.
 */
package ai.fenvavio.documents.internal.scan;

import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class PackageXml {

    private static final String DEFAULT_ELEMENT = "Default";
    private static final String OVERRIDE_ELEMENT = "Override";
    private static final String RELATIONSHIP_ELEMENT = "Relationship";
    private static final String EXTERNAL_MODE = "External";

    /**
     * Keys are ASCII-lower-case extensions or part names without a leading slash. overrideIndexes
     * holds the element ordinal of each kept override.
     */
    record ContentTypes(Map<String, String> defaults, Map<String, String> overrides,
            Map<String, Integer> overrideIndexes) {
        /**
         * An override wins over a default. For "Word/Doc.XML" with no override, the lookup uses
         * extension "xml" in defaults, and the result is empty if that has no entry.
         */
        Optional<String> findContentType(String partName) {
            String lower = PartNames.toAsciiLower(partName);
            String override = overrides.get(lower);
            if (override != null) {
                return Optional.of(override);
            }
            return PartNames.extensionOf(lower).map(defaults::get);
        }

        @Override
        public String toString() {
            return "ContentTypes[" + defaults.size() + " defaults, " + overrides.size() + " overrides]";
        }
    }

    private interface ElementVisitor {
        void onElement(XMLStreamReader reader, int ordinal);
    }

    private PackageXml() {
    }

    /**
     * requestedParts must already be lower-case, as the cache supplies them. Elements without
     * ContentType are skipped without checking their other attributes. For a later duplicate, the
     * last value and ordinal win.
     */
    static ContentTypes parseContentTypes(XMLInputFactory factory, InputStream input, Set<String> requestedParts,
            BooleanSupplier cancellation) {
        Set<String> requestedExtensions = new HashSet<>();
        requestedParts.forEach(part -> PartNames.extensionOf(part).ifPresent(requestedExtensions::add));
        Map<String, String> defaults = new HashMap<>();
        Map<String, String> overrides = new HashMap<>();
        Map<String, Integer> overrideIndexes = new HashMap<>();
        visitElements(factory, input, cancellation, (reader, ordinal) -> {
            String contentType = reader.getAttributeValue(null, "ContentType");
            if (DEFAULT_ELEMENT.equals(reader.getLocalName()) && contentType != null) {
                String extension = PartNames.toAsciiLower(requireValue(reader.getAttributeValue(null, "Extension")));
                if (requestedExtensions.contains(extension)) {
                    defaults.put(extension, MimeTypes.normalizeMimeType(contentType));
                }
            } else if (OVERRIDE_ELEMENT.equals(reader.getLocalName()) && contentType != null) {
                // "/Word/Document.xml" becomes "word/document.xml", which matches the
                // requested-name format.
                String part = PartNames.toAsciiLower(normalizeName(reader.getAttributeValue(null, "PartName")));
                if (requestedParts.contains(part)) {
                    overrides.put(part, MimeTypes.normalizeMimeType(contentType));
                    overrideIndexes.put(part, ordinal);
                }
            }
        });
        return new ContentTypes(defaults, overrides, overrideIndexes);
    }

    /**
     * Type becomes "" when absent. Only a TargetMode of exactly "External" counts as external. The
     * returned list is an unmodifiable copy.
     */
    static List<Relationship> parseRelationships(XMLInputFactory factory, InputStream input, String metadataPart,
            BooleanSupplier cancellation) {
        List<Relationship> relationships = new ArrayList<>();
        visitElements(factory, input, cancellation, (reader, ordinal) -> {
            if (RELATIONSHIP_ELEMENT.equals(reader.getLocalName())) {
                relationships.add(new Relationship(
                        metadataPart,
                        requireValue(reader.getAttributeValue(null, "Id")),
                        Objects.requireNonNullElse(reader.getAttributeValue(null, "Type"), ""),
                        requireValue(reader.getAttributeValue(null, "Target")),
                        EXTERNAL_MODE.equals(reader.getAttributeValue(null, "TargetMode")),
                        ordinal));
            }
        });
        return List.copyOf(relationships);
    }

    /**
     * Builds nothing and only validates. Ids are stripped before the duplicate check, so " rId1"
     * and "rId1" collide.
     */
    static void checkRelationships(XMLInputFactory factory, InputStream input, BooleanSupplier cancellation) {
        Set<String> seenIds = new HashSet<>();
        visitElements(factory, input, cancellation, (reader, ordinal) -> {
            if (RELATIONSHIP_ELEMENT.equals(reader.getLocalName())) {
                String id = requireValue(reader.getAttributeValue(null, "Id")).strip();
                if (!seenIds.add(id)) {
                    throw new ReadStop(StandardReadRefusal.DAMAGED);
                }
                requireValue(reader.getAttributeValue(null, "Target"));
            }
        });
    }

    private static String requireValue(String value) {
        if (value == null) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
        return value;
    }

    /**
     * Only one leading slash is removed.
     */
    private static String normalizeName(String name) {
        String required = requireValue(name);
        return required.startsWith("/")
                ? required.substring(1)
                : required;
    }

    /**
     * Try-with-resources closes the input on both success and failure.
     */
    private static void visitElements(XMLInputFactory factory, InputStream input,
            BooleanSupplier cancellation, ElementVisitor visitor) {
        try (input) {
            XMLStreamReader reader = factory.createXMLStreamReader(input);
            // Starting at -1 gives the root element ordinal 0.
            int ordinal = -1;
            while (reader.hasNext()) {
                int event = reader.next();
                // Checked after every event, not only on start elements, so long runs of text
                // still notice cancellation.
                ReadStop.checkCancelled(cancellation);
                // Package metadata never carries a DTD; treat one as a damaged file.
                if (event == XMLStreamReader.DTD) {
                    throw new ReadStop(StandardReadRefusal.DAMAGED);
                }
                if (event == XMLStreamReader.START_ELEMENT) {
                    ordinal++;
                    visitor.onElement(reader, ordinal);
                }
            }
            // Closing a StAX reader does not close the underlying stream; the try block closes it.
            reader.close();
        } catch (XMLStreamException | IOException ex) {
            throw new ReadStop(StandardReadRefusal.DAMAGED);
        }
    }
}
