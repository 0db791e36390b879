/*
 * Plans masks for one request and returns a refusal or a finished plan. plan checks its arguments
 * and builds a single-use Planner, whose build runs the steps in a fixed order. It picks the mask
 * character, then plans each approved address, either removing its block's group whole or masking
 * a widened range. Each attempt runs on a fresh MaskPropagation, whose nodes are merged into
 * blockMasks only when it yields no refusal. Afterwards it masks repeats of the planned text,
 * collects the merged ranges, marks linked and indexed blocks removed, and builds the removal
 * summary from removedBlocks.
 */
package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.KindHandling;
import ai.fenvavio.documents.model.Position;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.model.StoredAddress;
import ai.fenvavio.documents.model.TextSegment;
import ai.fenvavio.documents.internal.text.GraphemeBreaker;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Builds a {@link MaskPlan} for one {@link PlanRequest} under one {@link PlanPolicy}: it plans
 * each approved address, propagates its mask through {@link MaskPropagation}, masks repeats of
 * the planned text in the model's repeated blocks and ranges, and collects the removed blocks.
 */
public final class Planner {

    private final PlanRequest request;
    private final DocumentModel document;
    private final PlanPolicy format;
    // Shared by every propagation of this plan.
    private final GraphemeBreaker rangeMapper = new GraphemeBreaker();
    /**
     * Built once from the model and shared by every propagation of this plan.
     */
    private final PartEquivalence lookup;

    // Output state.
    private final Map<Integer, SpanMerger> blockMasks = new HashMap<>();
    /**
     * Indexes of blocks taken out whole; it grows during planning and again after masks are
     * collected.
     */
    private final Set<Integer> removedBlocks = new HashSet<>();
    private final List<MaskPlan.PlannedMask> plannedParts = new ArrayList<>();
    private final List<MaskPlan.RefusedAddress> refusals = new ArrayList<>();

    /**
     * All output state accumulates in fields, so each instance serves exactly one build.
     */
    private Planner(PlanRequest request, PlanPolicy format) {
        this.request = request;
        this.document = request.model();
        this.format = format;
        this.lookup = new PartEquivalence(document);
    }

