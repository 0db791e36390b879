package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.BlockCopy;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.MemberList;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.model.TextSegment;
import ai.fenvavio.documents.internal.text.GraphemeBreaker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Propagates one mask through a block's copies and the member lists it belongs to; a shape it
 * cannot follow ends in an {@link AddressRefusal refusal}.
 */
final class MaskPropagation {

    private final DocumentModel document;
    private final GraphemeBreaker cache;
    private final PartEquivalence lookup;

    /** Every node enqueued so far; each is traversed once. */
    private final Set<Pending> visited = new HashSet<>();
    private final Deque<Pending> stack = new ArrayDeque<>();
    private AddressRefusal refusal;

    /** One reachable mask node: a block and a range of it. */
    record Pending(int index, Range range) {
    }

    MaskPropagation(DocumentModel document, GraphemeBreaker cache, PartEquivalence lookup) {
        this.document = document;
        this.cache = cache;
        this.lookup = lookup;
    }

    /** The verdict for one mask originating inside a block. */
    Optional<AddressRefusal> checkAt(int blockIndex, Range range) {
        enqueue(new Pending(blockIndex, range));
        drain();
        return Optional.ofNullable(refusal);
    }

    /** The verdict for one block taken out whole. */
    Optional<AddressRefusal> checkBlock(Block block) {
        // Each copy is taken over its full length, skipping positions inside it.
        block.getCopies().forEach(copy -> addUncovered(copy, copy.id(), new Range(0, copy.length())));
        // Other members of the block's lists are masked too; an incomplete list is a refusal.
        for (MemberList sequence : document.getParagraphsOf(block.getIndex())) {
            for (MemberList.Member member : sequence.members()) {
                if (member.ordinal() != block.getIndex()) {
                    Block other = document.getBlock(member.ordinal());
                    addUncovered(other, other.getIndex(), member.range());
                }
            }
            // An incomplete list refuses, but an earlier refusal is kept; the nodes of the list
            // have already been enqueued.
            refusal = sequence.complete() ? refusal : AddressRefusal.COUPLED;
        }
        drain();
        return Optional.ofNullable(refusal);
    }

    private void drain() {
        // Stops at the first refusal, leaving the remaining nodes untraversed.
        while (!stack.isEmpty() && refusal == null) {
            Pending node = stack.pop();
            // Only indexes below the block count have a block behind them.
            if (node.index() < document.blockCount()) {
                propagate(document.getBlock(node.index()), node.range());
            }
        }
    }

    /** All reachable nodes, as a fresh list. */
    List<Pending> pendingNodes() {
        return new ArrayList<>(visited);
    }

    private void enqueue(Pending node) {
        // A node already seen is not pushed again, so cycles between copies and lists end.
        if (visited.add(node)) {
            stack.push(node);
        }
    }

    private void propagate(Block block, Range range) {
        // Every copy of the block must agree on the range; the mask then extends to each copy.
        for (BlockCopy copy : block.getCopies()) {
            // One copy that differs refuses the whole mask; the member lists are then not visited.
            if (sameContent(block, copy, range)) {
                enqueue(new Pending(copy.id(), range));
                continue;
            }
            refusal = AddressRefusal.UNEQUAL_COPIES;
            return;
        }
        // Then through the member lists the block belongs to.
        for (MemberList sequence : document.getParagraphsOf(block.getIndex())) {
            propagateCopies(sequence, block, range);
        }
    }

    /** Whether the copy holds the same text as the block over the range. */
    private static boolean sameContent(Block block, BlockCopy copy, Range range) {
        // A range running past the copy's end cannot match.
        if (range.end() > copy.length()) {
            return false;
        }
        var start = new Range.Offset(range.start());
        // The copy must not start the range inside one of its positions, and the piece at the
        // start must reach the range end.
        return !copy.isInside(start)
                && copy.rangeOf(start).end() >= range.end()
                && block.substring(range).equals(copy.substring(range));  // copy holds the same text
    }

    private void propagateCopies(MemberList sequence, Block block, Range range) {
        var members = sequence.members();
        for (int seed = 0; seed < members.size(); seed++) {
            var member = members.get(seed);
            if (member.ordinal() != block.getIndex() || !member.range().overlaps(range)) {
                continue;
            }
            propagateGroup(sequence, seed, range);
        }
    }

    private void propagateGroup(MemberList sequence, int seedIndex, Range range) {
        // A mask cannot be carried through an incomplete list, so it refuses.
        if (!sequence.complete()) {
            refusal = AddressRefusal.COUPLED;
            return;
        }
        var members = sequence.members();
        var seed = members.get(seedIndex);
        for (int index = 0; index < members.size(); index++) {
            var member = members.get(index);
            if (!member.equals(seed)) {
                Block equivalent = document.getBlock(member.ordinal());
                // Equivalent members take the mapped overlap; others take their whole range.
                Range target = lookup.isEquivalent(sequence, seedIndex, index)
                        ? mapRange(seed, member, range)
                        : member.range();
                addUncovered(equivalent, equivalent.getIndex(), target);
            }
        }
    }

    /** Maps the overlap of a range with the seed onto the corresponding range of the member by its position. */
    private static Range mapRange(MemberList.Member seed, MemberList.Member member, Range range) {
        // Offsets are relative to the seed start; a range 12..20 over a seed 10..15 gives local
        // 2..5, mapped to member start + 2 .. member start + 5.
        int localStart = Math.max(range.start(), seed.range().start()) - seed.range().start();
        int localEnd = Math.min(range.end(), seed.range().end()) - seed.range().start();
        return new Range(member.range().start() + localStart, member.range().start() + localEnd);
    }

    /**
     * Adds the range piece by piece, skipping positions inside the segment and aligning each
     * piece.
     */
    private void addUncovered(TextSegment segment, int blockIndex, Range range) {
        // Positions inside the segment advance one at a time; other positions jump to the end of
        // their piece, clipped to the range end.
        int index = range.start();
        while (index < range.end()) {
            var offset = new Range.Offset(index);
            if (segment.isInside(offset)) {
                index++;
            } else {
                int end = Math.min(segment.rangeOf(offset).end(), range.end());
                enqueue(new Pending(blockIndex, cache.alignSpan(segment, new Range(index, end))));
                index = end;
            }
        }
    }
}
