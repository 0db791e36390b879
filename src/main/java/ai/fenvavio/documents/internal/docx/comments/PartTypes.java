/*
 * Qualifies ids with the content type of the story they belong to, using the part names from
 * PackageRelationships.glossaryRelatedParts. A name in that set gets the glossary document type,
 * and any other name gets the main document type, so the same id in both stories yields two
 * distinct keys.
 */
package ai.fenvavio.documents.internal.docx.comments;

import ai.fenvavio.documents.format.handler.PackageReader;
import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;

import java.util.Set;

/**
 * Where a part sits in the package, for part keys whose ids are only unique per content type.
 */
final class PartTypes {

    private final Set<String> glossaryParts;

    private PartTypes(Set<String> glossaryParts) {
        this.glossaryParts = glossaryParts;
    }

    static PartTypes fromPackage(PackageReader reader) {
        return new PartTypes(PackageRelationships.glossaryRelatedParts(reader));
    }

    /**
     * Only the name's membership in the set is checked, and the id is stored unchanged; id 5 in a
     * glossary part and id 5 in a main part give keys that differ only in content type.
     */
    PartKey contentTypeFor(String partName, String partId) {
        String contentType =
            glossaryParts.contains(partName)
                ? "application/vnd.openxmlformats-officedocument.wordprocessingml.document.glossary+xml"
                : "application/vnd.openxmlformats-officedocument.wordprocessingml.document.main+xml";
        return new PartKey(contentType, partId);
    }
}
