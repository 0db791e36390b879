/*
 * Tracks which relationship ids each part's markup uses, so that relationships and parts orphaned
 * by revision resolution can be dropped. A caller takes a snapshot before and after editing the
 * trees and passes both to removeRejected. It removes from each part's relationships file the ids
 * that vanished from that part's markup, then recomputes reachable parts and deletes those
 * reachable before but not any more. Diagram data parts are followed so their own ids count as
 * used by the part that references them, and reads of those parts are cached per instance.
 */
package ai.fenvavio.documents.internal.docx.changes;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ai.fenvavio.documents.format.handler.PartWriter;
import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * References carried by the markup: relationship ids in the trees and the parts
 * reachable in the package.
 */
final class RelationshipReferences {
    private static final String officeRelationshipsNs =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
    private static final String packageRelationshipsNs =
            "http://schemas.openxmlformats.org/package/2006/relationships";
    private static final String diagramDataSuffix = "/diagramData";
    private static final String relIdAttribute = "relId";
    private static final String hyperlinkSuffix = "/hyperlink";

    private final PartWriter opc;
    /**
     * Keyed by part name and filled by relIdsOf; entries are never cleared, so a diagram part
     * keeps the id set first read for the life of this object.
     */
    private final Map<String, Set<String>> relIdCache = new HashMap<>();

    RelationshipReferences(PartWriter opc) {
        this.opc = opc;
    }

    /** Relationship ids carried by each tree, with the part names reachable now. */
    RelationshipSnapshot snapshot(Collection<WordTree> trees) {
        // The linked map keeps the trees in the order given.
        Map<String, Set<String>> relIdsByPart = new LinkedHashMap<>();
        for (WordTree part : trees)
            relIdsByPart.put(part.getPartName(), collectRelIds(part));
        return new RelationshipSnapshot(relIdsByPart, referencedRelIds());
    }

    /**
     * Ids are gathered from attributes on every element of the tree; diagram data parts add theirs
     * only when the tree itself already uses the id of the diagram data relationship.
     */
    private Set<String> collectRelIds(WordTree part) {
        Set<String> ids = new LinkedHashSet<>();
        for (Element element : part.getElements()) {
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr attribute = (Attr) attributes.item(i);
                // An attribute counts either by the office relationships namespace, whatever its
                // local name, or by a local name of relId in any letter case.
                if (officeRelationshipsNs.equals(attribute.getNamespaceURI())
                        || relIdAttribute.equalsIgnoreCase(attribute.getLocalName()))
                    ids.add(attribute.getValue());
            }
        }
        // Follow part-to-part links the tree cannot see: a referenced diagram's data
        // part carries relationship ids of its own.
        for (Relationship relationship : opc.relationshipsOf(part.getPartName()))
            if (relationship.type().endsWith(diagramDataSuffix) && ids.contains(relationship.id()))
                opc.resolveTarget(relationship)
                        .filter(opc.listPartNames()::contains)
                        .ifPresent(diagram -> ids.addAll(relIdsOf(diagram)));
        return ids;
    }

    /** Relationship ids a part file points at, cached. */
    private Set<String> relIdsOf(String partName) {
        return relIdCache.computeIfAbsent(partName, this::readRelIds);
    }

    /**
     * Unlike collectRelIds, this reads only an unprefixed attribute named exactly relId; DOM
     * getAttribute gives an empty value when it is missing, which is skipped.
     */
    private Set<String> readRelIds(String partName) {
        Set<String> ids = new HashSet<>();
        for (Element element : WordTree.open(opc, partName).getElements()) {
            String relId = element.getAttribute(relIdAttribute);
            if (!relId.isEmpty())
                ids.add(relId);
        }
        return ids;
    }

    /** Part names still reachable in the package. */
    private Set<String> referencedRelIds() {
        // The result holds part names, and removeRejected compares it with part names.
        return PackageRelationships.reachablePartNames(opc, Set.of(), opc::finish);
    }

    /** Drops relationships and parts nothing references any more. */
    void removeRejected(RelationshipSnapshot before, RelationshipSnapshot after) {
        // Per part, the ids in before but not in after are rejected: with {rId1, rId2, rId3}
        // before and {rId1} after, rId2 and rId3 go. Parts already deleted from the package are
        // skipped.
        before.relIdsByPart().forEach((partName, ids) -> {
            Set<String> rejected = new HashSet<>(ids);
            rejected.removeAll(after.relIdsByPart().getOrDefault(partName, Set.of()));
            if (!rejected.isEmpty() && opc.listPartNames().contains(partName))
                dropRelationships(partName, rejected);
        });
        // Reachability is recomputed after the relationship drops, so parts reached only through
        // dropped relationships fall out; the TreeSet deletes them in sorted name order.
        Set<String> survivors = referencedRelIds();
        for (String partName : new TreeSet<>(before.reachableIds()))
            if (!survivors.contains(partName) && opc.listPartNames().contains(partName))
                opc.deletePart(partName);
    }

    private void dropRelationships(String partName, Set<String> rejected) {
        List<Relationship> dropped = opc.relationshipsOf(partName).stream()
                .filter(relationship -> rejected.contains(relationship.id())).toList();
        if (dropped.isEmpty())
            return;
        // The relationships file is located from the first dropped relationship's part and
        // rewritten once for all rejected ids.
        WordTree rels = WordTree.open(opc, dropped.getFirst().part());
        for (Element element : rels.findByQualifiedName(packageRelationshipsNs, "Relationship"))
            if (rejected.contains(element.getAttribute("Id")))
                rels.remove(element);
        rels.save();
    }

    /** Targets of the external hyperlink relationships in the package. */
    Set<String> hyperlinkIds() {
        // Collects the target strings, not ids, of external hyperlink relationships across all
        // parts; repeated targets collapse in the set.
        Set<String> targets = new HashSet<>();
        for (String part : opc.listPartNames())
            opc.relationshipsOf(part).stream()
                    .filter(relationship -> relationship.external() && relationship.type().endsWith(hyperlinkSuffix))
                    .forEach(relationship -> targets.add(relationship.target()));
        return targets;
    }

    /** Relationship ids per part, with the part names reachable in the package. */
    record RelationshipSnapshot(Map<String, Set<String>> relIdsByPart, Set<String> reachableIds) {}
}
