/*
 * Predicts which document types a paged document belongs to by pooling the feature keys of all its
 * pages into one token set and passing it to the globally configured classifier. Each predicted
 * name and probability becomes a Structure, optionally given a folder path from a fixed
 * name-to-path table, and the list is returned sorted from most to least probable. The classifier
 * comes from Settings.INSTANCE, so detection yields nothing until one is set, and failures are
 * logged rather than thrown.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.detection;

import ai.torlavio.solutions.commons.mapper.data.Structure;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;

import com.torlavio.cerbers.scanner.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StructureDetector {

    /**
     * Detects document structures using the configured classifier.
     *
     * @param pageGroups content grouped by page
     * @return list of detected document structures sorted by descending probability
     */
    public List<Structure> detectStructures(List<PageGroup> pageGroups) {
        // This exit returns an immutable empty list, while every other exit returns the mutable
        // ArrayList built below.
        if (pageGroups == null || pageGroups.isEmpty()) {
            log.warn("Document structure detection skipped: pageGroups are null or empty");
            return Collections.emptyList();
        }

        final List<Structure> eventStructures = new ArrayList<>();

        // Read from the environment on every call; only the value true, in any letter case, turns
        // paths on, and any other value or an unset variable leaves every path null.
        final boolean structurePathEnabled = "true".equalsIgnoreCase(System.getenv("STRUCTURE_PATH_ENABLED"));
        try {
            // With no classifier set, the method returns an empty list and logs nothing.
            if (Settings.INSTANCE.getClassifier() != null) {
                // Tokens from all pages are merged into one set, so a feature key found on several
                // pages reaches the classifier only once.
                final Set<String> tokens = new HashSet<>();
                pageGroups.stream()
                        .sorted(Comparator.comparingInt(PageGroup::getPage))
                        .forEach(pageGroup -> tokens.addAll(pageGroup.getFeatures().keySet()));

                final Map<String, Double> detectedStructures = Settings.INSTANCE.getClassifier().predictMultiple(tokens);

                for (Map.Entry<String, Double> eventStructure : detectedStructures.entrySet()) {
                    final Structure structure = new Structure();
                    structure.setDescription(eventStructure.getKey());
                    structure.setProbability(eventStructure.getValue());
                    // When paths are enabled, a name missing from the table gets an empty string
                    // rather than null, so enabled-but-unmapped and disabled give different
                    // values.
                    structure.setPath(structurePathEnabled ? toStructurePath(eventStructure.getKey()) : null);

                    eventStructures.add(structure);
                }

                // List.sort is stable, so structures with equal probability keep the order in
                // which the classifier's map yielded them.
                eventStructures.sort(Comparator.comparingDouble(Structure::getProbability).reversed());

                // An entry logs as, for example, (WYROK, 0.87, ORZECZENIA/WYROK); %.2f follows the
                // default locale, so the decimal separator may be a comma.
                log.info(
                        "Structures: {}",
                        eventStructures.stream()
                                .map(structure -> String.format(
                                        "(%s, %.2f, %s)",
                                        structure.getDescription(),
                                        structure.getProbability(),
                                        structure.getPath()
                                ))
                                .collect(Collectors.joining(", "))
                );
            }
        } catch (Exception ex) {
            // Any exception, including one from the classifier, is swallowed here; structures
            // added before the failure are still returned, unsorted.
            log.error("Document structure detection failed ({}).", ex.getClass().getSimpleName(), ex);
        }

        return eventStructures;
    }

    // Maps a structure name to its folder path; unknown names map to an empty path.
    private String toStructurePath(String structureName) {
        // Example: WYROK maps to ORZECZENIA/WYROK, while top-level names such as PISMA map to
        // themselves; matching is exact and case-sensitive.
        return switch (structureName) {
            case "NAKAZ ZAPŁATY" -> "ORZECZENIA/NAKAZ ZAPŁATY";
            case "NAKAZ ZAPŁATY Z KLAUZULĄ" -> "ORZECZENIA/NAKAZ ZAPŁATY Z KLAUZULĄ";
            case "ODPOWIEDZ NA POZEW" -> "ODPOWIEDZ NA POZEW";
            case "ORZECZENIA" -> "ORZECZENIA";
            case "PISMA" -> "PISMA";
            case "PISMO KOMORNIKA WRAZ Z PROTOKOŁEM" -> "PISMA/PISMO KOMORNIKA WRAZ Z PROTOKOŁEM";
            case "PISMO KURATORA" -> "PISMA/PISMO KURATORA";
            case "POSTANOWIENIE" -> "ORZECZENIA/POSTANOWIENIE";
            case "SPADKI" -> "SPADKI";
            case "WEZWANIA" -> "WEZWANIA";
            case "WEZWANIE DO UISZCZENIA ZALICZKI _ DORĘCZANIE KOMORNICZE" -> "WEZWANIA/WEZWANIE DO UISZCZENIA ZALICZKI _ DORĘCZANIE KOMORNICZE";
            case "WEZWANIE OGÓLNE" -> "WEZWANIA/WEZWANIA OGÓLNE";
            case "WYROK" -> "ORZECZENIA/WYROK";
            case "WYROK Z KLAUZULĄ" -> "ORZECZENIA/WYROK Z KLAUZULĄ";
            case "ZARZĄDZENIE" -> "ZARZĄDZENIE";
            case "ZAWIADOMIENIE" -> "ZAWIADOMIENIE";
            case "ZAWIADOMIENIE KARNE" -> "ZAWIADOMIENIE/ZAWIADOMIENIE KARNE";
            case "ZAWIADOMIENIE O TERMINIE ROZPRAW" -> "ZAWIADOMIENIE/ZAWIADOMIENIE O TERMINIE ROZPRAW";
            case "ZAWIADOMIENIE Z WYDZIAŁU KSIĄG WIECZYSTYCH" -> "ZAWIADOMIENIE/ZAWIADOMIENIE Z WYDZIAŁU KSIĄG WIECZYSTYCH";
            case "ZOBOWIĄZANIA" -> "ZOBOWIĄZANIA";
            default -> "";
        };
    }

}
