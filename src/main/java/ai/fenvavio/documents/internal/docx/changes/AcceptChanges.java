/*
 * Accepts the tracked changes of a Word package when the ACCEPT_TRACKED_CHANGES read option is
 * active, then cleans up what the accepted changes left behind. initialize first records the
 * pre-acceptance state: note references and comment ids per document (main or glossary), a
 * relationship snapshot and a bookmark snapshot. It then runs RevisionProcessor over every story
 * part and every definition part. Only if that processing reports at least one change does
 * finishAccepting run. That round compares the current content with the recorded state to drop
 * orphaned notes, comment-side parts and relationships, repair fields, strip settings and
 * properties, and update bookmarks. Because the snapshots describe the content before acceptance,
 * they must be taken before the revisions are processed.
 */
package ai.fenvavio.documents.internal.docx.changes;

import ai.fenvavio.documents.internal.docx.shared.PackageRelationships;
import ai.fenvavio.documents.format.handler.FormatBuilder;
import ai.fenvavio.documents.format.handler.PartInitializer;
import ai.fenvavio.documents.format.handler.PartWriter;
import ai.fenvavio.documents.formats.docx.DocxNoticeCode;
import ai.fenvavio.documents.formats.docx.DocxReadOption;
import ai.fenvavio.documents.read.StandardReadRefusal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Read option that accepts the tracked changes of the story parts and cleans up the notes, comment parts, links
 * and fields left behind by the accepted changes.
 */
public final class AcceptChanges implements PartInitializer {

    /**
     * These note types are looked up among the story parts in finishAccepting, so note parts are
     * found only when the story types passed to acceptChangesOn include them.
     */
    private static final String FOOTNOTES_TYPE =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.footnotes+xml";
    private static final String ENDNOTES_TYPE =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.endnotes+xml";
    private static final String COMMENTS_TYPE =
            "application/vnd.openxmlformats-officedocument.wordprocessingml.comments+xml";

