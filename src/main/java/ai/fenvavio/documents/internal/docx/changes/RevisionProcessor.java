/*
 * Accepts every tracked revision in one WordprocessingML tree: deleted content and deleted rows,
 * cells and paragraph marks are removed, insertion wrappers are unwrapped and property-change
 * records are dropped. processRevisions first visits each revision element to count it, log it and
 * note in shared lists the paragraphs, rows, cells, merged cells and containers needing later
 * work. Only when something was counted does applyChanges replay those notes in a fixed order: row
 * and cell removal before marker stripping, paragraph-mark merges before emptiness checks on
 * containers, and paragraph restoration last.
 */
package ai.fenvavio.documents.internal.docx.changes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ai.fenvavio.documents.internal.docx.shared.WordNames;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resolves the tracked revisions of one document tree: deleted content is removed,
 * inserted content is kept and the revision markup is stripped.
 */
final class RevisionProcessor {
    private static final Set<String> deletionTags = Set.of("del", "moveFrom");
    private static final Set<String> insertionTags = Set.of("ins", "moveTo");
    /**
     * An insertion whose parent is one of these is removed outright; anywhere else it is unwrapped
     * and its content kept.
     */
    private static final Set<String> propertyTags = Set.of("rPr", "trPr", "numPr");
    private static final String cellDeleteTag = "cellDel";
    private static final String cellMergeTag = "cellMerge";
    /**
     * Every element in this set is removed with its content in applyChanges: deletions, deleted
     * text, move and custom XML range markers, cell changes and the property-change records
     * holding old properties.
     */
    private static final Set<String> revisionTags = Stream
            .of(deletionTags.stream(),
                    Stream.of("delText", "delInstrText", cellDeleteTag, cellMergeTag, "moveFromRangeStart",
                            "moveFromRangeEnd", "moveToRangeStart", "moveToRangeEnd", "customXmlInsRangeStart",
                            "customXmlInsRangeEnd", "customXmlDelRangeStart", "customXmlDelRangeEnd",
                            "customXmlMoveFromRangeStart", "customXmlMoveFromRangeEnd", "customXmlMoveToRangeStart",
                            "customXmlMoveToRangeEnd", "rPrChange", "pPrChange", "sectPrChange", "tblPrChange",
                            "tcPrChange", "trPrChange", "tblGridChange", "tblPrExChange", "numberingChange",
                            "cellIns"))
            .flatMap(tags -> tags).collect(Collectors.toUnmodifiableSet());
    /**
     * These names count as revisions only in the 2010 wordml namespace.
     */
    private static final Set<String> conflictTags = Stream
            .concat(Stream.of("conflictDel"), WordNames.customXmlConflictNames.stream())
            .collect(Collectors.toUnmodifiableSet());
    /**
     * Containers above a revision that may be left empty and are then removed in cleanContainers.
     */
    private static final Set<String> containerTags = Set.of("sdt", "hyperlink", "fldSimple", "smartTag", "customXml");
    private static final Map<String, String> containerPropertyTags = Map.of("smartTag", "smartTagPr", "customXml",
            "customXmlPr");
    /**
     * A new vMerge is inserted after any leading run of these elements inside the cell properties.
     */
    private static final List<String> cellPropertyTags = List.of("cnfStyle", "tcW", "gridSpan", "hMerge");
    /**
     * Containers that ended in a paragraph before the changes are checked again afterwards and
     * given one if they lost it.
     */
    private static final Set<String> blockContainerTags = Set.of("tc", "txbxContent", "footnote", "endnote", "comment",
            "hdr", "ftr");

