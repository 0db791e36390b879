package ai.torlavio.solutions.torlavio.sweeper.service.archive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Lists the files of a history folder whose names match a pattern, sorted
 * by path, and reads the id out of such a name.
 */
final class HistoryFiles {

    private HistoryFiles() {
    }

    static List<Path> listHistoryFiles(Path historyFolder, Pattern historyFilePattern) throws IOException {
        // A missing folder, or a path that is a file, lists as empty instead of failing.
        if (!Files.isDirectory(historyFolder)) return List.of();
        // The stream holds an open directory handle and must be closed, hence the try block.
        try (var files = Files.list(historyFolder)) {
            // Sorting by path keeps the order of the listing the same from run to run.
            return files
                    .filter(Files::isRegularFile)
                    .filter(file -> historyFilePattern.matcher(file.getFileName().toString()).matches())
                    .sorted()
                    .toList();
        }
    }

    static String fileIdOf(Path historyFile, Pattern pattern) {
        var fileName = historyFile.getFileName().toString();
        var matcher = pattern.matcher(fileName);
        if (!matcher.matches()) {
            // The name is masked so that a raw id in it stays out of the error text.
            throw new IllegalArgumentException("not a history file name: " + HistoryIds.maskEmbeddedIds(fileName));
        }
        // Every pattern passed in must capture the id as group 1.
        return matcher.group(1);
    }
}
