package com.torlavio.filescanner.filescan;

import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import com.torlavio.ai.bnmodels.word.WordCategory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;

/**
 * Collects words and n-grams of a text together with their frequencies.
 */
public class WordCollector implements Serializable {
	
	@Getter
	private final List<WordToken> words = new ArrayList<>();
	
	private final Locale locale;
	
	/**
	 * Collected words, key is word, value is frequency
	 */
	private final Map<String, Integer> stats = new HashMap<>();
	
	/**
	 * True once the frequent words have been added to the stats
	 */
	private boolean attributesComputed = false;
	
	/**
	 * Separator between the words of an n-gram
	 */
	public static final Character WORD_CONNECTOR = '~';
	
	/**
	 * Indicates that this word was grouped by frequencies
	 */
	public static final Character WORD_MULTIPLE = '#';
	
	/**
	 * Prefix for additional words
	 */
	public static final Character WORD_SPECIAL = '@';
	
	/**
	 * Minimal frequency for a word to be added with the {@link #WORD_MULTIPLE} suffix
	 */
	public static final int WORD_MULTIPLE_THRESHOLD = 5;
	
	/**
	 * Maximal distance of the neighbouring words used for the category features
	 */
	public static final int WORD_SPECIAL_OFFSET = 2;
	
	/** Number of leading tokens added as TOP10 features */
	private static final int TOPN = 10;
	
	/** Maximal n-gram length */
	private static final int MAX_NGRAM = 3;
	
	
	/**
	 * A null locale falls back to Locale.ROOT for lowercasing.
	 */
	public WordCollector(final Locale locale) {
		if (locale == null) {
			this.locale = Locale.ROOT;
		}
		else {
			this.locale = locale;
		}
	}
	
	
	/**
	 * Counts each token, its 2- and 3-word n-grams, their lowercase forms, and a first/last form
	 * for trigrams. Resets the flag so getStats recomputes the frequent words.
	 */
	public void addWords(final List<WordToken> wordTokens, final boolean addNgrams) {
		attributesComputed = false;
		
		// for each token got the ngram tokens
		for (WordToken token : wordTokens) {
			// add the token itself
			addWordToken(token);
			
			for (int ngram = 2; ngram <= MAX_NGRAM; ngram++) {
				final String ngrams = token.joinWords(ngram);
				
				// A null n-gram stops the loop, so longer n-grams for this token are not tried.
				if (ngrams == null) {
					break;
				}
				
				// add the original
				addWord(ngrams);
				
				// add in lowercase
				if (!ngrams.toLowerCase(locale).equals(ngrams)) {
					addWord(ngrams.toLowerCase(locale));
				}
				
				// for N=3 add first~last
				try {
					if (ngram >= 3) {
						// abc~def~ghi ==> abc~ghi
						final int indexOfFirst = ngrams.indexOf(WORD_CONNECTOR.charValue());
						final int indexOfLast = ngrams.lastIndexOf(WORD_CONNECTOR.charValue());
						// "abc~def~ghi" gives "abc~" + "~ghi" = "abc~~ghi". Without a connector,
						// substring(-1) throws and the catch skips the n-gram.
						final String firstLast = ngrams.substring(0, indexOfFirst + 1) + ngrams.substring(indexOfLast);
						addWord(firstLast);
					}
				}
				catch (final Exception ex) {
					// n-grams that can't be split are skipped
				}
				
			}
			
			if (addNgrams) {
			    // add categories around
			    addCategoryFeatures(token);
            }
		}
		
		// add the first tokens as TOP10 features
		for (int top10Index = 0; top10Index < Math.min(TOPN, wordTokens.size()); top10Index++) {
			// Uses WordToken.toString, e.g. "@TOP10" + token. The first min(10, size) tokens are
			// counted again on every call.
			addWord(WORD_SPECIAL + "TOP10" + wordTokens.get(top10Index));
		}
	}
	
	
	/**
	 * The "#" entries are written into stats itself and the live map is returned. A later
	 * recomputation also sees them, e.g. "a#" with count 5 yields "a##".
	 */
	public Map<String, Integer> getStats() {
		if (!attributesComputed) {
			stats.putAll(collectFrequentWords());
		}
		return stats;
	}
	
	
	/**
	 * Adds features for the neighbouring words of a token for each of its categories except WORD,
	 * e.g. @TYPE_-2_word
	 * @param wordToken		Word
	 */
	private void addCategoryFeatures(final WordToken wordToken) {
		// Only categories in the token's score map are used. Offsets run from -2 to 2 and skip 0.
		// Null neighbours and those of one character are ignored.
		for (final WordCategory type: wordToken.getProfile().getScoreMap().keySet()) {
			if (!type.equals(WordCategory.WORD)) {
				for (int neighbor = -WORD_SPECIAL_OFFSET; neighbor <= WORD_SPECIAL_OFFSET; neighbor++) {
					if (neighbor != 0) {
						// do not use short words
						final String neighborWord = wordToken.neighbor(neighbor);
						if (neighborWord != null && neighborWord.length() > 1) {
							final String word = WORD_SPECIAL + type.name() + "_" + neighbor + "_" + neighborWord;
							addWord(word);
						}
					}
				}
			}
		}
	}
	
	
	private void addWordToken(final WordToken wordToken) {
		addWord(wordToken.toString());
	}
	
	
	/**
	 * A new word starts at 1, and each repeat adds 1.
	 */
	private void addWord(final String word) {
		Objects.requireNonNull(word, "Word is null");
		
		if (stats.containsKey(word)) {
			stats.replace(word, stats.get(word) + 1);
		}
		else {
			stats.putIfAbsent(word, 1);
		}
	}
	
	
	/**
	 * Collect only words with frequency >= {@link #WORD_MULTIPLE_THRESHOLD}
	 * @return		Filtered map
	 */
	private Map<String, Integer> collectFrequentWords() {
		final Map<String, Integer> mapFilteredByFrequency = new HashMap<>();
		
		for (final Map.Entry<String, Integer> word: stats.entrySet()) {
			// if word included multiple times
			if (word.getValue() >= WORD_MULTIPLE_THRESHOLD) {
				mapFilteredByFrequency.put(word.getKey() + WORD_MULTIPLE, word.getValue());
			}
		}
		
		attributesComputed = true;
		return mapFilteredByFrequency;
	}
	
}
