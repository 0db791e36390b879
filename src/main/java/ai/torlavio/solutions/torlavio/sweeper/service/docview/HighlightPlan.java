package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Range;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The character ranges, per block, between two anchors of the document, kept to the view area of the first anchor,
 * and the comments these ranges touch. Derived values are computed each time they are asked for.
 */
public final class HighlightPlan {
    private final DocumentModel doc;
    private final CommentIndex index;
    private final Map<Integer, Range> ranges;
    private final PageFieldIndex fields;

    private HighlightPlan(final DocumentModel document, final CommentIndex index, final Map<Integer, Range> ranges) {
        this.doc = document;
        this.index = index;
        this.ranges = ranges;
        // The page fields are indexed once for each plan, when it is built.
        this.fields = PageFieldIndex.of(document);
    }

    /**
     * The plan between two anchors, regardless of which is in front. If either anchor's block is not drawn in the order,
     * only the block of {@code a} is used.
     */
    public static HighlightPlan between(final DocumentModel document, final CommentIndex index, final BlockOrder order, final Anchor a, final Anchor b) {
        // Without both blocks in the draw order there is no order to walk, so only a's block is
        // used.
        if (!order.isDrawn(a.blockIndex()) || !order.isDrawn(b.blockIndex())) {
            return withinOneRun(document, index, a, b);
        }
        final ViewArea.ViewAreaBuilder areas = ViewArea.builder(document);
        final ViewArea view = areas.areaAt(a.blockIndex());
        // b is replaced by the furthest point that is still in a's view, so the plan never leaves
        // that view.
        final Anchor reached = findEnd(document, areas, order, view, a, b);
        final boolean forward = order.isBefore(a, reached);
        final Anchor start = forward ? a : reached;
        final Anchor end = forward ? reached : a;
        final Map<Integer, Range> page = new LinkedHashMap<>();
        // This walks the draw positions from start to end inclusive and skips the blocks in other
        // views.
        for (int i = order.positionOf(start.blockIndex()); i <= order.positionOf(end.blockIndex()); i++) {
            final int idx = order.orderAt(i);
            final Block block = document.getBlock(idx);
            if (!areas.areaAt(idx).equals(view)) {
                continue;
            }
            // Offsets are clamped to the block length, so an anchor past the end of the text is
            // treated as being at the end.
            final int from = idx == start.blockIndex() ? Math.min(start.offset(), block.length()) : 0;
            final int to = idx == end.blockIndex() ? Math.min(end.offset(), block.length()) : block.length();
            final Range range = graphemeRange(block.text(), from, to);
            // Empty ranges are left out, so a block is present only if something in it is
            // highlighted.
            if (range.length() > 0) {
                page.put(idx, range);
            }
        }
        return new HighlightPlan(document, index, page);
    }

    /**
     * The plan within the block of {@code a}; {@code b} bounds it only if it lies in the same block.
     */
    private static HighlightPlan withinOneRun(final DocumentModel document, final CommentIndex index, final Anchor a, final Anchor b) {
        final Block block = document.getBlock(a.blockIndex());
        final int te = b.blockIndex() == a.blockIndex() ? Math.min(b.offset(), block.length()) : block.length();
        // The two ends are ordered, so an anchor b that lies before a still gives a forward range.
        final int st = Math.min(Math.min(a.offset(), block.length()), te);
        final int end = Math.max(Math.min(a.offset(), block.length()), te);
        final Range one = graphemeRange(block.text(), st, end);
        final Map<Integer, Range> page = one.length() > 0 ? Map.of(a.blockIndex(), one) : Map.of();
        return new HighlightPlan(document, index, page);
    }

    /**
     * The anchor up to which the plan stays in {@code view}: {@code b} itself if its block is in the view, else the end
     * (walking forward) or start (walking backward) of the last block in the view between {@code a} and {@code b}.
     */
    private static Anchor findEnd(final DocumentModel document, final ViewArea.ViewAreaBuilder areas, final BlockOrder order, final ViewArea view, final Anchor a, final Anchor b) {
        if (areas.areaAt(b.blockIndex()).equals(view)) {
            return b;
        }
        final int from = order.positionOf(a.blockIndex());
        final int towards = order.positionOf(b.blockIndex());
        final int step = Integer.signum(towards - from);
        int last = a.blockIndex();
        // The loop stops before b's position, and b itself is already known to be outside the
        // view. If nothing lies in between, last stays a's block.
        for (int i = from + step; i != towards; i += step) {
            final int orderAt = order.orderAt(i);
            if (areas.areaAt(orderAt).equals(view)) {
                last = orderAt;
            }
        }
        return step > 0
            ? new Anchor(last, document.getBlock(last).length())
            : new Anchor(last, 0);
    }

