package ai.torlavio.solutions.torlavio.sweeper.service.archive;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.Persisted;
import ai.torlavio.solutions.torlavio.sweeper.entity.archive.ArchiveEntry;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectFormatStamped;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.ReviewSession;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.ViewState;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.project.CopyStoppedException;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileWiper;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectCleanupService;
import ai.torlavio.solutions.torlavio.sweeper.service.project.ProjectClearer;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SafeFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.project.UnreadableFileQuarantine;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionSerializer;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Saves finished review work as {@code .mcs} containers, lists the history,
 * applies its evict-oldest-first space budget, and erases documents when asked.
 *
 * <p>Only keyed ids leave this service: {@code .mcs} files, {@code index.json}
 * entries, callers. A save is committed by writing the index entry before the
 * container's move-replace.
 *
 * <p>One {@code ReentrantReadWriteLock} serializes writes against reads.
 *
 * <p><strong>Storage layout</strong> ({@code <appDataPath>/archive/}):
 * <pre>
 *   index.json                 — manifest, newest first
 *   &lt;fileId&gt;.mcs      — one saved-work container per document
 *   &lt;fileId&gt;.mcs.part — half-written save, kept out of every listing
 * </pre>
 * Container entries:
 * <ul>
 *   <li>{@code meta.json} — {@link ArchiveIndexEntry}
 *   <li>{@code session.json} — the serialized {@link ReviewSession}
 *   <li>{@code original/<plain name>} — the document exactly as it was sent in
 * </ul>
 */
@Slf4j
public class DocumentArchiveService {

    private static final String ARCHIVE_FOLDER = "archive";
    private static final String INDEX_FILE = "index.json";
    static final String CONTAINER_SUFFIX = ".mcs";
    /** A save's scratch name — kept out of every listing. */
    static final String PART_SUFFIX = ".part";
    static final String META_FILE = "meta.json";
    private static final String SESSION_FILE = "session.json";
    private static final String ORIGINAL_PREFIX = "original/";

    private static final TypeReference<List<ArchiveIndexEntry>> INDEX_TYPE = new TypeReference<>() {
    };

    private final FileStore vault;
    private final ObjectMapper mapper;
    private final ReviewSessionMapper sessionService;
    private final ReviewSessionSerializer sessionSerializer;
    private final BatchLogger batchLogger;
    private final ProjectClearer wiperTracker;
    private final HistoryIds ids;
    private final PlainNameRename renamer;
    private final InterruptedSaveRecovery repairer;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    // Project directories already brought to order. Access goes through
    // ensureLoaded(), which claims each path under the write lock, so a
    // project is only ever scanned once — including under concurrent readers.
    private final Set<Path> openPaths = ConcurrentHashMap.newKeySet();
    // ArchiveIdRenamer.NOOP until setHolder is called.
    private volatile ArchiveIdRenamer holder = ArchiveIdRenamer.NOOP;

    public DocumentArchiveService(FileStore vault,
                                  ObjectMapper mapper,
                                  ReviewSessionMapper sessionService,
                                  ReviewSessionSerializer sessionSerializer,
                                  BatchLogger batchLogger,
                                  FileWiper wiper,
                                  HistoryIds ids) {
        this.vault = Objects.requireNonNull(vault, "vault");
        this.mapper = Objects.requireNonNull(mapper, "mapper");
        this.sessionService = Objects.requireNonNull(sessionService, "sessionService");
        this.sessionSerializer = Objects.requireNonNull(sessionSerializer, "sessionSerializer");
        this.batchLogger = Objects.requireNonNull(batchLogger, "batchLogger");
        this.wiperTracker = new ProjectClearer(Objects.requireNonNull(wiper, "wiper"));
        this.ids = Objects.requireNonNull(ids, "ids");
        this.renamer = new PlainNameRename(ids, wiperTracker);
        this.repairer = new InterruptedSaveRecovery(vault, mapper, wiperTracker, ids);
    }