    private final WordTree part;
    private final RevisionLog changeLog;
    /**
     * Filled innermost-first per revision; the linked set drops repeats while keeping first-seen
     * order.
     */
    private final Set<Element> containers = new LinkedHashSet<>();
    private final List<Element> deletedParagraphs = new ArrayList<>();
    /**
     * Identity sets ensure a paragraph or row is noted once; seenParagraphs is also read by
     * precededByParagraph.
     */
    private final Set<Element> seenParagraphs =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Deleted-mark paragraphs whose next sibling is not a paragraph but whose previous one also
     * lost its mark; they are handled after every direct merge.
     */
    private final List<Element> deferredParagraphs = new ArrayList<>();
    private final List<Element> deletedRows = new ArrayList<>();
    private final List<Element> deletedCells = new ArrayList<>();
    private final Set<Element> seenRows =
            Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<Element> mergedCells = new ArrayList<>();
    private final List<Element> restartCells = new ArrayList<>();
    private final RowMatcher rowMatcher;
    private int revisionCount;

    /**
     * The marker elements skipped after a paragraph and the first node past them, or null at the
     * end of the parent.
     */
    private record SiblingScan(List<Element> elements, Node next) {}

    private RevisionProcessor(WordTree part, RevisionLog changeLog) {
        this.part = part;
        this.changeLog = changeLog;
        this.rowMatcher = new RowMatcher(part);
    }

    /**
     * The element list is read once before any edit; later passes filter this same list, several
     * with isAttached. With a count of zero the tree is left untouched.
     */
    static int processRevisions(WordTree part, RevisionLog changeLog) {
        RevisionProcessor processor = new RevisionProcessor(part, changeLog);
        List<Element> elements = part.getElements();
        elements.stream().filter(RevisionProcessor::hasRevisionTag).forEach(processor::countRevision);
        if (processor.revisionCount > 0)
            processor.applyChanges(elements);
        return processor.revisionCount;
    }

    /** Whether the element carries a tracked revision. */
    private static boolean hasRevisionTag(Element element) {
        return isRevisionMarker(element) || isInsertion(element);
    }

    private void countRevision(Element revision) {
        revisionCount++;
        logChange(revision);
        if (isDeletion(revision)) {
            handleRevision(revision);
        } else if (WordTree.isNamed(revision, cellDeleteTag)) {
            WordTree.findAncestor(revision, "tc").ifPresent(deletedCells::add);
            // seenRows.add is false on repeats, so a row with several deleted cells is logged
            // once.
            WordTree.findAncestor(revision, "tr")
                    .filter(seenRows::add)
                    .ifPresent(changeLog::recordRowRemoved);
            collectContainers(revision);
        } else if (WordTree.isNamed(revision, cellMergeTag)) {
            mergedCells.add(revision);
            // Only a merge continuing the cell above makes its containers candidates for emptiness
            // checks.
            if (isContinuedMerge(revision))
                collectContainers(revision);
        }
    }

    static boolean isRemovable(Element element) {
        return isDeletion(element)
                || WordTree.isNamed(element, cellDeleteTag)
                || (WordTree.isNamed(element, cellMergeTag) && isContinuedMerge(element));
    }

    private static boolean isContinuedMerge(Element merged) {
        // Any non-empty value other than rest is a continuation: cont gives true, rest and an
        // empty value give false.
        String mergeValue = WordTree.getAttribute(merged, "vMerge");
        return !mergeValue.isEmpty() && !"rest".equals(mergeValue);
    }

    /** Marks the enclosing containers whose emptiness is checked later. */
    private void collectContainers(Element revision) {
        // Walks every ancestor up to the document, so nested containers are all noted.
        Node parent = revision.getParentNode();
        while (parent instanceof Element container) {
            if (hasMainName(container, containerTags))
                containers.add(container);
            parent = parent.getParentNode();
        }
    }

    /**
     * A deletion outside paragraphs that holds paragraphs is logged as a deletion; a deletion
     * marking a whole row is skipped here because removeDeletedTable logs the row.
     */
    private void logChange(Element revision) {
        if (needsParagraph(revision))
            changeLog.recordDeletion(revision);
        else if (!isTrackedRow(revision))
            changeLog.recordRemoved(revision);
    }

