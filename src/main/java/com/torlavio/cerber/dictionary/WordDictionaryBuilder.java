package com.torlavio.cerber.dictionary;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import com.torlavio.cerber.dictionary.organizations.OrganizationsHandlerBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WordDictionaryBuilder extends WordDictionary {
    //first and last names this short get a negligible score
    public final static int MIN_NAME_LENGTH = 2;
    /**
     * Maps a phrase hash to an index in data; aliases map extra hashes to the same index, so
     * several keys may share one entry.
     */
    private final Map<Long, Integer> buildMap = new HashMap<>();
    private final static String WORD_IS_NULL = "Word is null";
    private final static String STRING_TAGS_ARE_NULL = "Tags are null";

    private final static String NON_ALNUM_REGEX = "[^\\p{L}\\p{N}]+";


    @Override
    public DictionaryEntry getEntry(TorlavioString word) {
        Objects.requireNonNull(word, WORD_IS_NULL);
        // Lookup is by hash only, so two words with the same hash resolve to the same entry.
        Integer index = buildMap.get(word.torlavioStringHash());
        return index == null ? null : this.data.get(index);
    }

    @Override
    public boolean isInDictionary(TorlavioString word) {
        return buildMap.containsKey(word.torlavioStringHash());
    }

    /**
     * Must run after the last word or alias is added; later changes to buildMap are not reflected
     * in the arrays.
     */
    public void populateInternalStructures() {
        log.info("Populating internal structures for serialization");

        List<Map.Entry<Long, Integer>> entries = new ArrayList<>(buildMap.entrySet());
        // Keys are sorted ascending so the arrays can be searched by key; values stay paired with
        // their keys by position.
        entries.sort(Map.Entry.comparingByKey());

        long[] newDictKeys = new long[entries.size()];
        int[] newDictValues = new int[entries.size()];

        for (int i = 0; i < entries.size(); i++) {
            newDictKeys[i] = entries.get(i).getKey();
            newDictValues[i] = entries.get(i).getValue();
        }

        setDictKeys(newDictKeys);
        setDictValues(newDictValues);

        log.info("Populated internal structures for serialization");
    }

    /**
     * Combined regex pattern for removing leading and trailing instances of NGRAM_SEPARATOR.
     * Handles one or more consecutive occurrences at the beginning (^SEPARATOR+) or end (SEPARATOR+$) of the string.
     */
    private static final String EDGE_SEPARATORS_REGEX = "^" + Pattern.quote(DictionaryEntry.NGRAM_SEPARATOR_STRING) + "+|" + Pattern.quote(DictionaryEntry.NGRAM_SEPARATOR_STRING) + "+$";


    /**
     * Precompiled pattern for {@link #NON_ALNUM_REGEX}.
     */
    private static final Pattern NON_ALNUM_PATTERN = Pattern.compile(NON_ALNUM_REGEX);

    /**
     * Precompiled pattern for {@link #EDGE_SEPARATORS_REGEX}.
     */
    private static final Pattern EDGE_SEPARATORS_PATTERN = Pattern.compile(EDGE_SEPARATORS_REGEX);

    @Override
    public void setVersion(String version) {
        super.setVersion(version);
    }

    @Override
    public void setLanguage(DictionaryLanguage language) {
        super.setLanguage(language);
    }

    @Override
    public void setSerialNumber(String serialNumber) {
        super.setSerialNumber(serialNumber);
    }

    @Override
    public void setLocationInfo(LocationInfo locationInfo) {
        Objects.requireNonNull(locationInfo, "LocationInfo is null");
        super.setLocationInfo(locationInfo);
    }

    @Override
    public void setNameInfo(NameInfo nameInfo) {
        Objects.requireNonNull(nameInfo, "NameInfo is null");
        super.setNameInfo(nameInfo);
    }

    @Override
    public void setOrganizationInfo(OrganizationsHandlerBase organizationInfo) {
        Objects.requireNonNull(organizationInfo, "OrganizationInfo is null");
        super.setOrganizationInfo(organizationInfo);
    }

    /**
     * Runs of non-letter, non-digit characters become one separator and edge separators are
     * dropped, so "  New-York!! " becomes "New", separator, "York". Returns null when
     * DictionaryEntry.validate rejects the result, for example when nothing alphanumeric remains.
     */
    public static String standardize(String toStandardize) {
        var str = Objects.requireNonNull(toStandardize, "String is null");
        // Replace non-alphanumeric sequences with NGRAM_SEPARATOR
        str = NON_ALNUM_PATTERN.matcher(str).replaceAll(DictionaryEntry.NGRAM_SEPARATOR_STRING);

        // Remove leading and trailing NGRAM_SEPARATOR instances
        str = EDGE_SEPARATORS_PATTERN.matcher(str).replaceAll("");

        // Validate the final result
        if (!DictionaryEntry.validate(str)) {
            log.warn("Standardization failed for input: '{}', produced invalid result: '{}'",
                    toStandardize, str);
            return null;
        }

        return str;
    }

    /**
     * The entry is appended to data before the duplicate check, so a duplicate phrase still leaves
     * its entry in data when the exception is thrown.
     */
    private void put(DictionaryEntry dictionaryEntry) {
        Objects.requireNonNull(dictionaryEntry, "Dictionary entry is null");
        this.data.add(dictionaryEntry);


        if (this.buildMap.containsKey(dictionaryEntry.getPhrase())) {
            log.error("Dictionary already contains entry " + dictionaryEntry.getPhrase());
            throw new IllegalArgumentException();
        }

        // The index is the position just appended, which keeps buildMap values in step with data.
        this.buildMap.put(dictionaryEntry.getPhrase(), this.data.size() - 1);
    }

    private DictionaryEntry addOrUpdateWord(String word, DictionaryEntry.ScoreType type, float value, boolean startOfNgram) {
        DictionaryEntry entry = addOrUpdateWord(word, type, value);
        entry.setIsStartOfNgram(startOfNgram);
        return entry;
    }

    /**
     * adds a word to the dictionary. If the object is already present will have the highest score
     *
     * @param word  the word which will be added
     * @param type  the type of the element
     * @param value the score of the object
     */
    private DictionaryEntry addOrUpdateWord(String word, DictionaryEntry.ScoreType type, float value) {
        Objects.requireNonNull(word, "Word is null");
        Objects.requireNonNull(type, "Type is null");

        if (value == 0f && !type.equals(DictionaryEntry.ScoreType.NONE)) {
            throw new IllegalArgumentException("Attempt to set score 0 for " + word + "(" + type.name() + ")");
        }

        // Names of MIN_NAME_LENGTH characters or fewer keep their type but get a negligible
        // positive score, which passes the zero check.
        if ((type == DictionaryEntry.ScoreType.FIRST_NAME || type == DictionaryEntry.ScoreType.LAST_NAME) && word.length() <= MIN_NAME_LENGTH) {
            value = 0.0000001f;
        }
        // May return an entry reached through an alias hash, whose own phrase differs from this
        // word.
        DictionaryEntry existingEntry = getEntry(word);

        //if the element do not exist, create it and add it to the dictionary, else
        // we set the highest score
        if (existingEntry == null) {
            existingEntry = new DictionaryEntry(word, type, value);
            put(existingEntry);
        }
        //if the phrase differs, we have to create new key in the existing buildMap
        else if (existingEntry.getPhrase() == TorlavioString.getTorlavioHash(word)) { // same phrase
            existingEntry.setScore(type, value);
        } else { //new phrase
            DictionaryEntry newEntry = new DictionaryEntry(word, type, value);

            long newHash = newEntry.getPhrase();
            // The alias mapping must be removed first, otherwise put sees the hash as a duplicate
            // and throws.
            this.buildMap.remove(newHash);
            put(newEntry);
            for (DictionaryEntry.ScoreType scoreType : DictionaryEntry.ScoreType.values()) {
                if (existingEntry.checkType(scoreType)) {
                    float score = existingEntry.getScore(scoreType);
                    if (scoreType.equals(type)) {
                        score = Math.max(score, value);
                    }
                    newEntry.setScore(scoreType, score);
                }

            }
            // Every type under which this hash was registered as an alias is kept as an alias link
            // to the former entry; those types must have a non-zero score there.
            for (DictionaryEntry.ScoreType scoreType : aliasInfo.get(newHash)) {
                newEntry.addAlias(scoreType, existingEntry);
                if (existingEntry.getScore(scoreType) == 0f) {
                    throw new IllegalStateException("Something seriously wrong with aliases");
                }
            }
            aliasInfo.remove(newHash);
            existingEntry = newEntry;
        }

        return existingEntry;
    }

    /**
     * If the alias is not yet a word, its hash simply points at the word's entry and the type is
     * recorded in aliasInfo, so a later addOrUpdateWord can promote it. If it is a word, the link
     * is stored on the alias entry instead.
     */
    private DictionaryEntry addAlias(TorlavioString word, TorlavioString alias, DictionaryEntry.ScoreType type) {
        if (!isInDictionary(word)) {
            throw new IllegalArgumentException("Adding alias " + alias + " to the word that is not in dictionary: " + word);
        }
        Long hash = alias.torlavioStringHash();

        //if the alias word is not a real word we just add it to the buildMap
        if (!isInDictionary(alias)) {
            buildMap.put(hash, buildMap.get(word.torlavioStringHash()));
            aliasInfo.putIfAbsent(hash, new HashSet<>());
            aliasInfo.get(hash).add(type);
        } else {  //the alias is a real word so we put to its buildMap info about alias
            DictionaryEntry wordEntry = getEntry(word);
            DictionaryEntry aliasEntry = getEntry(alias);
            if (aliasEntry.getPhrase() != wordEntry.getPhrase()) {
                aliasEntry.addAlias(type, wordEntry);
            } else {
                if (aliasInfo.containsKey(hash)) {
                    aliasInfo.get(hash).add(type);
                }
                if (!wordEntry.checkType(type)) {
                    throw new IllegalStateException("1" + "Word is not of type " + type.name());
                }
            }
        }
        // Returns the entry the alias resolves to, which for an unknown alias is the word's entry.
        return getEntry(alias);
    }

    public DictionaryEntry addAlias(String word, String aliasWord, DictionaryEntry.ScoreType type) {
        return addAlias(new TorlavioString(word), new TorlavioString(aliasWord), type);
    }

    /**
     * adds a new word to the dictionary as a separate word
     *
     * @param word the word to add
     * @return the dictionary entry containing information about this word
     */
    public DictionaryEntry addWord(String word, DictionaryEntry.ScoreType type, float value) {
        Objects.requireNonNull(word, WORD_IS_NULL);
        Objects.requireNonNull(type, "Score type is null");

        // Returns null rather than throwing when the word standardizes to nothing valid.
        String standardizedWord = standardize(word);

        if (standardizedWord == null) {
            return null;
        }

        String[] tokens = standardizedWord.split(DictionaryEntry.NGRAM_SEPARATOR_STRING);
        return addWord(tokens, type, value);
    }

    /**
     * A one-token word shorter than two characters is skipped and yields null.
     */
    private DictionaryEntry addWord(String[] wordList, DictionaryEntry.ScoreType type, float value) {
        Objects.requireNonNull(wordList, "List of words is null");
        Objects.requireNonNull(type, "Entry type is null");


        DictionaryEntry entry = null;

        if (wordList.length == 1) {
            if (wordList[0].length() < 2) {
                return null;
            }

            return addOrUpdateWord(wordList[0], type, value);
        }
        // Blank tokens are dropped before the n-gram is built, so "a", "", "b" is stored as a
        // two-token phrase.
        List<String> filteredWordList = Arrays.stream(wordList)
                .filter(word -> !word.trim().isEmpty())
                .toList();
        StringBuilder strBuilder = new StringBuilder();
        for (int i = 0; i < filteredWordList.size(); i++) {
            if (i == filteredWordList.size() - 1) {
                strBuilder.append((i == 0) ? "" : DictionaryEntry.NGRAM_SEPARATOR).append(filteredWordList.get(i));
                return addOrUpdateWord(strBuilder.toString(), type, value);
                //every shorter prefix is stored without a score as the start of an n-gram
            } else {
                strBuilder.append((i == 0) ? "" : DictionaryEntry.NGRAM_SEPARATOR).append(filteredWordList.get(i));
                // Each shorter prefix, e.g. "new" for "new york", is stored with type NONE and
                // score 0 and flagged as the start of an n-gram.
                entry = addOrUpdateWord(strBuilder.toString(), DictionaryEntry.ScoreType.NONE, 0f, true);
            }
        }
        // Only reached when every token was blank, in which case nothing is added and null is
        // returned.
        return entry;
    }


    public void putImportantWords(Set<String> words, ImportantWords key) {
        importantWords.put(key, words);
    }

    /**
     * Adds to the set under this key, creating it on first use; the set passed to the other
     * overload is changed in place by later calls.
     */
    public void putImportantWords(String word, ImportantWords key) {
        if (importantWords.containsKey(key)) {
            importantWords.get(key).add(word);
        } else {
            Set<String> set = new HashSet<>();
            set.add(word);
            importantWords.put(key, set);
        }
    }

    /**
     * An existing entry keeps the higher WORD score; a new word goes through addWord and so
     * through standardization.
     */
    public void addAbbreviation(String word, float score){
        DictionaryEntry dictionaryEntry;
        if(isInDictionary(word)){
            dictionaryEntry = getEntry(word);
            dictionaryEntry.setScore(DictionaryEntry.ScoreType.WORD,Math.max(dictionaryEntry.getScore(DictionaryEntry.ScoreType.WORD),score));
        }
        else{
            dictionaryEntry = addWord(word, DictionaryEntry.ScoreType.WORD, score);
            if (dictionaryEntry == null) {
                String standardized = standardize(word);
                if (standardized == null) {
                    // No letters or digits: no entry can hold it, so there is nothing to register.
                    return;
                }
                dictionaryEntry = addOrUpdateWord(standardized, DictionaryEntry.ScoreType.WORD, score);
            }
        }
        // Whichever path produced the entry, it is marked with the special flag here.
        dictionaryEntry.setSpecialFlag(1);
        // The abbreviation maps the unstandardized word to the entry's data index.
        int index = buildMap.get(dictionaryEntry.getPhrase());
        getAbbreviations().put(word, index);
    }

}
