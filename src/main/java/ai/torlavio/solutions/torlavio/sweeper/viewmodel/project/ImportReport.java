package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import java.util.ArrayList;
import java.util.List;

/**
 * What one import of files into a project left out.
 *
 * @param offered          how many files the copy was offered
 * @param notAdded         the names of offered files that were not copied
 * @param unsupportedNames the names refused before the copy for their format
 * @param spaceEnded       the files left out because a folder on their path ends in a space
 */
public record ImportReport(int offered, List<String> notAdded, List<String> unsupportedNames,
                           List<SpaceEndedFile> spaceEnded) {

    /**
     * A file under a folder whose name ends in a space.
     *
     * @param name    the file's name
     * @param segment the folder name that ends in a space
     */
    public record SpaceEndedFile(String name, String segment) {
    }

    public ImportReport {
        // Unmodifiable copies; a null list or a null name throws.
        notAdded = List.copyOf(notAdded);
        unsupportedNames = List.copyOf(unsupportedNames);
        spaceEnded = List.copyOf(spaceEnded);
    }

    /** Whether not one of the offered files got into the project. */
    public boolean nothingAdded() {
        // Only notAdded counts against offered, e.g. 3 offered and 3 not added gives true; with 0
        // offered even an empty list gives true.
        return notAdded.size() >= offered;
    }

    /**
     * A report with nothing left out has nothing to tell and is not published.
     */
    public boolean isRemoved() {
        return notAdded.isEmpty() && unsupportedNames.isEmpty() && spaceEnded.isEmpty();
    }

    /** The names of every file left out, one a line, with why where it is known. */
    public String notAddedNames() {
        // Plain not-added names come first, then unsupported ones, then space-ended ones, each
        // with its reason.
        List<String> lines = new ArrayList<>(notAdded);
        unsupportedNames.forEach(name -> lines.add(name + " (nieobsługiwany format)"));
        spaceEnded.forEach(file -> lines.add(file.name()
                + " (folder „" + file.segment() + "” kończy się spacją)"));
        // With nothing left out, the header comes back alone.
        return "Nie dodano plików:\n" + String.join("\n", lines);
    }
}
