/*
 * Exercises the facade's docx path end to end. Documents are built in memory with POI, read into a
 * model, scanned line by line for one word, mapped to hit addresses, planned with a single mask
 * character and saved to a temporary file. The saved bytes are then read back, unzipped part by
 * part, or passed to findLeftovers to confirm the word is gone. withParts rewrites package entries
 * so tests can inject settings, broken XML or a DOCTYPE. Read refusals are also checked on
 * truncated and encrypted input.
 */
package ai.fenvavio.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.plan.MaskPlan;
import ai.fenvavio.documents.plan.PlanOutcome;
import ai.fenvavio.documents.plan.PlanRequest;
import ai.fenvavio.documents.read.ReadOutcome;
import ai.fenvavio.documents.read.ReadRequest;
import ai.fenvavio.documents.read.StandardReadRefusal;
import ai.fenvavio.documents.save.LeftoverOutcome;
import ai.fenvavio.documents.save.LeftoverRequest;
import ai.fenvavio.documents.save.MetadataChoice;
import ai.fenvavio.documents.save.SaveOutcome;
import ai.fenvavio.documents.save.SaveRequest;
import ai.fenvavio.documents.save.SaveResult;
import ai.fenvavio.documents.scan.MappingResult;
import ai.fenvavio.documents.scan.RawHit;
import ai.fenvavio.documents.scan.ScanText;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.MaskingFormats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHyperlink;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The docx jobs through the facade, on documents the test writes with POI. */
class DocumentFacadeDocxTest {

    /**
     * Nine letters, so a mask of 'X' turns the word into XXXXXXXXX.
     */
    private static final String NAME = "Petraitis";
    private static final String LINK = "https://example.com/profil";

    /**
     * Built by MaskingFormats.library(), whereas the txt test builds its facade from
     * DocumentFormats.defaultFormats().
     */
    private final DocumentFacade facade = MaskingFormats.library();

    /**
     * Each test gets a fresh directory; saves within one test are told apart by file name.
     */
    @TempDir
    Path dir;