    /**
     * Sets the {@link ArchiveIdRenamer} that every scan of an opened project
     * hands the id mapping to.
     *
     * @param newHolder the renamer; must not be null
     */
    public void setHolder(ArchiveIdRenamer newHolder) {
        this.holder = Objects.requireNonNull(newHolder, "holder");
    }

    /**
     * Saves a finished review and returns its entry.
     *
     * @param project  the owning project
     * @param original the reviewed file's current location on disk; hashed and
     *                 copied into the container
     * @param doc      the document used to build the review session
     */
    public ArchiveEntry archive(ProjectEntity project, Path original, DocumentEntity doc)
            throws IOException {
        return archiveCancellable(project, original, doc, () -> false);
    }

    /**
     * As {@link #archive}, with a cancellation check polled while the original
     * is read and hashed — those two readings are themselves a full pass over
     * the file, so they must stop too.
     *
     * @param cancelled polled between reads; return true to abort early
     */
    public ArchiveEntry archiveCancellable(ProjectEntity project, Path original, DocumentEntity doc,
                                           java.util.function.BooleanSupplier cancelled) throws IOException {
        // Build the session before touching the directory.
        ReviewSession session = newSession(project, original, doc);
        // The session is built before this call, so building it happens outside the directory
        // lock.
        ensureLoaded(project);
        synchronized (this) {
            return writeContainer(project, original, session, cancelled);
        }
    }

    /**
     * Builds the {@link ReviewSession} a finished review produces. Writes
     * nothing; {@link #archiveSession} stores it.
     */
    public ReviewSession newSession(ProjectEntity project, Path original, DocumentEntity doc) {
        return sessionService.buildReviewSession(project, "", fileNameOf(original), doc, ViewState.initial());
    }

    /** Writes a {@link #newSession session} out as a finished save, under the directory lock. */
    public ArchiveEntry archiveSession(ProjectEntity project, Path original, ReviewSession session)
            throws IOException {
        ensureLoaded(project);
        synchronized (this) {
            return archiveSessionLocked(project, original, session);
        }
    }

    private ArchiveEntry archiveSessionLocked(ProjectEntity project, Path original, ReviewSession session)
            throws IOException {
        return writeContainer(project, original, session, () -> false);
    }

    /** Builds, stores, and indexes one save. */
    private ArchiveEntry writeContainer(ProjectEntity project, Path original, ReviewSession session,
                                        java.util.function.BooleanSupplier cancelled) throws IOException {
        String fileName = fileNameOf(original);
        // The id comes from the content, so saving the same bytes again always yields the same
        // fileId and lands on the same container name.
        byte[] contentHash = digestOf(original, cancelled);
        String fileId = ids.computeHmac(contentHash);
        // The id is known only now — stamp it into the in-memory session for the
        // container.
        session.setFileId(fileId);

        Path container = containerFile(project, fileId);
        Files.createDirectories(archiveDir(project));
        // The size is written as 0 because meta.json goes into the container before the
        // container's own size can be known; the real size goes only into the index entry.
        ArchiveIndexEntry indexEntry = new ArchiveIndexEntry(fileId, fileName, Instant.now().toString(), 0);

        // Build the container completely at the .part sibling first, then move
        // it into place; the old container stays in place until that move.
        Path part = container.resolveSibling(container.getFileName() + PART_SUFFIX);
        try {
            try (OutputStream out = vault.openOutput(part);
                 ZipOutputStream zip = new ZipOutputStream(out)) {
                writeZipEntry(zip, META_FILE, mapper.writeValueAsBytes(indexEntry));
                writeZipEntry(zip, SESSION_FILE, sessionSerializer.serialize(session));
                zip.putNextEntry(new ZipEntry(ORIGINAL_PREFIX + fileName));
                CopyStoppedException.copyFile(original, zip, cancelled);
                zip.closeEntry();
            }

            // Commit point: index first, then the move (see commitContainer).
            ArchiveEntry entry = new ArchiveEntry(fileId, fileName,
                    Instant.parse(indexEntry.savedAt()), Files.size(part));
            commitContainer(project, container, part, entry);

            // This runs only after the commit, so a failed or cancelled save never renames any
            // history files.
            renamer.removeIfPresent(project, archiveDir(project), HexFormat.of().formatHex(contentHash), fileId);
            log.info("Archived {} ({} bytes on disk) in project {}.", fileName, entry.sizeBytes(), project.id());
            return entry;
        } finally {
            // The commit move consumed the part on success; on every other
            // path this takes it down, along with whatever partial write a
            // failed or cancelled stream left behind, so a torn container can
            // never enter any listing.
            discardPart(project, part);
        }
    }

