/*
 * Exercises a project's files through the storage, registry, lock and index objects, built as they
 * are at start-up. One key file under the temporary root backs both the encrypted file store and
 * the registry's seal. Each test starts from a project that has been prepared on disk, given a
 * saved config and appended to the registry. The tests then run it through import, review return,
 * error filing, in-flight markers, deferred wiping, deletion, refusal while locked and a partly
 * failing cleanup.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.project;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.torlavio.sweeper.entity.batch.BatchState;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.ScanWaitRegistry;
import ai.torlavio.solutions.torlavio.sweeper.service.masksheet.JsonMappers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The project folders as Workspace builds them: import, review, return, error and deletion. */
class ProjectStorageTest {

    @TempDir
    Path root;

    /**
     * Rebuilt before every test, so no test sees another's files, locks or registry entries.
     */
    private EncryptedFiles encryptedFiles;
    private ProjectStorage storage;
    private ProjectRegistry registry;
    private ProjectLocks locks;
    private ProjectFileIndex fileIndex;
    private ProjectEntity project;

    @BeforeEach
    void createProject() {
        // The same provider feeds both the encrypted files and the registry seal, so both read the
        // key at root/key.secret.
        var keyProvider = new FileSecretProvider(root.resolve("key.secret"));
        encryptedFiles = new EncryptedFiles(keyProvider);
        var fileStore = new EncryptedFileStore(encryptedFiles);
        storage = new ProjectStorage(fileStore, encryptedFiles);
        registry = new ProjectRegistry(root, new NioFileVault(), JsonMappers.createMapper(), new FileSeal(keyProvider));
        locks = new ProjectLocks();
        // The file index gets a plain ObjectMapper, while the registry uses the shared mapper from
        // JsonMappers.
        fileIndex = new ProjectFileIndex(fileStore, new ObjectMapper());
        // As Workspace.createProject does it.
        String id = UUID.randomUUID().toString();
        // The project's folder is named by its random id, so each test's project has a folder of
        // its own under root/projects.
        Path projectDir = root.resolve("projects").resolve(id);
        project = new ProjectEntity(id, "Umowy", projectDir.resolve("documents"), projectDir,
                ProjectConfig.defaults(), Instant.now());
        // Prepares the folders before anything is written; config and registry entry follow in
        // this order.
        storage.prepare(project);
        registry.saveConfig(project, project.config());
        // The registry is updated through a function from the old list to the new one; append
        // copies the list and adds the project.
        registry.updateProjects(projects -> append(projects, project));
    }

