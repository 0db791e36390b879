package ai.torlavio.solutions.torlavio.sweeper.service.archive;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectClearer;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SafeFiles;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves history files that still carry a raw document id in their name over
 * to their keyed name, and brings the index entries in line with what the
 * moves did.
 */
final class PlainNameRename {

    @Generated
    private static final Logger LOG = LoggerFactory.getLogger(PlainNameRename.class);

    /** A plain name: a raw 64-hex id. */
    static final Pattern PLAIN_FILE_PATTERN =
            Pattern.compile("([0-9a-f]{64})" + Pattern.quote(".mcs"));
    private static final Pattern PART_FILE_PATTERN =
            Pattern.compile("([0-9a-f]{64})" + Pattern.quote(".mcs.part"));
    /** Suffix of a keyed copy set aside while a newer plain-named save takes its name. */
    private static final String OLDER_SUFFIX = ".older";
    private static final Pattern OLDER_FILE_PATTERN = Pattern.compile("(.+)"
            + Pattern.quote(".mcs" + OLDER_SUFFIX));

    /** Outcome of handling one plain-named file. */
    enum Result {RENAMED, TOOK_THE_NAME, REMOVED, LEFT}

    private final HistoryIds historyIds;
    private final ProjectClearer fileRemover;

    public PlainNameRename(HistoryIds historyIds, ProjectClearer fileRemover) {
        this.historyIds = historyIds;
        this.fileRemover = fileRemover;
    }

    /**
     * Removes leftover plain-named part files and parked older copies, then
     * gives every plain-named file its keyed name. A file that fails is left
     * for the next run.
     *
     * @return the outcome per keyed name
     */
    Map<String, Result> renameHistoryFiles(
            ProjectEntity project, Path historyFolder, List<ArchiveEntry> entries) throws IOException {
        for (var orphan : HistoryFiles.listHistoryFiles(historyFolder, PART_FILE_PATTERN)) {
            removeOlder(project, orphan, historyIds.toKeyedId(HistoryFiles.fileIdOf(orphan, PART_FILE_PATTERN)));
        }
        for (var parked : HistoryFiles.listHistoryFiles(historyFolder, OLDER_FILE_PATTERN)) {
            removeOlder(project, parked, HistoryFiles.fileIdOf(parked, OLDER_FILE_PATTERN));
        }

        var results = new HashMap<String, Result>();

        for (var legacy : HistoryFiles.listHistoryFiles(historyFolder, PLAIN_FILE_PATTERN)) {
            var plainName = HistoryFiles.fileIdOf(legacy, PLAIN_FILE_PATTERN);
            results.put(historyIds.toKeyedId(plainName),
                    renameToKeyedName(project, legacy, plainName, entries));
        }
        return results;
    }

    /**
     * One entry per keyed name, chosen by which of the files behind the
     * name's entries are there.
     */
    List<ArchiveEntry> chooseEntries(Path historyFolder, List<ArchiveEntry> entries) {
        return mapByFileId(entries, group -> List.of(pickEntry(historyFolder, group)));
    }

    /** Rewrites the entries according to the outcome of each name's rename. */
    List<ArchiveEntry> applyResults(List<ArchiveEntry> entries, Map<String, Result> results) {
        return mapByFileId(entries, group -> group.entriesFor(results.get(group.fileId())));
    }

    /**
     * Puts plain-named entries whose file still exists back beside, or in
     * place of, the mended entry with the same keyed name.
     */
    List<ArchiveEntry> restoreEntries(
            Path historyFolder, List<ArchiveEntry> lostEntries, List<ArchiveEntry> mendedEntries) {
        var lost = new HashMap<String, ArchiveEntry>();
        for (var entry : lostEntries) {
            if (HistoryIds.isHexId(entry.fileId()) && Files.exists(fileOf(historyFolder, entry))) {
                lost.put(historyIds.toKeyedId(entry.fileId()), entry);
            }
        }
        if (lost.isEmpty()) {
            return mendedEntries;
        }
        var result = new ArrayList<ArchiveEntry>();
        for (var entry : mendedEntries) {
            var restored = lost.get(entry.fileId());
            if (restored == null) {
                result.add(entry);
            } else if (restored.withFileId(entry.fileId()).equals(entry)) {
                result.add(restored);
            } else {
                result.add(entry);
                result.add(restored);
            }
        }
        return result;
    }