    /** Whether a deletion outside any paragraph contains paragraphs. */
    private boolean needsParagraph(Element revision) {
        return isDeletion(revision)
                && WordTree.findAncestor(revision, "p").isEmpty()
                && part.collectElements(revision).stream().anyMatch(descendant -> WordTree.isNamed(descendant, "p"));
    }

    private static boolean isTrackedRow(Element revision) {
        // A deletion directly inside trPr marks the whole row as deleted.
        return isDeletion(revision) && parentElement(revision).filter(parent -> WordTree.isNamed(parent, "trPr")).isPresent();
    }

    private static boolean hasParagraphRunProps(Element revision) {
        // A deletion inside pPr/rPr marks the paragraph mark as deleted, so the paragraph must be
        // joined to the next.
        return parentElement(revision)
                .filter(parent -> WordTree.isNamed(parent, "rPr"))
                .flatMap(RevisionProcessor::parentElement)
                .filter(parent -> WordTree.isNamed(parent, "pPr"))
                .isPresent();
    }

    /** Notes the structures a deleted revision has to be joined or removed from. */
    private void handleRevision(Element revision) {
        if (isTrackedRow(revision))
            WordTree.findAncestor(revision, "tr").ifPresent(deletedRows::add);
        else if (hasParagraphRunProps(revision))
            WordTree.findAncestor(revision, "p").filter(seenParagraphs::add).ifPresent(deletedParagraphs::add);
        collectContainers(revision);
    }

    /** Replays the notes in dependency order and strips the markup. */
    private void applyChanges(List<Element> elements) {
        // Computed before any change so only containers that originally ended in a paragraph are
        // topped up later.
        List<Element> emptyContainers = elements.stream()
                .filter(element -> hasMainName(element, blockContainerTags)
                        && ContentControlUnwrapper.endsWithParagraph(part, element))
                .toList();
        // Rows and cells are found from the noted elements, so this runs before revision markers
        // are stripped.
        finalizeRemovals();
        elements.stream().filter(RevisionProcessor::isRevisionMarker).forEach(part::remove);
        // Insertions that sat inside removed content are detached by now and skipped.
        elements.stream()
                .filter(element -> isInsertion(element) && WordTree.isAttached(element))
                .forEach(this::moveRunProperties);
        // Processing from the last noted paragraph backwards makes each merge land in the finally
        // surviving paragraph: with P1 and P2 marked and P3 kept, P2 joins P3, then P1's next
        // sibling is P3, giving one paragraph.
        deletedParagraphs.reversed().forEach(this::processDeletedParagraph);
        mergeDeferred();
        restartCells.forEach(this::appendEmptyParagraph);
        cleanContainers();
        emptyContainers.stream()
                .filter(WordTree::isAttached)
                .forEach(this::ensureParagraphContent);
        part.markChanged();
    }

    /** Restores merged cells and drops the rows and cells left empty. */
    private void finalizeRemovals() {
        // Merged cells are restored first, then noted rows go, then noted cells.
        mergedCells.forEach(this::restoreVerticalMerge);
        deletedRows.forEach(this::removeDeletedTable);
        deletedCells.forEach(this::removeDeletedRow);
    }

    /** Accepts an insertion: drops its marker inside properties, unwraps it elsewhere. */
    private void moveRunProperties(Element revision) {
        if (parentElement(revision).filter(parent -> hasMainName(parent, propertyTags)).isPresent())
            part.remove(revision);
        else
            part.unwrap(revision);
    }