    @Test
    void importedFileIsStoredEncryptedAndDecryptsToItsBytes() throws Exception {
        // The plain content carries a name and a PESEL, so the encryption check below has a known
        // word to look for.
        byte[] content = "Jan Kowalski, PESEL 44051401359".getBytes(StandardCharsets.UTF_8);
        Path source = Files.write(root.resolve("umowa.txt"), content);

        var archived = new ProjectFileArchiver(storage, fileIndex, new BatchLogger(), project).archive(source);

        assertEquals(List.of(archived.path()), storage.listInputFiles(project));
        // ISO-8859-1 maps every byte to one character, so any stored bytes decode, and the surname
        // can only be found if it was stored in the clear.
        assertFalse(new String(Files.readAllBytes(archived.path()), StandardCharsets.ISO_8859_1).contains("Kowalski"));
        // The supplier answers false, so the copy is never cancelled.
        HashedCopy copy = storage.decryptCopy(project, archived.path(), () -> false);
        assertArrayEquals(content, Files.readAllBytes(copy.path()));
        // The copy's hash is the lowercase hex SHA-256 of the plain content, not of the encrypted
        // file.
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content)), copy.hash());
        storage.wipe(copy.path());
        assertFalse(Files.exists(copy.path()));
        // After the wipe, the storage no longer counts any copy as outstanding for the project.
        assertTrue(storage.outstandingCopies(project.id()).isEmpty());
    }

    @Test
    void secondImportOfOneNameTakesTheNextFreeName() throws Exception {
        Path source = Files.writeString(root.resolve("scan.pdf"), "x");
        var archiver = new ProjectFileArchiver(storage, fileIndex, new BatchLogger(), project);

        archiver.archive(source);
        // The same source is archived a second time, so its name is already taken in the input
        // folder.
        Path second = archiver.archive(source).path();

        // "scan.pdf" is taken, so the second import becomes "scan (2).pdf" next to it.
        assertEquals("scan (2).pdf", second.getFileName().toString());
        // Both imports are kept as separate files.
        assertEquals(2, storage.countFiles(project).read());
    }

    @Test
    void fileReturnsFromReviewToTheQueue() throws Exception {
        Path source = Files.writeString(root.resolve("a.txt"), "tekst");
        Path input = new ProjectFileArchiver(storage, fileIndex, new BatchLogger(), project).archive(source).path();
        // The callback given the moved file's name does nothing here.
        Path review = storage.moveToReview(project, input, name -> { });
        var returns = new ProjectReturnService(storage, fileIndex, new BatchLogger(), locks);

        // The file is named by its review file name, with the SCAN_MISSING reason and an identity
        // operator.
        var result = returns.returnFromReview(project, review.getFileName().toString(),
                ReviewReturn.SCAN_MISSING, UnaryOperator.identity());

        assertInstanceOf(ReturnResult.Returned.class, result);
        assertTrue(storage.listReviewFiles(project).isEmpty());
        // The review folder is empty again and the file is back among the input files.
        assertEquals(1, storage.listInputFiles(project).size());
    }

    @Test
    void errorFileKeepsItsReason() throws Exception {
        Path source = Files.writeString(root.resolve("b.txt"), "tekst");
        Path input = new ProjectFileArchiver(storage, fileIndex, new BatchLogger(), project).archive(source).path();

        // The reason text is stored with the error file.
        Path error = storage.moveToError(project, input, "Plik jest uszkodzony.", name -> { });

        // Reading the error path yields the reason given when the file was moved.
        assertEquals("Plik jest uszkodzony.", storage.read(error).orElseThrow());
        assertEquals(List.of(error), storage.listErrorFiles(project));
        // Deleting by state and file name reports success, after which nothing can be read from
        // the path.
        assertTrue(storage.deleteFile(project, BatchState.ERROR, error.getFileName().toString()));
        assertTrue(storage.read(error).isEmpty());
    }

    @Test
    void markerTellsAnInterruptedRunFromAClosedApplication() {
        // The marker holds the file name "a.pdf" and the record id "record-1".
        storage.openInFlightMarker(project, "a.pdf", "record-1");
        assertEquals(List.of("a.pdf"), storage.listInFlightMarkers(project));
        assertEquals("record-1", storage.readMarkerFileId(project, "a.pdf").orElseThrow());
        // A freshly opened marker does not count as closed during processing.
        assertFalse(storage.closedDuringProcessing(project, "a.pdf"));

        // Leaving the file for the next run marks it as closed during processing, and the record
        // id survives.
        storage.leaveForNextRun(project, "a.pdf");
        assertTrue(storage.closedDuringProcessing(project, "a.pdf"));
        assertEquals("record-1", storage.readMarkerFileId(project, "a.pdf").orElseThrow());

        // Closing the marker removes it from the listing.
        storage.closeInFlightMarker(project, "a.pdf");
        assertTrue(storage.listInFlightMarkers(project).isEmpty());
    }

    @Test
    void copyIsWipedOnlyOnceItsReaderIsDone() throws Exception {
        // A copy directory for the project, into which the test writes plain text.
        Path dir = storage.newCopyDirectory(project);
        Path copy = Files.writeString(dir.resolve("c.txt"), "plain");
        var reading = new CompletableFuture<Void>();

        // The wipe waits on the future, so the copy must survive while it is incomplete.
        storage.wipeWhenDone(copy, reading);
        assertTrue(Files.exists(copy));
        assertFalse(storage.pendingWipes(project.id()).isDone());

        // Completing the reader lets the pending wipe run; get() waits until it has finished.
        reading.complete(null);
        storage.pendingWipes(project.id()).get();
        // The whole copy directory is gone, not just the file.
        assertFalse(Files.exists(dir));
    }

    @Test
    void deletedProjectLeavesRegistryAndDisk() throws Exception {
        Files.writeString(root.resolve("d.txt"), "tekst");
        // An archived file, so the folder being deleted is not empty.
        new ProjectFileArchiver(storage, fileIndex, new BatchLogger(), project).archive(root.resolve("d.txt"));

        var outcome = new ProjectDeleter(registry, locks, encryptedFiles).delete(project.id());

        assertInstanceOf(ProjectOperationOutcome.Success.class, outcome);
        assertTrue(registry.loadProjects().isEmpty());
        // The project's app-data folder is gone from disk as well as from the registry.
        assertFalse(Files.exists(project.appDataPath()));
    }

    @Test
    void busyProjectIsNotDeleted() throws Exception {
        Lock held = locks.writeLockFor(project.id());
        // The lock is taken on another thread, which ends without releasing it, so the lock stays
        // held by a thread other than the test's.
        var holder = new Thread(held::lock);
        holder.start();
        holder.join();

        // The delete meets the held lock and is refused as busy.
        var outcome = new ProjectDeleter(registry, locks, encryptedFiles).delete(project.id());

        assertEquals(new ProjectOperationOutcome.Rejected(ProjectOperationOutcome.Reason.PROJECT_BUSY), outcome);
        assertEquals(1, registry.loadProjects().size());
        // The project stays registered and its documents folder still has entries.
        assertNotEquals(List.of(), List.of(Files.list(project.documentsPath()).toArray()));
    }

    @Test
    void cleanThatCannotWipeAFileFailsAndStillClearsTheOtherFolders() throws Exception {
        var archiver = new ProjectFileArchiver(storage, fileIndex, new BatchLogger(), project);
        Path locked = archiver.archive(Files.writeString(root.resolve("e.txt"), "tekst")).path();
        Path error = storage.moveToError(project,
                archiver.archive(Files.writeString(root.resolve("f.txt"), "tekst")).path(), "Plik jest uszkodzony.", name -> { });
        // The input file cannot be wiped, as when another program holds it.
        var files = new EncryptedFiles(new FileSecretProvider(root.resolve("key.secret"))) {
            // Wiping fails only for the one input file; every other path goes through the normal
            // secure delete.
            @Override
            public void secureDelete(Path path) throws IOException {
                if (path.equals(locked)) {
                    throw new AccessDeniedException(path.toString());
                }
                super.secureDelete(path);
            }
        };

        // The cleanup uses the failing files and the full ALL scope.
        var outcome = new ProjectCleanupService(registry, files, locks, new ScanWaitRegistry())
                .clean(project.id(), ProjectCleanupService.CleanupScope.ALL);

        // One file that cannot be wiped makes the whole outcome Failed.
        assertInstanceOf(ProjectOperationOutcome.Failed.class, outcome);
        assertTrue(Files.exists(locked));
        // The error file was still wiped, so the failure did not stop the other folders being
        // cleared.
        assertFalse(Files.exists(error));
    }

    /**
     * Builds a new list, leaving the one passed in untouched.
     */
    private static List<ProjectEntity> append(List<ProjectEntity> projects, ProjectEntity project) {
        var all = new java.util.ArrayList<>(projects);
        all.add(project);
        return all;
    }
}
