package ai.fenvavio.documents.plan;

import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/** Checks whether a text string has been admitted, or consists of unaddressed parts of admitted phrases. */
final class RepeatIndex
{
	/** Tokens with fewer characters than this are not admitted on their own. */
	static final int MIN_REPEAT_LENGTH = 3;

	/** Admitted tokens and phrases are at most this factor of the window size long. */
	private static final int SPAN_FACTOR = 2;

	private record WordToken(Range span, int length)
	{
	}

	/**
	 * A word sequence with its spacing.
	 *
	 * @param words the words sequence.
	 * @param separators the case folded white space of the inner gaps.
	 */
	private record Phrase(List<String> words, List<String> separators)
	{
	}

	/**
	 * Holds lower-cased token texts, so token matching ignores case.
	 */
	private final Set<String> hashes = new HashSet<>();
	/**
	 * Phrases are keyed by their first lower-cased word, so a lookup starts from any token that
	 * could begin one.
	 */
	private final Map<String, Set<Phrase>> phrases = new HashMap<>();
	/**
	 * Held as long so the window limit is computed without int overflow.
	 */
	private final long windowSize;

	RepeatIndex(int windowSize)
	{
		this.windowSize = windowSize;
	}

	/**
	 * Admits the paragraph's text: the long enough tokens, and the whole paragraph as a phrase if its tokens' added length stays within reach of the window.
	 *
	 * @param text the paragraph text.
	 */
	void addText(String text)
	{
		List<WordToken> tokens = tokenize(text);
		long total = 0;
		for (WordToken token : tokens)
		{
			// The total adds UTF-16 lengths, while the token's own length counts code points; the
			// minimum length uses code points, the window uses chars.
			total += token.span().length();
			if (token.length() >= MIN_REPEAT_LENGTH && withinWindow(token.span().length()))
			{
				hashes.add(tokenText(text, token.span()));
			}
		}
		// With a window of 100 only paragraphs whose tokens add up to at most 200 chars are
		// admitted as a whole phrase.
		if (!tokens.isEmpty() && withinWindow(total))
		{
			Phrase phrase = phraseAt(text, tokens, 0, tokens.size());
			phrases.computeIfAbsent(phrase.words().getFirst(), ignored -> new LinkedHashSet<>()).add(phrase);
		}
	}

	private boolean withinWindow(long total)
	{
		// The int product of SPAN_FACTOR and windowSize is widened to long before comparing.
		return total <= SPAN_FACTOR * windowSize;
	}

	/**
	 * Masked text strings can be refused from the start then.
	 *
	 * @return whether no text string would match it.
	 */
	boolean isEmpty()
	{
		return hashes.isEmpty() && phrases.isEmpty();
	}

	/**
	 * Does the text match an admitted text?
	 *
	 * @param text the additional text.
	 * @return the ranges of {@code text} that match an admitted token or phrase
	 */
	List<Range> find(String text)
	{
		List<Range> found = findTokens(text);
		// Text with no percent sign skips decoding; otherwise matches in the decoded text are
		// mapped back to source ranges.
		if (text.indexOf('%') < 0)
		{
			return found;
		}
		PercentDecoded pattern = PercentDecoded.of(text);
		// Duplicate ranges found in both forms are kept once.
		return Stream.concat(found.stream(), findTokens(pattern.text()).stream().map(pattern::sourceRange)).distinct().toList();
	}

	private List<Range> findTokens(String text)
	{
		List<WordToken> tokens = tokenize(text);
		List<Range> found = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++)
		{
			WordToken token = tokens.get(i);
			String hash = tokenText(text, token.span());
			if (token.length() >= MIN_REPEAT_LENGTH && hashes.contains(hash))
			{
				found.add(token.span());
			}
			// Every phrase starting with this token is tried, even when the token is shorter than
			// the minimum length.
			for (Phrase phrase : phrases.getOrDefault(hash, Set.of()))
			{
				// A phrase running past the last token cannot match here.
				int end = i + phrase.words().size();
				if (end <= tokens.size() && phraseAt(text, tokens, i, end).equals(phrase))
				{
					found.add(new Range(token.span().start(), tokens.get(end - 1).span().end()));
				}
			}
		}
		return found.stream().distinct().toList();
	}

	private static Phrase phraseAt(String text, List<WordToken> tokens, int from, int to)
	{
		List<String> words = new ArrayList<>();
		List<String> separators = new ArrayList<>();
		for (int i = from; i < to; i++)
		{
			words.add(tokenText(text, tokens.get(i).span()));
			if (i > from)
			{
				// Gaps are normalized, so phrases match across different runs of white space but
				// not across other punctuation.
				separators.add(normalizeSpacing(text.substring(tokens.get(i - 1).span().end(), tokens.get(i).span().start())));
			}
		}
		return new Phrase(words, separators);
	}

	/** Collapses each white space run to one space and lower-cases the result. */
	private static String normalizeSpacing(String text)
	{
		StringBuilder builder = new StringBuilder();
		boolean pending = false;
		for (int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);
			// Both checks are used, so no-break spaces count as white space as well.
			if (Character.isWhitespace(c) || Character.isSpaceChar(c))
			{
				pending = true;
			}
			else
			{
				if (pending)
				{
					builder.append(' ');
					pending = false;
				}
				builder.append(c);
			}
		}
		// A trailing space run still yields one space; gaps between tokens always hold at least
		// one non-letter.
		if (pending)
		{
			builder.append(' ');
		}
		return builder.toString().toLowerCase(Locale.ROOT);
	}

	private static String tokenText(String text, Range span)
	{
		return text.substring(span.start(), span.end()).toLowerCase(Locale.ROOT);
	}

	private static List<WordToken> tokenize(String text)
	{
		List<WordToken> tokens = new ArrayList<>();
		for (int i = 0; i < text.length(); )
		{
			int start = i;
			int length = 0;
			// Tokens are runs of letters or digits by code point, so a surrogate pair is never
			// split.
			while (i < text.length() && Character.isLetterOrDigit(text.codePointAt(i)))
			{
				i += Character.charCount(text.codePointAt(i));
				length++;
			}
			if (length > 0)
			{
				tokens.add(new WordToken(new Range(start, i), length));
			}
			else
			{
				// Advancing by the code point's char count keeps the index on a code point
				// boundary.
				i += Character.charCount(text.codePointAt(i));
			}
		}
		return tokens;
	}
}
