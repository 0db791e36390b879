package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.ReviewSession;
import ai.torlavio.solutions.torlavio.sweeper.entity.session.ViewState;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFileIntegrityException;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.SafeFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionSerializer;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Persists a document's scan as an encrypted JSON file beside the {@code appData} metadata, so a document
 * stays scanned across restarts: reopening a file reads the stored document instead of running OCR again.
 *
 * <p>A scan that cannot be persisted or read is only logged; the document is then scanned again.
 */
@Slf4j
@RequiredArgsConstructor
public class ReviewScanStore {

    private static final String METADATA_DIR = "metadata";
    private static final String REVIEW_SCANS_DIR = "review-scans";
    private static final String JSON_SUFFIX = ".json";
    private static final String PART_SUFFIX = ".part";
    /**
     * Names whose ".json" form is longer than this are stored under their hash.
     */
    private static final int MAX_FILE_NAME_LENGTH = 255;

    private final FileStore encryptedFiles;
    private final ReviewSessionMapper sessionFactory;
    private final ReviewSessionSerializer sessionCodec;

    /** Persists the scan of {@code fileName} under the given identity; returns whether it was written. */
    public boolean persist(
            ProjectEntity project,
            ScanIdentity identity,
            String fileName,
            DocumentEntity document) {

        try {
            var session = sessionFactory.buildReviewSession(project, identity.recordId(), fileName, document, ViewState.initial());
            session.setRecordId(identity.recordId());
            // A null hash leaves the session's hash as the builder set it.
            if (identity.contentHash() != null) {
                session.setContentHash(identity.contentHash());
            }
            var target = scanPath(project, fileName);
            var bytes = sessionCodec.serialize(session);
            // createDirectories also succeeds when the directory already exists.
            Files.createDirectories(target.getParent());
            // The write and every delete of one path must never overlap.
            withPathLock(target, () -> writeAtomically(target, bytes));
            log.info("Persisted review scan for {} (project {}) — it reopens without re-scanning.", fileName, project.id());
            return true;
        } catch (IOException | RuntimeException failure) {
            log.warn("Failed to persist the review scan for {} (project {}).", fileName, project.id(), failure);
            return false;
        }
    }

    /** Whether this project already carries a persisted scan for {@code fileName}. */
    public boolean hasPersistedScan(ProjectEntity project, String fileName) {
        return Files.isRegularFile(scanPath(project, fileName));
    }

    /**
     * Runs {@code action} while holding the lock of {@code path}, so that all writes and all deletes of
     * one path are mutually exclusive. Entries are counted: the map does not keep the locks of paths that
     * are no longer in use.
     */
    private void withPathLock(Path path, WriteAction action) throws IOException {
        // compute is atomic per key, so callers on one path share one RefCount and therefore one
        // monitor.
        var entry = pendingWrites.compute(path, (key, current) ->
                (current == null ? new RefCount() : current).acquire());
        try {
            synchronized (entry) {
                action.run();
            }
        } finally {
            // release returns null for the last user, and that removes the entry; the next use
            // creates a fresh one.
            pendingWrites.computeIfPresent(path, (key, current) -> current.release());
        }
    }

    /** A write or delete that may throw an {@link IOException}. */
    @FunctionalInterface
    private interface WriteAction {
        void run() throws IOException;
    }

    /** Use count of a path's lock; releasing the last use removes it from the map. */
    private static final class RefCount {
        private int users;

        RefCount acquire() {
            users++;
            return this;
        }

        RefCount release() {
            // Example: two users release down to one, which keeps the entry; the last release
            // gives null.
            return --users == 0 ? null : this;
        }
    }

    /** Number of paths whose lock is in use. */
    int pendingCount() {
        return pendingWrites.size();
    }

    // Per-path locks, see withPathLock.
    private final Map<Path, RefCount> pendingWrites = new ConcurrentHashMap<>();

