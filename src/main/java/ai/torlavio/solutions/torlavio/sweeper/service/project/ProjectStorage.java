package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.util.FileNames;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * The on-disk folders of a project and every move between them.
 *
 * <p>{@code documentsPath/input}, {@code review} and {@code error} hold the project's files
 * encrypted; {@code output} holds the finished, masked copies in plain form. Under
 * {@code appDataPath}, {@code metadata/in-flight} keeps one marker per file a batch run is
 * working on, {@code metadata/exports} the notes of review exports, and {@code tmp} the
 * decrypted working copies, which are wiped once their reader is done.
 */
@Slf4j
public class ProjectStorage {

    private static final String INPUT_FOLDER = "input";
    private static final String REVIEW_FOLDER = "review";
    private static final String ERROR_FOLDER = "error";
    /** Beside the files of error/: the stored reason of each, encrypted. */
    private static final String REASONS_FOLDER = ".reasons";
    private static final String METADATA_FOLDER = "metadata";
    private static final String MARKERS_FOLDER = "in-flight";
    private static final String EXPORTS_FOLDER = "exports";
    private static final String TMP_FOLDER = "tmp";
    private static final String NOTE_SUFFIX = ".json";
    /**
     * Created by prepare; tmp holds the decrypted working copies.
     */
    private static final List<String> APP_DATA_FOLDERS = List.of("cache", METADATA_FOLDER, TMP_FOLDER, "archive", "logs");

    /**
     * What a review export noted: the record, the name and stamp of its output, and the stamp of
     * the file in review/ it was made from.
     */
    public record ExportRecord(String recordId, String outputName, String outputStamp, String reviewStamp) {
    }

    /** The marker of a file a batch run is working on. */
    private record Marker(String inputStamp, String recordId, String exportName, String exportStamp,
                          boolean closedDuringProcessing) {
    }

    private final EncryptedFileStore store;
    private final EncryptedFiles encryption;
    /**
     * Markers and notes are mapped here and written through the store.
     */
    private final ObjectMapper mapper = new ObjectMapper();

    /** Decrypted copies handed out and not yet wiped, with the id of their project. */
    private final Map<Path, String> copies = new ConcurrentHashMap<>();
    /** Wipes waiting for a reader to finish, by project id. */
    private final Map<String, Set<CompletableFuture<?>>> waitingWipes = new ConcurrentHashMap<>();
    /** Names being imported, by project id; a return to the queue waits for them. */
    private final Map<String, Set<String>> importing = new ConcurrentHashMap<>();

    public ProjectStorage(EncryptedFileStore store, EncryptedFiles encryption) {
        this.store = store;
        this.encryption = encryption;
    }

    // ── Folders ──────────────────────────────────────────────────────────────

