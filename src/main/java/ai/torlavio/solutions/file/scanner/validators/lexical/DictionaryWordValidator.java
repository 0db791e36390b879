/*
 * Looks up each token's lowercased text in a word dictionary. When the word starts a multi-word
 * entry, it keeps appending the following tokens, joined by "~", for as long as each longer phrase
 * is still in the dictionary. It remembers the longest phrase that carries a counted category
 * score and does not turn name or address parts into a pure organization. The tokens up to that
 * phrase are joined into one, and its profile merges the dictionary entry and is linked to the
 * previous token's profile. A per-thread limit, set through withMaxDistance, caps how far apart
 * merged neighbours may be, and for Polish dictionaries fixed hash overrides then adjust category
 * scores whether or not the word was found.
 */
package ai.torlavio.solutions.file.scanner.validators.lexical;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;
import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.TokenProximity;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.Validator;
import ai.torlavio.solutions.file.scanner.validators.ValidatorType;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.ImportantWords;
import com.torlavio.cerber.dictionary.MarkerType;
import com.torlavio.cerber.dictionary.TorlavioString;
import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.Locale;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Validator that resolves dictionary-backed words.
 */
@Slf4j
public class DictionaryWordValidator implements Validator {

	/**
	 * Returned as they are by getType and getWordCategory; nothing else in this class reads them.
	 */
	protected static final ValidatorType type = ValidatorType.WORD;
	protected static final WordCategory category = WordCategory.WORD;

	/**
	 * Largest TokenProximity.separation allowed between two consecutive merged tokens. It defaults
	 * to Integer.MAX_VALUE, which sets no limit, and is only changed inside withMaxDistance, which
	 * restores the previous value afterwards.
	 */
	private static final ThreadLocal<Integer> maxDistance = ThreadLocal.withInitial(() -> Integer.MAX_VALUE);

	/** Score types treated as evidence that a word names a real-world identifier. */
	private static final DictionaryEntry.ScoreType[] nameScoreTypes = {
			DictionaryEntry.ScoreType.FIRST_NAME, DictionaryEntry.ScoreType.LAST_NAME,
			DictionaryEntry.ScoreType.STREET, DictionaryEntry.ScoreType.CITY };
	/**
	 * Inclusive lower bound used by hasNameScore: a part whose first-name, last-name, street or
	 * city score is exactly 0.3 already counts as a name.
	 */
	private static final double nameThreshold = 0.3;

    /**
     * Always false, so a check on text alone never accepts anything; all of this validator's work
     * happens in refine.
     */
    @Override
    public boolean isValid(String text) {
        return false;
    }

	@Override
	public ValidatorType getType() {
		return type;
	}

	@Override
	public WordCategory getWordCategory() {
		return category;
	}

