package com.torlavio.cerbers.scanner.tools;

import ai.torlavio.solutions.commons.mapper.data.AddressData;
import ai.torlavio.solutions.commons.mapper.data.FullNameData;
import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.OcrTextEntry;
import ai.torlavio.solutions.commons.mapper.data.Text;
import ai.torlavio.solutions.commons.mapper.data.category.AiAnonymized;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;

import ai.torlavio.solutions.file.scanner.seperate.ScoredWord;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.cerber.dictionary.WordDictionaryBuilder;
import com.torlavio.cerbers.scanner.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * Class used for last words Victor the Cleaner, its main role is to go through
 * words used in address and in names of a person and highlight them if they
 * appear somewhere else in text
 */
@Slf4j
public class VictorTheCleaner {
    /**
     * Type of target word
     */
    private enum Subtype {
        /**
         * First name
         */
        FIRST,
        /**
         * Last name
         */
        LAST,
        /**
         * Street
         */
        STREET,
        /**
         * City
         */
        CITY,
        /**
         * Zip code
         */
        CODE,
        /**
         * Municipality
         */
        MUNICIPALITY,
        /**
         * Region
         */
        REGION
    }

    /**
     * Atomic info for each word stored in dictionary
     */
    static class TargetInfo {
        /**
         * Pi type of the target
         */
        private final PiType piType;
        /**
         * Subtype of the target
         */
        private final Subtype subtype;

        /**
         *
         * @param type Pi type
         * @param subtype Subtype
         */
        TargetInfo(PiType type, Subtype subtype) {
            this.piType = type;
            this.subtype = subtype;
        }
    }

    /**
     * Word dictionary
     */
    private final Map<String, TargetInfo> entries;
    /**
     * Locale used to standardize case of words
     */
    private final Locale locale;

    public VictorTheCleaner(Locale locale) {
        this.entries = new HashMap<>();
        // The locale must be set because every key is lowercased with it.
        this.locale = Objects.requireNonNull(locale, "Locale is null");
    }

    /**
     * Load set of hits. In order to find matches, we must add all words from names of the persons and addresses into dictionary
     * @param set Set of hits
     */
    public void loadHits(Set<Hit> set) {
        // 1. Check input
        Objects.requireNonNull(set, "Hit list is empty");

        // 2. Reset from previous run
        entries.clear();

        // 3. Do routine
        for (Hit hit : set) {
            // Only FULL_NAME and ADDRESS hits feed the dictionary; hits of any other type are
            // ignored.
            if (hit.getType().equals(PiType.FULL_NAME)) {
                // A FULL_NAME hit whose data is not FullNameData adds nothing.
                if (hit.getData() instanceof FullNameData nameData) {
                    // A null or empty name list is skipped instead of failing.
                    if (hasItems(nameData.getFirstNames())) {
                        for (String name : nameData.getFirstNames()) {
                            addEntry(name, new TargetInfo(PiType.FULL_NAME, Subtype.FIRST));
                        }
                    }

                    if (hasItems(nameData.getLastNames())) {
                        for (String name : nameData.getLastNames()) {
                            addEntry(name, new TargetInfo(PiType.FULL_NAME, Subtype.LAST));
                        }
                    }
                }
            } else if (hit.getType().equals(PiType.ADDRESS)) {
                // An ADDRESS hit whose data is not AddressData adds nothing.
                if (hit.getData() instanceof AddressData addressData) {
                    // Blank or null fields are skipped, so an empty key never reaches the
                    // dictionary.
                    if (isPresent(addressData.getStreet())) {
                        addEntry(addressData.getStreet(), new TargetInfo(PiType.ADDRESS, Subtype.STREET));
                    }

                    if (isPresent(addressData.getCity())) {
                        addEntry(addressData.getCity(), new TargetInfo(PiType.ADDRESS, Subtype.CITY));
                    }

                    if (isPresent(addressData.getCode())) {
                        addEntry(addressData.getCode(), new TargetInfo(PiType.ADDRESS, Subtype.CODE));
                    }

                    if (isPresent(addressData.getMunicipality())) {
                        addEntry(addressData.getMunicipality(), new TargetInfo(PiType.ADDRESS, Subtype.MUNICIPALITY));
                    }

                    if (isPresent(addressData.getRegion())) {
                        addEntry(addressData.getRegion(), new TargetInfo(PiType.ADDRESS, Subtype.REGION));
                    }
                }
            }
        }
    }

    /**
     * Extract word and add it to dictionary
     * @param target Target word
     * @param info Target info
     */
    private void addEntry(String target, TargetInfo info) {
        // Spaces become "~" before standardizing, so a multi-word street or city is stored as one
        // key; the lookup in findTarget does not do this, so it only matches a token whose word
        // already carries the same form.
        String standardized = WordDictionaryBuilder.standardize(target.toLowerCase(locale).replace(" ", "~"));
        // Equal keys overwrite: if the same text is both a first name and a street, only the info
        // added last is kept.
        entries.put(standardized, info);
    }

