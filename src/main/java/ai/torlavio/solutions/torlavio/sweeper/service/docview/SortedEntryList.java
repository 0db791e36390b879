package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.model.Range;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Entries sorted by the start of their span, so that the entries overlapping a window can be found by binary search.
 * The source list is copied.
 */
final class SortedEntryList extends AbstractList<SortedEntryList.Entry> implements RandomAccess {
    /**
     * An entry's span and its tick.
     */
    record Entry(Range span, Tick tick) {
    }

    /**
     * Counts comparisons and entry reads.
     */
    static final class Counter {
        private long count;

        long getCount() {
            return count;
        }

    }

    private final List<Entry> entries;
    private final int maxEnd;
    private final Counter counter;

    /**
     * The source list is copied and then sorted by start, so the caller's list keeps its order and
     * a later change to it has no effect here.
     */
    SortedEntryList(final List<Entry> source, final Counter counter) {
        this.counter = counter;
        this.entries = new ArrayList<>(source);
        entries.sort((a, b) -> {
            // Each comparison reads two entries, so it adds 2 to the counter, matching what
            // entryAt adds for each read.
            counter.count += 2;
            return Integer.compare(a.span().start(), b.span().start());
        });
        // This holds the longest span, not the furthest end. An entry that starts more than this
        // many characters before a window cannot reach into it. With an empty list it stays 0.
        int maxLength = 0;
        for (int i = 0; i < size(); i++) {
            maxLength = Math.max(maxLength, entryAt(i).span().length());
        }
        this.maxEnd = maxLength;
    }

    public Entry entryAt(final int index) {
        // Every read through entryAt, including the reads done by the binary search, is counted.
        counter.count++;
        return entries.get(index);
    }

    @Override
    public int size() {
        return entries.size();
    }

    /**
     * All the entries which overlap a window. Walks over only the ranges near the window instead of all ranges.
     */
    List<Entry> entriesIn(final Range window) {
        final List<Entry> hits = new ArrayList<>();
        // An empty window overlaps nothing, so no search is done.
        if (window.length() == 0) {
            return hits;
        }
        // The search starts at window.start minus the longest span, because earlier starts cannot
        // overlap. For example, with a window of [50, 60) and a longest span of 20, the walk
        // begins at the first entry starting at or after 30.
        for (int i = lowerBound(window.start() - maxEnd); i < size(); i++) {
            final Entry entry = entryAt(i);
            // Entries are sorted by start, so once one starts at or after the window's end, none
            // of the later ones can overlap.
            if (entry.span().start() >= window.end()) {
                break;
            }
            if (entry.span().overlaps(window)) {
                hits.add(entry);
            }
        }
        return hits;
    }

    /**
     * The first index whose entry starts at or after {@code boundary}.
     */
    private int lowerBound(final int boundary) {
        int left = 0;
        int right = size();
        while (left < right) {
            // The unsigned shift halves the sum without an overflow to a negative value.
            final int middle = (left + right) >>> 1;
            if (entryAt(middle).span().start() < boundary) {
                left = middle + 1;
            } else {
                right = middle;
            }
        }
        return left;
    }

    @Override
    public Entry get(final int index) {
        return entryAt(index);
    }
}
