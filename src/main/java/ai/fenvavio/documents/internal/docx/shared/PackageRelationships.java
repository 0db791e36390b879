package ai.fenvavio.documents.internal.docx.shared;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.PackageReader;
import ai.fenvavio.documents.format.handler.Relationship;
import ai.fenvavio.documents.format.handler.StateKey;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.namespace.QName;

/// Resolves relationships and parts of a DOCX package: navigating part relationships,
/// classifying parts by type, and enumerating what is reachable from the package root.
public final class PackageRelationships {

    /// Common prefix of the WordprocessingML content types.
    public static final String wordprocessingPrefix =
        "application/vnd.openxmlformats-officedocument.wordprocessingml.";

    public static final String mainDocumentType = wordprocessingPrefix + "document.main+xml";
    public static final String glossaryType = wordprocessingPrefix + "document.glossary+xml";
    public static final String stylesType = wordprocessingPrefix + "styles+xml";
    public static final String numberingType = wordprocessingPrefix + "numbering+xml";
    public static final String footnotesType = wordprocessingPrefix + "footnotes+xml";
    public static final String endnotesType = wordprocessingPrefix + "endnotes+xml";
    public static final String commentsType = wordprocessingPrefix + "comments+xml";
    public static final String commentsExtendedType = wordprocessingPrefix + "commentsExtended+xml";
    public static final String commentsExtensibleType = wordprocessingPrefix + "commentsExtensible+xml";
    public static final String peopleType = wordprocessingPrefix + "people+xml";
    public static final String commentsIdsType = wordprocessingPrefix + "commentsIds+xml";
    public static final String corePropertiesType = "application/vnd.openxmlformats-package.core-properties+xml";
    public static final String extendedPropertiesType = "application/vnd.openxmlformats-officedocument.extended-properties+xml";
    public static final String customPropertiesType = "application/vnd.openxmlformats-officedocument.custom-properties+xml";

    /// Content type of the `stylesWithEffects` part.
    public static final String stylesWithEffectsType = "application/vnd.ms-word.stylesWithEffects+xml";

    public static final String settingsType = wordprocessingPrefix + "settings+xml";
    public static final String relationshipsType = "application/vnd.openxmlformats-package.relationships+xml";

    /**
     * Relationship elements are namespace-qualified, but their Type, Target and TargetMode
     * attributes carry no namespace, hence the bare QNames below.
     */
    public static final QName relationshipElement = new QName(
        "http://schemas.openxmlformats.org/package/2006/relationships", "Relationship");
    public static final QName typeAttribute = new QName("Type");
    public static final QName targetAttribute = new QName("Target");
    public static final QName targetModeAttribute = new QName("TargetMode");

    private static final String relsFolder = "_rels/";
    private static final String relsExtension = ".rels";
    /**
     * Suffixes must be lowercase because typeEndsWith lowercases only the relationship type.
     * `customxml` matches `.../customXml` but not `.../customXmlProps`.
     */
    private static final List<String> customXmlFolders = List.of("customxml");

    /// A part's relationships indexed by id: all of them, the internal ones and the external ones.
    private record RelationshipIndex(
        Map<String, Relationship> allById,
        Map<String, Relationship> internalById,
        Map<String, Relationship> externalById) {}

    private static final StateKey<RelationshipIndex> relationshipIndexKey =
        StateKey.of("relationships of the part");

    private PackageRelationships() {}

    /// The glossary document parts and the targets of their relationships.
    public static Set<String> glossaryRelatedParts(PackageReader packageReader) {
        // Every glossary part is included, not just the first, together with every target its
        // relationships resolve to. Relationships whose target does not resolve are skipped.
        Set<String> parts = new HashSet<>();
        for (String glossaryPart : packageReader.relationshipIds(glossaryType)) {
            parts.add(glossaryPart);
            for (Relationship relationship : packageReader.relationshipsOf(glossaryPart)) {
                packageReader.resolveTarget(relationship).ifPresent(parts::add);
            }
        }
        return parts;
    }

    /// The relationship with `id` from the relationships part of the package part `part`,
    /// or empty when there is none.
    public static Optional<Relationship> findRelationshipById(
        ElementInfo part, String id, ConversionContext context) {

        return Optional.ofNullable(loadIndex(part, context).allById().get(id));
    }

    /// As [#findRelationshipById] but resolved only for internal relationships.
    public static Optional<Relationship> findInternalRelationship(
        ElementInfo part, String id, ConversionContext context) {

        return Optional.ofNullable(loadIndex(part, context).internalById().get(id));
    }

    /// As [#findRelationshipById] but resolved only for external relationships.
    public static Optional<Relationship> findExternalRelationship(
        ElementInfo part, String id, ConversionContext context) {

        return Optional.ofNullable(loadIndex(part, context).externalById().get(id));
    }

    private static RelationshipIndex loadIndex(ElementInfo part, ConversionContext context) {
        return context.getOrCreateState(relationshipIndexKey, () -> {
            List<Relationship> relationships =
                context.packageReader().relationshipsOf(part.value());
            Map<String, Relationship> allById = new HashMap<>();
            Map<String, Relationship> internalById = new HashMap<>();
            Map<String, Relationship> externalById = new HashMap<>();
            for (Relationship relationship : relationships) {
                // When ids repeat, the first relationship with that id wins in every map. Each id
                // lands in allById and in exactly one of the other two maps, chosen by external().
                allById.putIfAbsent(relationship.id(), relationship);
                Map<String, Relationship> byId = relationship.external() ? externalById : internalById;
                byId.putIfAbsent(relationship.id(), relationship);
            }
            // Map.copyOf gives read-only maps and rejects null keys, so a relationship without an
            // id makes this throw.
            return new RelationshipIndex(Map.copyOf(allById), Map.copyOf(internalById), Map.copyOf(externalById));
        });
    }

