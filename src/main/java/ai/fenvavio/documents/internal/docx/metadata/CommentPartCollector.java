/*
 * Chooses the part names that the metadata handling selects. It adds, in order, the parts of the
 * listed comment and document-property content types, the custom XML parts, and the parts that
 * reachablePartNames finds from an empty start set but not from the parts already collected. The
 * LinkedHashSet keeps that insertion order and drops duplicate names.
 */
package ai.fenvavio.documents.internal.docx.metadata;

import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.format.handler.PackageReader;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The comment and document-property parts of a Word package, found by content type and through the package's
 * relationships.
 */
final class CommentPartCollector {

    private CommentPartCollector() {
    }

    static Set<String> collectParts(PackageReader opc) {
        Set<String> parts = new LinkedHashSet<>();
        for (String type : COMMENT_PART_TYPES) {
            parts.addAll(opc.relationshipIds(type));
        }
        parts.addAll(PackageRelationships.customXmlPartNames(opc));
        // Both reachability calls pass a no-op callback; the set from the empty start set is the
        // one that gets reduced.
        Set<String> relationshipParts = PackageRelationships.reachablePartNames(opc, Set.of(), () -> { });
        relationshipParts.removeAll(PackageRelationships.reachablePartNames(opc, parts, () -> { }));
        parts.addAll(relationshipParts);
        return parts;
    }

    /**
     * Comment and comment-side types followed by the core, extended and custom property part
     * types.
     */
    private static final List<String> COMMENT_PART_TYPES = List.of(
            "application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtended+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsIds+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtensible+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.people+xml",
            "application/vnd.openxmlformats-package.core-properties+xml",
            "application/vnd.openxmlformats-officedocument.extended-properties+xml",
            "application/vnd.openxmlformats-officedocument.custom-properties+xml");
}
