/*
 * Sorts each scanned block of a document into one bucket by its off-page placement and its kind.
 * collect walks the blocks in index order. Blocks listed as off-page become rows under their
 * off-page kind, text of known drawing parts goes into keyedBlocks, and every other block is
 * sorted by its block kind into the body, header, footer, note, text-box or comment lists, or into
 * grouped rows. flagUnused reads the header and footer maps, so it must run after collect, and
 * before toGroups if its rows are to be included.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.docview.OffPageGroup.Group;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.OffPageGroup.Row;
import ai.torlavio.solutions.torlavio.sweeper.service.docview.OffPageGroup.RowKind;
import ai.fenvavio.documents.look.OffPage;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sorts the scanned blocks of a document into body, header, footer, note,
 * text-box and comment lists and collects the remaining text into off-page groups.
 */
final class OffPageCollector {

	/**
	 * Blocks of these kinds count as drawing text only when their text names a known drawing part;
	 * otherwise they are classified by their kind.
	 */
	static final Set<BlockKind> TEXT_KINDS = Set.of(
		BlockKind.DRAWING_TEXT, BlockKind.TYPED_VALUE);

	/**
	 * Header and footer indexes are keyed by the block's text; the linked map keeps the keys in
	 * the order they first appear, which is the order flagUnused visits them.
	 */
	final Map<String, List<Integer>> headers = new LinkedHashMap<>();
	final Map<String, List<Integer>> footers = new LinkedHashMap<>();
	final List<Integer> bodyBlocks = new ArrayList<>();
	final List<Integer> noteBlocks = new ArrayList<>();
	final List<Integer> textBoxBlocks = new ArrayList<>();
	final List<Integer> commentBlocks = new ArrayList<>();
	/** Drawing-part blocks with keys, by their drawing part. */
	final Map<String, List<Integer>> keyedBlocks = new HashMap<>();

	private final DocumentModel document;

	private final Map<Group, List<Row>> groups = new EnumMap<>(Group.class);

	private OffPageCollector(final DocumentModel document) {
		this.document = document;
		// Every group gets an empty list up front, so addRow never finds a missing key.
		for (Group g : Group.values()) {
			groups.put(g, new ArrayList<>());
		}
	}

	static OffPageCollector collect(final DocumentModel document) {
		var parts = new HashMap<Integer, OffPage.Kind>();
		// Maps a block position to its off-page kind; if two entries share a position, the later
		// one wins.
		document.getLook().getOffPage().forEach(p -> parts.put(p.position(), p.kind()));
		var chartParts = new HashSet<String>();
		document.getLook().getDrawings().partList().forEach(d -> chartParts.add(d.part()));
		var collector = new OffPageCollector(document);
		for (int i = 0; i < document.blockCount(); i++) {
			var kind = parts.get(i);
			var block = document.getBlock(i);
			// Unscanned blocks are skipped before the placement check, so even an off-page block
			// of such a kind gets no row.
			if (!document.getBlockRules().handling(block.getKind()).isScanned()) {
				continue;
			} else if (kind == null && TEXT_KINDS.contains(block.getKind())
					&& chartParts.contains(ViewArea.textOf(block))) {
				// text belonging to a drawing part
				collector.addKeyed(block);
			} else if (kind == null) {
				collector.classify(block);
			} else {
				collector.classifyOffPage(kind, i);
			}
		}
		return collector;
	}

	private void classify(final Block block) {
		var index = block.getIndex();

		switch (block.getKind()) {
			case BODY -> bodyBlocks.add(index);
			case HEADER -> headers.computeIfAbsent(ViewArea.textOf(block),
					k -> new ArrayList<>()).add(index);
			case FOOTER -> footers.computeIfAbsent(ViewArea.textOf(block),
					k -> new ArrayList<>()).add(index);
			case FOOTNOTE, ENDNOTE -> noteBlocks.add(index);
			case TEXT_BOX -> textBoxBlocks.add(index);
			case COMMENT -> commentBlocks.add(index);
			case METADATA -> addRow(Group.PROPERTIES, index, RowKind.PROPERTY);
			// Typed values that the document flags as metadata become properties; any other typed
			// value falls to other text.
			case TYPED_VALUE -> classifyTyped(index);
			case LINK_TARGET -> addRow(Group.LINKS, index, RowKind.LINK_TARGET);
			case GLOSSARY -> addRow(Group.OTHER, index, RowKind.GLOSSARY);
			case ALTERNATIVE_TEXT -> addRow(Group.OTHER, index, RowKind.ALTERNATIVE_TEXT);
			default -> addRow(Group.OTHER, index, RowKind.OTHER_TEXT);
		}
	}

	private void classifyTyped(final int index) {
		if (document.isMetadata(index)) {
			addRow(Group.PROPERTIES, index, RowKind.PROPERTY);
		} else {
			addRow(Group.OTHER, index, RowKind.OTHER_TEXT);
		}
	}

	private void classifyOffPage(final OffPage.Kind kind, final int index) {
		switch (kind) {
			case FIELD_CODE -> addRow(Group.FIELD_CODES, index, RowKind.FIELD_CODE);
			case WATERMARK -> addRow(Group.OTHER, index, RowKind.WATERMARK);
			case DROP_DOWN_CHOICE -> addRow(Group.OTHER, index, RowKind.DROP_DOWN_CHOICE);
			default -> addRow(Group.OTHER, index, RowKind.OTHER_TEXT);
		}
	}

	private void addKeyed(final Block block) {
		// Drawing-text blocks without copies are dropped: they go into neither keyedBlocks nor any
		// group.
		if (block.getCopies().size() > 0) {
			keyedBlocks.computeIfAbsent(ViewArea.textOf(block), k -> new ArrayList<>())
				.add(block.getIndex());
		}
	}

	private void addRow(final Group g, final int index, final RowKind kind) {
		groups.get(g).add(new Row(index, kind));
	}

	/** Adds the headers and footers that have text and are not referenced as unused rows. */
	void flagUnused(final Set<String> referenced) {
		for (var section : List.of(headers, footers)) {
			// For each key that is not referenced, every block with text becomes a row. For
			// example, blocks [4, 7] under an unreferenced key, where block 7 holds only spaces,
			// yield one row, for block 4.
			section.forEach((id, blocks) -> {
				if (!referenced.contains(id)) {
					blocks.stream().filter(b -> hasText(document.getBlock(b).text())).forEach(b -> {
						addRow(Group.OTHER, b, RowKind.UNUSED_HEADER_OR_FOOTER);
					});
				}
			});
		}
	}

	private static boolean hasText(final String text) {
		// Empty text has no code points, so allMatch is true and the result is false. isSpaceChar
		// also catches no-break spaces, which isWhitespace rejects.
		return !text.codePoints().allMatch(c -> Character.isWhitespace(c) || Character.isSpaceChar(c));
	}

	List<OffPageGroup> toGroups() {
		var result = new ArrayList<OffPageGroup>();
		// An EnumMap iterates in declaration order, so groups come out as PROPERTIES, FIELD_CODES,
		// LINKS, OTHER, with empty ones left out.
		groups.forEach((g, rows) -> {
			if (!rows.isEmpty()) {
				result.add(new OffPageGroup(g, rows));
			}
		});
		return result;
	}
}
