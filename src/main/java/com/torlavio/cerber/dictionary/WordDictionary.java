/*
 * Finds dictionary entries by a hash of the word: dictKeys holds sorted hashes, and dictValues at
 * the same position gives the index into data, so a binary search over the keys followed by two
 * reads yields the entry. It also carries abbreviations, important-word sets, location, name and
 * organization info, markers, and priors per score type indexed by word length. Custom writeObject
 * and readObject store the fields in a fixed order, after the serialVersionUID and an MxString
 * object, and both sides must keep that order. nameInfo and aliasInfo are not written and come
 * back empty.
 */
package com.torlavio.cerber.dictionary;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import com.torlavio.cerber.dictionary.organizations.OrganizationsHandlerBase;
import com.torlavio.cerber.scanner.exptions.WrongserialVersionUIDException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WordDictionary implements Serializable {
    private static final long serialVersionUID = 7L;

    @Getter @Setter(AccessLevel.PROTECTED) private String version;
    @Getter @Setter(AccessLevel.PROTECTED) private String serialNumber;
    @Getter @Setter(AccessLevel.PROTECTED) private DictionaryLanguage language;
    //hash array
    @Getter @Setter(AccessLevel.PROTECTED)
    long[] dictKeys = {};
    //values are indices of data array
    @Getter @Setter(AccessLevel.PROTECTED)
    int[] dictValues = {};
    //data array is where all dictionary entries are kept in order
    @Getter @Setter(AccessLevel.PROTECTED)
    List<DictionaryEntry> data = new ArrayList<>();
    /**
     * Not serialized; readObject and shallowCopy both leave it as a fresh empty map.
     */
    @Getter @Setter(AccessLevel.PROTECTED)
    Map<Long, Set<DictionaryEntry.ScoreType>> aliasInfo = new HashMap<>();
    @Getter @Setter(AccessLevel.PROTECTED)
    Map<ImportantWords, Set<String>> importantWords = new EnumMap<>(ImportantWords.class);
    @Getter @Setter(AccessLevel.PROTECTED)
    Map<String, Integer> abbreviations = new HashMap<>();
    @Getter @Setter(AccessLevel.PROTECTED)
    MarkerRepo markers = new MarkerRepo();

    @Getter @Setter(AccessLevel.PROTECTED)
    private LocationInfo locationInfo;


    /**
     * Not part of the stream; after deserialization it is an empty NameInfo, and in a shallow copy
     * it is null.
     */
    @Getter @Setter(AccessLevel.PROTECTED)
    private NameInfo nameInfo;


    @Getter @Setter(AccessLevel.PROTECTED)
    private OrganizationsHandlerBase organizationInfo;
    /**
     * Each list is read at index min(length - 1, PRIORS_LENGTH), so a list needs PRIORS_LENGTH + 1
     * values for words of 11 or more characters.
     */
    @Getter @Setter (AccessLevel.PROTECTED)
    private EnumMap<DictionaryEntry.ScoreType, List<Double>> priors = new EnumMap<>(DictionaryEntry.ScoreType.class);

    public static final int MIN_WORD_LENGTH = 2;
    public static final int PRIORS_LENGTH = 10;
    public static final float MAX_ALLOWED_SCORE = 0.99f;
    public static final float MIN_ALLOWED_SCORE = 0.000001f;

    public DictionaryEntry getEntry(String word) {

        return getEntry(new TorlavioString(word));
    }

    public DictionaryEntry getEntry(TorlavioString word) {
        Objects.requireNonNull(word, "Word is null");
        // Only the hash is compared, so two words with the same torlavioStringHash resolve to the
        // same entry.
        int index = Arrays.binarySearch(this.dictKeys, word.torlavioStringHash());
        // binarySearch returns a non-negative index only on an exact match and depends on dictKeys
        // being sorted ascending, with dictValues kept in the same order.
        if (index >= 0) {
            return this.data.get(this.dictValues[index]);
        }
        return null;
    }


    public boolean isInDictionary(String word) {
        return isInDictionary(new TorlavioString(word));
    }
    /**
     * Runs the same search as getEntry but never reads data; a null word throws
     * NullPointerException when its hash is taken.
     */
    public boolean isInDictionary(TorlavioString word) {
        int index = Arrays.binarySearch(this.dictKeys, word.torlavioStringHash());
        return index >= 0;
    }

    public boolean isImportantWord(String word, ImportantWords importantWordType) {
        // A type with no set returns false.
        if (getImportantWords().containsKey(importantWordType)) {
            return getImportantWords().get(importantWordType).contains(word);
        }
        return false;
    }

    @Serial
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Writes the version first as a boxed Long so readObject can check it before reading
        // anything else.
        s.writeObject(serialVersionUID);
        s.writeObject(new MxString());

        // Both arrays go through DictArrayCodec rather than default serialization, and readObject
        // decodes them with the matching read methods in the same order.
        DictArrayCodec.writeSortedLongs(s, this.dictKeys);
        DictArrayCodec.writePackedInts(s, this.dictValues);

        s.writeObject(this.data);
        s.writeObject(this.abbreviations);
        s.writeObject(this.importantWords);
        s.writeObject(this.version);
        s.writeObject(this.serialNumber);

        s.writeObject(this.locationInfo);
        // Wraps the handler in a new OrganizationsHandlerBase built from it, so reading yields
        // that base type.
        s.writeObject(new OrganizationsHandlerBase(this.organizationInfo));
        s.writeObject(this.language);
        s.writeObject(this.priors);
        s.writeObject(this.markers);
    }

    @Serial
    private void readObject(java.io.ObjectInputStream s) throws IOException, ClassNotFoundException {
        try {
            // Both a mismatch and any IOException from this read are reported as
            // WrongserialVersionUIDException.
            var oSerialVersionUID = (Long) s.readObject();
            if (serialVersionUID != oSerialVersionUID) {
                throw  new IOException();
            }
        }
        catch (IOException e) {
            throw new WrongserialVersionUIDException("Failed to read dictionary file because serialVersionUID is wrong: ", e);
        }
        // skip the MxString object written after the version
        s.readObject();

        this.dictKeys = DictArrayCodec.readSortedLongs(s);
        this.dictValues = DictArrayCodec.readPackedInts(s);
        this.data = (ArrayList<DictionaryEntry>) s.readObject();
        this.abbreviations = (HashMap<String, Integer>) s.readObject();
        this.importantWords = (EnumMap<ImportantWords, Set<String>>) s.readObject();
        this.version = (String) s.readObject();
        this.serialNumber = (String) s.readObject();
        this.locationInfo = (LocationInfo) s.readObject();
        this.organizationInfo = (OrganizationsHandlerBase) s.readObject();
        // nameInfo is not in the stream, so an empty one is built here; it reads nothing, so its
        // position among the reads does not matter.
        this.nameInfo = new NameInfo(Locale.ROOT);
        this.language = (DictionaryLanguage) s.readObject();
        this.priors = (EnumMap<DictionaryEntry.ScoreType, List<Double>>) s.readObject();
        this.markers = (MarkerRepo) s.readObject();
        this.aliasInfo = new HashMap<>();
    }

    /**
     * Shares the same array, list and map instances with this dictionary, so changes to one are
     * visible through the other; nameInfo stays null and aliasInfo is a new empty map.
     */
    public WordDictionary shallowCopy() {
        var copy = new WordDictionary();

        copy.setDictKeys(this.dictKeys);
        copy.setDictValues(this.dictValues);
        copy.setData(this.data);
        copy.setAbbreviations(this.abbreviations);
        copy.setImportantWords(this.importantWords);


        copy.setVersion(this.version);
        copy.setSerialNumber(this.serialNumber);
        copy.setLanguage(this.language);

        copy.setLocationInfo(this.locationInfo);
        copy.setOrganizationInfo(this.organizationInfo);
        copy.setPriors(this.priors);
        copy.setMarkers(this.markers);


        return copy;
    }
    public double getPrior(String word, DictionaryEntry.ScoreType scoreType) {
        Objects.requireNonNull(word, "Word is null");
        // For example, "cat" gives index 2 and a 15-letter word gives min(14, 10) = 10; an empty
        // word gives -1, which List.get rejects with IndexOutOfBoundsException.
        var index = Math.min(word.length() - 1, PRIORS_LENGTH);
        
        return switch (scoreType) {
            case WORD -> getPriors().get(DictionaryEntry.ScoreType.WORD).get(index);
            case FIRST_NAME -> getPriors().get(DictionaryEntry.ScoreType.FIRST_NAME).get(index);
            case LAST_NAME -> getPriors().get(DictionaryEntry.ScoreType.LAST_NAME).get(index);
            // Score types other than the three listed get a neutral prior of 1.0 and need no list.
            default -> 1.;
        };

    }

    /**
     * Produces one value per score type present in priors, each computed by getPrior.
     */
    public Map<DictionaryEntry.ScoreType, Double> getAllPriors(String word) {
        return this.priors.keySet().stream()
                .collect(Collectors.toMap(x->x, x->getPrior(word, x)));
    }




}
