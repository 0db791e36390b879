package ai.fenvavio.documents.internal.docx.content;

import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.format.handler.CopyGroup;
import ai.fenvavio.documents.format.handler.ElementInfo;
import ai.fenvavio.documents.format.handler.StateKey;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockSource;
import ai.fenvavio.documents.model.BlockWriter;
import ai.fenvavio.documents.model.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.xml.namespace.QName;

/** Registers a read value block and lets later content reuse it. */
final class BlockPlacement {
    /** A written value block's index, and whether it was an earlier one reused. */
    record PlacementResult(int ordinal, boolean reused) {
    }

    /** What identifies a value block for reuse. */
    record WholeKey(BlockKind kind, BlockSource source, String text, Optional<QNamePair> element) {
        /**
         * Without an element pair, keys from different elements with the same kind, source and
         * text compare equal.
         */
        WholeKey(BlockKind kind, BlockSource source, String text) {
            this(kind, source, text, Optional.empty());
        }

        @Override
        public String toString() {
            // The text is left out of the string form.
            return "Whole[" + kind + "]";
        }
    }

    /** Two part-resident values from different parts should not share an index. */
    private record PartKey(String part, BlockKind kind, String text, Optional<QNamePair> author) {
        @Override
        public String toString() {
            return "Key[" + kind + "]";
        }
    }

    /** The occurrence-counted form of {@link PartKey}. */
    private record Occurrence(PartKey key, int occurrence) {
    }

    /**
     * One registry per conversion context, shared by all copies.
     */
    private static final StateKey<BlockPlacement> REGISTRY_KEY = StateKey.of("copy originals");

    /** Indexes of blocks written in the first copy, by key. */
    private final Map<PartKey, List<Integer>> knownIndexes = new HashMap<>();
    /**
     * Counts lookups per key and copy, so the n-th repeat of a value in a copy maps to the n-th
     * block of the first copy.
     */
    private final Map<Occurrence, Integer> occurrences = new HashMap<>();

    private BlockPlacement() {
    }

    /** Writes the block, or reuses an earlier one with the same key. */
    static PlacementResult placeNode(
        ConversionContext context,
        WholeKey key,
        Consumer<BlockWriter> write
    ) {
        Optional<Integer> earlier = findPrevious(context, key);
        if (earlier.isPresent()) {
            // A reused block is reopened and written again, not created, so no new index appears.
            BlockWriter writer = context.currentModel().openBodyBlock(earlier.get(), key.source());
            write.accept(writer);
            writer.close();
            return new PlacementResult(earlier.get(), true);
        }
        BlockWriter writer = context.currentModel().openBlock(key.kind(), key.source());
        write.accept(writer);
        writer.close();
        // Only blocks from the first copy (copyIndex 0) are recorded as originals, in write order.
        context.currentPlacement().copyGroup()
            .filter(copy -> copy.copyCount() == 0)
            .ifPresent(copy -> registry(context).knownIndexes.computeIfAbsent(toPartKey(copy, key), indexes -> new ArrayList<>())
                .add(writer.startIndex()));
        return new PlacementResult(writer.startIndex(), false);
    }

    /**
     * Writes a block for an attribute value, or reuses an earlier one with the same key.
     *
     * @return the block index on a fresh write, empty when an earlier block was reused
     */
    static OptionalInt placeValue(ConversionContext context, BlockKind kind, ElementInfo elem, QName attrName) {
        String text = elem.attributeValue(attrName).orElse("");
        String attributeName = attrName.toString();
        PlacementResult placed = placeNode(
            context,
            new WholeKey(
                kind,
                BlockSource.atRanged(elem.value(), elem.position(), attributeName),
                text,
                Optional.of(new QNamePair(elem.qualifiedName(), attrName))
            ),
            writer -> {
                // The range starts at offset 0 of the attribute value.
                writer.addRange(new Position.InXmlAttribute(elem.value(), elem.position(), attributeName, 0));
                writer.appendText(text);
            }
        );
        // Callers see a reuse as empty, so they do not record the same block twice.
        return placed.reused() ? OptionalInt.empty() : OptionalInt.of(placed.ordinal());
    }

    /** An earlier block with the same key, when this is a later copy. */
    static Optional<Integer> findPrevious(ConversionContext context, WholeKey key) {
        // Only later copies (copyIndex above 0) look for a previous block; outside a copy group
        // nothing is reused.
        return context.currentPlacement().copyGroup()
            .filter(copy -> copy.copyCount() > 0)
            .flatMap(copy -> registry(context).nextFromKnown(copy, key));
    }

    /** The registry kept in the context's state. */
    private static BlockPlacement registry(ConversionContext context) {
        return context.getOrCreateState(REGISTRY_KEY, BlockPlacement::new);
    }

    private static PartKey toPartKey(CopyGroup copy, WholeKey key) {
        return new PartKey(copy.id(), key.kind(), key.text(), key.element());
    }

    private Optional<Integer> nextFromKnown(CopyGroup group, WholeKey key) {
        PartKey copyKey = toPartKey(group, key);
        List<Integer> indexes = knownIndexes.getOrDefault(copyKey, List.of());
        Occurrence next = new Occurrence(copyKey, group.copyCount());
        // merge returns the new count, so subtracting one gives a zero-based occurrence: the first
        // lookup gets 0, the second 1.
        int occurrence = occurrences.merge(next, 1, Integer::sum) - 1;
        // When a later copy holds more repeats than the first, the extras get fresh blocks.
        return occurrence < indexes.size() ? Optional.of(indexes.get(occurrence)) : Optional.empty();
    }

    /** An element name and one of its attribute names. */
    record QNamePair(QName elem, QName attr) {
    }
}
