package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Indexes view hits by id, by group and by the passages they cover in each
 * block.
 *
 * <p>Every passage is recorded under the block it lies in, in that block's own
 * sorted list, so asking what covers a place walks that block alone.</p>
 *
 * <p>The revision is read from the counter shared by all block lists.</p>
 */
public final class CommentIndex {

    /**
     * Orders hits by the block of their first address, then by where that
     * address starts; hits without addresses come last.
     */
    private static final Comparator<ViewHit> commentOrder =
        Comparator.comparingInt(
            (ViewHit c) ->
                c.getAddresses().isEmpty()
                    ? Integer.MAX_VALUE
                    : c.getAddresses().getFirst().index()
        ).thenComparingInt(
            c -> c.getAddresses().isEmpty()
                ? 0 : c.getAddresses().getFirst().range().start()
        );

    private final Map<Tick, ViewHit> commentsById = new LinkedHashMap<>();

    private final Map<Tick, Set<Tick>> idsByGroup = new HashMap<>();

    private final Map<Integer, SortedEntryList> layoutByLine = new HashMap<>();

    private final SortedEntryList.Counter rangeBuilder = new SortedEntryList.Counter();

    private final SortedEntryList emptyLayout = new SortedEntryList(List.of(), rangeBuilder);

    public CommentIndex(List<ViewHit> comments) {
        replaceComments(comments, List.of());
    }

    public Optional<ViewHit> findById(Tick id) {
        return Optional.ofNullable(commentsById.get(id));
    }

    public Collection<ViewHit> getComments() {
        return commentsById.values();
    }

    /**
     * The hits of the same group as this one, itself included, in document
     * order.
     */
    public List<ViewHit> getCommentsFor(ViewHit comment) {
        // A hit whose group is not indexed yields itself alone, as long as its id is indexed; ids
        // that are no longer indexed are filtered out.
        return idsByGroup.getOrDefault(comment.getRow(), Set.of(comment.getId()))
            .stream()
            .map(commentsById::get)
            .filter(Objects::nonNull)
            .sorted(commentOrder)
            .toList();
    }

    /** The summaries of the group's hits, joined by spaces. */
    public String joinedTextOf(ViewHit comment) {
        return getCommentsFor(comment)
            .stream()
            .map(ViewHit::summary)
            .collect(Collectors.joining(" "));
    }

    /** Puts in the fresh hits, drops the gone ones, and rebuilds every block either touched. */
    public void replaceComments(List<ViewHit> fresh, Collection<Tick> gone) {

        // A later hit with the same id replaces an earlier one; removing it first moves that id to
        // the position of its last occurrence.
        Map<Tick, ViewHit> byId = new LinkedHashMap<>();
        fresh.forEach(comment -> {
            byId.remove(comment.getId());
            byId.put(comment.getId(), comment);
        });

        // Every replaced or removed hit leaves its group, and its blocks are
        // rebuilt without it.
        Set<Tick> stale = new HashSet<>(gone);
        // Hits being replaced count as stale too, so their old passages are dropped before the new
        // ones go in.
        stale.addAll(byId.keySet());

        Set<Integer> lines = new LinkedHashSet<>();
        // Ids that are not indexed are skipped, so removing an unknown id changes nothing.
        stale.forEach(id -> findById(id).ifPresent(comment -> {
            lines.addAll(linesOf(comment));
            Set<Tick> group = idsByGroup.get(comment.getRow());
            group.remove(id);
            // Empty groups are dropped, so getCommentsFor falls back to the hit on its own rather
            // than finding an empty set.
            if (group.isEmpty()) {
                idsByGroup.remove(comment.getRow());
            }
        }));
        // This runs only after the loop above, because that loop still looks each stale hit up by
        // id.
        stale.forEach(commentsById::remove);

        Map<Integer, List<SortedEntryList.Entry>> added = new HashMap<>();
        for (ViewHit comment : byId.values()) {
            commentsById.put(comment.getId(), comment);
            idsByGroup.computeIfAbsent(comment.getRow(), k -> new LinkedHashSet<>())
                .add(comment.getId());
            for (HitAddress address : comment.getAddresses()) {
                added.computeIfAbsent(address.index(), k -> new ArrayList<>())
                    .add(new SortedEntryList.Entry(address.range(), comment.getId()));
                // Blocks the new hit covers get rebuilt even where nothing old stood in them.
                lines.add(address.index());
            }
        }

        // Rebuilding a touched line keeps every passage that this read has
        // not given up on.
        lines.forEach(line ->
            rebuildLine(line, stale, added.getOrDefault(line, List.of()))
        );
    }

