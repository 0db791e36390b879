package ai.torlavio.solutions.torlavio.sweeper.service.archive;

import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectClearer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Repairs after a save that was cut off: index entries are brought in line
 * with the part files and saved files on disk, and leftover part files are
 * removed.
 */
final class InterruptedSaveRecovery {

    @Generated
    private static final Logger LOG = LoggerFactory.getLogger(InterruptedSaveRecovery.class);

    private static final Pattern PART_PATTERN =
            Pattern.compile("(" + HistoryIds.KEYED_ID_PATTERN + ")"
                    + Pattern.quote(".mcs.part"));
    private static final Pattern ANY_PART_PATTERN =
            Pattern.compile(".+" + Pattern.quote(".part"));
    /** A saved file under its keyed name. */
    private static final Pattern SAVED_PATTERN =
            Pattern.compile("(" + HistoryIds.KEYED_ID_PATTERN + ")"
                    + Pattern.quote(".mcs"));

    private final FileStore archiveStore;
    private final ObjectMapper mapper;
    private final ProjectClearer fileDeleter;
    private final HistoryIds historyIds;

    public InterruptedSaveRecovery(
            FileStore archiveStore, ObjectMapper mapper, ProjectClearer fileDeleter, HistoryIds historyIds) {
        this.archiveStore = archiveStore;
        this.mapper = mapper;
        this.fileDeleter = fileDeleter;
        this.historyIds = historyIds;
    }

    /**
     * When keyed part files are present: mends the entries of their saves,
     * then lists again saved files no entry points at. Returns the given list
     * when nothing changed, else a new one sorted newest first.
     */
    List<ArchiveEntry> reconcileIndex(
            ProjectEntity project, Path historyFolder, List<ArchiveEntry> entries) {
        var parts = listMatching(historyFolder, PART_PATTERN);
        if (parts.isEmpty()) return entries;

        var reconciled = new ArrayList<>(entries);
        var changed = false;

        for (var part : parts) {
            changed |= repairPartEntry(
                    project, historyFolder, HistoryFiles.fileIdOf(part, PART_PATTERN), reconciled);
        }

        for (var file : listMatching(historyFolder, SAVED_PATTERN)) {
            var keyedName = HistoryFiles.fileIdOf(file, SAVED_PATTERN);
            if (reconciled.stream().noneMatch(e -> historyIds.toKeyedId(e.fileId()).equals(keyedName))) {
                changed |= restoreEntry(project, file, keyedName, reconciled);
            }
        }

        if (!changed) return entries;
        reconciled.sort(Comparator.comparing(ArchiveEntry::savedAt).reversed());
        return reconciled;
    }

    /**
     * Brings the entry of a part's name in line with the file under that
     * name: a readable save gives the entry its meta; a missing or wiped
     * file drops the entry unless a plain-named copy still holds it.
     */
    private boolean repairPartEntry(
            ProjectEntity project, Path historyFolder, String partName, List<ArchiveEntry> entries) {
        var partFile = historyFolder.resolve(partName + ".mcs");
        return switch (ContainerHead.of(partFile)) {
            case SAVE -> {
                var restored = readIndexEntry(project, partFile, partName);
                if (restored.isEmpty()) yield false;

                var index = indexOfFileId(entries, partName);
                if (index < 0) yield false;

                if (entries.get(index).equals(restored.get())) yield false;
                entries.set(index, restored.get());
                LOG.info("A save of history file {} in project {} was cut off before its copy landed; the entry describes the copy kept again.",
                        partName, project.id());
                yield true;
            }
            case MISSING, WIPED -> {
                var index = indexOfFileId(entries, partName);
                if (index < 0) yield false;

                if (hasPlainCopy(historyFolder, partName)) {
                    LOG.info("A save of history file {} in project {} was cut off before its copy landed; the copy an earlier version kept under its plain name stays with its entry.",
                            partName, project.id());
                    yield false;
                }

                entries.remove(index);
                LOG.info("A save of history file {} in project {} was cut off before its copy landed, and no earlier copy holds; the entry goes.",
                        partName, project.id());
                yield true;
            }
            default -> false;
        };
    }

    /** A saved file without an entry is listed again, if its meta can be read. */
    private boolean restoreEntry(
            ProjectEntity project, Path fileOnDisk, String keyedName, List<ArchiveEntry> entries) {
        if (ContainerHead.of(fileOnDisk) != ContainerHead.SAVE) return false;

        var restored = readIndexEntry(project, fileOnDisk, keyedName);
        if (restored.isEmpty()) return false;

        entries.add(restored.get());
        LOG.info("History file {} of project {} was dropped to make room for a save that never landed; it is listed again.",
                keyedName, project.id());
        return true;
    }

