package ai.fenvavio.documents.model;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.internal.store.ModelCounters;
import ai.fenvavio.documents.internal.store.ModelStore;
import ai.fenvavio.documents.internal.store.XmlNode;
import ai.fenvavio.documents.model.DocumentModel.Annotations;
import ai.fenvavio.documents.model.DocumentModel.OrdinalRange;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Collects per-file annotations during the walk and builds them into the model's record.
 */
final class AnnotationBuilder {

    private final ModelCounters counters;
    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<Integer, List<OrdinalRange>> links = new LinkedHashMap<>();
    private final Map<Integer, List<Integer>> indexes = new LinkedHashMap<>();
    private final Set<String> tags = new LinkedHashSet<>();
    private final BitSet metadataFlags = new BitSet();

    /**
     * @param counters the counters bumped for each linked range
     */
    AnnotationBuilder(ModelCounters counters) {
        this.counters = counters;
    }

    /** A per-file property; the first value of a key wins. */
    void putProperty(String key, String value) {
        // Later values of a key are dropped, so the first occurrence in the walk wins.
        properties.putIfAbsent(key, value);
    }

    /**
     * Records the linked ranges of a block, once per block and never empty.
     * @param ordinal the target's ordinal in the walk
     * @param ranges the target's ranges
     */
    void addLinks(int ordinal, List<OrdinalRange> ranges) {
        // A block's links are recorded once and need at least one range; a repeat or an empty list
        // throws.
        if (ranges.isEmpty() || links.containsKey(ordinal)) {
            throw new MaskingException("A block leaves when masked once, on ranges it names");
        }
        // The counter is bumped once per range, so three ranges add three.
        ranges.forEach(r -> counters.addNode());
        // The ranges are copied so later changes to the caller's list do not reach the model.
        links.put(ordinal, List.copyOf(ranges));
    }

    void addIndex(int source, int ordinal) {
        // Sources are grouped under the target ordinal in the order they were added.
        indexes.computeIfAbsent(ordinal, k -> new ArrayList<>()).add(source);
    }

    void addTag(String tag) {
        tags.add(tag);
    }

    /**
     * Flags a block as metadata; {@link #collectMetadata} adds the blocks that tag
     * matching finds.
     */
    void setMetadata(int ordinal) {
        metadataFlags.set(ordinal);
    }

    /**
     * Builds the annotations, mapping each linked range through the given operator.
     * @param referenceMap the mapping applied to each linked range
     * @param nodes the model store, to test each block for a tag
     */
    Annotations build(
            UnaryOperator<OrdinalRange> referenceMap, ModelStore nodes) {
        final LinkedHashMap<Integer, List<OrdinalRange>> mappedLinks = new LinkedHashMap<>();
        links.forEach((ordinal, ranges) -> mappedLinks.put(ordinal,
                ranges.stream().map(referenceMap).toList()));
        return new Annotations(
                Collections.unmodifiableMap(new LinkedHashMap<>(properties)),
                Collections.unmodifiableMap(mappedLinks),
                ModelBuilder.copyLists(indexes),
                Collections.unmodifiableSet(new LinkedHashSet<>(tags)),
                collectMetadata(nodes));
    }

    /** The walk-time flags plus, when tags exist, every block whose node or referenced nodes match a tag. */
    private java.util.BitSet collectMetadata(ModelStore nodes) {
        // The flags are cloned so build can run again without the tag matches collecting in the
        // walk-time flags.
        final java.util.BitSet flags = (java.util.BitSet) metadataFlags.clone();
        // Without tags no node can match, so the scan over every block is skipped.
        if (tags.isEmpty()) {
            return flags;
        }
        for (int index = 0; index < nodes.idCount(); index++) {
            if (isMetadataAt(nodes, index)) {
                flags.set(index);
            }
        }
        return flags;
    }

    /** Whether a tag matches at the block's node or any node it refers to. */
    private boolean isMetadataAt(ModelStore nodes, int unitIndex) {
        if (matchesTag(nodes.nodeOf(unitIndex))) {
            return true;
        }
        // The slots from valueIdOf up to firstChildOf are the nodes this block refers to.
        for (int slot = nodes.valueIdOf(unitIndex); 
                slot < nodes.firstChildOf(unitIndex); slot++) {
            if (matchesTag(nodes.refNodeOf(slot))) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesTag(XmlNode node) {
        return switch (node) {
            case XmlNode.XmlText(String text) -> tags.contains(text);
            // Attributes match by name only; their value is not compared.
            case XmlNode.XmlAttribute(String name, String value) -> tags.contains(name);
            case XmlNode.Empty empty -> false;
            case XmlNode.Marker marker -> false;
            case XmlNode.Element element -> false;
        };
    }
}
