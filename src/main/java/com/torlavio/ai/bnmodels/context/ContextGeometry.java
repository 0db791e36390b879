package com.torlavio.ai.bnmodels.context;

import com.torlavio.ai.IBayesianNetwork;
import com.torlavio.cerber.dictionary.context.MarkerZone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The observation geometry of a model: its marker zones, the neighbour offsets it observes and one
 * span per feature id.
 * <p>
 * Persisted as network properties:
 * <ul>
 *   <li>{@code zone_<id>} = {@code "<from>..<to>"} for a marker zone,</li>
 *   <li>{@code span_<id>} = {@code "<from>..<to>"} for a span ({@code -left..right}, with {@code 1}
 *   as the start of a span that only reaches forward and {@code -1} as the end of one that only
 *   reaches back),</li>
 *   <li>{@code offsets} = {@code "<o>,<o>,..."} for the neighbour offsets.</li>
 * </ul>
 *
 * @param zones the marker zones, with unique ids
 * @param offsets the offsets observed, without duplicates and never containing {@code 0} (the
 * candidate itself is never an observation)
 * @param spans one span per feature id
 */
public record ContextGeometry(List<MarkerZone> zones, List<Integer> offsets, Map<String, ContextSpan> spans) {

    public static final String ZONE_PREFIX = "zone_";

    public static final String SPAN_PREFIX = "span_";

    public static final String OFFSETS_PROPERTY = "offsets";

    private static final String RANGE_SEPARATOR = "..";

    private static final String OFFSET_SEPARATOR = ",";

    /**
     * All three collections are copied, so later changes to the caller's lists or map do not reach
     * the geometry; a null argument counts as empty.
     */
    public ContextGeometry {

        zones = List.copyOf(zones == null ? List.of() : zones);
        offsets = List.copyOf(offsets == null ? List.of() : offsets);
        // A LinkedHashMap keeps the caller's span order, and writeTo emits the span properties in
        // that order.
        spans = Collections.unmodifiableMap(new LinkedHashMap<>(spans == null ? Map.<String, ContextSpan>of() : spans));
        final var ids = zones.stream().map(MarkerZone::id).toList();
        if (ids.stream().distinct().count() != ids.size()) {
            throw new IllegalArgumentException("Duplicate marker zone id in " + ids);
        }
        // Null is checked before zero, because unboxing a null offset in the zero test would throw
        // without this message.
        for (final var offset : offsets) {
            if (offset == null) {
                throw new NullPointerException("null offset");
            }
            if (offset == 0) {
                throw new IllegalArgumentException("Offset 0 is the candidate itself and is never an observation");
            }
        }
        if (offsets.stream().distinct().count() != offsets.size()) {
            throw new IllegalArgumentException("Duplicate offset in " + offsets);
        }
    }

    /**
     * A geometry of marker zones and neighbour offsets, without spans.
     */
    public static ContextGeometry of(final List<MarkerZone> zones, final int[] offsets) {

        final var values = new ArrayList<Integer>();
        if (offsets != null) {
            for (final var offset : offsets) {
                values.add(offset);
            }
        }
        return new ContextGeometry(zones, values, Map.of());
    }

    /**
     * A geometry with only spans, no zones and no neighbour offsets.
     */
    public static ContextGeometry ofSpans(final Map<String, ContextSpan> spans) {

        return new ContextGeometry(List.of(), List.of(), spans);
    }

    public static ContextGeometry empty() {

        return new ContextGeometry(List.of(), List.of(), Map.of());
    }

    public boolean isEmpty() {

        return zones.isEmpty() && offsets.isEmpty() && spans.isEmpty();
    }

    public int[] offsetArray() {

        final var array = new int[offsets.size()];
        for (var index = 0; index < array.length; index++) {
            array[index] = offsets.get(index);
        }
        return array;
    }

    public MarkerZone zone(final String id) {

        return zones.stream().filter(zone -> zone.id().equals(id)).findFirst().orElse(null);
    }

    /**
     * Only non-empty parts are written: no offsets property appears when there are no offsets, so
     * reading back yields an empty list again.
     */
    public void writeTo(final IBayesianNetwork net) {

        Objects.requireNonNull(net, "network is null");
        for (final var zone : zones) {
            net.setNetworkProperty(ZONE_PREFIX + zone.id(), format(zone.from(), zone.to()));
        }
        for (final var span : spans.entrySet()) {
            net.setNetworkProperty(SPAN_PREFIX + span.getKey(), format(span.getValue()));
        }
        if (!offsets.isEmpty()) {
            // Joins the offsets in order, for example [-2, -1, 3] becomes "-2,-1,3".
            net.setNetworkProperty(OFFSETS_PROPERTY, offsets.stream().map(String::valueOf).reduce((a, b) -> a + OFFSET_SEPARATOR + b).orElseThrow());
        }
    }

    /**
     * The geometry of a saved network. A network that does not expose its properties has the empty
     * geometry.
     */
    public static ContextGeometry readFrom(final IBayesianNetwork net) {

        Objects.requireNonNull(net, "network is null");
        // A network that does not support getProperties reads as the empty geometry and is not
        // treated as a failure.
        try {
            return readFrom(net.getNetworkProperties());
        } catch (final UnsupportedOperationException ignored) {
            return empty();
        }
    }

