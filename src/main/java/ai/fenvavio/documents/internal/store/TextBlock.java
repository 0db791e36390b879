/*
 * Collects one block's text and parallel entry and attribute columns, each addition counted
 * through ModelCounters; ModelStore reads the package-private fields directly when it releases the
 * block, and reset readies a pooled block for reuse.
 */
package ai.fenvavio.documents.internal.store;

/** One block's text and node columns, filled before the block is released into {@link ModelStore}. */
public final class TextBlock {
	final TextBuffer text = new TextBuffer();
	final IntPages offsets = new IntPages();
	final IntPages lengths = new IntPages();
	final IntPages kinds = new IntPages();
	final IntPages parents = new IntPages();
	final IntPages nameRefs = new IntPages();
	final IntPages valueRefs = new IntPages();
	final IntPages childRefs = new IntPages();
	int first;
	int parent;
	int depth;
	int count;
	private final ModelCounters counters;
	private boolean started;

	TextBlock(final ModelCounters counters) {
		this.counters = counters;
	}

	/**
	 * count receives the block id from ModelStore.begin, and started is cleared so the first start
	 * call adds an entry.
	 */
	void reset(final int first, final int count) {
		text.clear();
		offsets.clear();
		lengths.clear();
		kinds.clear();
		parents.clear();
		nameRefs.clear();
		valueRefs.clear();
		childRefs.clear();
		this.first = first;
		this.count = count;
		started = false;
	}

	void setRange(final int parent, final int depth) {
		this.parent = parent;
		this.depth = depth;
	}

	public int count() {
		return count;
	}

	public int textLength() {
		return text.length();
	}

	/**
	 * Each entry records where its text begins, the current text length; clearing started lets a
	 * later start add a new entry.
	 */
	void append(final int length, final int kind, final int parent) {
		counters.addText();
		offsets.add(text.length());
		lengths.add(length);
		kinds.add(kind);
		parents.add(parent);
		started = false;
	}

	/**
	 * Adds an entry of kind 0 and parent 0 once; further calls add nothing until append runs
	 * again.
	 */
	void start(final int length) {
		if (!started) {
			append(length, 0, 0);
			started = true;
		}
	}

	public void addNodeIds(final int name, final int value, final int child) {
		counters.addAttribute();
		nameRefs.add(name);
		valueRefs.add(value);
		childRefs.add(child);
	}

	/**
	 * The ceiling is checked before appending, so a ModelFull leaves the text unchanged.
	 */
	public void appendText(final CharSequence sequence) {
		ModelCounters.checkCharacters(text.length(), sequence.length());
		text.append(sequence, 0, sequence.length());
	}

	public void appendChars(final char[] chars, final int start, final int end) {
		ModelCounters.checkCharacters(text.length(), end - start);
		text.append(chars, start, end);
	}
}
