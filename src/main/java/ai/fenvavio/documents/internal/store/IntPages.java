package ai.fenvavio.documents.internal.store;

import java.util.Arrays;

/**
 * A growable column of ints in fixed power-of-two pages that are allocated once and never resized. A
 * pass that grows a column from empty to size n spends at most one page beyond n, unlike a doubling
 * array whose peak over the same pass is twice n. The page directory itself still doubles. That costs
 * one slot per 16384 ints. Indexing shifts and masks.
 */
public final class IntPages {
	private static final int PAGE_SHIFT = 14;
	private static final int PAGE_SIZE = 1 << PAGE_SHIFT;
	private static final int PAGE_MASK = PAGE_SIZE - 1;
	private static final int INITIAL_PAGES = 4;

	private int[][] pages;
	private int length;

	public IntPages() {
		pages = new int[INITIAL_PAGES][];
	}

	public int size() {
		return length;
	}

	public void add(final int value) {
		set(length, value);
	}

	public void set(final int index, final int value) {
		pageFor(index)[index & PAGE_MASK] = value;
		// Setting past the end extends the length. Skipped slots read as zero, or as stale values
		// after a clear.
		length = Math.max(length, index + 1);
	}

	public int get(final int index) {
		// Reading past the allocated pages throws or hits a null page.
		return pages[index >>> PAGE_SHIFT][index & PAGE_MASK];
	}

	private int[] pageFor(final int index) {
		final int pageIndex = index >>> PAGE_SHIFT;
		if (pageIndex >= pages.length) {
			// Grows to at least double, or far enough to reach a distant index.
			pages = Arrays.copyOf(pages, Math.max(pages.length * 2, pageIndex + 1));
		}
		if (pages[pageIndex] == null) {
			pages[pageIndex] = new int[PAGE_SIZE];
		}
		return pages[pageIndex];
	}

	public void drainTo(final IntPages target) {
		if (length == 0) {
			return;
		}
		final int last = (length - 1) >>> PAGE_SHIFT;
		for (int pageIndex = 0; pageIndex <= last; pageIndex++) {
			target.appendArray(
				pages[pageIndex],
				pageIndex < last ? PAGE_SIZE : length - (pageIndex << PAGE_SHIFT));
			if (pageIndex > 0) {
				// Page 0 is kept for reuse; later pages are freed after they are copied.
				pages[pageIndex] = null;
			}
		}
		length = 0;
	}

	private void appendArray(final int[] values, final int count) {
		int copied = 0;
		while (copied < count) {
			final int[] page = pageFor(length);
			final int offset = length & PAGE_MASK;
			final int min = Math.min(count - copied, PAGE_SIZE - offset);
			System.arraycopy(values, copied, page, offset, min);
			copied += min;
			length += min;
		}
	}

	public void clear() {
		// Pages are kept and old values stay until they are overwritten.
		length = 0;
	}
}
