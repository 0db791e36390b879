/*
 * Exports one page, holding a rejected and an approved OCR box, through ExporterRegistry and reads
 * the written file back. The registry is given a callback that answers at once with flowing layout
 * options, a chooser that sends each format to wynik.<extension> in the temp folder, and empty
 * output naming. JSON must list only the approved finding, while TXT keeps the page text and
 * leaves the approved finding out.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.export;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxBounds;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxOrigin;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageCanvas;
import ai.torlavio.solutions.torlavio.sweeper.entity.project.OutputNaming;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The findings of a page exported to JSON and TXT as the editor's export menu does it. */
class FindingsExportTest {

    @TempDir
    Path dir;

    private final DocumentEntity entity = new DocumentEntity();
    private ExporterRegistry registry;

    @BeforeEach
    void page() {
        entity.addCanvas(new PageCanvas(0, 1000, 1400));
        // The rejected box's text must stay readable in TXT and be absent from JSON.
        entity.addBox(new BoxAnnotation("Umowa", 0, new BoxBounds(100, 100, 120, 30), BoxOrigin.OCR, BoxState.REJECTED));
        // The approved box is the finding: it is listed in JSON and absent from the anonymised
        // TXT.
        entity.addBox(new BoxAnnotation("44051401359", 0, new BoxBounds(240, 100, 220, 30), BoxOrigin.OCR, BoxState.APPROVED));
        registry = new ExporterRegistry(
                callback -> callback.accept(new LayoutTextExporter.LayoutOptions(LayoutTextExporter.Layout.FLOW, true)),
                (format, name) -> dir.resolve("wynik." + format.extension()).toFile(),
                () -> new OutputNaming("", ""));
    }

    @Test
    void jsonHoldsOnlyTheApprovedFindings() throws Exception {
        // The message callback discards whatever the export reports.
        registry.export(ExportFormat.JSON, new ExportRequest(new File("umowa.pdf"), entity, message -> { }));

        String json = Files.readString(dir.resolve("wynik." + ExportFormat.JSON.extension()));
        assertTrue(json.contains("44051401359"), json);
        assertFalse(json.contains("Umowa"), json);
    }

    @Test
    void anonymizedTextKeepsThePageButNotTheFinding() throws Exception {
        registry.export(ExportFormat.TXT, new ExportRequest(new File("umowa.pdf"), entity, message -> { }));

        String text = Files.readString(dir.resolve("wynik." + ExportFormat.TXT.extension()));
        assertTrue(text.contains("Umowa"), text);
        assertFalse(text.contains("44051401359"), text);
    }
}
