package ai.fenvavio.documents.internal.docx.styles;

import ai.fenvavio.documents.internal.docx.shared.PlaceholderParser;
import ai.fenvavio.documents.internal.docx.shared.ListLevels;
import ai.fenvavio.documents.internal.docx.shared.BorderParser;
import ai.fenvavio.documents.format.handler.ConversionContext;
import ai.fenvavio.documents.look.Paragraphs;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

/**
 * Numbering definitions of a part, together with the list counters advanced while its
 * paragraphs are numbered in document order.
 */
final class NumberingDefinitions {

    /**
     * One {@code lvl} from an abstract numbering definition.
     */
    private record LevelDefinition(int start, String format, String text) {}

    /**
     * A {@code num}'s effect: the {@code abstractNumId} and per-level start overrides.
     *
     * <p>A {@code num} is named by {@code numId} and keeps the start of each
     * {@code lvlOverride/startOverride} child, keyed by their {@code ilvl}.
     *
     * @param abstractNumId the abstract numbering definition the {@code num} references
     * @param startOverrides start values overriding the abstract definition, by level
     */
    private record NumberingInstance(String abstractNumId, Map<Integer, Integer> startOverrides) {
        private static final NumberingInstance EMPTY = new NumberingInstance("", Map.of());

        NumberingInstance(String abstractNumId, Map<Integer, Integer> startOverrides) {
            this.abstractNumId = abstractNumId;
            // The overrides are copied so later builder steps never change a shared instance,
            // including EMPTY.
            this.startOverrides = Map.copyOf(startOverrides);
        }

        NumberingInstance withAbstractNumId(String id) {
            return new NumberingInstance(id, startOverrides);
        }

        NumberingInstance withStartOverride(int ilvl, int start) {
            final var overrides = new HashMap<>(startOverrides);
            overrides.put(ilvl, start);
            return new NumberingInstance(abstractNumId, overrides);
        }
    }

    /** Number of list levels. */
    private static final int levelCount = 9;

    private static final Map<Character, String> bulletGlyphs = Map.of(
            (char) 0xf0b7, "•",
            (char) 0xf0a7, "▪",
            (char) 0xf0d8, "➢",
            (char) 0xf076, "❖",
            (char) 0xf0fc, "✓",
            (char) 0xf06f, "o",
            (char) 0xf0a8, "□");

    // Private-use-area glyphs without an explicit mapping come out as the plain bullet; real text
    // keeps its characters.
    private static final char privateUseStart = 0xf000;
    /**
     * Any unmapped glyph from 0xf000 to 0xf0ff becomes the plain bullet.
     */
    private static final char privateUseEnd = 0xf0ff;
    private static final String bulletText = "•";

    private final Map<String, Map<Integer, LevelDefinition>> levelDefinitions;
    private final Map<String, NumberingInstance> instances;

    /**
     * Counters per abstract numbering definition, one per level.
     */
    private final Map<String, int[]> counters = new HashMap<>();

    /**
     * {@code numId/ilvl} keys whose start override was already applied.
     */
    private final Set<String> overriddenKeys = new HashSet<>();

    private NumberingDefinitions(Map<String, Map<Integer, LevelDefinition>> levelDefinitions,
        Map<String, NumberingInstance> instances) {
        this.levelDefinitions = levelDefinitions;
        this.instances = instances;
    }

    static NumberingDefinitions empty() {
        return new NumberingDefinitions(Map.of(), Map.of());
    }

    /**
     * Builds the definitions from the numbering part.
     *
     * @param numbering the {@code numbering.xml} stream, closed after parsing
     * @param conversionContext conversion context for refusal reporting
     * @return the definitions, or empty ones on malformed markup (reported as a refusal)
     */
    static NumberingDefinitions fromStream(InputStream numbering, ConversionContext conversionContext) {
        return XmlParser.parse(numbering, conversionContext, NumberingParser::new)
            .map(parser -> new NumberingDefinitions(
                parser.levelsByAbstract, parser.instancesById))
            .orElseGet(NumberingDefinitions::empty);
    }