    /** The parts that accompany the comments part. */
    private static final List<String> COMMENT_SIDE_PART_TYPES = List.of(
            "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtended+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsIds+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtensible+xml",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.people+xml");

    /** The parts by content type; one type may hold several parts. */
    private record PartMap(Map<String, List<WordTree>> map) {

        /**
         * A content type with no parts has no map entry and yields an empty list instead of null.
         */
        List<WordTree> partsFor(String contentType) {
            return map.getOrDefault(contentType, List.of());
        }

        /**
         * Results follow the order of the given types, so List.of(FOOTNOTES_TYPE, ENDNOTES_TYPE)
         * returns all footnote parts before any endnote part; types without parts add nothing.
         */
        List<WordTree> partsForTypes(List<String> contentTypes) {
            var result = new ArrayList<WordTree>();
            for (String type : contentTypes) {
                result.addAll(partsFor(type));
            }
            return result;
        }

        /**
         * The order follows the map's iteration order; for a map built by partsOf, that is content
         * type order, then the order within each type.
         */
        List<WordTree> allParts() {
            return map.values().stream().flatMap(List::stream).toList();
        }
    }

    private final List<String> storyTypes;
    private final List<String> definitionTypes;

    private AcceptChanges(List<String> storyTypes, List<String> definitionTypes) {
        // Both lists are copied, so later changes to the caller's lists do not affect the parts
        // this option opens.
        this.storyTypes = List.copyOf(storyTypes);
        this.definitionTypes = List.copyOf(definitionTypes);
    }

    /**
     * Registers ACCEPT_TRACKED_CHANGES for the given story part types and definition part types.
     */
    public static FormatBuilder.Builder acceptChangesOn(FormatBuilder.Builder builder, List<String> storyTypes,
            List<String> definitionTypes) {
        // The change acceptor is registered for the same story types that the part initializer
        // later opens.
        ChangeAcceptor.register(builder, storyTypes);
        return builder.withPartInit(DocxReadOption.ACCEPT_TRACKED_CHANGES,
                new AcceptChanges(storyTypes, definitionTypes));
    }

    /** The two documents of a package: the main document and the glossary. */
    private enum Document { MAIN, GLOSSARY }

    /** Which story parts belong to the glossary document. */
    private record StoryFilter(Set<String> glossaryParts) {

        /**
         * A part counts as glossary exactly when its name is among the glossary-related parts, so
         * each part falls into exactly one of the two documents.
         */
        List<WordTree> filterFor(Document document, Collection<WordTree> parts) {
            boolean glossary = document == Document.GLOSSARY;
            return parts.stream().filter(p -> glossaryParts.contains(p.getPartName()) == glossary).toList();
        }
    }

    /**
     * State captured before the revisions are processed; finishAccepting compares each piece with
     * the content after acceptance.
     */
    private record AcceptContext(
            RelationshipReferences tree,
            RelationshipReferences.RelationshipSnapshot main,
            StoryFilter filter,
            Map<Document, Notes.References> translations,
            Map<Document, Set<String>> linkScopes,
            Bookmarks.Snapshot fields) {
    }

    @Override
    public void initialize(PartWriter writer) {
        // These WordTree instances are reused by finishAccepting, so the edits made by
        // processRevisions are visible there without reopening the parts.
        PartMap stories = partsOf(writer, storyTypes);
        List<WordTree> activeRoots = stories.allParts();
        // A damaged story is reported as a refusal, but processing still continues.
        if (ChangeAcceptor.isDamaged(activeRoots)) {
            writer.recordRefusal(StandardReadRefusal.DAMAGED);
        }
        RelationshipReferences tree = new RelationshipReferences(writer);
        StoryFilter filter = new StoryFilter(PackageRelationships.glossaryRelatedParts(writer));
        Map<Document, Notes.References> translations = new EnumMap<>(Document.class);
        Map<Document, Set<String>> linkScopes = new EnumMap<>(Document.class);
        for (Document document : Document.values()) {
            List<WordTree> parts = filter.filterFor(document, activeRoots);
            translations.put(document, Notes.collect(parts));
            linkScopes.put(document, Comments.ids(parts));
        }
        // Relationship state before acceptance; removeRejected later compares it with a snapshot
        // taken after acceptance.
        RelationshipReferences.RelationshipSnapshot main = tree.snapshot(activeRoots);
        AcceptContext context = new AcceptContext(tree, main, filter, translations, linkScopes,
                Bookmarks.Snapshot.of(activeRoots));
        ChangeAcceptor acceptor = new ChangeAcceptor(writer::recordRefusal);
        // Definition parts are flattened in the order of definitionTypes.
        List<WordTree> definitions = partsOf(writer, definitionTypes).partsForTypes(definitionTypes);
        int copyCount = 0;
        // Story parts are processed first, then definition parts; the returned counts are summed
        // to decide whether the follow-up round is needed.
        for (WordTree part : concat(activeRoots, definitions)) {
            copyCount += RevisionProcessor.processRevisions(part, acceptor);
        }
        // Definition parts are saved whatever the count, while story parts are saved only inside
        // finishAccepting.
        definitions.forEach(WordTree::save);
        // the follow-up round runs only when something was accepted
        if (copyCount > 0) {
            finishAccepting(writer, stories, context, acceptor);
        }
    }

    /**
     * The round after the changes were accepted: removes orphaned notes and comment parts, repairs the fields and
     * cleans up links and bookmarks.
     */
    private static void finishAccepting(
            PartWriter writer, PartMap storyStreams, AcceptContext context, ChangeAcceptor acceptor) {
        // The same trees that processRevisions edited, so everything below works on the accepted
        // content.
        List<WordTree> allActive = storyStreams.allParts();
        int voidNoticeCount = 0;
        StoryFilter filter = context.filter();
        for (Document document : Document.values()) {
            // For each document, its footnote and endnote parts are checked against the references
            // recorded before acceptance and the references collected now; the summed result sets
            // how many NOTES_REMOVED notices are emitted at the end.
            voidNoticeCount += Notes.removeOrphans(
                    filter.filterFor(document, storyStreams.partsForTypes(
                            List.of(FOOTNOTES_TYPE, ENDNOTES_TYPE))),
                    context.translations().get(document),
                    Notes.collect(filter.filterFor(document, allActive)));
        }
        PartMap annotationParts = partsOf(writer, COMMENT_SIDE_PART_TYPES);
        // Deletions are decided before field repair and saving, from the accepted content and the
        // comment ids recorded in linkScopes.
        List<WordTree> annotationChanges = collectAnnotationChanges(storyStreams, annotationParts, context);
        // Fields are repaired in every story before the acceptor finishes that story.
        allActive.forEach(StaleFields::processStory);
        allActive.forEach(acceptor::finish);
        List<WordTree> annotationSaves = concat(allActive,
                annotationParts.partsForTypes(COMMENT_SIDE_PART_TYPES));
        annotationSaves.forEach(WordTree::save);
        annotationChanges.forEach(part -> writer.deletePart(part.getPartName()));

        RelationshipReferences tree = context.tree();
        // The relationship state recorded before acceptance is compared with a fresh snapshot of
        // the accepted stories.
        tree.removeRejected(context.main(), tree.snapshot(allActive));
        // Built after removeRejected, so the hyperlink ids are read from the tree in its updated
        // state.
        LinkPresence presence = LinkPresence.fromContent(tree, allActive);
        DocumentPropertiesCleaner bookmarkCleaner = new DocumentPropertiesCleaner(writer);
        bookmarkCleaner.stripRevisionSettings();
        // presence::hasLink is the test handed to stripProperties, taking an entity id and a
        // unique id.
        bookmarkCleaner.stripProperties(presence::hasLink);
        // Bookmarks are updated from the snapshot taken before acceptance and the bookmark names
        // present now.
        Bookmarks.update(writer, context.fields(), Bookmarks.names(allActive));
        for (int i = 0; i < voidNoticeCount; i++) {
            writer.applyEdit(DocxNoticeCode.NOTES_REMOVED);
        }
    }

    /**
     * The comment-side parts to delete, decided per document, and the people parts no longer needed by the
     * comments parts.
     */
    private static List<WordTree> collectAnnotationChanges(
            PartMap stories, PartMap annotationParts, AcceptContext context) {
        // Story parts of both documents; each document's share is selected through the filter
        // below.
        List<WordTree> allActive = stories.allParts();
        var changes = new ArrayList<WordTree>();
        StoryFilter filter = context.filter();
        for (Document document : Document.values()) {
            // The comments parts come from the story parts, and the three side part types come
            // from the separately opened annotation parts; people parts are not passed to
            // Comments.
            Comments.Parts commentSide = new Comments.Parts(
                    filter.filterFor(document, stories.partsFor(COMMENTS_TYPE)),
                    filter.filterFor(document, annotationParts.partsFor(
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtended+xml")),
                    filter.filterFor(document, annotationParts.partsFor(
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsIds+xml")),
                    filter.filterFor(document, annotationParts.partsFor(
                            "application/vnd.openxmlformats-officedocument.wordprocessingml.commentsExtensible+xml")));
            List<WordTree> parts = filter.filterFor(document, allActive);
            // Comment ids recorded before acceptance and the ids found now are handed to prune;
            // every part it returns is added to the delete list.
            changes.addAll(Comments.prune(commentSide, parts,
                    context.linkScopes().get(document), Comments.ids(parts)));
        }
        // People parts are checked against the comments parts of both documents together, not per
        // document.
        for (WordTree people : annotationParts.partsFor(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.people+xml")) {
            if (People.isUnused(people, stories.partsFor(COMMENTS_TYPE))) {
                changes.add(people);
            }
        }
        return changes;
    }

    /** All parts per content type, in read order. */
    private static PartMap partsOf(PartWriter writer, List<String> contentTypes) {
        // LinkedHashMap keeps the order of contentTypes; a type without parts gets no entry.
        Map<String, List<WordTree>> result = new LinkedHashMap<>();
        for (String contentType : contentTypes) {
            for (String partName : writer.relationshipIds(contentType)) {
                // Each call opens new WordTree instances, so two partsOf calls for the same type
                // produce separate trees.
                result.computeIfAbsent(contentType, k -> new ArrayList<>())
                        .add(WordTree.open(writer, partName));
            }
        }
        return new PartMap(result);
    }

    /**
     * Returns a new list holding first and then second; neither input is changed.
     */
    private static List<WordTree> concat(Collection<WordTree> first, Collection<WordTree> second) {
        var result = new ArrayList<WordTree>(first);
        result.addAll(second);
        return result;
    }

    /**
     * Which addresses and bookmarks of the package are still present after the changes were accepted.
     */
    private record LinkPresence(
            Set<String> commentEntities,
            Set<String> bookmarkNames) {

        /** Shows only the set sizes. */
        @Override
        public String toString() {
            return "LinkPresence[" + commentEntities.size() + " addresses, "
                    + bookmarkNames.size() + " bookmarks]";
        }

        static LinkPresence fromContent(RelationshipReferences tree, Collection<WordTree> parts) {
            // Present addresses are the hyperlink ids of the relationship tree together with the
            // addresses scanned from the part content.
            Set<String> comments = new HashSet<>(tree.hyperlinkIds());
            comments.addAll(AddressScan.scan(parts).addresses());
            return new LinkPresence(comments, Bookmarks.names(parts));
        }

        /** A non-empty address must be present; otherwise an empty bookmark name or a present bookmark counts. */
        boolean hasLink(String entityId, String uniqueId) {
            // For example, hasLink("rId5", "bm1") depends only on "rId5" being present,
            // hasLink("", "") is true, and hasLink("", "bm1") is true only if bookmark bm1 still
            // exists.
            return !entityId.isEmpty() ? commentEntities.contains(entityId)
                    : uniqueId.isEmpty() || bookmarkNames.contains(uniqueId);
        }
    }
}