    /**
     * Properties without a known prefix are ignored. Offsets from the property are added to one
     * list, and duplicates or a 0 fail in the constructor.
     */
    public static ContextGeometry readFrom(final Map<String, String> properties) {

        Objects.requireNonNull(properties, "properties are null");
        final var zones = new ArrayList<MarkerZone>();
        final var spans = new LinkedHashMap<String, ContextSpan>();
        final var offsets = new ArrayList<Integer>();
        for (final var property : properties.entrySet()) {
            final var name = property.getKey();
            final var value = property.getValue();
            // The old-prefix check runs before dispatch, so a "zone." or "span." property fails
            // loudly and is not silently skipped.
            requireCurrentId(name);
            if (name.startsWith(ZONE_PREFIX)) {
                final var range = parseRange(name, value);
                zones.add(new MarkerZone(name.substring(ZONE_PREFIX.length()), range[0], range[1]));
            } else if (name.startsWith(SPAN_PREFIX)) {
                spans.put(name.substring(SPAN_PREFIX.length()), parseSpan(name, value));
            } else if (OFFSETS_PROPERTY.equals(name)) {
                offsets.addAll(parseOffsets(value));
            }
        }
        return new ContextGeometry(zones, offsets, spans);
    }

    /**
     * The pre-2.0.0 property prefixes and their current replacements. A property with one of the old
     * prefixes is rejected, so a new model file has to be generated.
     */
    private static final Map<String, String> PRE_2_0_0_PREFIXES = Map.of(
            "zone.", ZONE_PREFIX,
            "span.", SPAN_PREFIX);

    /**
     * Throws for a name with a pre-2.0.0 prefix, reporting the current spelling; any other name
     * passes unchanged.
     */
    private static void requireCurrentId(final String name) {

        PRE_2_0_0_PREFIXES.forEach((old, current) -> {
            if (name.startsWith(old)) {
                throw new IllegalStateException("Property " + name + " is a pre-2.0.0 id; 2.0.0 reads "
                        + current + name.substring(old.length()) + " only, so generate a new model file");
            }
        });
    }

    private static String format(final int from, final int to) {

        return from + RANGE_SEPARATOR + to;
    }

    /**
     * A side of zero becomes the nearest position on the far side. Span (2, 3) is "-2..3",
     * before(2) is "-2..-1" and after(3) is "1..3", so one text form covers all three shapes.
     */
    private static String format(final ContextSpan span) {

        return format(span.left() > 0 ? -span.left() : 1, span.right() > 0 ? span.right() : -1);
    }

    /**
     * Returns {from, to}. A null value is treated as empty text, which has no separator and is
     * rejected.
     */
    private static int[] parseRange(final String id, final String value) {

        final var text = value == null ? "" : value.trim();
        // The search starts at 1 so that a leading sign is never taken for the separator.
        final var separator = text.indexOf(RANGE_SEPARATOR, 1);
        // In "-2..-1" the first search from index 1 finds the ".." at index 2, so the text splits
        // into "-2" and "-1".
        if (separator < 0) {
            throw new IllegalStateException("Property " + id + " is not a band: \"" + value + "\", expected something like -2" + RANGE_SEPARATOR + "-1");
        }
        try {
            return new int[]{
                    Integer.parseInt(text.substring(0, separator).trim()),
                    Integer.parseInt(text.substring(separator + RANGE_SEPARATOR.length()).trim())};
        } catch (final NumberFormatException e) {
            throw new IllegalStateException("Property " + id + " is not a band: \"" + value + "\", expected something like -2" + RANGE_SEPARATOR + "-1", e);
        }
    }

    /**
     * A span is a band reaching the candidate: it starts at a negative value or at 1 and ends at a
     * positive value or at -1. Any other band is rejected.
     */
    private static ContextSpan parseSpan(final String id, final String value) {

        final var range = parseRange(id, value);
        final var from = range[0];
        final var to = range[1];
        if (from > to) {
            throw new IllegalStateException("Property " + id + " runs backwards: \"" + value + "\"");
        }
        // A start of 0 is rejected along with any other positive start except 1, so a span always
        // begins at -n or at the forward-only marker 1.
        if (from > -1 && from != 1) {
            throw new IllegalStateException("Property " + id + " does not reach the candidate: \"" + value + "\"; a span starts at -n or at 1");
        }
        if (to < 1 && to != -1) {
            throw new IllegalStateException("Property " + id + " does not reach the candidate: \"" + value + "\"; a span ends at n or at -1");
        }
        // Inverts format: "-2..-1" gives left 2 and right 0, and "1..3" gives left 0 and right 3.
        // ContextSpan still rejects sides above 64.
        return ContextSpan.of(Math.max(-from, 0), Math.max(to, 0));
    }

    private static List<Integer> parseOffsets(final String value) {

        final var offsets = new ArrayList<Integer>();
        final var text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return offsets;
        }
        // Empty tokens are skipped, so "1,,2" and a trailing comma both parse; a non-integer token
        // fails the whole property.
        for (final var part : text.split(OFFSET_SEPARATOR)) {
            final var token = part.trim();
            if (token.isEmpty()) {
                continue;
            }
            try {
                offsets.add(Integer.parseInt(token));
            } catch (final NumberFormatException e) {
                throw new IllegalStateException("Property offsets is not a list of offsets: \"" + value + "\"", e);
            }
        }
        return offsets;
    }

    @Override
    public String toString() {

        return "ContextGeometry[zones=" + zones.stream().map(MarkerZone::id).toList() + ", offsets=" + offsets + ", spans=" + spans.keySet() + "]";
    }
}