    /**
     * Widens the range outwards to grapheme boundaries; an empty or reversed range collapses to {@code from}.
     */
    private static Range graphemeRange(final String text, final int from, final int to) {
        // For example, graphemeRange(t, 5, 5) gives [5, 5), which callers then drop as empty.
        if (from >= to) {
            return new Range(from, from);
        }
        final BreakIterator breaks = BreakIterator.getCharacterInstance();
        breaks.setText(text);
        // A range that starts or ends inside a grapheme cluster is widened to the cluster's edges,
        // so the highlight never splits one.
        final int start = breaks.isBoundary(from) ? from : breaks.preceding(from);
        final int e = breaks.isBoundary(to) ? to : breaks.following(to);
        return new Range(start, e);
    }

    public Map<Integer, Range> getRanges() {
        return ranges;
    }

    public boolean isEmpty() {
        return ranges.isEmpty();
    }

    /**
     * The comments in all ranges, once each by id.
     */
    public List<ViewHit> toEntries() {
        final Map<Tick, ViewHit> entries = new LinkedHashMap<>();
        // When one id appears in several blocks, the last entry seen wins, but the position of its
        // first appearance is kept.
        ranges.forEach((idx, span) -> index.commentsIn(idx, span).forEach(e -> entries.put(e.getId(), e)));
        return List.copyOf(entries.values());
    }

    /**
     * The entries that are not own, have addresses, and whose addresses all lie inside the merged ranges or
     * inside an address of a nearby own entry.
     */
    public List<ViewHit> visibleEntries() {
        final List<Map.Entry<Integer, Range>> painted = new ArrayList<>(mergedRanges().entrySet());

        // The addresses of own entries near the ranges count as painted areas too.
        indexedRanges().forEach(h -> painted.add(Map.entry(h.index(), h.range())));

        return toEntries().stream()
            .filter(e -> !e.isOwn() && !e.getAddresses().isEmpty())
            .filter(e -> e.getAddresses().stream()
                .allMatch(a -> painted.stream()
                    .anyMatch(w -> (w.getKey().intValue() == a.index()) && contains(w.getValue(), a.range()))))
            .toList();
    }