    /** Records the save in the index, then moves the part into place — in that order. */
    private void commitContainer(ProjectEntity project, Path container, Path part,
                                 ArchiveEntry entry) throws IOException {
        List<ArchiveEntry> existing = indexEntries(project);
        List<ArchiveEntry> newList = new ArrayList<>(validEntries(project, existing));
        // One slot per document: re-archiving supersedes the previous copy, so
        // the budget never counts the same document twice.
        newList.removeIf(e -> e.fileId().equals(entry.fileId()));
        // The new entry goes first to keep the index newest-first, which trimToLimits relies on:
        // it evicts from the tail.
        newList.add(0, entry);
        List<ArchiveEntry> evicted = trimToLimits(newList,
                project.config().historyMaxEntries(), project.config().historyMaxBytes());
        List<ArchiveEntry> kept = new ArrayList<>(newList);
        kept.removeAll(evicted);

        // The index is written before the move. If the move then fails, the catch below puts the
        // old index back.
        writeIndex(project, renamer.restoreEntries(archiveDir(project), existing, kept));
        try {
            SafeFiles.moveReplacing(part, container);
        } catch (IOException | RuntimeException e) {
            // The save never shipped: take its index entry back so the index
            // does not promise a file this directory will not hold.
            writeIndexQuietly(project, existing);
            throw e;
        }
        // Evicted files go only once the new container is in place.
        evictEntries(project, evicted);
    }

    private static String fileNameOf(Path original) {
        Path name = original.getFileName();
        if (name == null) {
            throw new IllegalArgumentException("original has no file name: " + original);
        }
        return name.toString();
    }

    private void discardPart(ProjectEntity project, Path part) {
        try {
            Files.deleteIfExists(part);
        } catch (IOException e) {
            log.warn("Could not remove the half-built container {} in project {}.", part, project.id(), e);
        }
    }

    /** All valid archive entries, most recent first. */
    public List<ArchiveEntry> listArchives(ProjectEntity project) {
        ensureLoaded(project);
        return readArchives(project);
    }

    public Optional<ArchiveEntry> findArchive(ProjectEntity project, String fileName) {
        String fileId = ids.toKeyedId(fileName);
        return listArchives(project).stream().filter(e -> e.fileId().equals(fileId)).findFirst();
    }

    /**
     * Tests whether a name is in this project's history, against the ids
     * listed when this method was called.
     */
    public Predicate<String> archivedFilter(ProjectEntity project) {
        Set<String> ids = listArchives(project).stream()
                .map(ArchiveEntry::fileId)
                .collect(Collectors.toSet());
        // The id set is taken once, so later saves or removals are not seen by this predicate. A
        // null name always tests false.
        return name -> name != null && ids.contains(this.ids.toKeyedId(name));
    }

    /** The valid index entries; a pure read that writes nothing back. */
    private synchronized List<ArchiveEntry> readArchives(ProjectEntity project) {
        return validEntries(project, indexEntries(project));
    }

    /**
     * The entries resolved by the renamer, keeping only those whose file still
     * holds a save. A save the directory does not hold stays out of the view.
     */
    private List<ArchiveEntry> validEntries(ProjectEntity project, List<ArchiveEntry> entries) {
        // Entries whose file is missing, wiped or unreadable drop out here, so a listing only ever
        // shows containers that hold a save.
        return renamer.chooseEntries(archiveDir(project), entries).stream()
                .filter(e -> isSaveIntact(project, e))
                .toList();
    }

