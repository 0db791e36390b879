package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Collects ranges, sorts them once and folds overlapping and adjacent ones into maximal
 * runs. Each range packs into one long (start in the high half, end in the low half) so the
 * sort works on a primitive array. Single-threaded per instance.
 */
final class SpanMerger {

	/**
	 * The buffer starts at one slot and doubles when full: 1, 2, 4, 8 and so on.
	 */
	private long[] packed = new long[1];
	private int size;

	/** Collect {@code r}, growing the buffer when full. */
	void add(Range r) {
		if (size == packed.length) {
			packed = Arrays.copyOf(packed, size * 2);
		}
		// Example: start 3 and end 7 pack to (3 << 32) | 7, so sorting by the long orders by
		// start, then by end.
		packed[size++] = (((long) r.start()) << 32) | r.end(); // start-major: natural sort order
	}

	/** Sort once, then fold into maximal runs. */
	List<Range> merge() {
		if (size == 0) {
			return List.of();
		}
		Arrays.sort(packed, 0, size); // signed sort holds while both coordinates are non-negative
		List<Range> merged = new ArrayList<>(1);
		int runStart = (int) (packed[0] >>> 32);
		int runEnd = (int) packed[0];
		for (int i = 1; i < size; i++) {
			int s = (int) (packed[i] >>> 32);
			int e = (int) packed[i];
			// A run is extended when the next start is at most the run's end: (0,5) and (5,9) fold
			// to (0,9), while (0,5) and (6,9) stay apart.
			if (s <= runEnd) { // overlaps or adjacent: extend the current run
				// The max keeps a contained range, such as (2,3) inside (0,9), from shrinking the
				// run.
				runEnd = Math.max(runEnd, e);
			} else { // disjoint: the run is maximal, emit it
				merged.add(new Range(runStart, runEnd));
				runStart = s;
				runEnd = e;
			}
		}
		// The last run is still open once the loop ends, so it is emitted here.
		merged.add(new Range(runStart, runEnd));
		return List.copyOf(merged);
	}
}