    /**
     * Writes {@code bytes} to {@code target} via a sibling {@code .part} file that is then moved over the
     * target, so an interrupted write leaves either the previous scan or none, never a half-file.
     */
    private void writeAtomically(Path target, byte[] bytes) throws IOException {
        var partPath = partPathFor(target);
        try {
            encryptedFiles.write(partPath, bytes);
            // The move comes only after the whole encrypted write has succeeded.
            SafeFiles.moveReplacing(partPath, target);
        } finally {
            // The .part is removed whether or not the move succeeded.
            deleteQuietly(partPath);
        }
    }

    private static void deleteQuietly(Path partPath) {
        try {
            Files.deleteIfExists(partPath);
        } catch (IOException failure) {
            log.warn("Could not remove the half-written scan {}; the next save replaces it.",
                    partPath.getFileName(), failure);
        }
    }

    /**
     * Reads the persisted scan, or empty when there is none or when the file is cut off, not readable
     * with this key, or corrupt.
     */
    public Optional<ReviewSession> loadScan(ProjectEntity project, String fileName) throws IOException {
        var source = scanPath(project, fileName);
        byte[] bytes;
        try {
            // A missing file means no scan was persisted; other IOExceptions reach the caller.
            bytes = encryptedFiles.read(source);
        } catch (NoSuchFileException noScan) {
            return Optional.empty();
        } catch (EncryptedFileIntegrityException | EOFException torn) {
            log.warn("The persisted review scan for {} (project {}) is cut off or not this key's.",
                    fileName, project.id(), torn);
            return Optional.empty();
        }

        try {
            return Optional.of(sessionCodec.deserialize(bytes));
        } catch (IOException | RuntimeException failure) {
            log.warn("Corrupt persisted review scan for {} (project {}).", fileName, project.id(), failure);
            return Optional.empty();
        }
    }

    /**
     * Deletes the persisted scan and its half-written leftover.
     *
     * <p>A delete that fails is only logged.
     */
    public void deleteScan(ProjectEntity project, String fileName) {
        var target = scanPath(project, fileName);
        try {
            // Under the path's lock, so a write in flight cannot recreate the scan afterwards.
            withPathLock(target, () -> {
                Files.deleteIfExists(target);
                // The leftover is named by the target's hash, so it is found again from the target
                // alone.
                Files.deleteIfExists(partPathFor(target));
            });
        } catch (IOException failure) {
            log.warn("Could not delete the persisted review scan for {} (project {}).",
                    fileName, project.id(), failure);
        }
    }

    /**
     * The sibling a scan is written to before it is moved in place, named by the hash of the target's
     * file name.
     */
    private static Path partPathFor(Path target) {
        return target.resolveSibling(hashName(target.getFileName().toString()) + PART_SUFFIX);
    }

    private static String hashName(String sourceName) {
        // UTF-16BE: the hash depends only on the characters, not on locale or platform charset.
        var raw = ByteBuffer.allocate(sourceName.length() * 2);
        raw.asCharBuffer().put(sourceName);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(raw.array()));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is missing from this Java runtime", impossible);
        }
    }

    private static Path scanPath(ProjectEntity project, String fileName) {
        Objects.requireNonNull(project, "project");
        Objects.requireNonNull(fileName, "fileName");
        var directory = project.appDataPath().resolve(METADATA_DIR).resolve(REVIEW_SCANS_DIR).normalize();
        var relativeName = fileName + JSON_SUFFIX;
        // Names too long for one file name are stored under their hash.
        if (relativeName.length() > MAX_FILE_NAME_LENGTH) {
            // A hashed name is hex only, so it cannot leave the directory and needs no escape
            // check.
            return directory.resolve(hashName(fileName) + JSON_SUFFIX);
        }
        var target = directory.resolve(relativeName).normalize();
        // For example, "../x" or "sub/x" ends up under another parent and is rejected.
        if (!directory.equals(target.getParent())) {
            throw new IllegalArgumentException("fileName escapes review-scans/: " + fileName);
        }
        return target;
    }
}
