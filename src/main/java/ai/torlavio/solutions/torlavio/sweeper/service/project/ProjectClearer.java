package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.service.archive.HistoryIds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Empties a project folder. A file that cannot be wiped stays where it is and is reported back to
 * the caller.
 */
@Slf4j
@RequiredArgsConstructor
public final class ProjectClearer {

    private final FileWiper wiper;

    /**
     * Empties the directory, leaving {@code keep} itself in place: files are wiped, folders are
     * deleted once emptied.
     *
     * @return the files that could not be wiped
     */
    public List<Path> clearDirectory(Path directory, Path keep) {
        List<Path> failed = new ArrayList<>();
        if (!Files.isDirectory(directory)) {
            return failed;
        }
        List<Path> depthFirst;
        try (Stream<Path> tree = Files.walk(directory)) {
            depthFirst = tree
                    .filter(path -> !path.equals(directory) && !path.equals(keep))
                    // Deepest first, so a folder's contents are gone before the folder is deleted.
                    .sorted((first, second) -> second.getNameCount() - first.getNameCount())
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to clear " + directory, e);
        }
        for (Path path : depthFirst) {
            if (Files.isRegularFile(path)) {
                wipeEntry(path, failed);
            } else {
                // A folder that still holds an unwiped file fails to delete and is left with a
                // warning.
                deleteQuietly(path);
            }
        }
        return failed;
    }

    /** Wipes one file; a file that refuses is added to {@code failed}. A missing file counts as done. */
    public boolean wipeEntry(Path file, List<Path> failed) {
        // A file already gone counts as wiped and is not reported.
        if (!Files.exists(file)) {
            return true;
        }
        try {
            wiper.wipe(file);
            return true;
        } catch (IOException e) {
            log.warn("Failed to remove {} ({}).", HistoryIds.maskEmbeddedIds(file), e.getClass().getSimpleName());
            failed.add(file);
            return false;
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException nonEmptyFolder) {
            log.warn("Left {} in place; something in it could not be removed ({}).",
                    path, nonEmptyFolder.getClass().getSimpleName());
        }
    }
}
