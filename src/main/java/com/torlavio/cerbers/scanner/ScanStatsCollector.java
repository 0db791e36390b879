/*
 * Builds context records around detected personal data at construction and writes them to a CSV
 * file on request. For each anchor (a token with a tracked category, a person name or an address
 * part) it walks up to five tokens on each side through the token links. Each kept neighbor yields
 * one record, and exportTo writes the whole list; nothing is added after construction.
 */
package com.torlavio.cerbers.scanner;

import ai.torlavio.solutions.file.scanner.seperate.NGram;
import ai.torlavio.solutions.file.scanner.seperate.WordToken;

import com.torlavio.ai.bnmodels.word.WordCategory;
import com.torlavio.cerbers.scanner.dto.AddressDto;
import com.torlavio.cerbers.scanner.dto.PersonDto;

import java.io.BufferedWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ScanStatsCollector {

    /**
     * One CSV row: the neighbor's text, the category of the anchor it was found near, its signed
     * offset from that anchor (negative before, positive after), and the neighbor's own scored
     * categories.
     */
    public static class Entry {
        @Getter
        private final String word;
        @Getter
        private final WordCategory category;
        @Getter
        private final int distance;
        @Getter
        private final Set<WordCategory> categories;

        public Entry(String word, WordCategory category, int distance, Set<WordCategory> categories) {
            this.word = word;
            this.category = category;
            this.distance = distance;
            this.categories = categories;
        }

        public String toCsvLine() {
            return word + "," + category + "," + distance + "," + categories;
        }
    }

    private final List<Entry> entries;

    /**
     * Only tokens whose profile carries one of these categories become anchors in the word loop;
     * names and address parts are added separately below.
     */
    private static final Set<WordCategory> TRACKED_CATEGORIES = EnumSet.of(
            WordCategory.DATE,
            WordCategory.EMAIL,
            WordCategory.PASSPORT,
            WordCategory.TAX_ID,
            WordCategory.NATIONALITY,
            WordCategory.GENDER,
            WordCategory.PHONE_NUMBER,
            WordCategory.PAYMENT_CARD,
            WordCategory.NATIONAL_ID
    );

    /**
     * Neighbors are taken at offsets 1 to 5 on each side, so distances fall in -5..-1 and 1..5.
     */
    private static final int MAX_DISTANCE = 5;

    public ScanStatsCollector(List<WordToken> words, List<AddressDto> addresses, List<PersonDto> persons) {
        if (words == null) {
            throw new NullPointerException("Words list is null");
        }

        entries = new ArrayList<>();

        // Slowo
        for (WordToken word : words) {
            if (word == null)
                continue;

            // A token with several tracked categories gets a full set of neighbor entries for each
            // one, so its neighbors are recorded more than once.
            for (WordCategory wordCategory : TRACKED_CATEGORIES) {
                if (word.getProfile().hasCategory(wordCategory)) {
                    addWordEntries(word, wordCategory);
                }
            }
        }

        // Osoba
        if (persons != null) {
            for (PersonDto person : persons) {
                if (person == null)
                    continue;

                addWordEntries(person.getLastName(), WordCategory.LAST_NAME);
                addWordEntries(person.getLastName2(), WordCategory.LAST_NAME);
                for (WordToken firstName : person.getFirstNames()) {
                    addWordEntries(firstName, WordCategory.FIRST_NAME);
                }
            }
        }

        // Adres
        if (addresses != null) {
            for (AddressDto address : addresses) {
                if (address == null)
                    continue;

                addWordEntries(address.getStreet(), WordCategory.STREET);
                NGram postal = address.getPostalCode();
                // A one-word postal code is scanned on both sides of that word, and a longer one
                // only outward from its ends; a null one adds nothing because addSequenceEntries
                // returns on null.
                if (postal != null && postal.getSize() == 1) {
                    addWordEntries(postal.getWords().get(0), WordCategory.POSTAL_CODE);
                } else {
                    addSequenceEntries(postal, WordCategory.POSTAL_CODE);
                }
                addWordEntries(address.getRegion(), WordCategory.REGION);
                addWordEntries(address.getCounty(), WordCategory.COUNTY);
                addSequenceEntries(address.getCity(), WordCategory.CITY);
                addSequenceEntries(address.getCity2(), WordCategory.CITY);
                addSequenceEntries(address.getBuildingNumber(), WordCategory.HOUSE_NUMBER);
            }
        }
    }

    /**
     * Words inside the sequence are not recorded, since the scan goes backward from the first word
     * and forward from the last.
     */
    private void addSequenceEntries(NGram sequence, WordCategory wordCategory) {
        if (sequence == null)
            return;

        // Words before the first N-Gram word
        addNeighborEntries(sequence.getWords().get(0), wordCategory, false);

        // Words after the last N-Gram word
        addNeighborEntries(sequence.getWords().get(sequence.getSize() - 1), wordCategory, true);
    }

    private void addWordEntries(WordToken word, WordCategory wordCategory) {
        if (word == null)
            return;

        // Adjacent words - after
        addNeighborEntries(word, wordCategory, true);

        // Adjacent words - before
        addNeighborEntries(word, wordCategory, false);
    }

    /**
     * Each step moves one link, and skipped tokens still use up a step: with anchor A followed by
     * "," and "B", the comma is dropped at distance 1 and B is recorded at +2. The walk stops
     * early at a null link.
     */
    private void addNeighborEntries(WordToken startWord, WordCategory wordCategory, boolean forward) {
        WordToken current = startWord;
        int sign = forward ? 1 : -1;

        for (int distance = 1; distance <= MAX_DISTANCE; distance++) {
            current = forward ? current.getNext() : current.getPrevious();
            if (current == null)
                break;

            if (!isMeaningfulToken(current.getDisplayText()))
                continue;

            Entry entry = new Entry(
                    current.getDisplayText(),
                    wordCategory,
                    sign * distance,
                    current.getProfile().getScoreMap().keySet()
            );

            entries.add(entry);
        }
    }

    private boolean isMeaningfulToken(String token) {
        // Keeps tokens of two or more characters and single digits, so "7" passes while "," or "a"
        // is dropped.
        return token.length() >= 2 || (token.length() == 1 && Character.isDigit(token.charAt(0)));
    }

    public void exportTo(String path) {
        writeCsv(path);
    }

    private void writeCsv(String path) {
        try {
            if (entries.isEmpty())
                return;

            var dir = Path.of(path);

            if (Files.notExists(dir))
                Files.createDirectories(dir);


            // Each export writes a new randomly named file in the directory, one line per entry
            // with no header row; with no entries, neither the file nor the directory is created.
            BufferedWriter writer = Files.newBufferedWriter(dir.resolve(UUID.randomUUID() + ".mtstats.csv"));

            for (var entry : entries) {
                writer.write(entry.toCsvLine());
                writer.newLine();
            }
            writer.close();

        } catch (Exception e) {
            // I/O failures are logged and not rethrown, so callers get no signal that the file is
            // missing.
            log.error("Failed to create file in directory: {}", path, e);
        }
    }
}
