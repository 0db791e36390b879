/*
 * Checks how DocumentLoader opens files by type: a PNG becomes a one-page PDF sized from its
 * pixels, while unknown types, damaged PDFs and damaged images are refused with reasons a user can
 * read. Two helpers are tested alongside it: the CSV size limit, which is inclusive at its bound,
 * and the search for a folder name that ends in a space.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.document;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening files by type, and the refusals a user is shown. */
class DocumentLoaderTest {

    @TempDir
    Path dir;

    private final DocumentLoader loader = new DocumentLoader();

    @Test
    void imageOpensAsOnePdfPagePerFrame() throws Exception {
        File png = dir.resolve("skan.png").toFile();
        ImageIO.write(new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", png);

        // LoadedDocument is closeable, so the converted PDF is released when the block ends.
        try (LoadedDocument loaded = loader.load(png)) {
            // assertInstanceOf both checks the result type and casts it, so the PDF-specific
            // accessors can be called.
            var pdf = assertInstanceOf(PdfDocumentResult.class, loaded);
            assertEquals(DocumentType.IMAGE, pdf.documentType());
            assertEquals(1, pdf.document().getNumberOfPages());
            // 600 px at 300 DPI are two inches, 144 points.
            assertEquals(144f, pdf.document().getPage(0).getMediaBox().getWidth(), 0.01f);
        }
    }

    @Test
    void unsupportedTypeIsRefusedWithItsName() throws Exception {
        // The content is irrelevant; only the unknown extension decides the refusal, and the
        // message must name the file.
        File file = Files.writeString(dir.resolve("notatki.xyz"), "abc").toFile();

        var refused = assertThrows(DocumentLoadException.class, () -> loader.load(file));

        assertTrue(refused.getMessage().contains("notatki.xyz"));
    }

    @Test
    void damagedPdfIsRefusedWithTheReason() throws Exception {
        File file = Files.writeString(dir.resolve("zly.pdf"), "to nie jest PDF").toFile();

        var refused = assertThrows(PdfOpenException.class, () -> loader.load(file));

        // For a broken PDF, the reason must equal the user-facing text exactly.
        assertEquals("Plik jest uszkodzony lub ma nieobsługiwany format.", refused.getReason());
    }

    @Test
    void damagedImageIsRefused() throws Exception {
        File file = Files.writeString(dir.resolve("zly.png"), "nie obraz").toFile();

        var refused = assertThrows(DocumentLoadException.class, () -> loader.load(file));

        // The damaged image check only requires the reason to contain uszkodzony, not to match a
        // full message.
        assertTrue(refused.getReason().contains("uszkodzony"));
    }

    @Test
    void csvPastTheSizeLimitIsRefused() {
        FileSizeLimit limit = FileSizeLimit.ofMegabytes(1);

        // 1 MB is 1,048,576 bytes. A file of exactly that size passes, while one byte more is
        // refused with a message naming the limit.
        assertTrue(limit.checkSize("a.csv", 1024 * 1024).isEmpty());
        assertTrue(limit.checkSize("a.csv", 1024 * 1024 + 1).orElseThrow().contains("1 MB"));
    }

    @Test
    void folderEndingInASpaceIsFound() {
        // Only the segment "umowy " ends in a space, so it is the one returned. A path with no
        // such segment gives an empty Optional.
        var found = TrailingSpaceSegment.findTrailingSpaceSegment(new File("/dane/umowy /2024/a.pdf"));

        assertEquals("umowy ", found.orElseThrow().segment());
        assertTrue(TrailingSpaceSegment.findTrailingSpaceSegment(new File("/dane/umowy/a.pdf")).isEmpty());
    }
}
