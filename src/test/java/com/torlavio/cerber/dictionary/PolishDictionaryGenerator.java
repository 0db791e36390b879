/*
 * Reads a tab-separated word list line by line and sends each line by its first field to one of
 * four places: a marker, an important word, a location entry, or a scored word with tags.
 * Locations are gathered first and handed over as one LocationInfo; organisation info is then
 * added and populateInternalStructures runs last. The filled builder is returned as the
 * WordDictionary that main saves.
 */
package com.torlavio.cerber.dictionary;

import ai.torlavio.solutions.commons.scanner.settings.dictionary.DictionaryLanguage;

import com.torlavio.cerber.dictionary.organizations.OrganizationsHandlerBase;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Builds the small Polish dictionary (config/pl/mycroftdic_pl.dic) from its plain word list with
 * the engine's own builder and persistence. Arguments: the word list, the dictionary to write.
 */
public final class PolishDictionaryGenerator {

    /**
     * Only static methods, so no instances are made.
     */
    private PolishDictionaryGenerator() {
    }

    public static void main(String[] args) throws IOException {
        // Expects two arguments; with fewer, indexing args throws ArrayIndexOutOfBoundsException
        // before anything is read.
        WordDictionary dictionary = build(Path.of(args[0]));
        DictionaryPersistence.save(args[1], dictionary);
    }

    static WordDictionary build(Path wordList) throws IOException {
        WordDictionaryBuilder builder = new WordDictionaryBuilder();
        builder.setLanguage(DictionaryLanguage.PL);
        builder.setVersion("pl-small-1");
        builder.setSerialNumber("pl-small-1");
        List<LocationEntry> locations = new ArrayList<>();
        for (String line : Files.readAllLines(wordList, StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are comments and are skipped.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // split drops trailing empty fields, so an empty last column counts as missing, and a
            // branch that reads it throws ArrayIndexOutOfBoundsException.
            String[] fields = line.split("\t");
            switch (fields[0]) {
                // Columns: MARKER, the MarkerType name, then the marker text.
                case "MARKER" -> builder.getMarkers().addMarker(MarkerType.valueOf(fields[1]), fields[2]);
                // The word is the third column and its ImportantWords kind the second, the reverse
                // of the MARKER order.
                case "IMPORTANT" -> builder.putImportantWords(fields[2], ImportantWords.valueOf(fields[1]));
                // Columns: LOCATION, postal code, city, comma-separated streets, county and
                // region; the city also serves as the municipality.
                case "LOCATION" -> {
                    LocationEntry entry = new LocationEntry();
                    entry.setPostalCode(fields[1]);
                    entry.setCities(new LinkedHashSet<>(List.of(fields[2])));
                    entry.setStreets(new LinkedHashSet<>(Arrays.asList(fields[3].split(","))));
                    entry.setCounty(fields[4]);
                    entry.setRegion(fields[5]);
                    entry.setMunicipality(fields[2]);
                    entry.setFlags(LocationEntry.FLAG_REGULAR);
                    locations.add(entry);
                }
                default -> {
                    // Columns: a ScoreType name, the word, its score parsed as a float, and any
                    // number of EntryTag names; an unknown name throws IllegalArgumentException.
                    DictionaryEntry entry = builder.addWord(fields[1], type(fields[0]), Float.parseFloat(fields[2]));
                    // Tags start at the fourth column, so a line of five columns adds two tags.
                    for (int i = 3; i < fields.length; i++) {
                        entry.addTag(EntryTag.valueOf(fields[i]));
                    }
                }
            }
        }
        // Every LOCATION line goes in together with an empty map and the Polish locale.
        builder.setLocationInfo(new LocationInfo(locations, new HashMap<>(), DictionaryLanguage.PL.getLocale()));
        builder.setOrganizationInfo(new OrganizationsHandlerBase());
        // Runs after every word, location and organisation entry is in, so the internal structures
        // see all of them.
        builder.populateInternalStructures();
        return builder;
    }

    private static DictionaryEntry.ScoreType type(String kind) {
        // Any kind other than STREET must match a ScoreType constant name exactly.
        return kind.equals("STREET") ? DictionaryEntry.ScoreType.STREET : DictionaryEntry.ScoreType.valueOf(kind);
    }
}