    /** Every hit whose passage covers this offset of the block. */
    public List<ViewHit> commentsAt(int block, int offset) {
        // One offset is asked as a range one wide; for example, offset 7 becomes the range from 7
        // to 8.
        return commentsIn(block, new Range(offset, offset + 1));
    }

    /** Every hit with a passage in this block, each once. */
    public List<ViewHit> commentsOn(int line) {
        Set<Tick> seen = new LinkedHashSet<>();
        layoutOf(line).forEach(entry -> seen.add(entry.tick()));
        // Ids keep the order of their first entry in the block's list, and each id appears once
        // even with several passages there.
        return seen.stream().map(commentsById::get).toList();
    }

    /** Counts the distinct groups with a passage in any of these blocks. */
    public int countGroups(Set<Integer> lines) {
        Set<Tick> comments = new LinkedHashSet<>();
        lines.forEach(line ->
            layoutOf(line).forEach(entry ->
                findById(entry.tick()).ifPresent(comment -> comments.add(comment.getRow()))
            )
        );
        return comments.size();
    }

    public List<ViewHit> commentsIn(int line, Range range) {
        Set<Tick> seen = new LinkedHashSet<>();
        entriesIn(line, range).forEach(entry -> seen.add(entry.tick()));
        return seen.stream().map(commentsById::get).toList();
    }

    /**
     * The parts of the range that no passage of the given hits covers.
     */
    public List<Range> gapsExcluding(int block, Range range, Collection<ViewHit> excluded) {
        Set<Tick> left = new HashSet<>();
        excluded.forEach(comment -> left.add(comment.getId()));

        List<Range> gaps = new ArrayList<>();
        int handledTo = range.start();
        for (SortedEntryList.Entry entry : entriesIn(block, range)) {
            // Hits outside the excluded set, and passages ending at or before the handled point,
            // do not narrow the gaps.
            if (!left.contains(entry.tick()) || entry.span().end() <= handledTo) {
                continue;
            }
            if (entry.span().start() > handledTo) {
                gaps.add(new Range(handledTo, entry.span().start()));
            }
            // Passages may overlap, so the handled point only moves forward. For example, with
            // passages 2 to 6 and 4 to 5 over the range 0 to 10, the gaps are 0 to 2 and 6 to 10.
            handledTo = Math.max(handledTo, entry.span().end());
        }
        // An empty result means the excluded hits cover the whole range.
        if (handledTo < range.end()) {
            gaps.add(new Range(handledTo, range.end()));
        }
        return gaps;
    }

    public List<Range> rangesIn(int line, Range range) {
        return entriesIn(line, range).stream().map(SortedEntryList.Entry::span).toList();
    }

    public List<Map.Entry<Range, ViewHit>> entriesOn(int line) {
        return layoutOf(line).stream()
            .map(entry -> Map.entry(entry.span(), commentsById.get(entry.tick())))
            .toList();
    }

    /** The count held by the counter shared by all block lists. */
    long revision() {
        return rangeBuilder.getCount();
    }

    private static Set<Integer> linesOf(ViewHit comment) {
        Set<Integer> lines = new HashSet<>();
        comment.getAddresses().forEach(address -> lines.add(address.index()));
        return lines;
    }

    private void rebuildLine(
        int block,
        Set<Tick> forgotten,
        List<SortedEntryList.Entry> added
    ) {
        // The added entries go first, latest first, ahead of the kept ones.
        List<SortedEntryList.Entry> left = new ArrayList<>(added.reversed());
        for (SortedEntryList.Entry entry : layoutOf(block)) {
            if (!forgotten.contains(entry.tick())) {
                left.add(entry);
            }
        }
        // A block left with no entries is removed from the map, so layoutOf falls back to the
        // shared empty list.
        if (left.isEmpty()) {
            layoutByLine.remove(block);
        } else {
            layoutByLine.put(block, new SortedEntryList(left, rangeBuilder));
        }
    }

    /**
     * The shared empty list stands in for every block with no entry.
     */
    private SortedEntryList layoutOf(int block) {
        return layoutByLine.getOrDefault(block, emptyLayout);
    }

    private List<SortedEntryList.Entry> entriesIn(int block, Range range) {
        return layoutOf(block).entriesIn(range);
    }
}