    @Test
    void masksBodyTableHeaderAndPropertiesAndFindsNoLeftover() throws Exception {
        // No application name is set, so every copy of the name lies where the model reads it.
        byte[] source = letter(null);
        DocumentModel model = read(source);
        ScanText text = facade.textOf(model);
        String lines = DocumentFacadeTxtTest.allLines(text);
        assertTrue(lines.contains("Dear Jonas Petraitis, welcome."));
        assertTrue(lines.contains("Confidential for Petraitis"));
        assertTrue(lines.contains("Letter to Petraitis"));

        MaskPlan plan = planAll(model, text);
        // Four planned entries, one for each first occurrence per scanned line: the body
        // paragraph, the table cell, the header and the core title.
        assertEquals(4, plan.planned().size());
        assertInstanceOf(SaveOutcome.Shown.class, facade.saveWithMetadata(model, plan, MetadataChoice.KEEP, 0));

        // The title is among the model's blocks, so it is masked even when metadata is kept.
        byte[] saved = save(model, source, plan);
        String savedText = read(saved).blocks().stream().map(Block::text).collect(Collectors.joining("\n"));
        assertFalse(savedText.contains(NAME));
        // Only the nine letters change; "Jonas" and the punctuation around it stay.
        assertTrue(savedText.contains("Dear Jonas XXXXXXXXX, welcome."));
        // The table's label cell has no hit and keeps its text.
        assertTrue(savedText.contains("Name"));
        assertTrue(savedText.contains("Confidential for XXXXXXXXX"));
        // An empty Found list means no copy of a planned word is left in the saved package.
        assertEquals(new LeftoverOutcome.Found(List.of()),
                facade.findLeftovers(new LeftoverRequest(model, plan, saved, () -> false)));

        // Saving with REMOVE keeps the body masked and leaves no docProps/ entry, where the core
        // and app properties live, in the zip.
        byte[] removed = save(model, source, plan, MetadataChoice.REMOVE);
        try (XWPFDocument copy = new XWPFDocument(new ByteArrayInputStream(removed))) {
            assertEquals("Dear Jonas XXXXXXXXX, welcome.", copy.getParagraphs().getFirst().getText());
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(removed))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                assertFalse(entry.getName().startsWith("docProps/"), entry.getName());
            }
        }
    }

    @Test
    void findsTheWordLeftWhereTheModelDoesNotShowIt() throws Exception {
        // The application name is not read into the model, so its copy of the word is not masked.
        byte[] source = letter(NAME);
        DocumentModel model = read(source);
        MaskPlan plan = planAll(model, facade.textOf(model));
        byte[] saved = save(model, source, plan);
        LeftoverOutcome.Found found = (LeftoverOutcome.Found) facade.findLeftovers(
                new LeftoverRequest(model, plan, saved, () -> false));
        // Exactly one leftover is found, in the extended-properties part, since every other copy
        // was masked.
        assertEquals(1, found.leftovers().size());
        assertEquals("docProps/app.xml", found.leftovers().getFirst().part());
    }

    @Test
    void removedMetadataTakesSettingsEntriesWhole() throws Exception {
        byte[] source = profile(LINK);
        DocumentModel model = read(source);
        // Masks with the full block character U+2588. The docVar value sits in settings, which the
        // kept save at the next line shows unmasked.
        MaskPlan plan = planAll(model, facade.textOf(model), "Kowalski", '\u2588');
        assertTrue(part(save(model, source, plan), "word/settings.xml").contains("Jan Kowalski"));
        byte[] removed = save(model, source, plan, MetadataChoice.REMOVE);
        String settings = part(removed, "word/settings.xml");
        // These are substring checks, so "docVar" also covers docVars and "rsid" covers rsids and
        // rsidRoot.
        for (String entry : List.of("docVar", "rsid", "attachedTemplate")) {
            assertFalse(settings.contains(entry), settings);
        }
        // Once those entries are removed, nothing of the name is left anywhere in the package.
        assertEquals(new LeftoverOutcome.Found(List.of()),
                facade.findLeftovers(new LeftoverRequest(model, plan, removed, () -> false)));
    }

    @Test
    void removedMetadataKeepsLinksButNotTheTemplate() throws Exception {
        byte[] source = profile(LINK);
        DocumentModel model = read(source);
        byte[] removed = save(model, source, planAll(model, facade.textOf(model), "Kowalski", '\u2588'),
                MetadataChoice.REMOVE);
        try (XWPFDocument copy = new XWPFDocument(new ByteArrayInputStream(removed))) {
            // The hyperlink relationship survives REMOVE with its address unchanged.
            assertEquals(List.of(LINK), Arrays.stream(copy.getHyperlinks()).map(XWPFHyperlink::getURL).toList());
        }
        // The external template relationship that profile adds is dropped along with its settings
        // entry.
        assertFalse(part(removed, "word/_rels/settings.xml.rels").contains("attachedTemplate"));
    }

    @Test
    void keepsTheTextOfALinkWhoseAddressIsMasked() throws Exception {
        // Here the link address itself contains the masked word.
        byte[] source = profile("https://example.com/Kowalski");
        DocumentModel model = read(source);
        MaskPlan plan = planAll(model, facade.textOf(model), "Kowalski", '\u2588');
        byte[] removed = save(model, source, plan, MetadataChoice.REMOVE);
        try (XWPFDocument copy = new XWPFDocument(new ByteArrayInputStream(removed))) {
            // The visible link text is kept and masked: "Kowalski" has eight letters, so eight
            // block characters follow "strona ".
            assertEquals("Profil: strona " + "\u2588".repeat(8), copy.getParagraphs().getFirst().getText());
        }
        assertEquals(new LeftoverOutcome.Found(List.of()),
                facade.findLeftovers(new LeftoverRequest(model, plan, removed, () -> false)));
    }

    @Test
    void refusesDamagedEncryptedPackagesAndDoctypes() throws Exception {
        byte[] source = letter(null);
        // A body that is opened but never closed, so the document part is not well-formed XML.
        String unclosed = "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>";
        // Declares an external entity and uses it in a run; the read must refuse this as DAMAGED,
        // the same as malformed XML.
        String doctype = "<?xml version=\"1.0\"?><!DOCTYPE d [<!ENTITY x SYSTEM \"file:///etc/hostname\">]>"
                + "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                + "<w:body><w:p><w:r><w:t>&x;</w:t></w:r></w:p></w:body></w:document>";
        // The third case cuts the package to half its length, so the zip loses its end.
        for (byte[] damaged : List.of(withDocument(source, unclosed), withDocument(source, doctype),
                java.util.Arrays.copyOf(source, source.length / 2))) {
            assertEquals(new ReadOutcome.Failed(StandardReadRefusal.DAMAGED),
                    facade.read(new ReadRequest(damaged, "docx")));
        }
        // Wraps the valid docx in an agile-encrypted OLE2 container through POI's Encryptor. The
        // try closes the data stream before writeFilesystem, so the encrypted package is complete
        // when written.
        POIFSFileSystem encrypted = new POIFSFileSystem();
        Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
        encryptor.confirmPassword("secret");
        try (var stream = encryptor.getDataStream(encrypted)) {
            stream.write(source);
        }
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        encrypted.writeFilesystem(container);
        // An encrypted package gets its own refusal, ENCRYPTED, rather than DAMAGED.
        assertEquals(new ReadOutcome.Failed(StandardReadRefusal.ENCRYPTED),
                facade.read(new ReadRequest(container.toByteArray(), "docx")));
    }

    /**
     * Casts without checking, so a refused read fails the test with a ClassCastException.
     */
    private DocumentModel read(byte[] bytes) {
        return ((ReadOutcome.Decoded) facade.read(new ReadRequest(bytes, "docx"))).model();
    }

    private MaskPlan planAll(DocumentModel model, ScanText text) {
        return planAll(model, text, NAME, 'X');
    }

    /**
     * Finds only the first occurrence of the name on each 1-based scan line, giving at most one
     * hit per line. Columns are a start and an exclusive end, so "Dear Jonas Petraitis, welcome."
     * gives 11 to 20.
     */
    private MaskPlan planAll(DocumentModel model, ScanText text, String name, int mask) {
        List<RawHit<String>> hits = new ArrayList<>();
        for (int line = 1; line <= text.lineCount(); line++) {
            int column = text.textOfLine(line).indexOf(name);
            if (column >= 0) {
                hits.add(new RawHit<>("NAME", 1.0, List.of(
                        new ai.fenvavio.documents.scan.ScanPosition(line, column, column + name.length(), name)), name));
            }
        }
        // Every address of every mapped hit goes into one list, so the plan covers all places at
        // once; the cast assumes mapping succeeded.
        List<HitAddress> addresses = new ArrayList<>();
        ((MappingResult.MappingSuccess<String>) facade.findHits(text, hits)).hits()
                .forEach(hit -> addresses.addAll(hit.addresses()));
        // The mask list holds one code point, and the cancellation check always answers false.
        return ((PlanOutcome.Planned) facade.planRead(
                new PlanRequest(model, addresses, List.of(mask), () -> false))).plan();
    }

    private byte[] save(DocumentModel model, byte[] source, MaskPlan plan) throws Exception {
        return save(model, source, plan, MetadataChoice.KEEP);
    }

    private byte[] save(DocumentModel model, byte[] source, MaskPlan plan, MetadataChoice metadata) throws Exception {
        // nanoTime keeps the KEEP and REMOVE saves of one test in separate files.
        Path target = dir.resolve("masked-" + System.nanoTime() + ".docx");
        assertInstanceOf(SaveResult.Completed.class, facade.saveDocument(
                new SaveRequest(model, source, plan, metadata, target, () -> false)));
        return Files.readAllBytes(target);
    }

    /** A letter naming the person in the body, a table, the header and the title. */
    private static byte[] letter(String application) throws Exception {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.createParagraph().createRun().setText("Dear Jonas Petraitis, welcome.");
            XWPFTable table = document.createTable(1, 2);
            table.getRow(0).getCell(0).setText("Name");
            // The cell holds the full name, so its scan line gets a hit too.
            table.getRow(0).getCell(1).setText("Jonas Petraitis");
            document.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun()
                    .setText("Confidential for Petraitis");
            document.getProperties().getCoreProperties().setTitle("Letter to Petraitis");
            // The application is set only when asked, which puts the name into docProps/app.xml.
            if (application != null) {
                document.getProperties().getExtendedProperties().getUnderlyingProperties().setApplication(application);
            }
            document.write(out);
            return out.toByteArray();
        }
    }

    /** "Profil: strona Kowalski", its last two words a link; the settings name a template, a client and rsids. */
    private static byte[] profile(String link) throws Exception {
        try (XWPFDocument document = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XWPFParagraph paragraph = document.createParagraph();
            paragraph.createRun().setText("Profil: ");
            // The link run carries "strona Kowalski", and POI stores its address as a relationship
            // of the document part.
            paragraph.createHyperlinkRun(link).setText("strona Kowalski");
            document.write(out);
            String w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
            String r = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
            // Replaces the settings part POI wrote and adds a relationships part that points rId1
            // at an external template file.
            return withParts(out.toByteArray(), Map.of(
                    "word/settings.xml", "<w:settings xmlns:w=\"" + w + "\" xmlns:r=\"" + r + "\">"
                            + "<w:attachedTemplate r:id=\"rId1\"/><w:docVars><w:docVar w:name=\"Klient\""
                            + " w:val=\"Jan Kowalski\"/></w:docVars><w:rsids><w:rsidRoot w:val=\"00A1\"/>"
                            + "<w:rsid w:val=\"00A1\"/></w:rsids></w:settings>",
                    "word/_rels/settings.xml.rels",
                    "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                            + "<Relationship Id=\"rId1\" Type=\"" + r + "/attachedTemplate\""
                            + " Target=\"file:///C:/Users/Jan/Szablon.dotm\" TargetMode=\"External\"/></Relationships>"));
        }
    }

    /**
     * Returns the first entry with exactly this name, decoded as UTF-8; a missing part fails the
     * test with the name as its message.
     */
    private static String part(byte[] docx, String name) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(docx))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals(name)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new AssertionError(name);
    }

    private static byte[] withDocument(byte[] docx, String xml) throws Exception {
        return withParts(docx, Map.of("word/document.xml", xml));
    }

    /** The package with these parts in place of its own of the same name, or added. */
    private static byte[] withParts(byte[] docx, Map<String, String> parts) throws Exception {
        // Insertion order keeps the package's own entry order: a replaced name keeps its place,
        // and new names go to the end.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(docx))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        parts.forEach((name, xml) -> entries.put(name, xml.getBytes(StandardCharsets.UTF_8)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip in the try writes its central directory before the bytes are taken.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return out.toByteArray();
    }
}
