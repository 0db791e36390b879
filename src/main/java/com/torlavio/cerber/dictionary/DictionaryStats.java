/*
 * Logs a summary of a dictionary: how many entries match each score type, its serial number and
 * version, and the sizes of its location, name, abbreviation, alias, important-word and marker
 * collections.
 */
package com.torlavio.cerber.dictionary;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import com.torlavio.cerber.dictionary.DictionaryEntry.ScoreType;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DictionaryStats {
    private DictionaryStats() {
        // Hide implicit constructor
    }

    public static void getStats(WordDictionary dictionary) {
        Objects.requireNonNull(dictionary, "Dictionary is null");

        Map<ScoreType, Integer> stats = new EnumMap<>(ScoreType.class);
        for (ScoreType st : ScoreType.values()) {
            stats.put(st, 0);
        }

        for (DictionaryEntry entry : dictionary.getData()) {
            for (ScoreType type : ScoreType.values()) {
                // checkType also consults the entry's alias for the type, and an entry counts
                // under every type it matches, so the per-type counts can add up to more than the
                // number of entries.
                if (entry.checkType(type)) {
                    stats.replace(type, stats.get(type) + 1);
                }
            }
        }

        log.info("Dictionary SN: " + dictionary.getSerialNumber());
        log.info("Dictionary version: " + dictionary.getVersion());
        log.info("Dictionary contents: ");
        for (ScoreType type : ScoreType.values()) {
            log.info("\t" + type.name() + " -> " + stats.get(type));
        }

        log.info("Location Info size: " + dictionary.getLocationInfo().getLocations().size());
        log.info("Name Info size: " + dictionary.getNameInfo().size());
        log.info("Abbreviations size: " + dictionary.getAbbreviations().size());
        log.info("Aliases size: " + dictionary.getAliasInfo().size());
        log.info("Important words size: " + dictionary.getImportantWords().size());
        int totalMarkersSize = 0;
        for (MarkerType type : MarkerType.values()) {
            // Sums the marker lists of every MarkerType into one total.
            totalMarkersSize += dictionary.getMarkers().getByType(type).size();
        }
        log.info("Total markers size: " + totalMarkersSize);

    }
}