    /**
     * Resolves the list entry for one occurrence of {@code numId} at {@code ilvl}.
     *
     * <p>Occurrences must be entered in document order. Deeper levels restart afterwards.
     *
     * @return the entry, or empty when the level is not defined
     */
    Optional<ListLevels.LevelText> resolveLevel(String numId, int ilvl) {
        final var instance = this.instances.get(numId);
        // Unknown numIds and levels outside 0 to 8 produce no list entry.
        if (instance == null || ilvl < 0 || ilvl >= levelCount) {
            return Optional.empty();
        }
        final var levels = levelDefinitions.getOrDefault(instance.abstractNumId(), Map.of());
        final var level = levels.get(ilvl);
        if (level == null) {
            return Optional.empty();
        }
        // Counters are keyed by abstract definition, so different numIds that share one abstract
        // definition continue the same sequence.
        final var counter =
            counters.computeIfAbsent(
                instance.abstractNumId(),
                abstractNumId -> newCounters());
        final var startOverride = instance.startOverrides().get(ilvl);

        if (startOverride != null
            && overriddenKeys.add(numId + "/" + ilvl)) {
            // A start override applies only at the first occurrence of this numId and level.
            counter[ilvl] = startOverride;
        } else {
            // Integer.MIN_VALUE marks a level not yet used; its first use takes the level's start
            // value.
            counter[ilvl] = counter[ilvl] == Integer.MIN_VALUE ? level.start() : nextCounter(counter[ilvl]);
        }
        // Deeper levels are reset so that they restart at their start value after a shallower
        // item.
        Arrays.fill(counter, ilvl + 1, levelCount,
            Integer.MIN_VALUE);
        return Optional.of(buildLevelFormat(level, levels, counter));
    }

    /**
     * The next counter value; counters saturate at 2147483647 instead of overflowing into negatives.
     */
    private static int nextCounter(int counter) {
        // Example: a counter at 2147483647 stays at 2147483647.
        return counter == Integer.MAX_VALUE ? Integer.MAX_VALUE : counter + 1;
    }

    private static int[] newCounters() {
        final var counters = new int[levelCount];
        Arrays.fill(counters, Integer.MIN_VALUE);
        return counters;
    }

    /**
     * Builds the format of one list occurrence from the numbering definition at the current level.
     *
     * @param level current level definition
     * @param levels definitions of all levels
     * @param counters occurrence counters of all levels
     * @return formatted list level with its label ranges
     */
    private static ListLevels.LevelText buildLevelFormat(
        LevelDefinition level,
        Map<Integer, LevelDefinition> levels,
        int[] counters)
    {
        // Bullet text is passed through with glyph mapping only; its label ranges come from
        // LevelText over the raw text.
        if (level.format().equals("bullet")) {
            final var labelRanges = PlaceholderParser.split(level.text()).stream()
                .map(range -> new Paragraphs.LabelRange(range.start(), range.end()))
                .toList();
            return new ListLevels.LevelText(
                mapBulletGlyphs(level.text()),
                level.text(),
                labelRanges);
        }
        if (level.format().equals("none")) {
            return new ListLevels.LevelText("", level.text(), List.of());
        }
        final var res = new StringBuilder();
        final var labelRanges = new ArrayList<Paragraphs.LabelRange>();
        final var text = level.text();
        var start = 0;
        for (var i = 0; i < text.length(); i++) {
            if (PlaceholderParser.isPlaceholderAt(text, i)) {
                addRange(labelRanges, start, res.length());
                // The placeholder takes two characters; the second is the 1-based level digit, so
                // "%1" refers to level 0.
                i++;
                final var referencedLevel = text.charAt(i) - '1';
                res.append(formatLevel(referencedLevel, levels, counters));
                start = res.length();
            } else {
                res.append(text.charAt(i));
            }
        }
        // Literal text before, between and after placeholders becomes label ranges, and empty
        // spans are skipped.
        addRange(labelRanges, start, res.length());
        return new ListLevels.LevelText(res.toString(), text, labelRanges);
    }

    private static void addRange(List<Paragraphs.LabelRange> labelRanges, int start, int end) {
        if (end > start) {
            labelRanges.add(new Paragraphs.LabelRange(start, end));
        }
    }

    private static String formatLevel(
        int level,
        Map<Integer, LevelDefinition> levels,
        int[] counters)
    {
        final var def = levels.get(level);
        // A referenced level never used yet shows its start value, or 1 when that level is
        // undefined.
        final var count = counters[level] == Integer.MIN_VALUE
            ? (def == null ? 1 : def.start())
            : counters[level];
        // An undefined referenced level is formatted as decimal.
        return NumberFormat.format(count, def == null ? "decimal" : def.format());
    }

