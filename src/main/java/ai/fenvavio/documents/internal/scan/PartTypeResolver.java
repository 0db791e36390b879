package ai.fenvavio.documents.internal.scan;

import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.internal.dispatch.HandlerRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Content types, relationships and XML classification of the parts of one container.
 */
final class PartTypeResolver {

    private static final String XML_SUFFIX = ".xml";
    private static final String XML_SUBTYPE = "xml";
    private static final String SVG_TYPE = "image/svg+xml";

    private final PartStore parts;
    private final MetadataCache relationships;
    /** The handler registry, consulted for content types with handlers. */
    private final HandlerRegistry handlers;

    PartTypeResolver(PartStore parts, MetadataCache relationships, HandlerRegistry handlers) {
        this.parts = parts;
        this.relationships = relationships;
        this.handlers = handlers;
    }

    // Resolve a part's type from the override/default table.
    Optional<String> resolveContentType(String name) {
        // Removed parts have no type even if the type table still names them.
        if (parts.isRemoved(name)) {
            return Optional.empty();
        }
        return relationships.getContentTypes(parts::listParts).findContentType(name);
    }

    // All parts of one type, in list order — a linear filter over each part's resolved type.
    List<String> partsOfType(String contentType) {
        String wanted = MimeTypes.normalizeMimeType(contentType);
        // Resolves the type of every part on each call, so the cost grows with the part count.
        return parts.listParts().stream()
                .filter(candidate -> resolveContentType(candidate).filter(wanted::equals).isPresent())
                .toList();
    }

    List<Relationship> relationshipsOf(String partName) {
        return relationshipsIn(PartNames.relationshipPartOf(partName));
    }

    private List<Relationship> relationshipsIn(String relsPart) {
        return parts.findCanonicalName(relsPart).map(relationships::getRelationships).orElse(List.of());
    }

    // Resolve a relationship's target to an entry name; external relationships point outside the container.
    Optional<String> targetOf(Relationship relationship) {
        if (relationship.external()) {
            return Optional.empty();
        }
        return Optional.of(parts.canonicalName(PartNames.resolveTarget(relationship.part(), relationship.target())));
    }

    // Report whether a part is XML: relationship parts always; otherwise a content type with a handler is XML,
    // SVG is not, and the rest go by an .xml name or an xml content type.
    boolean isXmlPart(String name) {
        if (PartNames.isRelationshipPart(name)) {
            return true;
        }
        // Without a content types part no type is resolved, and the name alone decides.
        Optional<String> type = parts.findCanonicalName("[Content_Types].xml").isPresent()
                ? resolveContentType(name) : Optional.empty();
        // Known content types take precedence, so an SVG type with a handler is still XML.
        if (type.filter(handlers::isKnownName).isPresent()) {
            return true;
        }
        if (type.filter(SVG_TYPE::equals).isPresent()) {
            return false;
        }
        // Matches names ending ".xml" in any ASCII case and types such as "application/xml" or
        // "+xml" suffixes.
        return PartNames.toAsciiLower(name).endsWith(XML_SUFFIX)
                || type.filter(content -> content.endsWith(XML_SUBTYPE)).isPresent();
    }

    // Map every relationship part to the element indices that point at one of the targets, plus the content types
    // part to the override indices of the targets; relationship parts in the ignore set are skipped.
    Map<String, Set<Integer>> collectReferences(Collection<String> targets, Set<String> ignore) {
        Set<String> targetNames = new HashSet<>();
        // Target names are compared ASCII-lower-cased, since relationship targets may differ in
        // case from entry names.
        targets.forEach(target -> targetNames.add(PartNames.toAsciiLower(target)));
        Map<String, Set<Integer>> referrers = new HashMap<>();
        for (String part : parts.listParts()) {
            if (!PartNames.isRelationshipPart(part) || ignore.contains(part)) {
                continue;
            }
            for (Relationship relationship : relationshipsIn(part)) {
                if (targetOf(relationship).map(PartNames::toAsciiLower).filter(targetNames::contains).isPresent()) {
                    referrers.computeIfAbsent(part, k -> new HashSet<>()).add(relationship.elementIndex());
                }
            }
        }
        for (String target : targets) {
            Integer override = relationships.getContentTypes(parts::listParts).overrideIndexes().get(PartNames.toAsciiLower(target));
            if (override != null) {
                // Overrides for the targets are recorded under the content types part, so it is
                // filtered like other referrers.
                referrers.computeIfAbsent("[Content_Types].xml", k -> new HashSet<>()).add(override);
            }
        }
        return referrers;
    }

    // Clear the metadata cache.
    void reset() {
        relationships.clear();
    }

    // Invalidate the cached metadata of the given parts.
    void resetExcept(Set<String> updated) {
        relationships.invalidate(updated);
    }
}