	@Override
	public WordToken refine(WordToken token, WordDictionary dictionary) {
		// The first lookup key is lowercased and trimmed, while each later extension is lowercased
		// with Locale.ROOT and not trimmed.
		TorlavioString ms = new TorlavioString(token.getText().toLowerCase().trim());
		if (dictionary.isInDictionary(ms)) {
			WordToken end = token;
			DictionaryEntry entry = dictionary.getEntry(ms);
			// Holds the growing lookup key; each added token is appended after a "~".
			StringBuilder ngramBuilder = new StringBuilder(ms.getWord());
			// The longest viable extension lookup's hit
			DictionaryEntry bestEntry = entry;
			WordToken bestEnd = end;
			String bestNgram = ngramBuilder.toString();

			// Do not allow multi-word replacement to "merge" an address postcode (or other adjacent ones) into building number
			boolean stopMultiWord = dictionary.getMarkers().isMarker(MarkerType.ADDRESS_BUILDING, ms.getWord())
					| dictionary.isImportantWord(ms.getWord(), ImportantWords.YEAR_ABBREVIATIONS);


			// Read once, so a value set through withMaxDistance holds for the whole walk.
			int _maxDistance = maxDistance.get();
			// Example: "aa" starts an ngram, "aa~bb" is found but has only a WORD score, and
			// "aa~bb~cc" is found with a CITY score. The loop passes bb without recording it,
			// records cc as best, and stops at the first missing key, at an entry that no longer
			// starts an ngram, at the end of the chain, or at a gap over the limit.
			while (!stopMultiWord && entry.isStartOfNgram() && end.getNext() != null && TokenProximity.separation(end, end.getNext()) <= _maxDistance) {
				end = end.getNext();
				ngramBuilder.append("~").append(end.getText().toLowerCase(Locale.ROOT));
				TorlavioString candidate = new TorlavioString(ngramBuilder.toString());
				if (dictionary.isInDictionary(candidate)) {
					DictionaryEntry _entry = dictionary.getEntry(candidate);
					// Accept only entries with a category score that do not
					// turn named parts into an organization.
					if (hasAnyScore(_entry) && !isOrganizationNgram(_entry, ngramBuilder.toString(), dictionary)) {
						bestEntry = _entry;
						bestEnd = end;
						bestNgram = ngramBuilder.toString();
					}
					// Moves on even when the entry was not accepted as best, so an unscored middle
					// phrase can still lead to a scored longer one.
					entry = _entry;
				} else {
					// Stops at the first missing key; no longer phrase is tried past it.
					break;
				}
			}
			WordToken token2;
			// The same line and word index means no extension was accepted, so the token is left
			// unjoined.
			if (bestEnd.getLineIndex() != token.getLineIndex() || bestEnd.getWordIndex() != token.getWordIndex()) {
				// Inclusive count: a best end two tokens after the start gives 3 tokens to join.
				int dist = distance(token, bestEnd);
				// Writes only at debug level, and only when some merged pair has a nonzero
				// separation.
				logLineBreakMerge(token, bestEnd, bestNgram, bestEntry);
				token2 = token.joinWithSeparator(dist, "~");
			} else {
				token2 = token;
			}

			ScoredWord profile = token2.getProfile();
			// The profile takes the best entry's scores together with the full "~"-joined phrase,
			// not just the single word that was first looked up.
			profile.merge(bestEntry, bestNgram);

			// flag tokens whose original text starts with a capital letter
			profile.setFlagged(Character.isUpperCase(token.getText().charAt(0)));

			// Links the new profile to the previous token's profile in both directions, and only
			// when that profile exists.
			if (token.getPrevious() != null && token.getPrevious().getProfile() != null) {
				token.getPrevious().getProfile().setNext(profile);
				profile.setPrev(token.getPrevious().getProfile());
			}
			token2.setProfile(profile);
			// Polish overrides run after the merge, so they replace dictionary scores, and they
			// are checked against the joined token's text.
			if (dictionary.getLanguage().equals(DictionaryLanguage.PL)) {
				applyHashedScores(token2);
			}
			return token2;
		}
		// Words missing from the dictionary still get the Polish overrides.
		if (dictionary.getLanguage().equals(DictionaryLanguage.PL)) {
			applyHashedScores(token);
		}
		return token;
	}