    /** The plain-named file whose keyed name is the given one, if any. */
    Optional<Path> findPlainFile(Path historyFolder, String fileId) {
        try {
            return HistoryFiles.listHistoryFiles(historyFolder, PLAIN_FILE_PATTERN).stream()
                    .filter(file -> historyIds.toKeyedId(
                            HistoryFiles.fileIdOf(file, PLAIN_FILE_PATTERN)).equals(fileId))
                    .findFirst();
        } catch (IOException e) {
            LOG.warn("Could not list the history folder to look for file {} under its old name ({}).",
                    fileId, e.getClass().getSimpleName());
            return Optional.empty();
        }
    }

    /** Removes the file under the old name, if there is one; a failure is logged. */
    void removeIfPresent(ProjectEntity project, Path historyFolder, String oldName, String keyedName) {
        var stale = historyFolder.resolve(oldName + ".mcs");
        if (Files.exists(stale)) {
            tryRemove(project, stale, keyedName);
        }
    }

    private Result renameToKeyedName(
            ProjectEntity project, Path plainFile, String plainName, List<ArchiveEntry> entries) {
        var keyedName = historyIds.toKeyedId(plainName);

        if (ContainerHead.of(plainFile) == ContainerHead.WIPED) {
            return removeOlder(project, plainFile, keyedName);
        }

        var keyedFile = plainFile.resolveSibling(keyedName + ".mcs");
        if (Files.exists(keyedFile)) {
            return resolveNameClash(project, plainFile, plainName, keyedFile, keyedName, entries);
        }

        try {
            move(plainFile, keyedFile);
            return Result.RENAMED;
        } catch (FileAlreadyExistsException e) {
            // the file may have landed between the check above and the move
            return resolveNameClash(project, plainFile, plainName, keyedFile, keyedName, entries);
        } catch (IOException e) {
            LOG.warn("History file {} of project {} could not take its new name ({}); it keeps its old one, still opens, and the next run tries again.",
                    keyedName, project.id(), e.getClass().getSimpleName());
            return Result.LEFT;
        }
    }

    /**
     * A plain-named and a keyed file stand for the same name: the plain one
     * takes the name when it is the newer save, otherwise it is removed.
     */
    private Result resolveNameClash(
            ProjectEntity project, Path plainFile, String plainName,
            Path keyedFile, String keyedName, List<ArchiveEntry> entries) {
        if (!keyedIsNewer(entries, plainName, keyedName, keyedFile)) {
            return removeOlder(project, plainFile, keyedName);
        }
        return moveAsideAndRename(project, plainFile, keyedFile, keyedName);
    }

    /**
     * True when the plain-named save has an entry and the keyed file is wiped,
     * has no entry, or was saved before the plain one.
     */
    private boolean keyedIsNewer(
            List<ArchiveEntry> entries, String plainName, String keyedName, Path keyedFile) {
        var plainSavedAt = savedAtOf(entries, plainName);
        if (plainSavedAt.isEmpty()) return false; // no entry for the plain name

        if (ContainerHead.of(keyedFile) == ContainerHead.WIPED) return true;

        return savedAtOf(entries, keyedName)
                .map(plainSavedAt.get()::isAfter)
                .orElse(true);
    }

    /**
     * Parks the keyed file, moves the plain one to its name and removes the
     * parked copy; when the second move fails, the parked copy is put back.
     */
    private Result moveAsideAndRename(
            ProjectEntity project, Path plainFile, Path keyedFile, String keyedName) {
        var parkedOlder = keyedFile.resolveSibling(keyedFile.getFileName() + OLDER_SUFFIX);
        try {
            move(keyedFile, parkedOlder);
        } catch (IOException e) {
            LOG.warn("History file {} of project {} could not make way for a newer save of the same document ({}); both stay, and the next run tries again.",
                    keyedName, project.id(), e.getClass().getSimpleName());
            return Result.LEFT;
        }

        try {
            move(plainFile, keyedFile);
        } catch (IOException e) {
            LOG.warn("A newer save of history file {} in project {} could not take its name ({}); both stay, and the next run tries again.",
                    keyedName, project.id(), e.getClass().getSimpleName());
            restoreOlder(project, parkedOlder, keyedFile, keyedName);
            return Result.LEFT;
        }
        removeOlder(project, parkedOlder, keyedName);
        return Result.TOOK_THE_NAME;
    }

