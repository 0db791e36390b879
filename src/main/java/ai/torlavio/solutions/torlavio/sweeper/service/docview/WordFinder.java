package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.torlavio.solutions.torlavio.sweeper.service.match.SearchKey;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

import lombok.extern.slf4j.Slf4j;

/**
 * Finds where a text reappears as whole words in a block's text,
 * comparing folded characters.
 */
@Slf4j
final class WordFinder {
	private static final int SOFT_HYPHEN = 0xAD;
	private static final int MAX_ACCENTS = 30;

	private final SearchKey wordMatcher;
	private final String word;

	private WordFinder(final String text) {
		this.wordMatcher = SearchKey.of(text);
		// The folded form drives the character-by-character comparison in matchEnd; the key is
		// checked again on the whole candidate in wordAt.
		this.word = SearchKey.fold(text);
	}

	/** The finder for a text that is already clean; any other text is rejected. */
	static WordFinder of(final String text) {
		// Only text that cleaning leaves unchanged is accepted, so callers must clean first; an
		// empty text is rejected as well.
		if (text.isEmpty() || !SearchKey.clean(text).equals(text)) {
			throw new IllegalArgumentException("Not a word as the menu shows it");
		}
		return new WordFinder(text);
	}

	/**
	 * The ranges of all whole-word occurrences in the text. Clusters with
	 * too many code points never belong to a match; their number is logged.
	 */
	List<Range> findWords(final String text) {
		var ranges = new ArrayList<Range>();
		var pos = 0;
		var end = 0;
		var middle = false;
		var beyond = 0;
		while (pos < text.length()) {
			var mark = endOfMarks(text, pos);
			var cp = text.codePointAt(pos);
			// Overlong clusters are counted on every pass through the loop, even where no match is
			// tried, so the log reports the whole text.
			beyond += hasTooManyAccents(text, pos, mark) ? 1 : 0;
			// A match may start only after the previous one ends, not inside a word and not on a
			// combining mark, so matches never overlap.
			if (pos >= end && !middle && !isCombining(cp)) {
				var hit = wordAt(text, pos);
				if (hit.isPresent()) {
					ranges.add(hit.get());
					end = hit.get().end();
				}
			}
			// A letter whose only trailing marks are soft hyphens still joins with the next letter
			// into one word.
			middle = Character.isLetterOrDigit(cp) && !hasNonHyphen(text, pos, mark);
			pos = mark;
		}
		if (beyond > 0) {
			log.info("Letters under more than {} accents, read by the word search as no letter"
					+ " of a word: {}.", MAX_ACCENTS, beyond);
		}
		return ranges;
	}

	private Optional<Range> wordAt(final String text, final int start) {
		var end = matchEnd(text, start);
		if (end.isEmpty() || !isWordEnd(text, start, end.getAsInt())) {
			return Optional.empty();
		}
		// Combining marks trailing the last matched letter are cut from the range, so the range
		// ends on the base letter.
		var result = new Range(start, startOfCluster(text, start, end.getAsInt()));
		return wordMatcher.matches(text.substring(result.start(), result.end()))
				? Optional.of(result)
				: Optional.empty();
	}

	private OptionalInt matchEnd(final String text, final int start) {
		var matched = 0;
		var pos = start;
		while (matched < word.length() && pos < text.length()) {
			var mark = endOfMarks(text, pos);
			if (hasTooManyAccents(text, pos, mark)) {
				return OptionalInt.empty();
			}
			var segment = segmentText(text, pos, mark);
			// A cluster may fold to several characters; the word must continue with all of them at
			// the current offset or the match fails.
			if (!word.startsWith(segment, matched)) {
				return OptionalInt.empty();
			}
			matched += segment.length();
			pos = mark;
		}
		// Running out of text before the whole folded word is consumed gives no match.
		return (matched == word.length()) ? OptionalInt.of(pos) : OptionalInt.empty();
	}

	private static String segmentText(final String text, final int start, final int end) {
		var cp = text.codePointAt(start);
		// A lone code point is folded alone; a cluster with marks is folded as a whole so that its
		// marks can combine with it.
		return (end - start == Character.charCount(cp))
				? SearchKey.foldCodePoint(cp)
				: SearchKey.fold(text.substring(start, end));
	}

	/** The end of the letter and the marks hanging on it. */
	private static int endOfMarks(final String text, final int start) {
		var end = start + Character.charCount(text.codePointAt(start));
		while (end < text.length() && SearchKey.isSearchable(text.codePointAt(end))) {
			end += Character.charCount(text.codePointAt(end));
		}
		return end;
	}

	/** Whether the cluster holds too many code points to count as a letter of a word. */
	private static boolean hasTooManyAccents(final String text, final int start, final int end) {
		// A cluster of at most MAX_ACCENTS + 1 chars cannot hold more code points than the limit,
		// so counting is skipped.
		if (end - start <= MAX_ACCENTS + 1) {
			return false;
		}
		var count = 0;
		var pos = start;
		while (pos < end) {
			if (!isCombining(text.codePointAt(pos))) {
				++count;
			}
			pos += Character.charCount(text.codePointAt(pos));
		}
		return count > MAX_ACCENTS + 1;
	}

	/** Whether a match ending at {@code end} also ends a word. */
	private static boolean isWordEnd(final String text, final int start, final int end) {
		// A match also ends a word when the next letter follows a mark that is not a soft hyphen.
		return end == text.length()
				|| !Character.isLetterOrDigit(text.codePointAt(end))
				|| hasNonHyphen(text, start, end);
	}

	/** Whether the combining tail before {@code mark} holds anything but soft hyphens. */
	private static boolean hasNonHyphen(final String text, final int start, final int mark) {
		for (var pos = startOfCluster(text, start, mark); pos < mark;
				pos += Character.charCount(text.codePointAt(pos))) {
			if (text.codePointAt(pos) != SOFT_HYPHEN) {
				return true;
			}
		}
		return false;
	}

	/** Where the combining code points right before {@code end} begin. */
	private static int startOfCluster(final String text, final int start, final int end) {
		var pos = end;
		while (pos > start && isCombining(text.codePointBefore(pos))) {
			pos -= Character.charCount(text.codePointBefore(pos));
		}
		return pos;
	}

	private static boolean isCombining(final int cp) {
		// Code points that fold to nothing count as combining.
		return SearchKey.foldCodePoint(cp).isEmpty();
	}
}
