/*
 * Finds which relationships of a part are referenced from that part's XML. The constructor freezes
 * a map from a lookup key to the element names to inspect. findReferencedIds picks the first entry
 * whose relationshipIds list contains the part name, then streams that part with StAX and collects
 * r:id values from the listed elements. It returns the element indices of the part's internal
 * relationships whose ids were collected.
 */
package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.internal.xml.XmlFactories;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Randa dalies ryšių pozicijas, kurių identifikatoriai paminėti nurodytų XML elementų
 * ryšio identifikatoriaus atribute.
 */
record ReferencedIdCollector(Map<String, List<QName>> partAttributes) {

    /** Saugo nekeičiamą žemėlapio kopiją. */
    ReferencedIdCollector(Map<String, List<QName>> partAttributes) {
        // Map.copyOf shields the record from later changes to the caller's map, and it rejects
        // null keys or values.
        this.partAttributes = Map.copyOf(partAttributes);
    }

    /**
     * Dalies ryšių pozicijos, kurių identifikatoriai paminėti dalies elementuose.
     *
     * @param partName paketo dalies kelias
     * @param context konvertavimo kontekstas
     * @return ryšių pozicijos
     */
    Set<Integer> findReferencedIds(String partName, ConversionContext context) {
        // When no entry names this part, no relationship counts as referenced.
        var partMatch = findMatchingPart(partName, context);
        if (partMatch.isEmpty()) {
            return Set.of();
        }
        var builtPartIds = collectIds(
                partMatch.get().getKey(),
                partMatch.get().getValue(),
                context);
        Set<Integer> referencedIndices = new HashSet<>();
        Set<String> seenRelIds = new HashSet<>();
        // External relationships are never counted, and when several share an id only the first
        // one's element index is taken; with rId2 collected and relationships rId1 at index 0 and
        // rId2 at index 1, the result is {1}.
        for (Relationship relationship : context.packageReader().relationshipsOf(partName)) {
            if (!relationship.external() && seenRelIds.add(relationship.id())
                    && builtPartIds.contains(relationship.id())) {
                referencedIndices.add(relationship.elementIndex());
            }
        }
        return referencedIndices;
    }

    /**
     * Pirmas žemėlapio įrašas, kurio dalių sąraše yra ši dalis.
     *
     * @param partName paketo dalies kelias
     * @param context konvertavimo kontekstas
     * @return rastos dalies kelias ir jos elementai
     */
    private Optional<Map.Entry<String, List<QName>>> findMatchingPart(
            String partName, ConversionContext context) {
        for (Map.Entry<String, List<QName>> candidate : partAttributes.entrySet()) {
            // The part name is compared ignoring case, and the value matched from relationshipIds,
            // not partName itself, becomes the path that is opened later.
            Optional<String> match = context.packageReader()
                    .relationshipIds(candidate.getKey())
                    .stream()
                    .filter(partName::equalsIgnoreCase)
                    .findFirst();
            if (match.isPresent()) {
                return Optional.of(Map.entry(match.get(), candidate.getValue()));
            }
        }
        return Optional.empty();
    }

    private static Set<String> collectIds(
            String partPath,
            List<QName> idAttrs,
            ConversionContext context) {
        Set<String> ids = new HashSet<>();
        try (InputStream inputStream = context.packageReader().openPart(partPath)) {
            XMLStreamReader reader = XmlFactories.inputFactory()
                    .createXMLStreamReader(inputStream);
            try {
                while (reader.hasNext()) {
                    // Only start elements are examined, and each one marks the context as consumed
                    // before its attribute is read.
                    if (reader.next() != XMLStreamReader.START_ELEMENT) {
                        continue;
                    }
                    context.markConsumed();
                    idAttribute(reader, idAttrs).ifPresent(ids::add);
                }
            } finally {
                reader.close();
            }
        } catch (XMLStreamException | IOException exception) {
            // A parse or read failure reports the part as damaged, yet the ids gathered before the
            // failure are still returned, so callers get a partial set.
            context.reportRefusal(StandardReadRefusal.DAMAGED);
        }
        return ids;
    }

    private static Optional<String> idAttribute(XMLStreamReader reader, List<QName> idAttrs) {
        // Elements not in the list are ignored, and a listed element without r:id gives nothing.
        if (!idAttrs.contains(reader.getName())) {
            return Optional.empty();
        }
        QName idName = WordNames.relationshipIdName;
        return Optional.ofNullable(reader.getAttributeValue(idName.getNamespaceURI(), idName.getLocalPart()));
    }
}