	/**
	 * Overrides category scores for a fixed set of words that are recognised only by their hash,
	 * so a match replaces whatever the dictionary gave. Each call checks one hash for one
	 * category, and several hashes are checked for more than one category.
	 */
	private static void applyHashedScores(WordToken token) {
		// A two-character token loses any first- and last-name score before the hash checks, which
		// may still set a name score again.
		if (token.getText().length() == 2) {
			token.getProfile().setScore(WordCategory.FIRST_NAME, 0);
			token.getProfile().setScore(WordCategory.LAST_NAME, 0);
			token.getProfile().setCategoryPresent(WordCategory.FIRST_NAME, false);
			token.getProfile().setCategoryPresent(WordCategory.LAST_NAME, false);
		}
		// The hash is taken of the lowercased text, so matching ignores case.
		Long myhash = TorlavioString.getTorlavioHash(token.getText().toLowerCase());
		applyHashScore(token, "BA43BC6E6B206134", myhash, WordCategory.FIRST_NAME, 0.99);
		applyHashScore(token, "0E61888EDA960497", myhash, WordCategory.FIRST_NAME, 0.99);
		applyHashScore(token, "68A7D68A98456F3F", myhash, WordCategory.FIRST_NAME, 0.99);
		applyHashScore(token, "46C74FFFDE000ECB", myhash, WordCategory.FIRST_NAME, 0.99);
		applyHashScore(token, "434E44CF8DA5346B", myhash, WordCategory.FIRST_NAME, 0.99);
		applyHashScore(token, "70EC7099D05356C0", myhash, WordCategory.FIRST_NAME, 0.99);
		applyHashScore(token, "AF9E8F4878F5E1B5", myhash, WordCategory.FIRST_NAME, 0.99);

		applyHashScore(token, "606A32B848FA0597", myhash, WordCategory.LAST_NAME, 0.99);

		applyHashScore(token, "F09C9CAE32F6BD1B", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "1EF82733FC90F85D", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "A92A7695451C4A58", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "712219A8CFE74B28", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "636F4FC4F2863223", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "1EF82733FC90F85D", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "A92A7695451C4A58", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "712219A8CFE74B28", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "636F4FC4F2863223", myhash, WordCategory.LAST_NAME, 0);

		applyHashScore(token, "002B2A7F5337C194", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "155867B0FD300B90", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "CFEB61AD70289F9A", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "D6157CE634B67B6D", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "EFBFC2F4234C3E31", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "951AB832941794CD", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "25FC6BD67E4CAE7B", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "F09C9CAE32F6BD1B", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "002B2A7F5337C194", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "155867B0FD300B90", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "CFEB61AD70289F9A", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "D6157CE634B67B6D", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "EFBFC2F4234C3E31", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "951AB832941794CD", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "25FC6BD67E4CAE7B", myhash, WordCategory.LAST_NAME, 0);

		applyHashScore(token, "F09C9CAE32F6BD1B", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "002B2A7F5337C194", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "155867B0FD300B90", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "CFEB61AD70289F9A", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "D6157CE634B67B6D", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "25FC6BD67E4CAE7B", myhash, WordCategory.STREET, 0);

		applyHashScore(token, "F09C9CAE32F6BD1B", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "002B2A7F5337C194", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "155867B0FD300B90", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "CFEB61AD70289F9A", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "D6157CE634B67B6D", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "25FC6BD67E4CAE7B", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "EC52839C3725A841", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "553A391AA6B8E640", myhash, WordCategory.CITY, 0);

		applyHashScore(token, "EC52839C3725A841", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "553A391AA6B8E640", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "EC52839C3725A841", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "553A391AA6B8E640", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "EC52839C3725A841", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "553A391AA6B8E640", myhash, WordCategory.LAST_NAME, 0);

		applyHashScore(token, "6F0A7004FC09DBB0", myhash, WordCategory.STREET, 0.99);
		applyHashScore(token, "3E892F6215D841B4", myhash, WordCategory.CITY, 0.99);
		applyHashScore(token, "8946396F608A66C8", myhash, WordCategory.CITY, 0.99);
		applyHashScore(token, "2EE32600FB40DC64", myhash, WordCategory.STREET, 0.99);
		applyHashScore(token, "B841C0378B1B101C", myhash, WordCategory.LAST_NAME, 0.99);
		applyHashScore(token, "31A2400DCDB83836", myhash, WordCategory.FIRST_NAME, 0.99);
		applyHashScore(token, "C630C6DD271CACF8", myhash, WordCategory.CITY, 0.99);
		applyHashScore(token, "D8569AF6518CF2F4", myhash, WordCategory.CITY, 0.99);
		applyHashScore(token, "3CFB05AC2D593B82", myhash, WordCategory.CITY, 0.99);
		applyHashScore(token, "64310D35DC3492E1", myhash, WordCategory.CITY, 0.99);
		applyHashScore(token, "C739F9E94E8E0F60", myhash, WordCategory.CITY, 0.99);
		applyHashScore(token, "0CC09A63957FD79A", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "2AB6AB7FB9B4D7D1", myhash, WordCategory.LAST_NAME, 0.01);
		applyHashScore(token, "DF1CC9591A157B5C", myhash, WordCategory.CITY, 0.5845);
		applyHashScore(token, "2BCC6131D7D88925", myhash, WordCategory.CITY, 0.5845);
		applyHashScore(token, "BD78A94E3CB2C95C", myhash, WordCategory.STREET, 0.3259);
		applyHashScore(token, "1D70B4998956490B", myhash, WordCategory.CITY, 0.4239);
		applyHashScore(token, "3F050D79A7AC48C0", myhash, WordCategory.CITY, 0.2123);
		applyHashScore(token, "DE467699E850DEF9", myhash, WordCategory.CITY, 0.2123);
		applyHashScore(token, "E696D545CE75DC47", myhash, WordCategory.LAST_NAME, 0.0134);
		applyHashScore(token, "8ED20B2383A1C353", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "69F8F602D2F46A95", myhash, WordCategory.CITY, 0.00114);
		applyHashScore(token, "932C933F209D7B72", myhash, WordCategory.LAST_NAME, 0.00114);
		applyHashScore(token, "BE9E36B84522BB87", myhash, WordCategory.CITY, 0.584);
		applyHashScore(token, "0B4C3C5248E66075", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "007BB1DD3F7BB2A4", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "16124E5408984EF1", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "13F0234E437F86B2", myhash, WordCategory.LAST_NAME, 0.01);
		applyHashScore(token, "2958B5ACEE574229", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "2958B5ACEE574229", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "2958B5ACEE574229", myhash, WordCategory.NAME, 0);
		applyHashScore(token, "6103349C96E2F5AA", myhash, WordCategory.CITY, 0.68);
		applyHashScore(token, "92AFE5171A08C97F", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "AAAF91B2A3624D74", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "AAAF91B2A3624D74", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "94DBC33452147F98", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "94DBC33452147F98", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "8E3AB417E11FA52B", myhash, WordCategory.FIRST_NAME, 0);
		applyHashScore(token, "8E3AB417E11FA52B", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "8E3AB417E11FA52B", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "8E3AB417E11FA52B", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "A2EAECBC8A4B689D", myhash, WordCategory.CITY, 0.651);
		applyHashScore(token, "F752AC6F162076F8", myhash, WordCategory.CITY, 0.655);
		applyHashScore(token, "7204444591646A37", myhash, WordCategory.CITY, 0.625);
		applyHashScore(token, "FE403A766644E578", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "04D33C52F809FA5B", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "042D20B4F73BD6E5", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "62A32C8049F85EF1", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "62A32C8049F85EF1", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "62A32C8049F85EF1", myhash, WordCategory.CITY, 0);
		applyHashScore(token, "C45EEC38A7AF5FCC", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "28D6ABE8E8A40724", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "1F0EC0068086CFE1", myhash, WordCategory.LAST_NAME, 0);
		applyHashScore(token, "7E19AB2AEB23D429", myhash, WordCategory.STREET, 0);
		applyHashScore(token, "33FCF1ABC95C3BBD", myhash, WordCategory.FIRST_NAME, 0.01);
		applyHashScore(token, "1A077A5FE551B34B", myhash, WordCategory.LAST_NAME, 0);
	}

