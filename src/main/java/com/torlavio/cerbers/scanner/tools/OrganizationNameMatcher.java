/*
 * matchOrganization lowercases the text and hands it to split, a depth-first search. The search
 * cuts a dictionary word off the front, recurses on the rest and undoes the cut when that branch
 * finds nothing. A complete split is joined with the n-gram separator and looked up by name, and
 * the first hit ends the search.
 */
package com.torlavio.cerbers.scanner.tools;

import com.torlavio.cerber.dictionary.DictionaryEntry;
import com.torlavio.cerber.dictionary.WordDictionary;
import com.torlavio.cerber.dictionary.organizations.OrgRecord;
import com.torlavio.cerber.dictionary.organizations.OrganizationsHandlerBase;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Splits text written without spaces into dictionary words and looks the split up in the
 * dictionary's organization registry, e.g. "urzadmiasta" as "urzad miasta".
 */
public class OrganizationNameMatcher {

    private final WordDictionary dictionary;
    /**
     * A split that uses up the text with fewer than minWords words finds nothing, and a split that
     * reaches maxWords with text left over is cut off.
     */
    private final int minWords;
    private final int maxWords;

    public OrganizationNameMatcher(WordDictionary dictionary, int minWords, int maxWords) {
        this.dictionary = Objects.requireNonNull(dictionary, "Dictionary is null");
        this.minWords = minWords;
        this.maxWords = maxWords;
    }

    /**
     * The first registered organization whose name splits the text into minWords to maxWords
     * dictionary words, trying longer first words first.
     */
    public Optional<OrgRecord> matchOrganization(String fusedText) {
        OrganizationsHandlerBase organizations = dictionary.getOrganizationInfo();
        if (fusedText == null || organizations == null) {
            return Optional.empty();
        }
        return split(fusedText.toLowerCase(Locale.ROOT), 0, new ArrayList<>(), organizations);
    }

    private Optional<OrgRecord> split(String text, int from, List<String> words, OrganizationsHandlerBase organizations) {
        if (from == text.length()) {
            return words.size() < minWords ? Optional.empty()
                    : organizations.findByName(String.join(DictionaryEntry.NGRAM_SEPARATOR_STRING, words));
        }
        if (words.size() == maxWords) {
            return Optional.empty();
        }
        // Prefixes are tried from the whole remaining text down to MIN_WORD_LENGTH characters, so
        // a remnant shorter than that ends the branch. With "urzadmiasta" and a minWords above
        // one, the whole text as one word cannot succeed. The search then reaches "urzad" plus
        // "miasta", provided both are dictionary words.
        for (int to = text.length(); to - from >= WordDictionary.MIN_WORD_LENGTH; to--) {
            String word = text.substring(from, to);
            if (!dictionary.isInDictionary(word)) {
                continue;
            }
            words.add(word);
            Optional<OrgRecord> found = split(text, to, words, organizations);
            // The words list is shared by every level of the recursion, so each add is undone
            // before the next prefix is tried.
            words.remove(words.size() - 1);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }
}
