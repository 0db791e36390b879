/*
 * Builds a column store of document blocks: begin hands out a pooled TextBlock with the next id,
 * addNode and addEmpty fill its entries, and release copies its text and columns into shared
 * IntPages columns indexed by that id before returning it to the pool. Interned XmlNode ids link
 * column values to nodeList, and depths keeps ascending positions of Element entries for neighbour
 * lookups.
 */
package ai.fenvavio.documents.internal.store;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The document graph, stored in columns. Releasing a block drains its columns into the store's and
 * returns the block to a pool for reuse.
 */
public final class ModelStore {
	private final TextBuffer text = new TextBuffer();
	private final IntPages starts = new IntPages();
	private final IntPages ends = new IntPages();
	private final IntPages parents = new IntPages();
	private final IntPages kinds = new IntPages();
	private final IntPages names = new IntPages();
	private final IntPages values = new IntPages();
	private final IntPages firstChildren = new IntPages();
	private final IntPages childCounts = new IntPages();
	private final IntPages nodeRefs = new IntPages();
	private final IntPages attributeStarts = new IntPages();
	private final IntPages attributeCounts = new IntPages();
	private final IntPages depths = new IntPages();
	private final IntPages blockStarts = new IntPages();
	private final IntPages blockEnds = new IntPages();
	private final IntPages sizes = new IntPages();
	private final IntPages lengths = new IntPages();
	private final IntPages flags = new IntPages();
	private final List<XmlNode> nodeList = new ArrayList<>();
	private final Map<XmlNode, Integer> nodeIds = new HashMap<>();
	/**
	 * Pool of released blocks that begin reuses instead of allocating.
	 */
	private final Deque<TextBlock> openBlocks = new ArrayDeque<>();
	private final ModelCounters counters;
	private int nextId;

	public ModelStore(final ModelCounters counters) {
		this.counters = counters;
	}

	/**
	 * The block is counted first, so a ModelFull from the ceiling leaves the id counter and the
	 * pool unchanged.
	 */
	public TextBlock begin(final int first, final XmlNode name, final int depth) {
		counters.addBlock();
		final TextBlock block = openBlocks.isEmpty() ? new TextBlock(counters) : openBlocks.pop();
		block.reset(first, nextId++);
		block.setRange(internName(name), depth);
		return block;
	}

	public void addNode(
			final TextBlock block, final XmlNode scope, final int parent, final int index) {
		// Stores the interned id of scope in the block's lengths column, which copyChildren later
		// resolves through nodeList.
		block.append(internName(scope), parent, index);
	}

	public void addEmpty(final TextBlock block) {
		// Repeated calls with no addNode in between add only one entry, as TextBlock.start guards.
		block.start(internName(XmlNode.ELEMENT));
	}

	public void release(final TextBlock block) {
		final int index = block.count;
		// starts is read before the drain and ends after it, so the pair brackets this block's
		// characters in the shared text.
		starts.set(index, text.length());
		block.text.drainTo(text);
		ends.set(index, text.length());
		parents.set(index, block.first);
		kinds.set(index, block.parent);
		names.set(index, block.depth);
		// values gets the entry count before copyChildren and firstChildren the count after,
		// bracketing the block's entries in the shared entry columns.
		values.set(index, childCounts.size());
		copyChildren(block);
		firstChildren.set(index, childCounts.size());
		// blockStarts and blockEnds likewise bracket the block's attribute links in sizes, lengths
		// and flags.
		blockStarts.set(index, sizes.size());
		copyLinks(block);
		blockEnds.set(index, sizes.size());
		// Pooled only after every drain, since the next begin resets the block.
		openBlocks.push(block);
	}

	private void copyLinks(final TextBlock block) {
		block.nameRefs.drainTo(sizes);
		block.valueRefs.drainTo(lengths);
		block.childRefs.drainTo(flags);
	}

	public int blockStart(final int index) {
		return blockStarts.get(index);
	}

	public int blockEnd(final int index) {
		return blockEnds.get(index);
	}

	public int sizeOf(final int index) {
		return sizes.get(index);
	}

	public int lengthOf(final int index) {
		return lengths.get(index);
	}

	public int flagsOf(final int index) {
		return flags.get(index);
	}

	private void copyChildren(final TextBlock block) {
		final int firstChild = childCounts.size();
		// The scan must run before the drains below, which empty block.lengths.
		for (int i = 0; i < block.lengths.size(); i++) {
			// Records the global positions of entries whose interned kind is Element. They are
			// added in ascending order, which findIndex needs.
			if (nodeList.get(block.lengths.get(i)) instanceof XmlNode.Element) {
				depths.add(firstChild + i);
			}
		}
		block.offsets.drainTo(childCounts);
		block.lengths.drainTo(nodeRefs);
		block.kinds.drainTo(attributeStarts);
		block.parents.drainTo(attributeCounts);
	}

	/**
	 * Returns the last Element position below node, or -1: with depths 2, 5, 9 and node 5,
	 * findIndex gives 1 and the result is 2.
	 */
	public int previousNodeStart(final int node) {
		final int index = findIndex(node);
		return index == 0 ? -1 : depths.get(index - 1);
	}

	/**
	 * Returns the first Element position above node, or nodeCount when none: node 5 gives 9, and
	 * node 9 gives the total entry count.
	 */
	public int nextNodeStart(final int node) {
		final int index = findIndex(node + 1);
		return index == depths.size() ? nodeCount() : depths.get(index);
	}

	/** Binary search for the first recorded position not below {@code value}. */
	private int findIndex(final int value) {
		int lo = 0;
		int hi = depths.size();
		while (lo < hi) {
			// The unsigned shift keeps the midpoint valid even when lo + hi exceeds the int range.
			final int mid = (lo + hi) >>> 1;
			if (depths.get(mid) < value) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	private int nodeCount() {
		return childCounts.size();
	}

	/**
	 * Empties the pool and shrinks the text tail's capacity; the columns, interned nodes and id
	 * counter are left as they are.
	 */
	public void clear() {
		openBlocks.clear();
		text.trim();
	}

	/**
	 * Ids count up from 0 in first-seen order; records compare by value, so equal XmlText or
	 * XmlAttribute values share one id.
	 */
	private int internName(final XmlNode name) {
		return nodeIds.computeIfAbsent(
			name,
			key -> {
				nodeList.add(key);
				return nodeList.size() - 1;
			});
	}

	public int idCount() {
		return nextId;
	}

	public int parentOf(final int node) {
		return parents.get(node);
	}

	/**
	 * Width of the block's slice of the shared text, from the starts and ends recorded in release.
	 */
	public int textLengthOf(final int node) {
		return ends.get(node) - starts.get(node);
	}

	public char charAt(final int node, final int offset) {
		return text.charAt(starts.get(node) + offset);
	}

	public String substring(final int node, final int from, final int to) {
		final int base = starts.get(node);
		return text.substring(base + from, base + to);
	}

	public XmlNode nodeOf(final int index) {
		return nodeList.get(kinds.get(index));
	}

	public int nameIdOf(final int node) {
		return names.get(node);
	}

	public int valueIdOf(final int node) {
		return values.get(node);
	}

	public int firstChildOf(final int node) {
		return firstChildren.get(node);
	}

	public int childCountOf(final int node) {
		return childCounts.get(node);
	}

	public XmlNode refNodeOf(final int index) {
		return nodeList.get(nodeRefs.get(index));
	}

	public int attributeStartOf(final int node) {
		return attributeStarts.get(node);
	}

	public int attributeCountOf(final int node) {
		return attributeCounts.get(node);
	}
}
