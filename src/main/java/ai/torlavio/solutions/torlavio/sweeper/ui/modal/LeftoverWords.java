package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.FilePartNames;
import ai.fenvavio.documents.save.LeftoverEntry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.experimental.UtilityClass;

/**
 * The text behind the question an operator is asked when a save leaves approved values in the copy.
 */
@UtilityClass
public class LeftoverWords {

    public static final String TITLE = "Zatwierdzone wartości zostały w pliku";
    public static final String KEEP_COPY = "Anonimizuj resztę";
    public static final String SKIP_FILE = "Pomiń plik";

    /** Shown once the copy has been found to still hold approved values and the original is to be left alone. */
    public static final String SKIPPED_IN_REVIEW =
            "Kopia nie została zapisana, bo zawierała zatwierdzone wartości w miejscach, których program nie czyta. "
                    + "Plik pozostaje w przeglądzie, a w folderze wyników nic nie powstało.";

    /** How many distinct leftovers the body lists before counting the rest. */
    static final int MOST_LISTED = 8;


    public static String body(final String fileName, final List<LeftoverEntry> leftovers) {
        // A set in insertion order drops repeated value-and-place lines but keeps the order of
        // first appearance.
        final Set<String> lines = new LinkedHashSet<>();
        leftovers.forEach(leftover -> lines.add("„" + leftover.value() + "” — " + FilePartNames.describePart(leftover)));

        final StringBuilder text = new StringBuilder("Kopia pliku ")
                .append(fileName)
                .append(" zawiera zatwierdzone wartości w miejscach, których program nie czyta:");
        // With 11 distinct lines the body lists 8 and then adds "i 3 więcej".
        lines.stream().limit(MOST_LISTED).forEach(line -> text.append('\n').append(line));
        if (lines.size() > MOST_LISTED) {
            text.append("\ni ").append(lines.size() - MOST_LISTED).append(" więcej");
        }
        return text.append("\n\n„").append(KEEP_COPY).append("” zapisze kopię z tymi wartościami. „")
                .append(SKIP_FILE).append("” nie zapisze kopii.")
                .toString();
    }
}