    /**
     * Whether some offset in the ranges is not covered by the block itself, a comment range or a page field.
     * When the ranges carry comments, whitespace and punctuation do not count.
     */
    public boolean hasWrappableRange() {
        // This is worked out once, before the loop, because it depends on all the ranges together.
        final boolean carriesComments = !toEntries().isEmpty();
        for (final Map.Entry<Integer, Range> entry : ranges.entrySet()) {
            final Block block = doc.getBlock(entry.getKey());
            final List<Range> reserved = new ArrayList<>(index.rangesIn(entry.getKey(), entry.getValue()));
            reserved.addAll(fields.rangesOn(entry.getKey()));
            final RangeCursor mask = new RangeCursor(reserved);
            // The offsets go up within each block, as RangeCursor requires. Each block gets a new
            // cursor.
            for (int o = entry.getValue().start(); o < entry.getValue().end(); o++) {
                if (isBreakable(block, o, mask, carriesComments)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isBreakable(final Block block, final int o, final RangeCursor masked, final boolean carriesComments) {
        // Offsets covered by the block itself, by a comment range or by a page field can never be
        // broken.
        if (block.isInside(new Range.Offset(o)) || masked.covers(o)) {
            return false;
        }
        if (!carriesComments) {
            return true;
        }
        return !isPunctuation(block.charAt(o));
    }

    // Whitespace, space characters such as the no-break space (which isWhitespace does not include), and punctuation.
    private static boolean isPunctuation(final char c) {
        if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
            return true;
        }
        return switch (Character.getType(c)) {
            case Character.CONNECTOR_PUNCTUATION, Character.DASH_PUNCTUATION,
                 Character.START_PUNCTUATION, Character.END_PUNCTUATION,
                 Character.INITIAL_QUOTE_PUNCTUATION, Character.FINAL_QUOTE_PUNCTUATION,
                 Character.OTHER_PUNCTUATION -> true;
            default -> false;
        };
    }

    /**
     * Whether there is exactly one own entry and one {@link Draft.OwnHitDraft}, and both have the same addresses.
     */
    public boolean isSimple() {
        final List<ViewHit> entries = filteredEntries();
        final List<Draft.OwnHitDraft> segs = segments();
        // The addresses are compared as sets, so their order and any duplicates are ignored.
        return entries.size() == 1 && segs.size() == 1
            && Set.copyOf(entries.getFirst().getAddresses()).equals(Set.copyOf(segs.getFirst().addresses()));
    }

    /**
     * Whether the hits cover all entries by row and the ranges total at most two characters.
     */
    public boolean coversCompactly(final List<ViewHit> hits) {
        final int total = ranges.values().stream().mapToInt(Range::length).sum();
        // For example, two ranges of lengths 1 and 1 total 2 and pass, while a single range of
        // length 3 fails.
        return coversAll(hits, ViewHit::getRow) && total <= 2;
    }

    /**
     * Whether every entry in the ranges has the {@link Tick} id of one of {@code hits}.
     */
    public boolean coversAllKeys(final List<ViewHit> hits) {
        return coversAll(hits, ViewHit::getId);
    }

    private boolean coversAll(final List<ViewHit> hits, final Function<ViewHit, Tick> keyOf) {
        // No hits cover nothing, even when the ranges hold no entries at all.
        if (hits.isEmpty()) {
            return false;
        }
        final Set<Tick> wanted = new LinkedHashSet<>();
        hits.forEach(e -> wanted.add(keyOf.apply(e)));
        return toEntries().stream().allMatch(e -> wanted.contains(keyOf.apply(e)));
    }

    /**
     * The ids of the own entries near the ranges.
     */
    public List<Tick> keys() {
        return filteredEntries().stream().map(ViewHit::getId).toList();
    }

    /**
     * The own entries in the ranges widened by one character on each side.
     */
    private List<ViewHit> filteredEntries() {
        final Map<Tick, ViewHit> entries = new LinkedHashMap<>();
        ranges.forEach((idx, span) -> {
            // The range is widened by one character on each side, clamped to [0, block length], so
            // own entries that just touch the range are found.
            final Range nigh = new Range(
                Math.max(0, span.start() - 1),
                Math.min(doc.getBlock(idx).length(), span.end() + 1));
            index.commentsIn(idx, nigh).stream()
                .filter(ViewHit::isOwn)
                .forEach(e -> entries.put(e.getId(), e));
        });
        return List.copyOf(entries.values());
    }

    /**
     * The ranges, grown until each contains every own-entry address that overlaps it.
     */
    public Map<Integer, Range> mergedRanges() {
        final Map<Integer, Range> merged = new TreeMap<>(ranges);
        final List<HitAddress> idx = indexedRanges();
        boolean changed = true;
        // This repeats until nothing changes, because growing a range can make it overlap an
        // address that it did not touch before.
        while (changed) {
            changed = false;
            for (final HitAddress span : idx) {
                final Range cur = merged.get(span.index());
                // Addresses in blocks without a range are skipped. Addresses that are already
                // inside the range are also skipped.
                if (cur == null || !overlaps(cur, span.range()) || contains(cur, span.range())) {
                    continue;
                }
                merged.put(span.index(), new Range(
                    Math.min(cur.start(), span.range().start()),
                    Math.max(cur.end(), span.range().end())));
                changed = true;
            }
        }
        return merged;
    }

    private List<HitAddress> indexedRanges() {
        return filteredEntries().stream()
            .flatMap(h -> h.getAddresses().stream())
            .toList();
    }

    /**
     * One draft with the gaps of the merged ranges and the own-entry addresses outside them, sorted by block and start.
     */
    public List<Draft.OwnHitDraft> segments() {
        final Map<Integer, Range> merged = mergedRanges();
        final List<HitAddress> out = new ArrayList<>();
        // The gaps inside each merged range come first. After them come the own addresses that are
        // not contained in any merged range.
        merged.forEach((idx, range) -> out.addAll(GapFinder.findGaps(doc.getBlock(idx), range, fields)));
        indexedRanges().stream()
            .filter(s -> !merged.containsKey(s.index()) || !contains(merged.get(s.index()), s.range()))
            .forEach(out::add);
        out.sort(Comparator.comparingInt(HitAddress::index)
            .thenComparingInt(s -> s.range().start()));
        // All the addresses go into a single draft. There is no draft at all when nothing was
        // found.
        return out.isEmpty() ? List.of() : List.of(new Draft.OwnHitDraft(out));
    }

    private static boolean overlaps(final Range p, final Range q) {
        // The bounds are inclusive, so ranges that only touch, such as [0, 3) and [3, 5), count as
        // overlapping.
        return q.start() <= p.end() && p.start() <= q.end();
    }

    private static boolean contains(final Range p, final Range q) {
        return p.start() <= q.start() && q.end() <= p.end();
    }

    /**
     * Answers coverage for non-decreasing offsets in one pass over the ranges sorted by start.
     */
    private static final class RangeCursor {
        private final List<Range> sorted;

        private int index;
        private int reach;

        RangeCursor(final Collection<Range> segs) {
            this.sorted = new ArrayList<>(segs);
            sorted.sort(Comparator.comparingInt(Range::start));
        }

        boolean covers(final int o) {
            // This only moves forward. Asking for a smaller offset than a previous call gives
            // wrong answers.
            while (index < sorted.size() && sorted.get(index).start() <= o) {
                reach = Math.max(reach, sorted.get(index).end());
                index++;
            }
            // reach is the furthest end among all ranges starting at or before o, so nested and
            // overlapping ranges are handled.
            return o < reach;
        }
    }
}