    /** Removes the part files cut-off saves left, except those kept by isRedundantPart. */
    void cleanupCutOffSaves(ProjectEntity project, Path historyFolder) {
        var deleted = 0;
        var deleteFailedFiles = new ArrayList<Path>();
        for (var file : listMatching(historyFolder, ANY_PART_PATTERN)) {
            if (isRedundantPart(historyFolder, file)) {
                // kept while the file it belongs to cannot be read
                continue;
            }
            deleted += deleteFiles(file, deleteFailedFiles);
        }
        if (deleted > 0 || !deleteFailedFiles.isEmpty()) {
            LOG.info("History of project {}: {} file(s) a cut-off save left were removed, {} could not be and wait for the next run.",
                    project.id(), deleted, deleteFailedFiles.size());
        }
    }

    /** Only logs when part files wait while the index cannot be read. */
    void warnIfIndexMissing(ProjectEntity project, Path historyFolder) {
        if (!listMatching(historyFolder, ANY_PART_PATTERN).isEmpty()) {
            LOG.info("The history index of project {} is missing or could not be read; what a cut-off save left waits for a run that reads one.",
                    project.id());
        }
    }

    /** A keyed part whose file under the same name has an unreadable head. */
    private static boolean isRedundantPart(Path historyFolder, Path part) {
        var matcher = PART_PATTERN.matcher(part.getFileName().toString());
        return matcher.matches()
                && ContainerHead.of(historyFolder.resolve(matcher.group(1) + ".mcs"))
                == ContainerHead.UNREADABLE;
    }

    private int deleteFiles(Path file, List<Path> deleteFailedFiles) {
        return fileDeleter.wipeEntry(file, deleteFailedFiles) ? 1 : 0;
    }

    /**
     * An entry built from the meta stored in the file, under the given name
     * and with the file's size; empty when there is no usable meta or it
     * cannot be read.
     */
    private Optional<ArchiveEntry> readIndexEntry(
            ProjectEntity project, Path partFile, String partName) {
        try (var raw = archiveStore.openInput(partFile);
             var zip = new ZipInputStream(raw)) {
            for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (!"meta.json".equals(entry.getName())) continue;

                var indexed = mapper.readValue(zip.readAllBytes(), DocumentArchiveService.ArchiveIndexEntry.class);
                if (indexed.fileName() == null || indexed.savedAt() == null) break; // a meta that describes nothing is no restore

                return Optional.of(new ArchiveEntry(
                        partName, indexed.fileName(), indexed.toEntry().savedAt(), Files.size(partFile)));
            }
            LOG.warn("History file {} of project {} holds no meta that describes it; its entry stays as it is.", partName, project.id());
        } catch (IOException | DateTimeException | IllegalArgumentException e) {
            LOG.warn("Could not read the meta of history file {} in project {} ({}); its entry stays as it is.",
                    partName, project.id(), e.getClass().getSimpleName());
        }
        return Optional.empty();
    }

    /** Whether the plain-named file for this keyed name holds a save or an unreadable head. */
    private boolean hasPlainCopy(Path historyFolder, String keyedName) {
        for (var file : listMatching(historyFolder, PlainNameRename.PLAIN_FILE_PATTERN)) {
            if (historyIds.toKeyedId(HistoryFiles.fileIdOf(file, PlainNameRename.PLAIN_FILE_PATTERN)).equals(keyedName)) {
                var head = ContainerHead.of(file);
                return head == ContainerHead.SAVE || head == ContainerHead.UNREADABLE;
            }
        }
        return false;
    }

    /** An exact match wins; otherwise the first entry whose keyed name matches. */
    private int indexOfFileId(List<ArchiveEntry> entries, String keyedName) {
        var alternate = -1;
        for (var i = 0; i < entries.size(); i++) {
            var fileId = entries.get(i).fileId();
            if (keyedName.equals(fileId)) return i;

            if (alternate < 0 && historyIds.toKeyedId(fileId).equals(keyedName)) {
                alternate = i;
            }
        }
        return alternate;
    }

    /** A listing failure is logged and read as an empty folder. */
    private static List<Path> listMatching(Path historyFolder, Pattern pattern) {
        try {
            return HistoryFiles.listHistoryFiles(historyFolder, pattern);
        } catch (IOException e) {
            LOG.warn("Could not list the history folder for what a cut-off save left ({}).",
                    e.getClass().getSimpleName());
            return List.of();
        }
    }
}