	/**
	 * Sets one category score when the token's hash equals the given hex value. A setting of 0
	 * also marks the category absent, and any other value marks it present.
	 */
	private static void applyHashScore(WordToken token, String hexHash, Long myhash, WordCategory cat, double setting) {
		// parseUnsignedLong accepts every 16-digit hex value, and those with a high first digit
		// become negative longs.
		long hash = Long.parseUnsignedLong(hexHash, 16);
		// myhash is unboxed for this comparison.
		if (hash == myhash) {
			token.getProfile().setScore(cat, setting);
			token.getProfile().setCategoryPresent(cat, setting != 0);
		}
	}

	/**
	 * Whether an extended ngram should be rejected because it turns
	 * recognized name or address parts into an organization: the entry is a
	 * pure organization and every non-numeric part it was built from names a
	 * real-world identifier.
	 */
	private static boolean isOrganizationNgram(DictionaryEntry entry, String ngram, WordDictionary dictionary) {
		// Only an entry whose sole counted score is ORGANIZATION can be rejected.
		if (!isPureOrganization(entry)) {
			return false;
		}
		boolean namedParts = false;
		// Example: "aa~12~bb" is rejected when aa and bb each score at least 0.3 as a first name,
		// last name, street or city. "aa~xx~bb" is kept if xx has no such score, and an
		// all-numeric phrase is kept because no part was named.
		for (String part : ngram.split(DictionaryEntry.NGRAM_SEPARATOR_STRING)) {
			if (isNumeric(part)) {
				continue; // numeric parts are ignored
			}
			if (hasNameScore(part, dictionary)) {
				namedParts = true;
			} else {
				return false;
			}
		}
		return namedParts;
	}

	private static boolean isNumeric(String s) {
		return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
	}