    /** A failed put-back is only logged; the parked copy stays for the next run. */
    private static void restoreOlder(
            ProjectEntity project, Path parkedOlder, Path keyedFile, String keyedName) {
        try {
            move(parkedOlder, keyedFile);
        } catch (IOException e) {
            LOG.error("The older save of history file {} in project {} could not be put back under its name ({}); the newer still opens, and the next run removes the older.",
                    keyedName, project.id(), e.getClass().getSimpleName());
        }
    }

    private Result removeOlder(ProjectEntity project, Path file, String keyedName) {
        return tryRemove(project, file, keyedName) ? Result.REMOVED : Result.LEFT;
    }

    private boolean tryRemove(ProjectEntity project, Path file, String fileId) {
        if (fileRemover.wipeEntry(file, new ArrayList<>())) {
            return true;
        }
        LOG.warn("An older copy of history file {} in project {} could not be removed; the next run tries again.",
                fileId, project.id());
        return false;
    }

    private static ArchiveEntry pickEntry(Path historyFolder, FileIdGroup group) {
        if (group.plainEntry() == null
                || group.keyedEntry() == null
                || !Files.exists(fileOf(historyFolder, group.plainEntry()))) {
            // only one entry, or the plain entry's file is gone
            return group.chosenEntries().get(0);
        }

        // a save under the keyed name means the keyed entry describes it
        var familyHead = ContainerHead.of(historyFolder.resolve(group.fileId() + ".mcs"));

        return familyHead == ContainerHead.SAVE ? group.keyedEntry() : group.plainEntry();
    }

    private static Path fileOf(Path historyFolder, ArchiveEntry entry) {
        return historyFolder.resolve(entry.fileId() + ".mcs");
    }

    private static Optional<Instant> savedAtOf(List<ArchiveEntry> entries, String fileId) {
        return entries.stream()
                .filter(e -> fileId.equals(e.fileId()))
                .map(ArchiveEntry::savedAt)
                .findFirst();
    }

    /**
     * Groups the entries by keyed name, maps each group, and keeps the
     * entries the mapping returned in their original order.
     */
    private List<ArchiveEntry> mapByFileId(
            List<ArchiveEntry> entries, Function<FileIdGroup, List<ArchiveEntry>> mapping) {
        var groups = new LinkedHashMap<String, FileIdGroup>();
        for (var entry : entries) {
            var keyedId = historyIds.toKeyedId(entry.fileId());
            groups.put(keyedId,
                    groups.getOrDefault(keyedId, new FileIdGroup(keyedId, null, null)).withEntry(entry));
        }

        var mapped = new HashMap<String, List<ArchiveEntry>>();
        groups.forEach((id, group) -> mapped.put(id, mapping.apply(group)));

        var result = new ArrayList<ArchiveEntry>();
        for (var entry : entries) {
            var keyedId = historyIds.toKeyedId(entry.fileId());
            var replacements = mapped.get(keyedId);
            if (replacements.contains(entry)) {
                // a single kept entry takes the keyed name; with two, each keeps its own
                result.add(replacements.size() > 1 ? entry : entry.withFileId(keyedId));
            }
        }
        return result;
    }

    private static void move(Path source, Path target) throws IOException {
        SafeFiles.moveDurably(source, target);
    }

    /** The first plain-named and the first keyed entry met under one keyed name. */
    private record FileIdGroup(String fileId, ArchiveEntry plainEntry, ArchiveEntry keyedEntry) {

        FileIdGroup withEntry(ArchiveEntry entry) {
            if (HistoryIds.isHexId(entry.fileId())) {
                return plainEntry == null ? new FileIdGroup(fileId, entry, keyedEntry) : this;
            }
            return keyedEntry == null ? new FileIdGroup(fileId, plainEntry, entry) : this;
        }

        List<ArchiveEntry> chosenEntries() {
            if (plainEntry == null || keyedEntry == null) {
                return List.of(plainEntry == null ? keyedEntry : plainEntry);
            }
            // the later save wins; on a tie the keyed entry
            return List.of(plainEntry.savedAt().isAfter(keyedEntry.savedAt()) ? plainEntry : keyedEntry);
        }

        /** Entries this name keeps after the rename's outcome; without one, the same as chosenEntries. */
        List<ArchiveEntry> entriesFor(Result result) {
            if (result == null) return chosenEntries();

            return switch (result) {
                case RENAMED, TOOK_THE_NAME -> plainEntry != null ? List.of(plainEntry) : chosenEntries();
                case REMOVED -> keyedEntry != null ? List.of(keyedEntry) : List.of();
                case LEFT -> Stream.of(plainEntry, keyedEntry).filter(Objects::nonNull).toList();
            };
        }
    }
}
