package ai.fenvavio.documents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.fenvavio.documents.formats.DocumentFormats;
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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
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
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The docx jobs through the facade, on documents the test writes with POI. */
class DocumentFacadeDocxTest {

    private static final String NAME = "Petraitis";

    private final DocumentFacade facade = new DocumentFacade(DocumentFormats.defaultFormats());

    @TempDir
    Path dir;

    @Test
    void masksBodyTableHeaderAndPropertiesAndFindsNoLeftover() throws Exception {
        byte[] source = letter(null);
        DocumentModel model = read(source);
        ScanText text = facade.textOf(model);
        String lines = DocumentFacadeTxtTest.allLines(text);
        assertTrue(lines.contains("Dear Jonas Petraitis, welcome."));
        assertTrue(lines.contains("Confidential for Petraitis"));
        assertTrue(lines.contains("Letter to Petraitis"));

        MaskPlan plan = planAll(model, text);
        assertEquals(4, plan.planned().size());
        assertInstanceOf(SaveOutcome.Shown.class, facade.saveWithMetadata(model, plan, MetadataChoice.KEEP, 0));

        byte[] saved = save(model, source, plan);
        String savedText = read(saved).blocks().stream().map(Block::text).collect(Collectors.joining("\n"));
        assertFalse(savedText.contains(NAME));
        assertTrue(savedText.contains("Dear Jonas XXXXXXXXX, welcome."));
        assertTrue(savedText.contains("Name"));
        assertTrue(savedText.contains("Confidential for XXXXXXXXX"));
        assertEquals(new LeftoverOutcome.Found(List.of()),
                facade.findLeftovers(new LeftoverRequest(model, plan, saved, () -> false)));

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
        assertEquals(1, found.leftovers().size());
        assertEquals("docProps/app.xml", found.leftovers().getFirst().part());
    }

    @Test
    void refusesDamagedEncryptedPackagesAndDoctypes() throws Exception {
        byte[] source = letter(null);
        String unclosed = "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\"><w:body>";
        String doctype = "<?xml version=\"1.0\"?><!DOCTYPE d [<!ENTITY x SYSTEM \"file:///etc/hostname\">]>"
                + "<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                + "<w:body><w:p><w:r><w:t>&x;</w:t></w:r></w:p></w:body></w:document>";
        for (byte[] damaged : List.of(withDocument(source, unclosed), withDocument(source, doctype),
                java.util.Arrays.copyOf(source, source.length / 2))) {
            assertEquals(new ReadOutcome.Failed(StandardReadRefusal.DAMAGED),
                    facade.read(new ReadRequest(damaged, "docx")));
        }
        POIFSFileSystem encrypted = new POIFSFileSystem();
        Encryptor encryptor = new EncryptionInfo(EncryptionMode.agile).getEncryptor();
        encryptor.confirmPassword("secret");
        try (var stream = encryptor.getDataStream(encrypted)) {
            stream.write(source);
        }
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        encrypted.writeFilesystem(container);
        assertEquals(new ReadOutcome.Failed(StandardReadRefusal.ENCRYPTED),
                facade.read(new ReadRequest(container.toByteArray(), "docx")));
    }

    private DocumentModel read(byte[] bytes) {
        return ((ReadOutcome.Decoded) facade.read(new ReadRequest(bytes, "docx"))).model();
    }

    private MaskPlan planAll(DocumentModel model, ScanText text) {
        List<RawHit<String>> hits = new ArrayList<>();
        for (int line = 1; line <= text.lineCount(); line++) {
            int column = text.textOfLine(line).indexOf(NAME);
            if (column >= 0) {
                hits.add(new RawHit<>("NAME", 1.0, List.of(
                        new ai.fenvavio.documents.scan.ScanPosition(line, column, column + NAME.length(), NAME)), NAME));
            }
        }
        List<HitAddress> addresses = new ArrayList<>();
        ((MappingResult.MappingSuccess<String>) facade.findHits(text, hits)).hits()
                .forEach(hit -> addresses.addAll(hit.addresses()));
        return ((PlanOutcome.Planned) facade.planRead(
                new PlanRequest(model, addresses, List.of((int) 'X'), () -> false))).plan();
    }

    private byte[] save(DocumentModel model, byte[] source, MaskPlan plan) throws Exception {
        return save(model, source, plan, MetadataChoice.KEEP);
    }

    private byte[] save(DocumentModel model, byte[] source, MaskPlan plan, MetadataChoice metadata) throws Exception {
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
            table.getRow(0).getCell(1).setText("Jonas Petraitis");
            document.createHeader(HeaderFooterType.DEFAULT).createParagraph().createRun()
                    .setText("Confidential for Petraitis");
            document.getProperties().getCoreProperties().setTitle("Letter to Petraitis");
            if (application != null) {
                document.getProperties().getExtendedProperties().getUnderlyingProperties().setApplication(application);
            }
            document.write(out);
            return out.toByteArray();
        }
    }

    private static byte[] withDocument(byte[] docx, String xml) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(docx));
                ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(entry.getName().equals("word/document.xml")
                        ? xml.getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }
}