    /** Creates the project's document and working folders. */
    public void prepare(ProjectEntity project) {
        try {
            // SCANNING shares input/ with PENDING, so these four states cover every document
            // folder.
            for (BatchState state : List.of(BatchState.PENDING, BatchState.AWAITING_REVIEW, BatchState.DONE,
                    BatchState.ERROR)) {
                Files.createDirectories(folder(project, state));
            }
            for (String name : APP_DATA_FOLDERS) {
                Files.createDirectories(project.appDataPath().resolve(name));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create the folders of project " + project.id(), e);
        }
    }

    public List<Path> listInputFiles(ProjectEntity project) {
        return listWhole(folder(project, BatchState.PENDING));
    }

    public List<Path> listReviewFiles(ProjectEntity project) {
        return listWhole(folder(project, BatchState.AWAITING_REVIEW));
    }

    public List<Path> listOutputFiles(ProjectEntity project) {
        return listWhole(folder(project, BatchState.DONE));
    }

    public List<Path> listErrorFiles(ProjectEntity project) {
        return listWhole(folder(project, BatchState.ERROR));
    }

    /** How many files wait in input/, review/, output/ and error/. */
    public ByteCounters countFiles(ProjectEntity project) {
        // The .part files still being written are not counted.
        return new ByteCounters(listInputFiles(project).size(), listReviewFiles(project).size(),
                listOutputFiles(project).size(), listErrorFiles(project).size());
    }

    /** The file of that name in the folder of the state, when it is there. */
    public Optional<Path> findFile(ProjectEntity project, BatchState state, String name) {
        // A null name finds nothing instead of being resolved.
        if (name == null) {
            return Optional.empty();
        }
        Path path = folder(project, state).resolve(name);
        // Only a regular file counts; a folder of that name is not found.
        return Files.isRegularFile(path) ? Optional.of(path) : Optional.empty();
    }

    public boolean exists(ProjectEntity project, BatchState state, String name) {
        return findFile(project, state, name).isPresent();
    }

    /** The stored reason of a file in error/; empty when none was stored. */
    public Optional<String> read(Path errorFile) {
        Path reason = reasonOf(errorFile);
        if (!Files.isRegularFile(reason)) {
            return Optional.empty();
        }
        try {
            // Decoded as UTF-8, the charset moveToError writes the reason in.
            return Optional.of(new String(store.read(reason), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // An unreadable reason shows as none, so callers do not fail on it.
            log.warn("Could not read the stored reason of {}.", errorFile.getFileName(), e);
            return Optional.empty();
        }
    }

    // ── Moves ────────────────────────────────────────────────────────────────

    /**
     * Imports a file: it is stored encrypted in input/ under a free name, which {@code storedName}
     * is told before the file shows up there.
     */
    public Path moveToHistory(ProjectEntity project, Path source, Consumer<String> storedName) {
        Path input = folder(project, BatchState.PENDING);
        // The name is registered under the same lock that picks it, so moveFilesFrom refuses to
        // run while this import is under way.
        Set<String> names = importing.computeIfAbsent(project.id(), id -> ConcurrentHashMap.newKeySet());
        String name = null;
        try {
            Files.createDirectories(input);
            Path target;
            // Choosing the name and creating its .part under one lock keeps two imports of the
            // same name apart.
            synchronized (this) {
                target = nextFreeName(input, source.getFileName().toString(), this::isFree);
                name = target.getFileName().toString();
                names.add(name);
                Files.createFile(partOf(target));
            }
            // Encrypted into the .part, so input/ never lists a half-written file.
            encryptInto(source, partOf(target), null);
            // The caller learns the name before the file appears under it.
            storedName.accept(name);
            // Renamed into place only once fully written.
            SafeFiles.moveDurably(partOf(target), target);
            return target;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not import " + source.getFileName(), e);
        } finally {
            // After a successful move the .part is already gone; this covers failures. The name is
            // released either way, even if forgetFile released it first.
            if (name != null) {
                deleteQuietly(input.resolve(name + SafeFiles.PART_SUFFIX));
                names.remove(name);
            }
        }
    }

    /** Moves a file of input/ into review/ under a free name, told to {@code reviewName} first. */
    public Path moveToReview(ProjectEntity project, Path inputFile, Consumer<String> reviewName) {
        // The file keeps its input/ name unless review/ has it already; then it becomes name
        // (2).ext, name (3).ext and so on.
        return moveInto(project, BatchState.AWAITING_REVIEW, inputFile, inputFile.getFileName().toString(), reviewName);
    }

    /** Stores a plaintext copy encrypted in review/ under a free name based on {@code name}. */
    public Path copyToReview(ProjectEntity project, Path plaintext, String name, Consumer<String> reviewName) {
        Path review = folder(project, BatchState.AWAITING_REVIEW);
        try {
            Files.createDirectories(review);
            // The claimed .part reserves the name; the inner finally removes it whatever happens.
            Path target = claimFreeName(review, name);
            try {
                // Writes into the claimed .part; the plaintext source is left as it was.
                encryptInto(plaintext, partOf(target), null);
                reviewName.accept(target.getFileName().toString());
                SafeFiles.moveDurably(partOf(target), target);
                return target;
            } finally {
                deleteQuietly(partOf(target));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not put " + name + " into review/", e);
        }
    }

    /**
     * Moves a file into error/ under a free name, told to {@code errorName} first, and stores
     * the reason beside it.
     */
    public Path moveToError(ProjectEntity project, Path file, String reason, Consumer<String> errorName) {
        // The reason is written in the told step, before the move, so a file showing in error/
        // already has its reason beside it.
        return moveInto(project, BatchState.ERROR, file, file.getFileName().toString(), name -> {
            try {
                Path reasonFile = reasonOf(folder(project, BatchState.ERROR).resolve(name));
                Files.createDirectories(reasonFile.getParent());
                // A null reason still writes a reason file.
                store.write(reasonFile, (reason == null ? "" : reason).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Unchecked, so it leaves moveInto before the move: the file stays where it was
                // and errorName is not told.
                throw new UncheckedIOException("Could not store the reason of " + name, e);
            }
            errorName.accept(name);
        });
    }

    /**
     * Moves a file back to input/ under a free name based on {@code wantedName}, told to
     * {@code queuedName} first; empty when the file is gone.
     */
    public Optional<Path> moveFileIn(ProjectEntity project, Path source, String wantedName, Consumer<String> queuedName) {
        // Nothing is told when the source is null or gone.
        if (source == null || !Files.isRegularFile(source)) {
            return Optional.empty();
        }
        return Optional.of(moveInto(project, BatchState.PENDING, source, wantedName, queuedName));
    }

    /**
     * Moves the named files of a folder back to input/. {@code moved} is told each original name
     * with its name in input/ before any file moves. Empty, with nothing moved, while files are
     * being imported into the project; otherwise the new path of each file that moved.
     */
    public Optional<Map<String, Path>> moveFilesFrom(ProjectEntity project, BatchState state, List<String> names,
                                                     Consumer<Map<String, String>> moved) {
        // Callers get empty and must try again later; nothing is told or moved then.
        Set<String> running = importing.getOrDefault(project.id(), Set.of());
        if (!running.isEmpty()) {
            return Optional.empty();
        }
        Path input = folder(project, BatchState.PENDING);
        Map<String, Path> sources = new LinkedHashMap<>();
        Map<String, String> queued = new LinkedHashMap<>();
        try {
            Files.createDirectories(input);
            // Names are chosen under the same lock as imports; the queued check keeps two files of
            // this call off one target.
            synchronized (this) {
                for (String name : names) {
                    Optional<Path> source = findFile(project, state, name);
                    // A name not found in the folder is left out of both maps.
                    if (source.isEmpty()) {
                        continue;
                    }
                    // With a.txt already in input/, returning a.txt gives a (2).txt.
                    Path target = nextFreeName(input, name, path -> isFree(path) && !queued.containsValue(
                            path.getFileName().toString()));
                    sources.put(name, source.get());
                    queued.put(name, target.getFileName().toString());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The whole mapping is told before the first move, so every new name is known in advance.
        moved.accept(queued);
        Map<String, Path> result = new LinkedHashMap<>();
        sources.forEach((name, source) -> {
            Path target = input.resolve(queued.get(name));
            try {
                SafeFiles.moveDurably(source, target);
                result.put(name, target);
            } catch (IOException e) {
                log.warn("Could not move {} of project {} back to input/.", name, project.id(), e);
            }
        });
        return Optional.of(result);
    }

    /**
     * Stores a plaintext original encrypted in review/ under exactly {@code name}, feeding its
     * bytes to {@code digest}. {@code placed} runs before the file shows up; when it answers
     * false nothing is placed. Empty when the name is taken in review/.
     */
    public Optional<Path> placeInReview(ProjectEntity project, Path original, String name, BooleanSupplier placed,
                                        MessageDigest digest) {
        Path target = folder(project, BatchState.AWAITING_REVIEW).resolve(name);
        try {
            Files.createDirectories(target.getParent());
            synchronized (this) {
                // No other name is tried: a taken name returns empty.
                if (!isFree(target)) {
                    return Optional.empty();
                }
                Files.createFile(partOf(target));
            }
            try {
                // The digest sees the plaintext as it is read.
                encryptInto(original, partOf(target), digest);
                // placed runs after the bytes are written and before the rename; false throws, so
                // the .part is removed and nothing shows in review/.
                if (!placed.getAsBoolean()) {
                    throw new IllegalStateException("The file index did not take " + name + " back into review/");
                }
                SafeFiles.moveDurably(partOf(target), target);
                return Optional.of(target);
            } finally {
                deleteQuietly(partOf(target));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not put " + name + " back into review/", e);
        }
    }

    /** Lets a name be taken as one returned to the queue rather than a file being imported. */
    public void forgetFile(ProjectEntity project, String name) {
        // Once removed, the name no longer blocks moveFilesFrom; an unknown project or name does
        // nothing.
        Optional.ofNullable(importing.get(project.id())).ifPresent(names -> names.remove(name));
    }

    /**
     * Deletes the named file of the state's folder, with its stored reason in error/.
     *
     * @return false when there was no such file
     */
    public boolean deleteFile(ProjectEntity project, BatchState state, String name) {
        Optional<Path> file = findFile(project, state, name);
        if (file.isEmpty()) {
            return false;
        }
        try {
            // The file goes before its reason; a failure here leaves both in place.
            Files.delete(file.get());
            if (state == BatchState.ERROR) {
                Files.deleteIfExists(reasonOf(file.get()));
            }
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException("Could not delete " + name + " of project " + project.id(), e);
        }
    }

    /**
     * Takes a finished file out of output/.
     *
     * @return whether it is gone; false when it stays because it could not be deleted
     */
    public boolean removeOutput(ProjectEntity project, String outputName) {
        try {
            // A missing file counts as gone, since the false of deleteFile is not checked.
            deleteFile(project, BatchState.DONE, outputName);
            return true;
        } catch (RuntimeException e) {
            log.warn("Could not take {} back out of output/ of project {}.", outputName, project.id(), e);
            return false;
        }
    }

    /** Removes the {@code .part} files an interrupted export left in output/. */
    public void discardHalfWrittenOutputs(ProjectEntity project) {
        discardPartFiles(project, BatchState.DONE);
    }

    /** Removes the {@code .part} files an interrupted import or move left in input/. */
    public void purgeInputCopies(ProjectEntity project) {
        discardPartFiles(project, BatchState.PENDING);
    }

    /** Removes the {@code .part} files an interrupted move or return to review left in review/. */
    public void purgeReviewCopies(ProjectEntity project) {
        discardPartFiles(project, BatchState.AWAITING_REVIEW);
    }

    private void discardPartFiles(ProjectEntity project, BatchState state) {
        // Uses list rather than listWhole, since the .part files are the ones wanted.
        list(folder(project, state)).stream()
                .filter(path -> path.getFileName().toString().endsWith(SafeFiles.PART_SUFFIX))
                .forEach(ProjectStorage::deleteQuietly);
    }

    // ── In-flight markers ────────────────────────────────────────────────────

    /**
     * Notes that a run works on the input file; the input stamp it noted is returned, empty when
     * the file's stamp cannot be read.
     */
    public Optional<String> openInFlightMarker(ProjectEntity project, String fileName, String recordId) {
        // A missing input file gives a null stamp; the marker is written anyway and replaces any
        // earlier one.
        String stamp = findFile(project, BatchState.PENDING, fileName).map(InputFileStamp::stampOf).orElse(null);
        writeMarker(project, fileName, new Marker(stamp, recordId, null, null, false));
        return Optional.ofNullable(stamp);
    }

    /** Removes the marker of a file the run is done with. */
    public void closeInFlightMarker(ProjectEntity project, String fileName) {
        if (!closeMarkerKeepingExport(project, fileName)) {
            log.warn("The marker of {} in project {} stays until the next start.", fileName, project.id());
        }
    }

    /**
     * Removes the marker of a file whose export is kept.
     *
     * @return false when the marker stays
     */
    public boolean closeMarkerKeepingExport(ProjectEntity project, String fileName) {
        try {
            // A missing marker counts as removed.
            Files.deleteIfExists(markerOf(project, fileName));
            return true;
        } catch (IOException e) {
            log.warn("Could not remove the marker of {} in project {}.", fileName, project.id(), e);
            return false;
        }
    }

    /** Notes that the application closed while the file was worked on, so it is run again. */
    public void leaveForNextRun(ProjectEntity project, String fileName) {
        try {
            // The other fields are kept; without a marker, one is made with only the flag set.
            updateMarker(project, fileName, marker -> new Marker(marker.inputStamp(), marker.recordId(),
                    marker.exportName(), marker.exportStamp(), true));
        } catch (UncheckedIOException e) {
            log.warn("Could not note that {} in project {} is left for the next run.", fileName, project.id(), e);
        }
    }

    public boolean closedDuringProcessing(ProjectEntity project, String fileName) {
        // False without a marker or with one that cannot be read.
        return readMarker(project, fileName).map(Marker::closedDuringProcessing).orElse(false);
    }

    /** The names of the files that have a marker. */
    public List<String> listInFlightMarkers(ProjectEntity project) {
        return listNotes(project.appDataPath().resolve(METADATA_FOLDER).resolve(MARKERS_FOLDER));
    }

    public Optional<String> readMarkerStamp(ProjectEntity project, String fileName) {
        return readMarker(project, fileName).map(Marker::inputStamp);
    }

    public Optional<String> readMarkerFileId(ProjectEntity project, String fileName) {
        return readMarker(project, fileName).map(Marker::recordId);
    }

    public Optional<String> exportNameMarker(ProjectEntity project, String fileName) {
        return readMarker(project, fileName).map(Marker::exportName);
    }

    public Optional<String> exportStampMarker(ProjectEntity project, String fileName) {
        return readMarker(project, fileName).map(Marker::exportStamp);
    }

    /**
     * Notes on the file's marker the name its output is published under and the stamp of the
     * written output, which the published file keeps.
     */
    public void markExport(ProjectEntity project, String fileName, String outputName, Path exported) {
        // Stamped now from the written file, so the published file can be matched against this
        // marker.
        String stamp = InputFileStamp.stampOf(exported);
        // The input stamp, record id and closed flag are kept as they were.
        updateMarker(project, fileName, marker -> new Marker(marker.inputStamp(), marker.recordId(),
                outputName, stamp, marker.closedDuringProcessing()));
    }

    /** Points the file's marker at the output its export landed on instead of the name noted. */
    public void moveExportMarker(ProjectEntity project, String fileName, Path output) {
        markExport(project, fileName, output.getFileName().toString(), output);
    }

    /** The current stamp of a file of input/. */
    public Optional<String> readInputStamp(ProjectEntity project, String fileName) {
        return findFile(project, BatchState.PENDING, fileName).map(InputFileStamp::stampOf);
    }

    // ── Review export notes ──────────────────────────────────────────────────

    /** Notes the export of a review file, so an interrupted export can be settled later. */
    public void writeExportNote(ProjectEntity project, String reviewName, String recordId, String outputName,
                                Path output) {
        Path note = exportNoteOf(project, reviewName);
        try {
            Files.createDirectories(note.getParent());
            // Taken when the note is written; null when the file is no longer in review/.
            String reviewStamp = findFile(project, BatchState.AWAITING_REVIEW, reviewName)
                    .map(InputFileStamp::stampOf).orElse(null);
            store.write(note, mapper.writeValueAsBytes(
                    new ExportRecord(recordId, outputName, InputFileStamp.stampOf(output), reviewStamp)));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not note the export of " + reviewName, e);
        }
    }

    /** The review files with an export note. */
    public List<String> reviewExportNames(ProjectEntity project) {
        return listNotes(project.appDataPath().resolve(METADATA_FOLDER).resolve(EXPORTS_FOLDER));
    }

    public Optional<ExportRecord> findExportRecord(ProjectEntity project, String reviewName) {
        Path note = exportNoteOf(project, reviewName);
        if (!Files.isRegularFile(note)) {
            return Optional.empty();
        }
        try {
            return Optional.of(mapper.readValue(store.read(note), ExportRecord.class));
        } catch (IOException e) {
            log.warn("The export note of {} in project {} cannot be read.", reviewName, project.id(), e);
            return Optional.empty();
        }
    }

    public void clearExportNote(ProjectEntity project, String reviewName) {
        try {
            Files.deleteIfExists(exportNoteOf(project, reviewName));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not clear the export note of " + reviewName, e);
        }
    }

    // ── Decrypted working copies ─────────────────────────────────────────────

    /** A new, empty folder for plaintext working copies of the project. */
    public Path newCopyDirectory(ProjectEntity project) throws IOException {
        // A random folder name keeps copies of the same file apart.
        Path dir = project.appDataPath().resolve(TMP_FOLDER).resolve(UUID.randomUUID().toString());
        Files.createDirectories(dir);
        // Registered so wipe, wipeAllCopies and outstandingCopies can find it.
        copies.put(dir, project.id());
        return dir;
    }

    /**
     * Decrypts a stored file into a new working folder, with the hash of its plaintext.
     *
     * @throws CopyStoppedException when {@code stop} asked to stop
     */
    public HashedCopy decryptCopy(ProjectEntity project, Path encrypted, BooleanSupplier stop) throws IOException {
        Path dir = newCopyDirectory(project);
        // The copy keeps the stored file's name inside its own folder.
        Path copy = dir.resolve(encrypted.getFileName().toString());
        MessageDigest digest = newDigest();
        try {
            store.moveVerifiedInterruptible(encrypted, copy, digest, stop);
        } catch (IOException | RuntimeException e) {
            wipe(dir);
            throw e;
        }
        // The hash is of the plaintext, as 64 hex characters for SHA-256.
        return new HashedCopy(copy, HexFormat.of().formatHex(digest.digest()));
    }

    /** Decrypts the named file of review/ into a working copy. */
    public HashedCopy decryptForReview(ProjectEntity project, String reviewName) throws IOException {
        Path file = findFile(project, BatchState.AWAITING_REVIEW, reviewName)
                .orElseThrow(() -> new NoSuchFileException(reviewName));
        // A review copy runs to the end; nothing asks it to stop.
        return decryptCopy(project, file, () -> false);
    }

    /** Wipes a working copy, or the working folder it lies in; null does nothing. */
    public void wipe(Path copy) {
        if (copy == null) {
            return;
        }
        // A path inside a handed-out folder wipes that whole folder; an unregistered path is wiped
        // on its own.
        Path root = copies.keySet().stream().filter(copy::startsWith).findFirst().orElse(copy);
        try {
            wipeTree(root);
            // Removed from the map only after a full wipe, so a failed one is tried again by
            // wipeAllCopies.
            copies.remove(root);
        } catch (IOException e) {
            log.warn("Could not wipe the working copy {}; it is wiped at the next start.", root.getFileName(), e);
        }
    }

    /** Wipes the copy once its reader is done with it. */
    public void wipeWhenDone(Path copy, CompletableFuture<?> readerDone) {
        if (copy == null) {
            return;
        }
        String projectId = copies.entrySet().stream().filter(entry -> copy.startsWith(entry.getKey()))
                .map(Map.Entry::getValue).findFirst().orElse("");
        Set<CompletableFuture<?>> waiting = waitingWipes.computeIfAbsent(projectId,
                id -> ConcurrentHashMap.newKeySet());
        // handle runs on success and failure alike, so the copy is wiped either way.
        CompletableFuture<?> wiped = readerDone.handle((done, failure) -> {
            wipe(copy);
            return null;
        });
        // Added before the removal is set up: a wipe already done is then removed at once rather
        // than left in the set.
        waiting.add(wiped);
        wiped.whenComplete((done, failure) -> waiting.remove(wiped));
    }

    public void wipeCopies(Collection<Path> copiesToWipe) {
        copiesToWipe.forEach(this::wipe);
    }

    /** Wipes every copy still handed out; run when the process comes down. */
    public void wipeAllCopies() {
        // A copy of the keys, since wipe removes entries from the map while this runs.
        wipeCopies(List.copyOf(copies.keySet()));
    }

    /** The working copies of the project not yet wiped. */
    public Collection<Path> outstandingCopies(String projectId) {
        return copies.entrySet().stream().filter(entry -> entry.getValue().equals(projectId))
                .map(Map.Entry::getKey).toList();
    }

    /** Done once the wipes waiting on readers of the project's copies are done. */
    public CompletableFuture<Void> pendingWipes(String projectId) {
        // Only the wipes waiting now are awaited; with none, the future is already done.
        return CompletableFuture.allOf(waitingWipes.getOrDefault(projectId, Set.of())
                .toArray(CompletableFuture[]::new));
    }

    /** Wipes every working copy a previous run left under the project's tmp folder. */
    public void purgeTmpTree(ProjectEntity project) {
        Path tmp = project.appDataPath().resolve(TMP_FOLDER);
        // Without a tmp folder there is nothing to wipe.
        try (Stream<Path> entries = Files.exists(tmp) ? Files.list(tmp) : Stream.empty()) {
            // Collected first, so the listing is not read while its entries are deleted.
            for (Path entry : entries.toList()) {
                wipeTree(entry);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not wipe the working copies of project " + project.id(), e);
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * The first free path in {@code dir} for {@code name}: the name itself, then
     * {@code name (2).ext}, {@code name (3).ext} and so on.
     */
    public static Path nextFreeName(Path dir, String name, Predicate<Path> free) {
        Path candidate = dir.resolve(name);
        String extension = FileNames.extension(name);
        // The extension's dot is cut with it: for report.pdf, with extension pdf, the base is
        // report.
        String base = extension.isEmpty() ? name : name.substring(0, name.length() - extension.length() - 1);
        // Starts at 2, so the first other name is report (2).pdf; the loop ends only when free
        // says yes.
        for (int n = 2; !free.test(candidate); n++) {
            candidate = dir.resolve(base + " (" + n + ")" + (extension.isEmpty() ? "" : "." + extension));
        }
        return candidate;
    }

    /** A fresh SHA-256 digest, the hash the project's copies are compared by. */
    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    private Path moveInto(ProjectEntity project, BatchState state, Path source, String name, Consumer<String> told) {
        Path dir = folder(project, state);
        try {
            Files.createDirectories(dir);
            // The claimed .part reserves the name until the move; the finally removes it whatever
            // happens.
            Path target = claimFreeName(dir, name);
            try {
                // Told before the move, so a told step that throws leaves the file where it was.
                told.accept(target.getFileName().toString());
                SafeFiles.moveDurably(source, target);
                return target;
            } finally {
                deleteQuietly(partOf(target));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Could not move " + source.getFileName() + " of project " + project.id(), e);
        }
    }

    /** Takes a free name by creating its {@code .part} file, which the caller removes. */
    private synchronized Path claimFreeName(Path dir, String name) throws IOException {
        // Synchronized with the other name choices, so two callers never claim the same target.
        Path target = nextFreeName(dir, name, this::isFree);
        Files.createFile(partOf(target));
        return target;
    }

    private boolean isFree(Path path) {
        // A name is taken by its file or by its .part, so a name still being written is not handed
        // out again.
        return !Files.exists(path) && !Files.exists(partOf(path));
    }

    private void encryptInto(Path plaintext, Path target, MessageDigest digest) throws IOException {
        // With a digest the plaintext is hashed as it is read; without one it is copied as is.
        try (InputStream plain = Files.newInputStream(plaintext);
             InputStream in = digest == null ? plain : new DigestInputStream(plain, digest);
             OutputStream out = store.openOutput(target)) {
            in.transferTo(out);
        }
    }

    private static Path folder(ProjectEntity project, BatchState state) {
        String name = switch (state) {
            // Files being scanned stay in input/.
            case PENDING, SCANNING -> INPUT_FOLDER;
            case AWAITING_REVIEW -> REVIEW_FOLDER;
            case DONE -> ProjectEntity.OUTPUT_FOLDER;
            case ERROR -> ERROR_FOLDER;
        };
        return project.documentsPath().resolve(name);
    }

    private static List<Path> list(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> entries = Files.list(dir)) {
            // Sorted by name for a stable order; system files are left out.
            return entries.filter(Files::isRegularFile)
                    .filter(path -> !SystemFileFilter.isIgnored(path))
                    .sorted(Comparator.comparing(Path::getFileName))
                    .toList();
        } catch (IOException e) {
            throw new UncheckedIOException("Could not list " + dir.getFileName(), e);
        }
    }

    /** The files of a folder, without the {@code .part} files still being written. */
    private static List<Path> listWhole(Path dir) {
        return list(dir).stream()
                .filter(path -> !path.getFileName().toString().endsWith(SafeFiles.PART_SUFFIX)).toList();
    }

    private static List<String> listNotes(Path dir) {
        List<String> names = new ArrayList<>();
        for (Path note : list(dir)) {
            String name = note.getFileName().toString();
            // Only .json files count; the suffix is cut to give the name of the file the note is
            // for.
            if (name.endsWith(NOTE_SUFFIX)) {
                names.add(name.substring(0, name.length() - NOTE_SUFFIX.length()));
            }
        }
        return names;
    }

    private static Path reasonOf(Path errorFile) {
        // The reason of error/a.txt is error/.reasons/a.txt.
        return errorFile.resolveSibling(REASONS_FOLDER).resolve(errorFile.getFileName().toString());
    }

    private static Path markerOf(ProjectEntity project, String fileName) {
        // The marker of a.txt is metadata/in-flight/a.txt.json under appDataPath.
        return project.appDataPath().resolve(METADATA_FOLDER).resolve(MARKERS_FOLDER).resolve(fileName + NOTE_SUFFIX);
    }

    private static Path exportNoteOf(ProjectEntity project, String reviewName) {
        return project.appDataPath().resolve(METADATA_FOLDER).resolve(EXPORTS_FOLDER).resolve(reviewName + NOTE_SUFFIX);
    }

    private static Path partOf(Path path) {
        return path.resolveSibling(path.getFileName() + SafeFiles.PART_SUFFIX);
    }

    private Optional<Marker> readMarker(ProjectEntity project, String fileName) {
        Path marker = markerOf(project, fileName);
        if (!Files.isRegularFile(marker)) {
            return Optional.empty();
        }
        try {
            return Optional.of(mapper.readValue(store.read(marker), Marker.class));
        } catch (IOException e) {
            log.warn("The marker of {} in project {} cannot be read.", fileName, project.id(), e);
            return Optional.empty();
        }
    }

    private void writeMarker(ProjectEntity project, String fileName, Marker marker) {
        Path path = markerOf(project, fileName);
        try {
            Files.createDirectories(path.getParent());
            store.write(path, mapper.writeValueAsBytes(marker));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write the marker of " + fileName, e);
        }
    }

    /**
     * Synchronized, so two updates read and write in turn and neither loses the other's fields.
     */
    private synchronized void updateMarker(ProjectEntity project, String fileName, UnaryOperator<Marker> change) {
        // Without a readable marker, the change applies to one with every field empty.
        Marker marker = readMarker(project, fileName).orElse(new Marker(null, null, null, null, false));
        writeMarker(project, fileName, change.apply(marker));
    }

    /** Overwrites every file under the path with zeros and deletes the tree. */
    private void wipeTree(Path root) throws IOException {
        if (!Files.exists(root)) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order puts files before the folders holding them, so each folder is empty
            // when deleted.
            paths = walk.sorted(Comparator.reverseOrder()).toList();
        }
        for (Path path : paths) {
            if (Files.isRegularFile(path)) {
                // Only regular files go through secureDelete; folders are just deleted.
                encryption.secureDelete(path);
            } else {
                Files.deleteIfExists(path);
            }
        }
    }

    private static void deleteQuietly(Path path) {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            // Only logged: it runs from finally blocks and in cleanup where the outcome is already
            // decided.
            log.warn("Could not remove {}.", path.getFileName(), e);
        }
    }
}
