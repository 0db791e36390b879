package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.service.match.SearchKey;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

/**
 * Builds the drafts that approve or reject every match of a selected text.
 */
@RequiredArgsConstructor
public final class SelectionViewBuilder {
	private final BoxStateResolver store;

	/** The selected text of a hit, cleaned. */
	public static String selectedText(final CommentIndex comments, final ViewHit hit) {
		// Cleaning here matches what WordFinder.of requires, so this text can be handed to it
		// directly.
		return SearchKey.clean(comments.joinedTextOf(hit));
	}

	/**
	 * Approves every hit matching the text of the given hit and adds the
	 * occurrences of that text found in the scanned blocks of the document.
	 */
	public Draft buildApproved(final DocumentModel document, final CommentIndex comments,
							   final ViewHit hit) {
		var key = SearchKey.of(comments.joinedTextOf(hit));
		// The matching hits are marked approved before the scan, so the draft carries their
		// changes and ids alongside the new occurrences.
		var marked = store.withState(filterMatches(comments, key), BoxState.APPROVED);
		var hits = new ArrayList<Draft.OwnHitDraft>();
		var text = SearchKey.clean(comments.joinedTextOf(hit));
		// An empty cleaned text would make WordFinder.of throw, so the document scan is skipped
		// and only the stored hits are approved.
		if (!text.isEmpty()) {
			var found = WordFinder.of(text);
			var fieldIndex = PageFieldIndex.of(document);
			for (var blockIndex = 0; blockIndex < document.blockCount(); blockIndex++) {
				var block = document.getBlock(blockIndex);
				// Only blocks whose kind the store marks as scanned are searched, matching the
				// blocks that OffPageCollector sorts.
				if (document.getBlockRules().handling(block.getKind()).isScanned()) {
					collectHits(block, found, key, comments, fieldIndex, hits);
				}
			}
		}
		return new Draft(marked.getChanges(), hits, marked.getIds());
	}

	/** Rejects every hit matching the text of the given hit. */
	public Draft buildRejected(final CommentIndex comments, final ViewHit hit) {
		return store.withState(filterMatches(comments, SearchKey.of(comments.joinedTextOf(hit))), BoxState.REJECTED);
	}

	/** The hits whose text matches the key. */
	private static List<ViewHit> filterMatches(final CommentIndex comments, final SearchKey key) {
		// Matching compares the joined text of each hit, not its position, so every hit with the
		// same text is taken.
		return comments.getComments().stream()
				.filter(h -> key.matches(comments.joinedTextOf(h)))
				.toList();
	}

	/** Scans one block for occurrences of the selected text. */
	private static void collectHits(final Block block, final WordFinder found,
			final SearchKey key, final CommentIndex comments, final PageFieldIndex fieldIndex,
			final List<Draft.OwnHitDraft> hits) {
		for (var word : found.findWords(block.text())) {
			// Comments already covering this word with matching text are passed on so that their
			// ranges are left out of the gaps.
			var own = comments.commentsIn(block.getIndex(), word).stream()
					.filter(h -> key.matches(comments.joinedTextOf(h)))
					.toList();
			for (var gap : comments.gapsExcluding(block.getIndex(), word, own)) {
				// Each gap range becomes its own draft hit, so one word split by existing comments
				// can yield several hits.
				GapFinder.findGaps(block, gap, fieldIndex).forEach(
						g -> hits.add(new Draft.OwnHitDraft(List.of(g))));
			}
		}
	}
}