    /// The target of the first relationship whose type ends in `/typeSuffix`, taken from the
    /// first part of content type `relationshipType`; empty when there is none.
    public static Optional<String> findRelatedPart(
        PackageReader packageReader, String relationshipType, String typeSuffix) {

        // Only the first part of the given content type is searched; later parts of that type are
        // ignored.
        List<String> ids = packageReader.relationshipIds(relationshipType);
        if (ids.isEmpty()) return Optional.empty();

        for (Relationship relationship : packageReader.relationshipsOf(ids.getFirst())) {
            // The suffix is matched case-insensitively and must follow a `/`. So `styles` does not
            // match `.../stylesWithEffects`, and typeSuffix must be lowercase.
            if (typeEndsWith(relationship, List.of(typeSuffix))) {
                return packageReader.resolveTarget(relationship);
            }
        }
        return Optional.empty();
    }

    /// The part that a `.rels` part belongs to, e.g. `foo/_rels/settings.xml.rels` belongs to `foo/settings.xml`.
    public static String sourceOfRelsPart(String relsPartName) {
        // For `foo/_rels/settings.xml.rels`, slash is 10. The folder keeps the first 10 - 6 = 4
        // characters, `foo/`, and the file drops its last 5, leaving `settings.xml`. The root
        // `_rels/.rels` maps to the empty name, the same name reachablePartNames uses for the
        // package root. The `_rels/` segment and the `.rels` extension are removed by length
        // without being checked. Math.max keeps short names from producing negative indices.
        int slash = relsPartName.lastIndexOf('/') + 1;
        String folder = relsPartName.substring(0, Math.max(0, slash - relsFolder.length()));
        String file = relsPartName.substring(slash);

        return folder + file.substring(0, Math.max(0, file.length() - relsExtension.length()));
    }

    /// Custom XML parts referenced by the main or glossary document parts.
    public static Set<String> customXmlPartNames(PackageReader packageReader) {
        // Insertion order is kept. Targets from main document parts come before glossary ones, and
        // a target already seen is not repeated.
        Set<String> parts = new LinkedHashSet<>();
        List<String> wordDocumentTypes = List.of(mainDocumentType, glossaryType);

        for (String wordDocumentType : wordDocumentTypes) {
            for (String wordDocumentPart : packageReader.relationshipIds(wordDocumentType)) {
                packageReader.relationshipsOf(wordDocumentPart).stream()
                    .filter(relationship -> typeEndsWith(relationship, customXmlFolders))
                    .forEach(relationship -> packageReader.resolveTarget(relationship).ifPresent(parts::add));
            }
        }
        return parts;
    }

    /// The parts reachable from the package root through relationships, breadth first; each part
    /// in `notEmittedParts` is excluded and not followed further.
    ///
    /// `onStep` runs once per traversed part.
    public static Set<String> reachablePartNames(
        PackageReader packageReader, Set<String> notEmittedParts, Runnable onStep) {

        Set<String> packagePartNames = new HashSet<>(packageReader.listPartNames());
        Set<String> reachableParts = new HashSet<>();
        Deque<String> pendingParts = new ArrayDeque<>();
        // the empty name stands for the package root
        pendingParts.add("");

        // Each dequeued part, the root included, triggers onStep, so N reachable parts give N + 1
        // calls. Polling the deque in FIFO order makes the walk breadth first.
        while (!pendingParts.isEmpty()) {
            onStep.run();

            for (Relationship relationship : packageReader.relationshipsOf(pendingParts.poll())) {
                // Targets not listed among the package parts are dropped. Excluded parts are
                // neither returned nor expanded, so parts reachable only through them are left out
                // too.
                packageReader.resolveTarget(relationship)
                    .filter(packagePartNames::contains)
                    .filter(target -> !notEmittedParts.contains(target))
                    .ifPresent(target -> {
                        // Queuing only newly added parts stops cycles and expands each part once.
                        // The root itself is never added to the result.
                        if (reachableParts.add(target)) {
                            pendingParts.add(target);
                        }
                    });
            }
        }

        return reachableParts;
    }

    /// Whether `element` has `TargetMode="External"`.
    public static boolean isExternal(ElementInfo element) {
        // The TargetMode value is compared case-insensitively. When the attribute is absent the
        // result is false.
        return element.attributeValue(targetModeAttribute)
            .filter("External"::equalsIgnoreCase)
            .isPresent();
    }

    /// Whether `element` is a `Relationship` of kind `attachedTemplate`.
    public static boolean isAttachedTemplate(ElementInfo element) {
        // The Type attribute's ending is compared case-insensitively. An absent Type yields false.
        return element.attributeValue(typeAttribute)
            .filter(type -> type.toLowerCase(Locale.ROOT).endsWith("/attachedtemplate"))
            .isPresent();
    }

    /// Whether a relationship type, compared case-insensitively, ends with any of `suffixes`.
    public static boolean typeEndsWith(Relationship relationship, List<String> suffixes) {
        // Only the type is lowercased, so suffixes must be given in lowercase to ever match. The
        // `/` prefix makes a suffix match a whole trailing segment, and an empty list never
        // matches.
        String relationshipType = relationship.type().toLowerCase(Locale.ROOT);

        return suffixes.stream()
            .anyMatch(type -> relationshipType.endsWith("/" + type));
    }
}
