package ai.fenvavio.documents.internal.docx.shared;

import ai.fenvavio.documents.format.handler.PackageReader;
import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.internal.xml.XmlFactories;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/// The relationship of a diagram's drawing part, found in the data part that names it in
/// its model extension.
public final class DiagramRelations {

    /**
     * This namespace differs from Namespaces.diagramNs. The extension element is found only when
     * it is in exactly this one.
     */
    public static final String dataModelNs = "http://schemas.microsoft.com/office/drawing/2008/diagram";
    public static final QName dataModelExtName = new QName(dataModelNs, "dataModelExt");
    /**
     * The name has no namespace, so an unprefixed `relId` attribute matches and a prefixed one
     * does not.
     */
    public static final QName relIdName = new QName("relId");

    private final PackageReader document;

    /// Each part's relationship list, keyed by every part that one of its relationships resolves
    /// to; the first list found for a key is kept.
    private final Map<String, List<Relationship>> relationshipsByPart = new HashMap<>();

    private DiagramRelations(PackageReader document) {
        this.document = document;

        // The index is built eagerly: every part's relationships are read and resolved once here.
        // Because the map is keyed by target, a lookup for a part yields the relationships of a
        // part that points at it, not the part's own.
        for (String partName : document.listPartNames()) {
            List<Relationship> partRelationships = document.relationshipsOf(partName);
            // When several parts point at the same target, putIfAbsent means only the first in
            // listPartNames order is consulted.
            for (final Relationship relationship : partRelationships)
                document.resolveTarget(relationship).ifPresent((final String target) ->
                    relationshipsByPart.putIfAbsent(target, partRelationships)
                );
        }
    }

    public static DiagramRelations create(PackageReader packageReader) {
        return new DiagramRelations(packageReader);
    }

    /// The part a relationship of `sourcePart` names, if resolvable; the first relationship with
    /// the id is taken.
    public Optional<String> resolveRelation(String sourcePart, String relationshipId) {
        List<Relationship> partRelationships =
            relationshipsByPart.getOrDefault(sourcePart, List.of());

        // An id missing from the list, or one whose target does not resolve, gives empty.
        return partRelationships.stream()
            .filter((final Relationship relationship) ->
                relationship.id().equals(relationshipId)
            )
            .findFirst()
            .flatMap(document::resolveTarget);
    }

    /// Every part reached from a diagram data part's model extension, each once.
    public Set<String> dataPartRelIds() {
        Set<String> result = new HashSet<>();

        // This content type string must equal Namespaces.diagramDataContentType.
        for (String dataPart : document.relationshipIds("application/vnd.openxmlformats-officedocument.drawingml.diagramData+xml")) {
            // A data part with no extension or with an unresolvable id adds nothing. The set
            // collapses data parts that reach the same part.
            readDataRelId(dataPart)
                .flatMap((final String relationshipId) ->
                    resolveRelation(dataPart, relationshipId)
                )
                .ifPresent(result::add);
        }

        return result;
    }

    private Optional<String> readDataRelId(String dataPart) {
        // Any parse or read failure counts as no relId and is not reported.
        try (InputStream stream = document.openPart(dataPart)) {
            XMLStreamReader reader = XmlFactories.input().createXMLStreamReader(stream);
            // XMLStreamReader is not AutoCloseable, so it is closed by hand. Closing it does not
            // close the stream; the outer try does that.
            try {
                return findRelIdAttribute(reader);
            } finally {
                reader.close();
            }
        } catch (XMLStreamException | IOException exception) {
            return Optional.empty();
        }
    }

    /// The relId attribute of the first model extension element, if it has one.
    private static Optional<String> findRelIdAttribute(XMLStreamReader reader)
        throws XMLStreamException
    {
        // Only the first dataModelExt is examined. If it lacks relId, later ones are never looked
        // at.
        while (reader.hasNext()) {
            if (reader.next() != XMLStreamConstants.START_ELEMENT)
                continue;
            if (!reader.getName().equals(dataModelExtName))
                continue;
            for (int index = 0; index < reader.getAttributeCount(); index++)
                if (reader.getAttributeName(index).equals(relIdName))
                    return Optional.of(reader.getAttributeValue(index));
            return Optional.empty();
        }
        return Optional.empty();
    }
}