    /**
     * Find hits in the word list
     * @param words Word list
     * @return List of hits, can be empty
     */
    public List<Hit> findHits(List<WordToken> words) {
        Objects.requireNonNull(words, "List of words is null");

        List<Hit> hits = new ArrayList<>();

        for (WordToken word : words) {
            ScoredWord processingEntry = word.getProfile();
            // Words already flagged are skipped, so calling findHits twice on the same tokens adds
            // no duplicate hits.
            if (!processingEntry.isLastNameFlag()) {
                TargetInfo target = findTarget(word);
                if (target != null) {
                    hits.add(buildHit(word, target));
                    // Marking the word stops this and any later pass from producing a second hit
                    // for the same token.
                    processingEntry.setLastNameFlag(true);
                }
            }
        }

        // Returns an immutable empty list when nothing matched, so callers must not add to the
        // result in that case.
        return hits.isEmpty() ? List.of() : hits;
    }

    /**
     * Extract target info from word
     * @param word Word
     * @return Target info
     */
    private TargetInfo findTarget(WordToken word) {
        // Tokens without a profile or word give no match instead of failing.
        if (word != null && word.getProfile() != null && word.getProfile().getWord() != null) {
            // The word is lowercased with the same locale as the stored entries; with a different
            // locale, case folding could differ (for example the Turkish dotted I) and no match
            // would be found.
            String standardized = WordDictionaryBuilder.standardize(word.getProfile().getWord().toLowerCase(locale));
            return entries.get(standardized);
        }

        return null;
    }

    /**
     * Build hit
     * @param word Word
     * @param target Target info
     * @return Hit
     */
    private Hit buildHit(WordToken word, TargetInfo target) {
        Objects.requireNonNull(word, "Word is null");
        Objects.requireNonNull(target, "Target info is null");

        Hit hit = new Hit();
        hit.setWoIIdx(word.getProfile().getIndex());
        hit.setType(target.piType);
        // A dictionary match counts as exact, so the score is always 1.0.
        hit.setScore(1.0);
        hit.setHitCategory(new AiAnonymized());
        // The line index of the token is stored as the page index of the hit.
        hit.setPageIdx(word.getLineIndex());
        hit.setWordIdx(word.getWordIndex());
        hit.setText(word.getResolvedText());
        // A token built from several words contributes each part's text, position and source id,
        // so the hit covers every underlying word.
        if (word.getWordCount() > 1) {
            for (WordToken part : word.getParts()) {
                hit.getTextList().add(new Text(part.getResolvedText(), part.getLineIndex(), part.getWordIndex()));
                hit.getPositions().addAll(part.getPositions());
                // Source ids are added only when the external ids setting is on.
                if (Settings.INSTANCE.isExternalIds()) {
                    hit.getEntries().add(new OcrTextEntry(part.getSourceId(), part.getResolvedText()));
                }
            }
        } else {
            hit.getTextList().add(new Text(word.getResolvedText(), word.getLineIndex(), word.getWordIndex()));
            hit.getPositions().addAll(word.getPositions());
            if (Settings.INSTANCE.isExternalIds()) {
                hit.getEntries().add(new OcrTextEntry(word.getSourceId(), word.getResolvedText()));
            }
        }

        // Address data
        if (target.piType.equals(PiType.ADDRESS)) {
            AddressData addressData = new AddressData();
            // Only the field matching the subtype is filled, holding the text as it appears here,
            // not the dictionary spelling.
            switch (target.subtype) {
                case CODE:
                    addressData.setCode(word.getResolvedText());
                    break;
                case STREET:
                    addressData.setStreet(word.getResolvedText());
                    break;
                case CITY:
                    addressData.setCity(word.getResolvedText());
                    break;
                case MUNICIPALITY:
                    addressData.setMunicipality(word.getResolvedText());
                    break;
                case REGION:
                    addressData.setRegion(word.getResolvedText());
                    break;
                default:
                    // FIRST and LAST never pair with ADDRESS in loadHits, so this branch is not
                    // reached from shown code.
                    log.warn("This should not happen");
            }
            hit.setData(addressData);
        // Name data
        } else if (target.piType.equals(PiType.FULL_NAME)) {
            FullNameData nameData = new FullNameData();
            switch (target.subtype) {
                case FIRST:
                    nameData.setFirstNames(List.of(word.getResolvedText()));
                    break;
                case LAST:
                    nameData.setLastNames(List.of(word.getResolvedText()));
                    break;
                default:
                    // STREET and other address subtypes never pair with FULL_NAME in loadHits, so
                    // this branch is not reached from shown code.
                    log.warn("This should not happen");
            }
            hit.setData(nameData);
        }

        return hit;
    }

    /**
     * Check if text exists
     * @param text Text
     * @return True if exists, else false
     */
    private static boolean isPresent(String text) {
        return text != null && !text.isBlank();
    }

    /**
     * Check if list contains items
     * @param items List of items
     * @return True if items, else false
     */
    private static boolean hasItems(List<String> items) {
        return items != null && !items.isEmpty();
    }
}
