package ai.fenvavio.documents.internal.leftover;

import ai.fenvavio.documents.internal.notice.MetadataMasks;
import ai.fenvavio.documents.internal.scan.PartNames;
import ai.fenvavio.documents.model.Anchor;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.Position;
import ai.fenvavio.documents.model.Range;
import ai.fenvavio.documents.model.TextSegment;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.save.MetadataChoice;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The masks of a save, built from the plan: every piece of a masked text unit that overlaps a
 * planned mask becomes a match at the element step and offset its position names. Units that
 * leave with the metadata or with the plan's removals become read-only matches over their whole
 * text, so their source text is checked and dropped.
 */
final class PartMasks implements MaskTable {

    private final Map<String, Map<Integer, List<MaskMatch>>> byPart = new HashMap<>();
    private final Map<String, Set<Integer>> unitsByPart = new HashMap<>();
    /**
     * Maps each lower-cased key to the first spelling seen; maskedPartNames reports that spelling.
     */
    private final Map<String, String> partNames = new HashMap<>();
    private final Set<String> placed = new HashSet<>();
    private final List<String> attributeNames = new ArrayList<>();
    private final Map<String, Integer> attributeKeys = new HashMap<>();
    private final MaskPlan plan;

    PartMasks(DocumentModel document, MaskPlan plan, MetadataChoice choice) {
        this.plan = plan;
        BitSet dropped = MetadataMasks.maskedIndices(document, plan, choice);
        for (int unit = 0; unit < document.textUnitCount(); unit++) {
            TextSegment segment = document.getTextUnit(unit);
            boolean readOnly = dropped.get(unit);
            List<Range> masks = plan.masksFor(unit);
            // A unit neither dropped nor masked adds nothing, so a part holding only such units
            // gets no entry and forPart returns null for it.
            if (readOnly || !masks.isEmpty()) {
                addUnit(segment, unit, readOnly, masks);
            }
        }
        // Sorted only after all units are added, because matches from several units can share a
        // step and arrive in unit order; matchesAt promises offset order.
        byPart.values().forEach(steps -> steps.values()
                .forEach(list -> list.sort(Comparator.comparingInt(MaskMatch::offset))));
    }

    private void addUnit(TextSegment segment, int unit, boolean readOnly, List<Range> masks) {
        for (Anchor token : segment.tokens()) {
            Range range = token.range();
            // A token no mask touches is copied as read, unless the whole unit is dropped.
            if (range.length() == 0 || !readOnly && masks.stream().noneMatch(range::overlaps)) {
                continue;
            }
            switch (token.start()) {
                case Position.InXmlText text ->
                        add(text.part(), text.start(), new MaskMatch(text.end(), range, unit, readOnly, -1));
                case Position.InXmlAttribute attribute ->
                        add(attribute.part(), attribute.element(), new MaskMatch(attribute.offset(), range, unit,
                                readOnly, attributeKey(attribute.attribute())));
                default -> {
                    // Positions outside XML parts are not written by a package save.
                }
            }
        }
    }

    private int attributeKey(String name) {
        // Keys are handed out from 0 in first-seen order and match list indexes, so the same name
        // always gets the same key.
        return attributeKeys.computeIfAbsent(name, key -> {
            attributeNames.add(key);
            return attributeNames.size() - 1;
        });
    }

    private void add(String part, int step, MaskMatch match) {
        // Part names are compared in ASCII lower case, so names differing only in case share one
        // entry.
        String key = PartNames.toAsciiLower(part);
        partNames.putIfAbsent(key, part);
        // The TreeMap keeps steps in order; StepSource takes the last step from its keys.
        byPart.computeIfAbsent(key, k -> new TreeMap<>())
                .computeIfAbsent(step, k -> new ArrayList<>())
                .add(match);
        // The LinkedHashSet drops repeated units, so keysFor reads each unit once.
        unitsByPart.computeIfAbsent(key, k -> new LinkedHashSet<>()).add(match.unit());
    }

    @Override
    public MaskSource forPart(String partName) {
        String key = PartNames.toAsciiLower(partName);
        Map<Integer, List<MaskMatch>> steps = byPart.get(key);
        // A placed part answers null just like a part without masks. Each call builds a new source
        // over the same lists.
        return steps == null || placed.contains(key) ? null : new StepSource(steps);
    }

    @Override
    public Set<String> maskedPartNames() {
        Set<String> names = new LinkedHashSet<>();
        byPart.keySet().stream().filter(key -> !placed.contains(key)).map(partNames::get).forEach(names::add);
        return names;
    }

    @Override
    public boolean isReplaced(String partName) {
        // True only for a part with masks that has not been marked placed.
        return forPart(partName) != null;
    }

    @Override
    public void markPlaced(String partName) {
        placed.add(PartNames.toAsciiLower(partName));
    }

    @Override
    public Set<String> keysFor(String partName, DocumentModel document) {
        Set<String> keys = new LinkedHashSet<>();
        // An unknown part gives an empty set. Read-only units with no planned masks add no key.
        for (int unit : unitsByPart.getOrDefault(PartNames.toAsciiLower(partName), Set.of())) {
            TextSegment segment = document.getTextUnit(unit);
            plan.masksFor(unit).stream()
                    .filter(range -> range.length() > 0)
                    .forEach(range -> keys.add(segment.substring(range)));
        }
        return keys;
    }

    @Override
    public String attributeName(int attribute) {
        // Throws IndexOutOfBoundsException for a key not handed out by attributeKey, including the
        // -1 of text matches.
        return attributeNames.get(attribute);
    }

    /** The steps of one part, and the last step a walk of it reached. */
    private static final class StepSource implements MaskSource {

        private final Map<Integer, List<MaskMatch>> steps;
        private final int lastStep;

        StepSource(Map<Integer, List<MaskMatch>> steps) {
            this.steps = steps;
            // -1 only for an empty map, which add never leaves behind.
            this.lastStep = steps.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1);
        }

        @Override
        public void begin() {
            // The steps are fixed when the table is built, so a walk starts from them as they are.
        }

        @Override
        public List<MaskMatch> matchesAt(int level) {
            // Steps without masks give an immutable empty list.
            return steps.getOrDefault(level, List.of());
        }

        @Override
        public boolean hasMissed(int level) {
            // Masks inside an element the save drops are never asked for; only a mask past the
            // last element the walk reached is lost.
            return lastStep > level;
        }
    }
}