    /**
     * Plans the masks for one request under one format's policy.
     *
     * @param request the model and approved addresses to plan for
     * @param format  the format's policy
     * @return a planned outcome, or a refusal with a fixed reason
     */
    public static PlanOutcome plan(PlanRequest request, PlanPolicy format) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(format, "format");
        return new Planner(request, format).build();
    }

    private PlanOutcome build() {
        // When the policy accepts none of the requested characters, the plan is refused before any
        // address is planned.
        Optional<MaskPlan.Span> start = findStart();
        if (start.isEmpty()) {
            return new PlanOutcome.Refused(PlanRefusal.NO_MASK_CHARACTER);
        }
        // Cancellation is checked only when the block index changes. Starting at -1 forces a check
        // on the first item, so indexes 3, 3, 5 check twice.
        int planningBlock = -1;
        for (HitAddress item : request.approved()) {
            if (item.index() != planningBlock || planningBlock < 0) {
                planningBlock = item.index();
                if (request.cancel().getAsBoolean()) {
                    return new PlanOutcome.Refused(PlanRefusal.CANCELLED);
                }
            }
            planItem(item);
        }
        // A last check before the post-processing steps, which never poll cancellation.
        if (request.cancel().getAsBoolean()) {
            return new PlanOutcome.Refused(PlanRefusal.CANCELLED);
        }
        // Mask further appearances of the planned ranges' text.
        maskMatches();
        // Must come before markCompletedBlocks, which tests link members against these merged
        // ranges.
        Map<Integer, List<Range>> blockRestore = collectMasks();
        markCompletedBlocks(blockRestore);
        // Blocks indexed under removed blocks are removed too.
        addLinkedBlocks();
        return new PlanOutcome.Planned(new MaskPlan(new MaskPlan.PlanContent(
                document.getInfo(), start.get(), plannedParts, refusals, blockRestore, buildResult())));
    }

    /** From the planned spans, masks every further appearance of their text. */
    private void maskMatches() {
        // With no repeated blocks or ranges there is nothing to search, so the index is never
        // built.
        if (document.getOrdinals().isEmpty() && document.getOrdinalRanges().isEmpty()) {
            return;
        }
        RepeatIndex index = buildMatcher();
        if (index.isEmpty()) {
            return;
        }
        maskSpans(index);
        maskBlocks(index);
    }

    /** The patterns of the planned spans, their widened bounds. */
    private RepeatIndex buildMatcher() {
        // Holds the text of every planned part's range, removal parts included, sized by the
        // longest repeated item.
        RepeatIndex index = new RepeatIndex(maxPatternLength());
        plannedParts.forEach(part -> index.addText(
                document.getBlock(part.address().index()).substring(part.widened())));
        return index;
    }

    /** The length of the longest repeated item. */
    private int maxPatternLength() {
        // The larger of the longest repeated block's length and the longest repeated range's
        // length; 0 when both lists are empty.
        return Math.max(
                document.getOrdinals().stream()
                        .mapToInt(block -> document.getBlock(block).length())
                        .max().orElse(0),
                document.getOrdinalRanges().stream()
                        .mapToInt(range -> range.range().length())
                        .max().orElse(0));
    }

    private void maskSpans(RepeatIndex index) {
        for (DocumentModel.OrdinalRange used : document.getOrdinalRanges()) {
            // Ranges in removed blocks and empty ranges are skipped.
            if (removedBlocks.contains(used.ordinal()) || used.range().length() == 0) {
                continue;
            }
            Block block = document.getBlock(used.ordinal());
            int start = used.range().start();
            // The search sees only the range's substring, so each hit is shifted back by start: a
            // range at 10 with a hit at 2..5 masks 12..15.
            for (Range hit : index.find(block.text().substring(start, used.range().end()))) {
                maskRange(block, new Range(start + hit.start(), start + hit.end()));
            }
        }
    }

    private void maskBlocks(RepeatIndex index) {
        for (int ordinal : document.getOrdinals()) {
            Block block = document.getBlock(ordinal);
            List<Range> hits = index.find(block.text());
            // Removed blocks are skipped even though the search has already run on them.
            if (hits.isEmpty() || removedBlocks.contains(ordinal)) {
                continue;
            }
            maskBlock(block, hits);
        }
    }

    private void maskBlock(Block block, List<Range> hits) {
        // A block of this kind is never partly masked: its whole group is checked and, on success,
        // marked removed inside checkBlocks. A refusal is recorded against the first hit only.
        if (document.getBlockRules().handling(block.getKind())
                == KindHandling.REMOVED_INSTEAD_OF_MASKED) {
            checkBlocks(block).ifPresent(refusal -> recordRefusal(block, hits.getFirst(), refusal));
            return;
        }
        hits.forEach(hit -> maskRange(block, hit));
    }

    /** Masks one found range: merges it in, or records the refusal. */
    private void maskRange(Block block, Range mask) {
        // Each found range gets its own aligned span and its own propagation, so one refusal does
        // not block other ranges.
        mask = rangeMapper.alignSpan(block, mask);
        MaskPropagation propagation = new MaskPropagation(document, rangeMapper, lookup);
        Optional<AddressRefusal> refusal = propagation.checkAt(block.getIndex(), mask);
        if (refusal.isPresent()) {
            recordRefusal(block, mask, refusal.get());
        } else {
            mergeNodes(propagation);
        }
    }

    /** Records a refusal for a range of a block. */
    private void recordRefusal(Block block, Range range, AddressRefusal refusal) {
        refusals.add(new MaskPlan.RefusedAddress(HitAddress.of(block, range), refusal));
    }

    /** Marks a linked block as removed when any of its members overlaps a mask. */
    private void markCompletedBlocks(Map<Integer, List<Range>> blockRestore) {
        // A linked block is removed once any member has a collected mask overlapping that member's
        // range.
        document.getLinks().forEach((linked, members) -> {
            if (members.stream().anyMatch(member -> isSatisfied(blockRestore, member))) {
                removedBlocks.add(linked);
            }
        });
    }

    private static boolean isSatisfied(Map<Integer, List<Range>> masks, DocumentModel.OrdinalRange member) {
        // A block without masks yields an empty list and so never satisfies a member.
        return masks.getOrDefault(member.ordinal(), List.of()).stream()
                .anyMatch(mask -> mask.overlaps(member.range()));
    }

    /** Marks the blocks indexed under a removed block as removed too. */
    private void addLinkedBlocks() {
        // Gathered into a separate set first, because adding to removedBlocks while iterating it
        // would make its iterator fail. Only one level of indexes is followed.
        Set<Integer> linked = new HashSet<>();
        removedBlocks.forEach(block ->
                linked.addAll(document.getIndexes().getOrDefault(block, List.of())));
        removedBlocks.addAll(linked);
    }

    private Optional<MaskPlan.Span> findStart() {
        List<Integer> codes = request.maskCharacters();
        // The span pairs the first requested code with the first accepted one: with codes [x, y]
        // where only y is accepted, it is Span(x, y).
        return codes.stream()
                .filter(code -> format.acceptsMaskCharacter(document, code))
                .findFirst()
                .map(first -> new MaskPlan.Span(codes.getFirst(), first));
    }

    private void planItem(HitAddress item) {
        // Addresses refused by the up-front checks are recorded and planned no further.
        Optional<AddressRefusal> refusal = AddressChecks.refusalFor(document, item);
        if (refusal.isPresent()) {
            refusals.add(new MaskPlan.RefusedAddress(item, refusal.get()));
            return;
        }
        Block block = document.getBlock(item.index());
        if (document.getBlockRules().handling(block.getKind())
                == KindHandling.REMOVED_INSTEAD_OF_MASKED) {
            planRemoval(item, block);
        } else {
            planReplacement(item, block);
        }
    }

    /** Plans an item of a block that is removed whole instead of masked. */
    private void planRemoval(HitAddress item, Block block) {
        // When an earlier item already removed this block's group, the check is skipped. The part
        // keeps its unwidened range and is flagged as a removal.
        if (!removedBlocks.contains(block.getIndex())) {
            Optional<AddressRefusal> refusal = checkBlocks(block);
            if (refusal.isPresent()) {
                refusals.add(new MaskPlan.RefusedAddress(item, refusal.get()));
                return;
            }
        }
        plannedParts.add(new MaskPlan.PlannedMask(item, item.range(), true));
    }

    /** Checks every block of the block's group, the first refusal deciding; without one, marks the group removed. */
    private Optional<AddressRefusal> checkBlocks(Block block) {
        // One propagation is shared across the whole group, so nodes reached from one block are
        // not revisited from another. The first refusal returns before anything is merged or
        // marked removed.
        List<Integer> copies = document.rootOf(block.getIndex());
        MaskPropagation propagation = new MaskPropagation(document, rangeMapper, lookup);
        for (int index : copies) {
            Optional<AddressRefusal> refusal = propagation.checkBlock(document.getBlock(index));
            if (refusal.isPresent()) {
                return refusal;
            }
        }
        mergeNodes(propagation);
        removedBlocks.addAll(copies);
        return Optional.empty();
    }

    private void planReplacement(HitAddress item, Block block) {
        // The aligned range is what propagates and what the planned part records.
        Range widened = rangeMapper.alignSpan(block, item.range());
        MaskPropagation propagation = new MaskPropagation(document, rangeMapper, lookup);
        Optional<AddressRefusal> refusal = propagation.checkAt(block.getIndex(), widened);
        if (refusal.isPresent()) {
            refusals.add(new MaskPlan.RefusedAddress(item, refusal.get()));
            return;
        }
        mergeNodes(propagation);
        plannedParts.add(new MaskPlan.PlannedMask(item, widened, false));
    }

    /** Unions the propagation's nodes into their blocks' masks. */
    private void mergeNodes(MaskPropagation propagation) {
        for (MaskPropagation.Pending pending : propagation.pendingNodes()) {
            // Each block's merger is created on first use and collects ranges from every
            // successful propagation.
            blockMasks.computeIfAbsent(pending.index(), ignored -> new SpanMerger()).add(pending.range());
        }
    }

    private Map<Integer, List<Range>> collectMasks() {
        Map<Integer, List<Range>> result = new HashMap<>();
        // Each block's ranges are merged once, after all propagation is finished.
        blockMasks.forEach((index, merger) -> result.put(index, merger.merge()));
        return result;
    }

    private MaskPlan.Removals buildResult() {
        LinkedHashSet<StoredAddress.Entry> removedParts = new LinkedHashSet<>();
        // Sorting fixes the entry order by block index, and the linked set keeps one copy of an
        // entry shared by several blocks.
        removedBlocks.stream().sorted().forEach(index -> document.findFieldOf(index)
                .flatMap(StoredAddress::entry)
                .ifPresent(entry -> collectRanges(document.getBlock(index), entry, removedParts)));
        PartChanges partChanges = format.partsFor(document);
        // The policy's part changes are checked against the codes derived from the block rules
        // before they are stored.
        PlanCountedCodes.fromRules(document.getBlockRules(), format::removedBlocksCode)
                .checkParts(partChanges);
        return new MaskPlan.Removals(removedBlocks, new ArrayList<>(removedParts),
                partChanges, countByKind());
    }

    private static void collectRanges(Block block, StoredAddress.Entry fieldEntry,
                                      Set<StoredAddress.Entry> target) {
        // The field's own entry is always kept. The copies' entries are added only when the
        // block's start resolves to exactly that field entry.
        target.add(fieldEntry);
        if (findCoveredRange(block).filter(fieldEntry::equals).isPresent()) {
            block.getCopies().forEach(copy ->
                    findCoveredRange(copy).ifPresent(target::add));
        }
    }

    private static Optional<StoredAddress.Entry> findCoveredRange(TextSegment segment) {
        // An empty segment has no offset 0 to locate.
        if (segment.length() == 0) {
            return Optional.empty();
        }
        // Only a start inside XML text or an XML attribute maps to a stored entry; any other
        // position yields none.
        return switch (segment.locate(new Range.Offset(0))) {
            case Position.InXmlAttribute attribute ->
                    Optional.of(new StoredAddress.Entry(attribute.part(), attribute.element()));
            case Position.InXmlText text ->
                    Optional.of(new StoredAddress.Entry(text.part(), text.start()));
            case Position.InRange range -> Optional.empty();
            case Position.InDocument inside -> Optional.empty();
        };
    }

    private Map<NamedCode, Integer> countByKind() {
        Map<BlockKind, Integer> counts = new EnumMap<>(BlockKind.class);
        // Removed blocks are counted per kind, then each kind is mapped to its code, and kinds
        // sharing a code are summed.
        removedBlocks.forEach(index -> counts.merge(document.getBlock(index).getKind(), 1, Integer::sum));
        Map<NamedCode, Integer> byCode = new LinkedHashMap<>();
        // Seeded first so it leads the map's order whenever any kind counts under it; if none
        // does, its zero is dropped below.
        byCode.put(StandardNoticeCode.BLOCKS_REMOVED, 0);
        counts.forEach((kind, count) -> byCode.merge(
                PlanCountedCodes.codeFor(format::removedBlocksCode, kind), count, Integer::sum));
        byCode.values().removeIf(count -> count == 0);
        return byCode;
    }
}
