package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.look.BlockSpan;
import ai.fenvavio.documents.look.Comments;
import ai.fenvavio.documents.look.Drawings;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

/**
 * Indexes the footnotes, frames and comments of a document by their anchors
 * and remembers which blocks have been handed out.
 */
final class RowIndex {

	private final DocumentModel model;
	private final Map<Integer, List<List<Integer>>> footnoteBlocks = new HashMap<>();
	private final Map<Integer, List<ViewRow.FrameRow>> frameRows = new HashMap<>();
	private final List<ViewRow.FrameRow> allFrames = new ArrayList<>();
	private final Map<Integer, List<Integer>> rootsByPage = new HashMap<>();
	private final List<Comments.Comment> items;
	private final Map<Integer, List<Integer>> childrenByParent = new HashMap<>();
	private final List<List<Integer>> itemBlocks = new ArrayList<>();
	private final Map<Integer, Integer> blockStart;
	private final Set<Integer> claimed = new HashSet<>();

	RowIndex(final DocumentModel document, final Map<String, List<Integer>> drawingChars) {
		this.model = document;
		var look = document.getLook();
		this.items = look.getComments().comments();
		this.blockStart = SpanMap.buildRangeMap(look);
		for (var f : look.getNotes().notes()) {
			var blocks = blocksOf(f.blocks());
			// A note enters the index only if its first block is a footnote; other notes, or notes
			// with no blocks, are dropped.
			if (!blocks.isEmpty() && document.getBlock(blocks.getFirst()).getKind() == BlockKind.FOOTNOTE) {
				footnoteBlocks.computeIfAbsent(f.mark().index(), k -> new ArrayList<>()).add(blocks);
			}
		}
		for (var tb : look.getTextBoxes().textBoxes()) {
			addFrame(tb.anchor().index(), new ViewRow.FrameRow(0, ViewRow.FrameKind.TEXT_BOX,
				blocksOf(tb.blocks()), tb.width(), tb.height()));
		}
		for (var d : look.getDrawings().partList()) {
			var kind = (d.kind() == Drawings.Kind.CHART) ? ViewRow.FrameKind.CHART : ViewRow.FrameKind.DIAGRAM;
			addFrame(d.ordinal(), new ViewRow.FrameRow(0, kind,
				drawingChars.getOrDefault(d.part(), List.of()), OptionalInt.empty(), OptionalInt.empty()));
		}
		indexItems();
	}

	/** Frames without blocks and frames repeating the blocks of an earlier one are skipped. */
	private void addFrame(final int anchor, final ViewRow.FrameRow frame) {
		// Duplicates are compared by their whole id list, so only a frame with exactly the same
		// blocks is dropped.
		var duplicate = allFrames.stream().anyMatch(f -> f.ids().equals(frame.ids()));
		if (!frame.ids().isEmpty() && !duplicate) {
			frameRows.computeIfAbsent(anchor, k -> new ArrayList<>()).add(frame);
			allFrames.add(frame);
		}
	}

	/** The blocks of the span that have the kind of its first block and start with it. */
	private List<Integer> blocksOf(final BlockSpan span) {
		var kind = model.getBlock(span.start()).getKind();
		var blocks = new ArrayList<Integer>();
		// The end is clamped to the last block, so a span reaching past the document cannot index
		// outside it.
		for (var b = span.start(); b <= Math.min(span.end(), model.blockCount() - 1); b++) {
			// Blocks are kept only where the range map starts them at this span's start and they
			// share the first block's kind.
			if (model.getBlock(b).getKind() == kind && blockStart.get(b) == span.start()) {
				blocks.add(b);
			}
		}
		return blocks;
	}

	/** Indexes top-level comments by their page and replies by their parent. */
	private void indexItems() {
		var starts = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			var item = items.get(i);
			itemBlocks.add(blocksOf(item.blocks()));
			if (item.inAnswerTo().isPresent()) {
				childrenByParent.computeIfAbsent(item.inAnswerTo().getAsInt(), k -> new ArrayList<>()).add(i);
			} else {
				starts.add(i);
			}
		}
		// Top-level comments are sorted by position before grouping, so each page lists its
		// comments in document order.
		starts.sort(Comparator.comparing(i -> items.get(i).start()));
		starts.forEach(i -> rootsByPage.computeIfAbsent(items.get(i).start().index(), k -> new ArrayList<>()).add(i));
	}

	/** The footnote blocks anchored at this mark; each is handed out only once. */
	List<Integer> takeFootnotes(final int pageMark) {
		// Removing the entry makes a second call with the same mark return an empty list.
		var list = footnoteBlocks.remove(pageMark);
		if (list == null) {
			return List.of();
		}
		var blocks = list.stream().flatMap(List::stream).toList();
		claimed.addAll(blocks);
		return blocks;
	}

	/** The frames anchored at this index, placed at the given position. */
	List<ViewRow.FrameRow> framesAt(final int index, final int position) {
		var result = new ArrayList<ViewRow.FrameRow>();
		for (var frame : frameRows.getOrDefault(index, List.of())) {
			// Frames are not removed, so a second call for the same index returns them again;
			// their blocks are claimed each time.
			claimed.addAll(frame.ids());
			result.add(frame.copyAt(position));
		}
		return result;
	}

	/** The charts and diagrams not handed out yet. */
	List<ViewRow.FrameRow> unclaimedFrames(final int position) {
		return allFrames.stream()
			.filter(f -> f.kind() != ViewRow.FrameKind.TEXT_BOX)
			.filter(f -> !claimed.contains(f.ids().getFirst()))
			.map(f -> f.copyAt(position))
			.toList();
	}

	/** The comments of this page with their replies, nested by depth. */
	List<MarginComment> itemsAt(final int page) {
		// Removing the page means its comments are returned only once.
		var roots = rootsByPage.remove(page);
		if (roots == null) {
			return List.of();
		}
		var result = new ArrayList<MarginComment>();
		roots.forEach(r -> collectTree(result, r, 0));
		return result;
	}

	private void collectTree(final List<MarginComment> into, final int item, final int depth) {
		var blocks = itemBlocks.get(item);
		if (!blocks.isEmpty()) { // comments without blocks add nothing
			claimed.addAll(blocks);
			into.add(new MarginComment(blocks, depth, items.get(item).author()));
		}
		// Replies are walked even when their parent has no blocks, so they still appear, one level
		// deeper.
		childrenByParent.getOrDefault(item, List.of()).forEach(c -> collectTree(into, c, depth + 1));
	}

	/** Whether this block has already been handed out. */
	boolean isClaimed(final int block) {
		return claimed.contains(block);
	}
}