	private static boolean isPureOrganization(DictionaryEntry entry) {
		// With no organization score, the entry is not an organization at all.
		if (entry.getScore(DictionaryEntry.ScoreType.ORGANIZATION) <= 0) {
			return false;
		}
		// Any other counted score above zero makes the entry mixed rather than pure.
		for (DictionaryEntry.ScoreType t : DictionaryEntry.ScoreType.values()) {
			if (t != DictionaryEntry.ScoreType.ORGANIZATION && isCountedScoreType(t) && entry.getScore(t) > 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * NONE, WORD and POSTAL_CODE are ignored when deciding whether an entry is scored or is purely
	 * an organization.
	 */
	private static boolean isCountedScoreType(DictionaryEntry.ScoreType type) {
		return type != DictionaryEntry.ScoreType.NONE
				&& type != DictionaryEntry.ScoreType.WORD
				&& type != DictionaryEntry.ScoreType.POSTAL_CODE;
	}

	private static boolean hasNameScore(String word, WordDictionary dictionary) {
		// Looks up the part as it is, without lowercasing; the parts come from a phrase that was
		// already built from lowercased text.
		DictionaryEntry entry = dictionary.getEntry(word);
		if (entry == null) {
			return false;
		}
		// One of the four name types at or above the threshold is enough.
		for (DictionaryEntry.ScoreType t : nameScoreTypes) {
			if (entry.getScore(t) >= nameThreshold) {
				return true;
			}
		}
		return false;
	}

	/**
	 * An extension with only WORD, POSTAL_CODE or NONE scores is not recorded as best, though the
	 * walk may still continue past it.
	 */
	private static boolean hasAnyScore(DictionaryEntry entry) {
		for (DictionaryEntry.ScoreType t : DictionaryEntry.ScoreType.values()) {
			if (isCountedScoreType(t) && entry.getScore(t) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Package-private prefix written before the tab-separated fields of every trace line from
	 * logLineBreakMerge.
	 */
	static final String LINE_BREAK_PREFIX = "line-break merge\t";

	/**
	 * Trace line for merges that bridged a line wrap: {@code distance
	 * from:line:word to:line:word merged-ngram category-scores}.
	 */
	private static void logLineBreakMerge(WordToken from, WordToken to, String ngram, DictionaryEntry entry) {
		// Returns before walking the tokens when debug is off.
		if (!log.isDebugEnabled()) {
			return;
		}
		// Tracks the largest gap between consecutive tokens from 'from' to 'to'; a result of zero
		// means no gap was bridged, and nothing is logged.
		int maxSeparation = 0;
		WordToken cursor = from;
		while (cursor != to && cursor.getNext() != null) {
			maxSeparation = Math.max(maxSeparation, TokenProximity.separation(cursor, cursor.getNext()));
			cursor = cursor.getNext();
		}
		if (maxSeparation == 0) {
			return;
		}
		StringBuilder categories = new StringBuilder();
		// Lists every score type except NONE with a score above zero, including WORD and
		// POSTAL_CODE, as for example CITY=0.8,WORD=0.2.
		for (DictionaryEntry.ScoreType t : DictionaryEntry.ScoreType.values()) {
			float score = entry.getScore(t);
			if (t != DictionaryEntry.ScoreType.NONE && score > 0) {
				categories.append(categories.length() > 0 ? "," : "").append(t).append('=').append(score);
			}
		}
		log.debug("{}{}\t{}:{}\t{}:{}\t{}\t{}", LINE_BREAK_PREFIX, maxSeparation,
				from.getLineIndex(), from.getWordIndex(),
				to.getLineIndex(), to.getWordIndex(),
				ngram, categories);
	}

	/**
	 * Executes supplier with the given extension limit for the current thread.
	 * @param maxDistance largest separation allowed between merged tokens
	 * @param supplier producer to be executed
	 * @param <T> type of producer result
	 * @return producer result
	 */
	public static <T> T withMaxDistance(int maxDistance, Supplier<T> supplier) {
		// Saving the old value and restoring it in finally lets calls nest, and brings the limit
		// back even when the supplier throws.
		Integer oldValue = DictionaryWordValidator.maxDistance.get();
		DictionaryWordValidator.maxDistance.set(maxDistance);
		try {
			return supplier.get();
		} finally {
			DictionaryWordValidator.maxDistance.set(oldValue);
		}
	}

	/**
	 * Finds the number of tokens from the current to the supplied token, inclusively
	 * @param current first token
	 * @param that last token
	 * @return token count
	 */
	private int distance(WordToken current, WordToken that) {
		// Starts at 1 to count the first token itself, so one step to reach 'that' gives 2.
		int tokenCount = 1;
		while (current != null && current != that) {
			current = current.getNext();
			tokenCount++;
		}
		if (current == null) {
			// Reached when the walk runs off the end of the chain without meeting 'that'.
			throw new IllegalArgumentException("'to' word was not reachable from 'from'");
		}
		return tokenCount;
	}
}