    private void restoreVerticalMerge(Element merged) {
        String mergeValue = WordTree.getAttribute(merged, "vMerge");
        // A merge without a value or without an element parent is skipped.
        Optional<Element> parent = parentElement(merged);
        if (mergeValue.isEmpty() || parent.isEmpty())
            return;
        Element cell = parent.get();
        // Any existing vMerge is replaced; rest becomes restart and every other value becomes
        // continue.
        part.findChild(cell, "vMerge").ifPresent(part::remove);
        Element added = part.getDocument().createElementNS(
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:vMerge");
        boolean continued = !"rest".equals(mergeValue);
        added.setAttributeNS("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:val",
                continued ? "continue" : "restart");
        Node insertionPoint = cell.getFirstChild();
        // Text nodes and the leading cell property tags are skipped; a null insertion point
        // appends at the end.
        while (insertionPoint != null && (!(insertionPoint instanceof Element child)
                || cellPropertyTags.contains(child.getLocalName())))
            insertionPoint = insertionPoint.getNextSibling();
        cell.insertBefore(added, insertionPoint);
        // A continued merge cell gets its content replaced by an empty paragraph.
        if (continued)
            WordTree.findAncestor(cell, "tc").ifPresent(restartCells::add);
    }

    /**
     * Everything except tcPr is cleared before the new empty paragraph is appended and logged.
     */
    private void appendEmptyParagraph(Element cell) {
        // A cell has to end with a paragraph.
        for (Element child : part.childElements(cell))
            if (!WordTree.isNamed(child, "tcPr"))
                part.remove(child);
        Element paragraph = part.getDocument().createElementNS(
                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:p");
        cell.appendChild(paragraph);
        changeLog.recordParagraph(paragraph);
    }

    private void removeDeletedRow(Element revision) {
        // Removes the cell, climbs through wrappers left empty, then hands on the row when
        // rowMatcher.matches accepts the cell and row pair.
        Optional<Element> row = WordTree.findAncestor(revision, "tr").filter(candidate -> rowMatcher.matches(revision, candidate));
        Node anchor = revision.getParentNode();
        // The parent is captured first so unwrapEmpty can climb from where the cell was.
        ContentControlUnwrapper.removeWithLeadingSpace(part, revision);
        ContentControlUnwrapper.unwrapEmpty(part, anchor);
        row.ifPresent(this::removeDeletedTable);
    }

    private void removeDeletedTable(Element revision) {
        // Same chain one level up: removes the row and hands the table on when rowMatcher.matches
        // accepts the row and table pair.
        Optional<Element> table = WordTree.findAncestor(revision, "tbl").filter(candidate -> rowMatcher.matches(revision, candidate));
        Node anchor = revision.getParentNode();
        changeLog.recordDeletion(revision);
        ContentControlUnwrapper.removeWithLeadingSpace(part, revision);
        ContentControlUnwrapper.unwrapEmpty(part, anchor);
        table.ifPresent(this::removeDeletedCell);
    }

    private void removeDeletedCell(Element revision) {
        // Receives the table from removeDeletedTable and removes it whole.
        changeLog.recordDeletion(revision);
        part.remove(revision);
    }

    private void processDeletedParagraph(Element paragraph) {
        part.poll();
        // Paragraphs already merged away or inside removed content are detached and skipped.
        if (!WordTree.isAttached(paragraph))
            return;
        SiblingScan scan = scanFollowing(paragraph);
        // A following paragraph takes the content; otherwise a marked predecessor means waiting
        // for mergeDeferred, and anything else is a tail.
        if (WordTree.isNamed(scan.next(), "p"))
            mergeParagraphs(paragraph, (Element) scan.next(), scan.elements());
        else if (precededByParagraph(paragraph))
            deferredParagraphs.add(paragraph);
        else
            handleTail(paragraph, scan);
    }

    private void mergeDeferred() {
        for (Element paragraph : deferredParagraphs) {
            if (!WordTree.isAttached(paragraph))
                continue;
            handleTail(paragraph, scanFollowing(paragraph));
        }
    }

    private void handleTail(Element paragraph, SiblingScan scan) {
        // A paragraph with nothing after it, or followed only by sectPr, keeps its place even when
        // empty.
        if (scan.next() == null || WordTree.isNamed(scan.next(), "sectPr"))
            return;
        // Elsewhere it is removed only when it holds no visible text.
        if (!ContentEmptiness.hasVisibleText(part, paragraph)) {
            changeLog.recordDeletion(paragraph);
            part.remove(paragraph);
        }
    }

    private boolean precededByParagraph(Element paragraph) {
        Node previous = paragraph.getPreviousSibling();
        // Text nodes and markers are skipped when looking for the previous element.
        while (previous != null && (!(previous instanceof Element element) || ContentEmptiness.isMarker(previous)))
            previous = previous.getPreviousSibling();
        return previous instanceof Element element && seenParagraphs.contains(element);
    }

    private static SiblingScan scanFollowing(Element paragraph) {
        List<Element> skipped = new ArrayList<>();
        Node next = paragraph.getNextSibling();
        // Markers between the paragraphs are collected so they travel with the merged content.
        while (next != null && (!(next instanceof Element element) || ContentEmptiness.isMarker(next))) {
            if (next instanceof Element element)
                skipped.add(element);
            next = next.getNextSibling();
        }
        return new SiblingScan(skipped, next);
    }

    private void mergeParagraphs(Element source, Element target, List<Element> between) {
        // The anchor is the target's first non-pPr child, or null to append, so the target keeps
        // its own properties.
        Node anchor = part.childElements(target).stream()
                .filter(child -> !WordTree.isNamed(child, "pPr"))
                .findFirst()
                .orElse(null);
        for (Element child : part.childElements(source))
            if (!WordTree.isNamed(child, "pPr"))
                target.insertBefore(child, anchor);
        // Resulting order is source content, then the skipped markers, then the target's original
        // content.
        between.forEach(element -> target.insertBefore(element, anchor));
        changeLog.recordMerge(source, target);
        part.remove(source);
    }

    /** Removes the containers emptied by the change resolution, trims the kept ones. */
    private void cleanContainers() {
        // Reversed order visits later-noted containers first; containers detached with an
        // earlier-removed one are skipped.
        for (Element container : new ArrayList<>(containers).reversed()) {
            if (!WordTree.isAttached(container))
                continue;
            if (!ContentEmptiness.hasVisibleText(part, container)) {
                // Removal is logged only for containers outside paragraphs.
                if (WordTree.findAncestor(container, "p").isEmpty())
                    changeLog.recordDeletion(container);
                part.remove(container);
            } else {
                renameContainer(container);
            }
        }
    }

    /** Drops the property child of a kept smart tag or custom XML container. */
    private void renameContainer(Element container) {
        // sdt, hyperlink and fldSimple have no entry and keep all their children.
        String newName = containerPropertyTags.get(container.getLocalName());
        if (newName != null)
            part.findChild(container, newName).ifPresent(part::remove);
    }

    private void ensureParagraphContent(Element container) {
        // The paragraph is appended at the end of the container only when its trailing content no
        // longer ends in one.
        if (!ContentControlUnwrapper.endsWithParagraph(part, container))
            container.appendChild(part.getDocument().createElementNS(
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w:p"));
    }

    static boolean isDeletion(Element element) {
        // conflictDel counts as a deletion only in the 2010 wordml namespace.
        return hasMainName(element, deletionTags) || hasWordmlName(element, "conflictDel");
    }

    private static boolean isInsertion(Element element) {
        return hasMainName(element, insertionTags) || hasWordmlName(element, "conflictIns");
    }

    private static boolean isRevisionMarker(Element element) {
        return hasMainName(element, revisionTags)
                || (conflictTags.contains(element.getLocalName())
                        && "http://schemas.microsoft.com/office/word/2010/wordml".equals(element.getNamespaceURI()));
    }

    private static boolean hasWordmlName(Element element, String localName) {
        return localName.equals(element.getLocalName())
                && "http://schemas.microsoft.com/office/word/2010/wordml".equals(element.getNamespaceURI());
    }

    private static boolean hasMainName(Element element, Set<String> localNames) {
        return localNames.contains(element.getLocalName())
                && "http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(element.getNamespaceURI());
    }

    private static Optional<Element> parentElement(Node node) {
        // Empty when the parent is the document node or there is none.
        return node.getParentNode() instanceof Element parent ? Optional.of(parent) : Optional.empty();
    }
}
