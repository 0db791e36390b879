package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.internal.scan.PartNames;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.StoredAddress;
import ai.fenvavio.documents.plan.MaskPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Maps each part's element indices to the planned blocks stored at them. */
final class ElementIndex {

    private final Map<String, Map<Integer, List<Integer>>> stepsByKey = new HashMap<>();
    private final Map<String, Set<Integer>> retainedByKey = new HashMap<>();

    /** Indexes each planned block under its page entry and its copies' entries; copies also count as retained. */
    ElementIndex(DocumentModel document, MaskPlan plan) {
        // A block with no page entry and no indexed copies is not indexed.
        for (var blockIndex : plan.removedBlocks()) {
            var block = document.getBlock(blockIndex);
            block.getPageEntry().ifPresent(start -> indexEntry(start, blockIndex));
            block.getCopies().forEach(copy -> copy.getPageEntry().ifPresent(entry -> {
                indexEntry(entry, blockIndex);
                retainedByKey
                        .computeIfAbsent(PartNames.toAsciiLower(entry.part()), key -> new HashSet<>())
                        .add(entry.varCount());
            }));
        }
    }

    private void indexEntry(StoredAddress.Entry entry, int blockIndex) {
        stepsByKey
                .computeIfAbsent(PartNames.toAsciiLower(entry.part()), key -> new HashMap<>())
                .computeIfAbsent(entry.varCount(), key -> new ArrayList<>())
                .add(blockIndex);
    }

    /** The lookups one part's save needs, empty-safe. */
    IndexEntry lookup(String partName) {
        var key = PartNames.toAsciiLower(partName);
        // A part with steps but no copies still gets an empty retained set, not EMPTY.
        if (!stepsByKey.containsKey(key)) {
            return IndexEntry.EMPTY;
        }
        return new IndexEntry(stepsByKey.get(key), retainedByKey.getOrDefault(key, Set.of()));
    }

    record IndexEntry(Map<Integer, List<Integer>> steps, Set<Integer> retained) {
        static final IndexEntry EMPTY = new IndexEntry(Map.of(), Set.of());
    }
}
