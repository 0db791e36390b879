/*
 * Archives one document with a single drawn box into a project's history through
 * DocumentArchiveService, wired to real encrypted storage. It then checks the listing, checks that
 * the container on disk does not hold the sample text in readable form, reopens the session to
 * restore the box, and extracts the original bytes unchanged. The key file and all project folders
 * live in a JUnit temporary directory, so every run starts with a fresh key.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.archive;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectConfig;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.ProjectEntity;
import ai.torlavio.solutions.torlavio.sweeper.service.batch.BatchLogger;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFileStore;
import ai.torlavio.solutions.torlavio.sweeper.service.project.EncryptedFiles;
import ai.torlavio.solutions.torlavio.sweeper.service.project.FileSecretProvider;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionMapper;
import ai.torlavio.solutions.torlavio.sweeper.service.serialization.ReviewSessionSerializer;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The history of saved work, as Workspace builds it: written encrypted and reopened. */
class DocumentArchiveServiceTest {

    @TempDir
    Path root;

    @Test
    void archivedDocumentIsListedAndReopensWithItsBoxes() throws Exception {
        // One secret provider feeds both the encrypted files and HistoryIds, so both share a
        // single key file.
        var keyProvider = new FileSecretProvider(root.resolve("key.secret"));
        var encryptedFiles = new EncryptedFiles(keyProvider);
        var archive = new DocumentArchiveService(new EncryptedFileStore(encryptedFiles), new ObjectMapper(),
                new ReviewSessionMapper(), new ReviewSessionSerializer(new ObjectMapper()), new BatchLogger(),
                encryptedFiles::secureDelete, new HistoryIds(keyProvider));
        Path projectDir = root.resolve("projects").resolve("p1");
        var project = new ProjectEntity("p1", "Historia", projectDir.resolve("documents"), projectDir,
                ProjectConfig.defaults(), Instant.now());
        // These are plain-text bytes with a recognisable word, so the raw container can be
        // searched for them below.
        byte[] original = "Jan Kowalski 44051401359".getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(root.resolve("umowa.pdf"), original);
        var document = new DocumentEntity();
        document.addCanvas(new PageCanvas(0, 1000, 1400));
        // The third bound is the width, which is read back as 30 after reopening.
        document.addBox(new BoxAnnotation(BoxAnnotation.DRAWN_LABEL, 0, new BoxBounds(10, 20, 30, 40), BoxOrigin.MANUAL));

        var entry = archive.archive(project, file, document);

        assertEquals("umowa.pdf", archive.listArchives(project).getFirst().fileName());
        // Containers are found by their .mcs suffix in the project's archive folder. If none was
        // written, orElseThrow fails the test.
        var container = Files.list(projectDir.resolve("archive")).filter(p -> p.toString().endsWith(".mcs"))
                .findFirst().orElseThrow();
        // ISO-8859-1 maps every byte to one char, so any binary file can be scanned as a string
        // without decoding errors. The sample word must not appear, which shows the stored content
        // is not plain.
        assertFalse(new String(Files.readAllBytes(container), StandardCharsets.ISO_8859_1).contains("Kowalski"));
        var session = archive.openSession(project, entry.fileId()).orElseThrow();
        // openSession yields a session rather than a DocumentEntity, so it goes through
        // ReviewSessionMapper before the boxes can be counted.
        DocumentEntity reopened = new ReviewSessionMapper().toDocumentEntity(session);
        assertEquals(1, reopened.drawnBoxes().size());
        assertEquals(30, reopened.drawnBoxes().getFirst().getW());
        // The original is extracted into a fresh folder and compared byte for byte with what was
        // archived.
        Path extracted = archive.extractOriginal(project, entry, Files.createDirectory(root.resolve("out")));
        assertArrayEquals(original, Files.readAllBytes(extracted));
    }
}
