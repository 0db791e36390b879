package ai.fenvavio.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.fenvavio.documents.formats.DocumentFormats;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.plan.PlanOutcome;
import ai.fenvavio.documents.plan.PlanRequest;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.read.ReadRequest;
import ai.fenvavio.documents.read.StandardReadRefusal;
import ai.fenvavio.documents.save.MetadataChoice;
import ai.fenvavio.documents.save.SaveRequest;
import ai.fenvavio.documents.save.SaveResult;
import ai.fenvavio.documents.scan.MappingResult;
import ai.fenvavio.documents.scan.RawHit;
import ai.fenvavio.documents.scan.ScanPosition;
import ai.fenvavio.documents.scan.ScanText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The txt jobs through the facade, as the desktop program calls them. */
class DocumentFacadeTxtTest {

    private final DocumentFacade facade = new DocumentFacade(DocumentFormats.defaultFormats());

    @TempDir
    Path dir;

    @Test
    void readsMapsPlansAndSavesAMaskedCopy() throws Exception {
        byte[] source = "Dear Jonas Petraitis,\nyour order is ready.\n".getBytes(StandardCharsets.UTF_8);
        DocumentModel model = ((ReadOutcome.Decoded) facade.read(new ReadRequest(source, "txt"))).model();

        ScanText text = facade.textOf(model);
        assertTrue(allLines(text).contains("Jonas Petraitis"));

        MappingResult<String> mapped = facade.findHits(text, List.of(hitOn(text, "Petraitis")));
        List<HitAddress> addresses = ((MappingResult.MappingSuccess<String>) mapped).hits().getFirst().addresses();
        assertEquals("Petraitis", addresses.getFirst().text());

        PlanOutcome planned = facade.planRead(new PlanRequest(model, addresses, List.of((int) '*'), () -> false));
        MaskPlan plan = ((PlanOutcome.Planned) planned).plan();
        assertFalse(plan.planned().isEmpty());

        Path target = dir.resolve("masked.txt");
        SaveResult result = facade.saveDocument(
                new SaveRequest(model, source, plan, MetadataChoice.KEEP, target, () -> false));
        assertInstanceOf(SaveResult.Completed.class, result);
        String saved = Files.readString(target, StandardCharsets.UTF_8);
        assertFalse(saved.contains("Petraitis"));
        assertTrue(saved.contains("Dear Jonas"));
        assertTrue(saved.contains("your order is ready."));
    }

    @Test
    void refusesInsteadOfThrowing() {
        // A hit whose text is not at its place is refused as a mismatch.
        DocumentModel model = ((ReadOutcome.Decoded) facade.read(
                new ReadRequest("alpha beta\n".getBytes(StandardCharsets.UTF_8), "txt"))).model();
        ScanText text = facade.textOf(model);
        RawHit<String> wrong = new RawHit<>("NAME", 1.0,
                List.of(new ScanPosition(lineOf(text, "alpha"), 0, 5, "gamma")), "x");
        assertInstanceOf(MappingResult.MappingFailure.class, facade.findHits(text, List.of(wrong)));

        // An unknown format and a damaged package come back as refusals.
        assertEquals(new ReadOutcome.Failed(StandardReadRefusal.NO_REGISTERED_FORMAT),
                facade.read(new ReadRequest(new byte[] {1, 2}, "odt")));
        byte[] notAZip = "PK\u0003\u0004 broken".getBytes(StandardCharsets.ISO_8859_1);
        assertInstanceOf(ReadOutcome.Failed.class, facade.read(new ReadRequest(notAZip, "docx")));
    }

    static RawHit<String> hitOn(ScanText text, String word) {
        int line = lineOf(text, word);
        int column = text.textOfLine(line).indexOf(word);
        return new RawHit<>("NAME", 1.0, List.of(new ScanPosition(line, column, column + word.length(), word)), word);
    }

    static int lineOf(ScanText text, String word) {
        for (int line = 1; line <= text.lineCount(); line++) {
            if (text.textOfLine(line).contains(word)) {
                return line;
            }
        }
        throw new AssertionError("No line holds " + word);
    }

    static String allLines(ScanText text) {
        StringBuilder all = new StringBuilder();
        for (int line = 1; line <= text.lineCount(); line++) {
            all.append(text.textOfLine(line)).append('\n');
        }
        return all.toString();
    }
}
