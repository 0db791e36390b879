/*
 * Validates a token list into up to two readings and maps between them. The first reading is
 * validated under DictionaryWordValidator.withMaxDistance with DEFAULT_DEPTH. A second reading is
 * built only when some result token has leaf parts that TokenProximity.separation reports as
 * apart; it is validated with distance 0 from a copy taken before the first pass. When there are
 * two readings, the constructor indexes every leaf position (line, word index) to its token in
 * each reading and records each original token's list position. Last-name flags can then be copied
 * between readings, and processed tokens can take their profile index from the original reading.
 */
package com.torlavio.cerbers.service;

import ai.torlavio.solutions.file.scanner.seperate.TokenProximity;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;
import ai.torlavio.solutions.file.scanner.validators.lexical.DictionaryWordValidator;

import com.torlavio.cerber.dictionary.WordDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LineBreakReadings {
    /**
     * System property read on every isLineBreakReadingsEnabled call; when it is unset the feature
     * is on.
     */
    public static final String LINE_BREAK_READINGS_KEY = "torlavio.scanner.lineBreakReadings";
    /**
     * Maximum distance passed to withMaxDistance for the first reading; the second reading always
     * uses 0.
     */
    static final int DEFAULT_DEPTH = 2;

    private final List<WordToken> originalTokens;
    private final List<WordToken> processedTokens;
    /**
     * Leaf key to the original-reading token that contains it. If two tokens share a leaf key, the
     * later one in the list wins.
     */
    private final Map<Long, WordToken> originalByKey = new HashMap<>();
    private final Map<Long, WordToken> processedByKey = new HashMap<>();
    /**
     * List position of each original token, read by applyIndexes.
     */
    private final Map<WordToken, Integer> indexByToken = new HashMap<>();

    private LineBreakReadings(List<WordToken> originalTokens, List<WordToken> processedTokens) {
        this.originalTokens = originalTokens;
        this.processedTokens = processedTokens;

        // Uses the same reference test as hasChanges; with a single shared reading the maps stay
        // empty and every cross-reading method returns early.
        if (processedTokens != originalTokens) {
            for (int i = 0; i < originalTokens.size(); i++) {
                WordToken token = originalTokens.get(i);
                indexByToken.put(token, i);
                for (long key : collectKeys(token)) {
                    originalByKey.put(key, token);
                }
            }
            for (WordToken token : processedTokens) {
                for (long key : collectKeys(token)) {
                    processedByKey.put(key, token);
                }
            }
        }
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so any other set value
     * turns the second reading off.
     */
    public static boolean isLineBreakReadingsEnabled() {
        return Boolean.parseBoolean(System.getProperty(LINE_BREAK_READINGS_KEY, "true"));
    }

    /**
     * Validates the tokens once; if a merged token spans separated words, a second
     * reading is validated from an untouched copy of the input.
     */
    public static LineBreakReadings create(List<WordToken> tokens, WordDictionary dictionary) {
        // When disabled, validation runs once without the withMaxDistance wrapper, and both
        // readings are the same list.
        if (!isLineBreakReadingsEnabled()) {
            List<WordToken> processed = TokenValidators.validate(tokens, dictionary);
            return new LineBreakReadings(processed, processed);
        }

        // The copy is taken first because validate relinks its input and hands these tokens to the
        // validators, so the second pass starts from unvalidated tokens.
        List<WordToken> originalInput = copyTokens(tokens);
        List<WordToken> originalTokens = DictionaryWordValidator.withMaxDistance(DEFAULT_DEPTH,
                () -> TokenValidators.validate(tokens, dictionary));
        // A token with one leaf can never count here, so only merged tokens trigger the second
        // pass.
        boolean outOfOrder = originalTokens.stream()
                .anyMatch(LineBreakReadings::isOutOfOrder);
        if (!outOfOrder) {
            return new LineBreakReadings(originalTokens, originalTokens);
        }

        // The second pass runs over the copy, never over tokens the first pass already touched.
        List<WordToken> processedTokens = DictionaryWordValidator.withMaxDistance(0,
                () -> TokenValidators.validate(originalInput, dictionary));
        return new LineBreakReadings(originalTokens, processedTokens);
    }

    public List<WordToken> getOriginalTokens() {
        return originalTokens;
    }

    public List<WordToken> getProcessedTokens() {
        return processedTokens;
    }

    /**
     * True only when create built a distinct second list.
     */
    public boolean hasChanges() {
        return processedTokens != originalTokens;
    }

    public WordToken findOriginal(WordToken token) {
        if (!hasChanges()) {
            return token;
        }
        return originalByKey.get(collectKeys(token).get(0));
    }

    /**
     * Sets the last-name flag on processed tokens that share any leaf with a flagged original
     * token.
     */
    public void propagateProcessedBreaks() {
        propagateBreaks(processedTokens, originalByKey);
    }

    /**
     * Reverse direction: original tokens take the flag from overlapping processed tokens.
     */
    public void propagateOriginalBreaks() {
        propagateBreaks(originalTokens, processedByKey);
    }

    /**
     * Overwrites the list-position indexes that TokenValidators.assignIndexes gave the processed
     * tokens with the position of each token's original counterpart.
     */
    public void applyIndexes() {
        if (!hasChanges()) {
            return;
        }
        for (WordToken token : processedTokens) {
            WordToken original = findOriginal(token);
            if (token.getProfile() != null && original != null) {
                token.getProfile().setIndex(indexByToken.get(original));
            }
        }
    }

    // Marks a token as matched when any of its leaf positions is matched in the other reading.
    private void propagateBreaks(List<WordToken> tokens, Map<Long, WordToken> byKey) {
        if (!hasChanges()) {
            return;
        }
        for (WordToken token : tokens) {
            // Tokens without a profile, or already flagged, are skipped; the flag is only ever
            // set, never cleared.
            if (token.getProfile() != null && !token.getProfile().isLastNameFlag()) {
                for (long key : collectKeys(token)) {
                    WordToken paired = byKey.get(key);
                    if (paired != null && paired.getProfile() != null && paired.getProfile().isLastNameFlag()) {
                        token.getProfile().setLastNameFlag(true);
                        // One flagged counterpart is enough, so the remaining leaves are not
                        // checked.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks only neighbouring leaves in order. For example, leaves A, B and C give true if A to B
     * or B to C has a separation above 0.
     */
    private static boolean isOutOfOrder(WordToken token) {
        List<WordToken> leaves = new ArrayList<>();
        collectLeaves(token, leaves);
        for (int i = 1; i < leaves.size(); i++) {
            if (TokenProximity.separation(leaves.get(i - 1), leaves.get(i)) > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys follow depth-first leaf order, so index 0 is the leftmost leaf. A token without parts
     * yields exactly one key, its own.
     */
    private static List<Long> collectKeys(WordToken token) {
        List<WordToken> leaves = new ArrayList<>();
        collectLeaves(token, leaves);
        List<Long> keys = new ArrayList<>(leaves.size());
        for (WordToken leaf : leaves) {
            keys.add(toKey(leaf));
        }
        return keys;
    }

    private static void collectLeaves(WordToken token, List<WordToken> leaves) {
        // Parts are followed only when the token claims more than one word; otherwise the token
        // itself is a leaf, even if it has parts.
        if (token.getWordCount() > 1 && token.getParts() != null) {
            for (WordToken part : token.getParts()) {
                collectLeaves(part, leaves);
            }
        } else {
            leaves.add(token);
        }
    }

    // Line index in the high 32 bits, word index in the low 32 bits.
    private static long toKey(WordToken token) {
        return ((long) token.getLineIndex() << 32) | (token.getWordIndex() & 0xffffffffL);
    }

    /**
     * Rebuilds each token from the listed fields only. This code sets no profile, parts or
     * next/previous links, and validate relinks the copied list.
     */
    private static List<WordToken> copyTokens(List<WordToken> tokens) {
        List<WordToken> copy = new ArrayList<>(tokens.size());
        for (WordToken token : tokens) {
            WordToken word = new WordToken(
                    token.getText(),
                    token.getLeadingSeparator(),
                    token.getTrailingSeparator(),
                    token.getLineIndex(),
                    token.getWordIndex(),
                    token.getType(),
                    token.getLocale()
            );
            word.setSourceId(token.getSourceId());
            word.setCompound(token.isCompound());
            word.setDisplayText(token.getDisplayText());
            word.setResolvedText(token.getResolvedText());
            word.addPositions(token.getPositions());
            copy.add(word);
        }
        return copy;
    }

}