    private List<ArchiveEntry> indexEntries(ProjectEntity project) {
        return readIndex(project).entries();
    }

    /**
     * A listing read from the directory. {@code fromFile} tells {@link #bringToOrder}
     * whether a readable index file existed. A corrupt index counts as absent.
     */
    private record ArchiveIndexState(List<ArchiveEntry> entries, boolean fromFile) {
        static final ArchiveIndexState EMPTY = new ArchiveIndexState(List.of(), false);
    }

    private synchronized ArchiveIndexState readIndex(ProjectEntity project) {
        byte[] data;
        try {
            data = vault.read(indexFile(project));
        } catch (NoSuchFileException ignored) {
            return ArchiveIndexState.EMPTY;
        } catch (IOException e) {
            // Any read failure other than a missing file is thrown, so a caller cannot mistake an
            // index it could not read for an empty history.
            throw new UncheckedIOException("Failed to read the archive index for project " + project.id(), e);
        }
        try {
            List<ArchiveEntry> entries = mapper.readValue(data, INDEX_TYPE).stream()
                    .map(ArchiveIndexEntry::toEntry).toList();
            return new ArchiveIndexState(entries, true);
        } catch (IOException | DateTimeException | IllegalArgumentException e) {
            log.error("Archive index for project {} is unreadable — setting it aside and starting a fresh one.",
                    project.id(), e);
            // Set the corrupt index aside.
            UnreadableFileQuarantine.quarantine(indexFile(project));
            return ArchiveIndexState.EMPTY;
        }
    }