    /**
     * Replaces known bullet glyphs with generic plain-text bullet symbols.
     *
     * @param text text from {@code w:lvlText}
     * @return text with mapped bullets
     */
    private static String mapBulletGlyphs(String text) {
        final var res = new StringBuilder();
        for (final var c : text.toCharArray()) {
            final var unknownPrivateGlyph = c >= privateUseStart && c <= privateUseEnd;
            res.append(bulletGlyphs.getOrDefault(
                c, unknownPrivateGlyph
                    ? bulletText
                    : String.valueOf(c)));
        }
        return res.toString();
    }

    private static final class NumberingParser implements XmlParser.ElementListener {
        private final XMLStreamReader reader;
        private final Map<String, Map<Integer, LevelDefinition>> levelsByAbstract = new HashMap<>();
        private final Map<String, NumberingInstance> instancesById = new HashMap<>();

        private String abstractId;
        private String numId;
        private int ilvl = -1;
        private int overrideIlvl = -1;
        private int start = 1;
        private String numFmt = "decimal";
        private String lvlText = "";

        NumberingParser(XMLStreamReader reader) {
            this.reader = reader;
        }

        private String readAttribute(String name) {
            final var value = reader.getAttributeValue("http://schemas.openxmlformats.org/wordprocessingml/2006/main",
                name);
            return value == null ? "" : value;
        }

        @Override
        public void startElement(QName name) {
            if (!"http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(name.getNamespaceURI())) {
                return;
            }
            handleStartTag(name.getLocalPart());
        }

        private void handleStartTag(String tag) {
            switch (tag) {
                case "abstractNum" -> abstractId = readAttribute("abstractNumId");
                case "lvl" -> beginLevel();
                case "start" -> start = readStart();
                case "numFmt" -> numFmt = readAttribute("val");
                case "lvlText" -> lvlText = readAttribute("val");
                case "num" -> {
                    numId = readAttribute("numId");
                    // Each num starts as EMPTY, so a num with no children still resolves, but to
                    // an empty abstract id.
                    instancesById.put(numId, NumberingInstance.EMPTY);
                }
                case "abstractNumId" -> updateInstance(instance ->
                    instance.withAbstractNumId(readAttribute("val")));
                // An unparsable ilvl gives -1, and the start override is then stored under level
                // -1.
                case "lvlOverride" -> overrideIlvl = parseIntAttribute(readAttribute("ilvl"), -1);
                case "startOverride" -> updateInstance(instance ->
                    instance.withStartOverride(overrideIlvl, readStart()));
                default -> {
                }
            }
        }

        private void updateInstance(UnaryOperator<NumberingInstance> operator) {
            if (numId != null) {
                instancesById.put(numId, operator.apply(instancesById.get(numId)));
            }
        }

        private void beginLevel() {
            ilvl = parseIntAttribute(readAttribute("ilvl"), -1);
            // defaults for a level that omits these elements
            start = 1;
            numFmt = "decimal";
            lvlText = "";
        }

        private int readStart() {
            // A negative start is clamped to 0; a missing or unparsable value gives 1.
            return Math.max(0, parseIntAttribute(readAttribute("val"), 1));
        }

        @Override
        public void endElement(QName name) {
            if (!"http://schemas.openxmlformats.org/wordprocessingml/2006/main".equals(name.getNamespaceURI())) {
                return;
            }
            switch (name.getLocalPart()) {
                case "lvl" -> endLevel();
                case "abstractNum" -> abstractId = null;
                case "num" -> numId = null;
                default -> {
                }
            }
        }

        private void endLevel() {
            // A lvl inside a num (an lvlOverride level) is not stored as an abstract level; levels
            // with a bad ilvl are dropped too.
            if (abstractId == null || numId != null || ilvl < 0) {
                return;
            }
            levelsByAbstract.computeIfAbsent(abstractId, id -> new HashMap<>())
                .put(ilvl, new LevelDefinition(start, numFmt, lvlText));
        }

        private static int parseIntAttribute(String value, int defaultValue) {
            return BorderParser.parseInt(Optional.of(value))
                .orElse(defaultValue);
        }
    }

}