    /** Restores the saved session of an archived document, if its container holds one. */
    public Optional<ReviewSession> openSession(ProjectEntity project, String fileName) {
        ensureLoaded(project);
        String fileId = ids.toKeyedId(fileName);
        // The read lock keeps clear, remove and prune, which run under the write lock, from
        // deleting the container while it is being read.
        Lock l = lock.readLock();
        l.lock();
        try {
            try (InputStream in = vault.openInput(resolveContainer(project, fileId));
                 ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    if (SESSION_FILE.equals(e.getName())) {
                        return Optional.of(sessionSerializer.deserialize(zip.readAllBytes()));
                    }
                }
                log.warn("Archived document {} has no {} — opening it will start from a clean scan.", fileId, SESSION_FILE);
            }
        } catch (IOException e) {
            log.warn("Could not read the session in archived document {} ({}); it will reopen from a clean scan.",
                    fileId, e.getClass().getSimpleName());
        } finally {
            l.unlock();
        }
        return Optional.empty();
    }

    /** Extracts the archived original into {@code targetDir} under its archived file name. */
    public Path extractOriginal(ProjectEntity project, ArchiveEntry entry, Path targetDir) throws IOException {
        return extractOriginalAs(project, entry, targetDir, entry.fileName());
    }

    /** As {@link #extractOriginal}, writing the original under {@code targetName}. */
    public Path extractOriginalAs(ProjectEntity project, ArchiveEntry entry, Path targetDir, String targetName)
            throws IOException {
        Objects.requireNonNull(targetName, "targetName");
        Path base = targetDir.normalize();
        // An extracted file path must stay inside targetDir (directory-traversal
        // guard).
        Path target = base.resolve(targetName).normalize();
        // Equality with base is also refused; a name such as "." or "" would otherwise resolve to
        // the directory itself.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("name escapes the target directory: " + targetName);
        }
        ensureLoaded(project);
        // entry.fileId() is passed through toKeyedId again, so this relies on toKeyedId leaving an
        // id that is already keyed unchanged.
        String fileId = ids.toKeyedId(entry.fileId());
        Lock l = lock.readLock();
        l.lock();
        try {
            try (InputStream in = vault.openInput(resolveContainer(project, fileId));
                 ZipInputStream zip = new ZipInputStream(in)) {
                ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    if (e.getName().startsWith(ORIGINAL_PREFIX)) {
                        Files.createDirectories(base);
                        // Files.copy without options throws if target already exists, so an
                        // existing file is never overwritten. Only the first original/ entry is
                        // extracted.
                        Files.copy(zip, target);
                        return target;
                    }
                }
            }
        } catch (IOException e) {
            // Redact the exception before it reaches the caller.
            throw HistoryIds.redactIoException(e);
        } finally {
            l.unlock();
        }
        throw new IOException("Archived document " + fileId + " holds no original");
    }

    /** Removes the evicted entries' own files, then reports each eviction. */
    private void evictEntries(ProjectEntity project, List<ArchiveEntry> evicted) {
        List<ArchiveEntry> ordered = new ArrayList<>(evicted);
        // evicted arrives newest-first; eviction runs oldest-first.
        Collections.reverse(ordered);
        for (ArchiveEntry e : ordered) {
            for (Path file : candidateFiles(project, e.fileId())) {
                try {
                    Files.deleteIfExists(file);
                } catch (IOException ex) {
                    // The index no longer references the entry, so the file is
                    // at worst an unreferenced leftover — worth a warning, not
                    // a torn history.
                    log.warn("Could not remove the archived {} while making room.",
                            e.fileName(), HistoryIds.redactIoException(ex));
                }
            }
            reportEvicted(project, e);
        }
    }

    /**
     * Keeps the younger prefix within both caps, returning the evicted tail in
     * the manifest's newest-first order. The newest entry is always kept.
     */
    private static List<ArchiveEntry> trimToLimits(List<ArchiveEntry> entries,
                                                   int maxEntries, long maxBytes) {
        List<ArchiveEntry> evicted = new ArrayList<>();
        long runningBytes = entries.stream().mapToLong(ArchiveEntry::sizeBytes).sum();
        int kept = entries.size();
        // The loop stops at i > 0, so the newest entry survives even when it alone exceeds
        // maxBytes or maxEntries is 0. For example, with sizes [5,4,3], maxBytes 8 and maxEntries
        // 10, the 3 and then the 4 are evicted, leaving 5.
        for (int i = entries.size() - 1; i > 0 && (runningBytes > maxBytes || kept > maxEntries); i--) {
            evicted.add(entries.get(i));
            runningBytes -= entries.get(i).sizeBytes();
            kept--;
        }
        // The evicted entries were collected oldest-first; reversing them restores the manifest's
        // newest-first order, which callers iterate in reverse.
        Collections.reverse(evicted);
        return evicted;
    }

    public List<ArchiveEntry> trimHistory(ProjectEntity project, int maxEntries, long maxBytes) {
        // This computes what would be evicted but deletes nothing and writes nothing.
        return trimToLimits(listArchives(project), maxEntries, maxBytes);
    }

    /**
     * Applies the project's current history limits right now; the same
     * eviction runs after every save.
     */
    public ArchiveListing pruneHistory(ProjectEntity project) {
        ensureLoaded(project);
        return runLocked(() -> {
            List<ArchiveEntry> entries = readArchives(project);
            List<ArchiveEntry> evicted = trimToLimits(entries,
                    project.config().historyMaxEntries(), project.config().historyMaxBytes());
            // Index first: evictions are reported only after selectRemovals
            // has let go of them.
            ArchiveListing result = selectRemovals(project, entries, evicted);
            result.entries().forEach(e -> reportEvicted(project, e));
            return result;
        });
    }

    /**
     * Empties the project's history (distinct from project removal: the project
     * and its documents stay). A full clear is logged to the batch log; when
     * files survive, the documents whose files are all gone are reported
     * removed and dropped from the index.
     *
     * @return the documents whose archives were erased, and the files that
     * survived
     */
    public ArchiveListing clearHistory(ProjectEntity project) {
        ensureLoaded(project);
        return runLocked(() -> {
            List<ArchiveEntry> entries = listOrEmpty(project);
            List<Path> failed = new ArrayList<>();
            // The index is passed as the one file to spare, so the directory is cleared first; the
            // index is wiped only when nothing else failed.
            failed.addAll(wiperTracker.clearDirectory(archiveDir(project), indexFile(project)));
            if (failed.isEmpty()) {
                // Everything else is gone: wipe the index itself too.
                wiperTracker.wipeEntry(indexFile(project), failed);
            }

            // A document counts as cleared only when none of its candidate files still exists, so
            // a partly wiped document stays listed.
            List<ArchiveEntry> cleared = entries.stream()
                    .filter(e -> candidateFiles(project, e.fileId()).stream()
                            .noneMatch(Files::exists))
                    .toList();
            if (failed.isEmpty()) {
                batchLogger.logEvent(project, BatchLogger.Event.CLEANED,
                        "scopes=" + ProjectCleanupService.scopeNames(EnumSet.of(ProjectCleanupService.CleanupScope.HISTORY)));
                log.info("Cleared the history of project {} ({} documents).", project.id(), cleared.size());
            } else {
                log.warn("Could not clear {} file(s) of project {}'s history; they stay.",
                        failed.size(), project.id());
                cleared.forEach(e -> reportRemoved(project, e));
                List<ArchiveEntry> remaining = new ArrayList<>(entries);
                remaining.removeAll(cleared);
                // On a partial clear, the index keeps only the documents whose files survived, so
                // it never names a document that was fully wiped.
                writeIndexQuietly(project, refoldIndex(project, remaining));
            }
            return new ArchiveListing(cleared, failed);
        });
    }

    /**
     * Removes one document from the history. The index loses its entry only
     * once every candidate file of that document is gone.
     *
     * @return the documents erased, and the files that survived
     */
    public ArchiveListing removeArchive(ProjectEntity project, String fileName) {
        ensureLoaded(project);
        String fileId = ids.toKeyedId(fileName);
        return runLocked(() -> {
            List<ArchiveEntry> entries = readArchives(project);

            List<ArchiveEntry> removed = entries.stream()
                    .filter(e -> e.fileId().equals(fileId)).toList();
            ArchiveListing result = selectRemovals(project, entries, removed);
            result.entries().forEach(e -> reportRemoved(project, e));
            return result;
        });
    }

    /** Runs {@code action} under the write lock gating against readers. */
    private <T> T runLocked(Supplier<T> action) {
        Lock l = lock.writeLock();
        l.lock();
        try {
            // The monitor is taken inside the write lock, the same order archive paths take it
            // after ensureLoaded. Taking them in the reverse order could deadlock.
            synchronized (this) {
                return action.get();
            }
        } finally {
            l.unlock();
        }
    }

    /**
     * Wipes each candidate's files with {@link ProjectClearer} and detaches from
     * the index exactly the entries whose files are all gone, oldest first.
     *
     * <p>The index write is best effort: if it fails, the index still names
     * every file.
     */
    private ArchiveListing selectRemovals(ProjectEntity project, List<ArchiveEntry> entries,
                                          List<ArchiveEntry> candidates) {
        List<ArchiveEntry> removed = new ArrayList<>();
        List<Path> failed = new ArrayList<>();
        // Candidates run newest-first, so walking them backwards removes the oldest first.
        for (int i = candidates.size() - 1; i >= 0; i--) {
            boolean gone = true;
            for (Path file : candidateFiles(project, candidates.get(i).fileId())) {
                // Here `&=`, unlike `&&`, still wipes every candidate file after one fails, so
                // every survivor is collected into failed.
                gone &= wiperTracker.wipeEntry(file, failed);
            }
            if (gone) {
                removed.add(candidates.get(i));
            }
        }
        // When nothing was removed, the index is left untouched.
        if (!removed.isEmpty()) {
            List<ArchiveEntry> remaining = new ArrayList<>(entries);
            remaining.removeAll(removed);
            writeIndexQuietly(project, refoldIndex(project, remaining));
        }
        return new ArchiveListing(removed, failed);
    }

    /**
     * The two ways a document leaves the history — eviction under a cap and the
     * user's own removal — are logged as separate events.
     */
    private void reportEvicted(ProjectEntity project, ArchiveEntry entry) {
        log.info("Archive: dropped {} to stay within project {}'s history caps.",
                entry.fileName(), project.id());
        batchLogger.logEvent(project, BatchLogger.Event.HISTORY_EVICTED,
                "file=" + entry.fileName(), "bytes=" + entry.sizeBytes());
    }

    private void reportRemoved(ProjectEntity project, ArchiveEntry entry) {
        log.info("Removed {} from the history of project {}.", entry.fileName(), project.id());
        batchLogger.logEvent(project, BatchLogger.Event.HISTORY_REMOVED, "file=" + entry.fileName());
    }

    /** The manifest entries, or an empty list when the manifest itself is broken. */
    private List<ArchiveEntry> listOrEmpty(ProjectEntity project) {
        try {
            return readArchives(project);
        } catch (UncheckedIOException e) {
            log.warn("Could not read the history index of project {}; clearing the folder regardless.", project.id(), e);
            return List.of();
        }
    }

    /** Writes the index, logging instead of throwing when that fails. */
    private void writeIndexQuietly(ProjectEntity project, List<ArchiveEntry> entries) {
        try {
            writeIndex(project, entries);
        } catch (IOException e) {
            log.warn("Could not rewrite the history index of project {}.", project.id(), e);
        }
    }

    /**
     * Lets the renamer choose the index entries for {@code remaining} against
     * the index as it is now; if the index cannot be read, {@code remaining}
     * is used as it is.
     */
    private List<ArchiveEntry> refoldIndex(ProjectEntity project, List<ArchiveEntry> remaining) {
        try {
            return renamer.restoreEntries(archiveDir(project), indexEntries(project), remaining);
        } catch (UncheckedIOException e) {
            log.warn("Could not read the history index of project {} again; a fold left for the next run may have to keep the older save.",
                    project.id(), e);
            return remaining;
        }
    }

    /**
     * A container counts only while it exists AND still holds a save, which
     * {@link ContainerHead} decides from the bytes themselves.
     */
    private boolean isSaveIntact(ProjectEntity project, ArchiveEntry entry) {
        return ContainerHead.of(resolveContainer(project, entry.fileId())) == ContainerHead.SAVE;
    }

    private void writeIndex(ProjectEntity project, List<ArchiveEntry> entries) throws IOException {
        List<ArchiveIndexEntry> indexEntries = entries.stream().map(ArchiveIndexEntry::of).toList();
        Files.createDirectories(archiveDir(project));
        SafeFiles.writeReplacing(indexFile(project), target -> {
            vault.write(target, mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(indexEntries));
            return true;
        });
    }

    private static void writeZipEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private static Path archiveDir(ProjectEntity project) {
        return Objects.requireNonNull(project, "project").appDataPath().resolve(ARCHIVE_FOLDER);
    }

    public static Path indexFile(ProjectEntity project) {
        return archiveDir(project).resolve(INDEX_FILE);
    }

    private static Path containerFile(ProjectEntity project, String fileId) {
        return archiveDir(project).resolve(fileId + CONTAINER_SUFFIX);
    }

    /**
     * Which file holds the document: the container when it holds a save,
     * otherwise the plain file the renamer finds for it, else the container path.
     */
    private Path resolveContainer(ProjectEntity project, String keyableName) {
        String fileId = ids.toKeyedId(keyableName);
        Path dedicated = containerFile(project, fileId);
        // Only a container that holds a save wins. A wiped or missing container falls through to
        // the plain file, and finally to the container path, whose open then fails.
        if (ContainerHead.of(dedicated) == ContainerHead.SAVE) {
            return dedicated;
        }
        return renamer.findPlainFile(archiveDir(project), fileId).orElse(dedicated);
    }

    /**
     * Every file that may hold this document: its container and, when the
     * renamer finds one, its plain file. Removing a document must remove
     * every one of them.
     */
    private List<Path> candidateFiles(ProjectEntity project, String keyableName) {
        String fileId = ids.toKeyedId(keyableName);
        List<Path> candidates = new ArrayList<>();
        candidates.add(containerFile(project, fileId));
        renamer.findPlainFile(archiveDir(project), fileId).ifPresent(candidates::add);
        return candidates;
    }

    /**
     * Brings a project's history directory to order before its first use.
     * Runs at most once per directory, under the write lock, and is
     * best-effort: {@link #bringToOrder} logs its errors.
     */
    private void ensureLoaded(ProjectEntity project) {
        // The path is made absolute and normalized so that two different spellings of the same
        // directory share one entry.
        Path key = archiveDir(project).toAbsolutePath().normalize();
        // This fast path skips the lock once a directory is loaded; the same check repeated under
        // the lock stops two threads from both scanning.
        if (openPaths.contains(key)) {
            return;
        }
        runLocked(() -> {
            if (openPaths.contains(key)) {
                return null;
            }
            try {
                bringToOrder(project);
            } finally {
                // Even a failed scan counts as done for this directory.
                openPaths.add(key);
            }
            return null;
        });
    }

    /** One pass under the write lock: the renames, then the repairs. */
    private void bringToOrder(ProjectEntity project) {
        long start = System.nanoTime();
        Path archive = archiveDir(project);
        try {
            ArchiveIndexState state = readIndex(project);
            List<ArchiveEntry> entries = state.entries();
            Map<String, PlainNameRename.Result> plan = renamer.renameHistoryFiles(project, archive, entries);
            List<ArchiveEntry> current = renamer.applyResults(entries, plan);

            // Reconciling only makes sense against an index read from file.
            if (state.fromFile()) {
                current = repairer.reconcileIndex(project, archive, current);
            }
            // The index is rewritten only when renames or repairs changed it, so an opened
            // directory in order causes no write.
            if (!current.equals(entries)) {
                writeIndex(project, current);
            }

            // With readers fenced out and the renames settled, let the holder
            // rename the ids it owns.
            holder.renameArchiveIds(project, ids::toKeyedId);

            if (!plan.isEmpty()) {
                long ms = (System.nanoTime() - start) / 1_000_000;
                log.info("History of project {} brought to order in {} ms: {} file(s) renamed, {} older copy(ies) removed, {} left for the next run.",
                        project.id(), ms, countResults(plan, PlainNameRename.Result.RENAMED),
                        countResults(plan, PlainNameRename.Result.TOOK_THE_NAME) + countResults(plan, PlainNameRename.Result.REMOVED),
                        countResults(plan, PlainNameRename.Result.LEFT));
            }
            if (state.fromFile()) {
                repairer.cleanupCutOffSaves(project, archive);
            } else {
                repairer.warnIfIndexMissing(project, archive);
            }
        } catch (IOException | RuntimeException e) {
            log.warn("Could not finish bringing the history files of project {} to order ({}); every document still opens, and the next run tries again.",
                    project.id(), e.getClass().getSimpleName());
        }
    }

    private static long countResults(Map<String, PlainNameRename.Result> plan, PlainNameRename.Result which) {
        return plan.values().stream().filter(which::equals).count();
    }

    private static byte[] digestOf(Path file, java.util.function.BooleanSupplier cancelled) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required to address archived documents", e);
        }
        // This is a full read of the file just to hash it; the copy into the container reads it a
        // second time. Both reads poll cancelled.
        CopyStoppedException.copyFile(file, new DigestOutputStream(OutputStream.nullOutputStream(), digest), cancelled);
        return digest.digest();
    }

    /**
     * JSON manifest entry — the persisted form of {@link ArchiveEntry}.
     */
    @Persisted
    @JsonIgnoreProperties(ignoreUnknown = true)
    record ArchiveIndexEntry(String fileId, String fileName, String savedAt,
                             long sizeBytes) implements ProjectFormatStamped {
        static ArchiveIndexEntry of(ArchiveEntry e) {
            return new ArchiveIndexEntry(e.fileId(), e.fileName(), e.savedAt().toString(), e.sizeBytes());
        }

        ArchiveEntry toEntry() {
            return new ArchiveEntry(fileId, fileName, Instant.parse(savedAt), sizeBytes);
        }
    }
}
