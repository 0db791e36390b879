/*
 * Runs each supported format through the whole chain: the file is written here with a name and a
 * PESEL, then loaded, scanned, approved and saved as a masked copy. A reader then checks that the
 * name and PESEL are gone while the rest of the line stays. For the PDF and PNG cases the saved
 * copy is PDF and its text comes back by OCR. Two further tests check a surname found without a
 * first name, and the delivered form template claiming its page and fields. The engine and service
 * container are started once for the class and shared by all tests.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.torlavio.sweeper.config.MaskingSettings;
import ai.torlavio.solutions.torlavio.sweeper.config.PdfQuality;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.DocumentEntity;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.license.Entitlements;
import ai.torlavio.solutions.torlavio.sweeper.pdf.PdfPageRenderer;
import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.profile.ExtensionSet;
import ai.torlavio.solutions.torlavio.sweeper.scanning.ScannerManager;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizationService;
import ai.torlavio.solutions.torlavio.sweeper.service.anonymization.AnonymizedPdfWriter;
import ai.torlavio.solutions.torlavio.sweeper.service.document.LoadedDocument;
import ai.torlavio.solutions.torlavio.sweeper.service.document.PdfDocumentResult;
import ai.torlavio.solutions.torlavio.sweeper.service.editable.LeftoverKeeper;
import ai.torlavio.solutions.torlavio.sweeper.service.engine.ServiceContainer;
import ai.torlavio.solutions.torlavio.sweeper.service.license.LicenseService;
import ai.torlavio.solutions.torlavio.sweeper.service.template.TemplateLoader;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.LicenseController;

import com.torlavio.filescanner.ocr.DocumentTemplatePage;
import com.torlavio.filescanner.ocr.OcrFieldRegion;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.sourceforge.tess4j.Tesseract;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each supported format, made here, loaded, scanned and saved as a masked copy through the
 * services as ProjectServices builds them. Needs the scanning engine with its Polish data and
 * Tesseract's pol and eng data under config/pl.
 */
class ScanAndMaskTest {

    private static final String NAME = "Jan Kowalski";
    private static final String PESEL = "44051401359";
    /**
     * One sentence holding both the name and the PESEL, so a single masked line shows both
     * removals and keeps the word "Umowa".
     */
    private static final String LINE = "Umowa zawarta z " + NAME + ", PESEL " + PESEL + ".";

    /**
     * Static, so one folder serves the whole class; each format writes files with its own
     * extension.
     */
    @TempDir
    static Path dir;

    /**
     * Shared by every test; the template test must restore any config it changes.
     */
    private static ServiceContainer container;

    @BeforeAll
    static void startEngine() {
        // The engine starts as the program starts it once the licence is accepted.
        var startup = new LicenseController(new LicenseService());
        // Initialising and then shutting the licence controller starts the engine before the
        // container is built.
        startup.initializeTest();
        startup.shutdown();
        // Grants exactly the six extensions the parameterised test runs over.
        ExtensionSet granted = ExtensionSet.fromEntitlements(
                Entitlements.parse("pdf.use,png.use,txt.use,csv.use,docx.use,xlsx.use"));
        container = new ServiceContainer(() -> granted);
    }

    @ParameterizedTest
    @ValueSource(strings = {"pdf", "png", "txt", "csv", "docx", "xlsx"})
    void nameAndPeselAreFoundAndGoneFromTheMaskedCopy(String extension) throws Exception {
        Path source = write(extension);
        // A PNG is saved as a PDF, so its target is masked-png.pdf; other formats keep their
        // extension.
        Path target = dir.resolve("masked-" + extension + (extension.equals("png") ? ".pdf" : "." + extension));
        // PDF and PNG take the rendered-PDF export options, while the text formats take the mask
        // options of their extension.
        boolean binary = extension.equals("pdf") || extension.equals("png");

        try (LoadedDocument loaded = container.getDocumentService().load(source.toFile())) {
            // Scans the source file itself, with 1 as the second argument and a cancel supplier
            // that never cancels.
            DocumentEntity found = container.getScanService().scanFile(source, 1, () -> false);
            // At least two approved hits are expected: one for the name and one for the PESEL.
            assertTrue(approveFindings(found) >= 2, "hits for the name and the PESEL in " + extension);

            var renderer = new PdfPageRenderer();
            renderer.setFile(source.toFile());
            // Only a loaded PDF gives the renderer a document and a PDFBox renderer; the other
            // formats set only the file.
            if (loaded instanceof PdfDocumentResult pdf) {
                renderer.setDocument(pdf.document());
                renderer.setRenderer(new PDFRenderer(pdf.document()));
            }
            var masking = new MaskingSettings();
            // Binary formats use ExportOptions(false, PdfQuality.defaults()); text formats take
            // the mask options and metadata choice from fresh masking settings.
            var options = binary
                    ? new AnonymizationService.ExportOptions(false, PdfQuality.defaults())
                    : new AnonymizationService.ExportOptions(masking.settingsFor(extension).toMaskOptions(),
                    masking.getMetadataChoice());
            // Saved with the standard edition, no progress reporting and nothing kept over.
            container.getAnonymizationService().save(renderer, found, Edition.STANDARD, target, options,
                    AnonymizedPdfWriter.RenderProgress.NONE, LeftoverKeeper.KEEP_NOTHING);
        }

        String masked = textOf(target, extension);
        assertFalse(masked.contains("Kowalski"), masked);
        assertFalse(masked.contains(PESEL), masked);
        // "Umowa" must survive, which shows that only the findings were masked and not the whole
        // text.
        assertTrue(masked.contains("Umowa"), masked);
    }

    /** A surname after "Pan", with no first name, is found as a last name. */
    @Test
    void aSurnameWithoutFirstNameIsFound() throws Exception {
        Path source = dir.resolve("pan.txt");
        Files.writeString(source, "Umowę podpisał Pan Kowalski.\n");
        // A plain text file with the surname after "Pan" and no first name.
        DocumentEntity found = container.getScanService().scanFile(source, 1, () -> false);
        // Any page's hits may carry the last-name type; the hit's position is not checked.
        assertTrue(found.getPages().stream().flatMap(page -> page.getHits().stream())
                .anyMatch(hit -> hit.getType() == PiType.LAST_NAME), "no last-name hit");
    }

    /** The delivered template model, loaded as ProjectServices loads it, claims the form's page and finds its fields. */
    @Test
    void theDeliveredTemplateRecognisesTheFormAndFindsItsFields() throws Exception {
        // Templates load from config/templates through the scanner the ScannerManager hands out.
        var templates = TemplateLoader.load(Path.of("config/templates"), paths -> ScannerManager.getScanner().loadTemplates(paths));
        // The template names become allowed words while the form is scanned.
        container.getConfig().setAllowedWords(templates.getTemplateNames());
        try {
            DocumentEntity found = container.getScanService().scanFile(Path.of("src/test/resources/wniosek.pdf"), 1, () -> false);
            // The first page must carry a template page, or no template claimed the form.
            DocumentTemplatePage page = found.getPages().get(0).getTemplatePage();
            assertNotNull(page, "no template claimed the form's page");
            assertEquals("wniosek_zaswiadczenie", page.templateCode());
            // The regions must appear in this order: name, PESEL, address.
            assertEquals(List.of("imie_nazwisko", "pesel", "adres"), page.regions().stream().map(OcrFieldRegion::field).toList());
        } finally {
            // Restores an empty allowed-word list, because the container is shared with the other
            // tests.
            container.getConfig().setAllowedWords(List.of());
        }
    }

    /** Approves the findings, as the user does before saving; the page's plain words stay. */
    private static int approveFindings(DocumentEntity entity) {
        // Counts each non-word hit once, however many annotations it holds; one name hit and one
        // PESEL hit give 2.
        int count = 0;
        for (var page : entity.getPages()) {
            for (HitGroup hit : page.getHits()) {
                // Plain words are left unapproved and uncounted.
                if (hit.getType() == PiType.WORD) {
                    continue;
                }
                // Approves every annotation of box hits and of text hits; a hit of any other
                // content is still counted.
                if (hit.getContent() instanceof BoxHitContent boxes) {
                    boxes.annotations().forEach(box -> box.setState(BoxState.APPROVED));
                } else if (hit.getContent() instanceof TextHitContent texts) {
                    texts.annotations().forEach(text -> text.setState(BoxState.APPROVED));
                }
                count++;
            }
        }
        return count;
    }

    private static Path write(String extension) throws Exception {
        // Every format is written as umowa.<extension> in the shared folder.
        Path file = dir.resolve("umowa." + extension);
        switch (extension) {
            case "txt" -> Files.writeString(file, LINE + "\n");
            // A semicolon-separated header line, then one row with the name and PESEL in their own
            // columns.
            case "csv" -> Files.writeString(file, "opis;osoba;pesel\nUmowa;" + NAME + ";" + PESEL + "\n");
            case "docx" -> {
                try (var document = new XWPFDocument(); var out = new FileOutputStream(file.toFile())) {
                    document.createParagraph().createRun().setText(LINE);
                    document.write(out);
                }
            }
            case "xlsx" -> {
                try (var workbook = new XSSFWorkbook(); var out = new FileOutputStream(file.toFile())) {
                    // One sheet with one row: "Umowa", the name and the PESEL in three cells.
                    var row = workbook.createSheet("Umowy").createRow(0);
                    row.createCell(0).setCellValue("Umowa");
                    row.createCell(1).setCellValue(NAME);
                    row.createCell(2).setCellValue(PESEL);
                    workbook.write(out);
                }
            }
            // The PNG is a drawn image of the line, so its text can only be found by OCR.
            case "png" -> ImageIO.write(pageImage(), "png", file.toFile());
            case "pdf" -> {
                try (var document = new PDDocument();
                     InputStream font = ScanAndMaskTest.class.getResourceAsStream("/fonts/DejaVuSans.ttf")) {
                    var page = new PDPage();
                    document.addPage(page);
                    try (var content = new PDPageContentStream(document, page)) {
                        content.beginText();
                        content.setFont(PDType0Font.load(document, font), 14);
                        // PDF user space starts at the bottom left, so 60, 700 puts the line near
                        // the top of the page.
                        content.newLineAtOffset(60, 700);
                        content.showText(LINE);
                        content.endText();
                    }
                    document.save(file.toFile());
                }
            }
            // Any extension outside the six written here fails at once.
            default -> throw new IllegalArgumentException(extension);
        }
        return file;
    }

    private static BufferedImage pageImage() {
        // A white 2480 by 600 image with the line in black 56-point sans-serif at x 100, baseline
        // 300.
        var image = new BufferedImage(2480, 600, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 56));
        graphics.drawString(LINE, 100, 300);
        graphics.dispose();
        return image;
    }

    /** The text a reader finds in the saved copy; OCR for the rendered PDFs. */
    private static String textOf(Path file, String extension) throws Exception {
        return switch (extension) {
            // Text and CSV copies are read back as they are.
            case "txt", "csv" -> Files.readString(file);
            case "docx" -> {
                try (var document = new XWPFDocument(Files.newInputStream(file));
                     var extractor = new XWPFWordExtractor(document)) {
                    yield extractor.getText();
                }
            }
            case "xlsx" -> {
                try (var workbook = new XSSFWorkbook(Files.newInputStream(file));
                     var extractor = new XSSFExcelExtractor(workbook)) {
                    yield extractor.getText();
                }
            }
            // Covers PDF and PNG, both saved as PDF: page 0 is rendered at 300 DPI and read with
            // Polish and English OCR data from config/pl.
            default -> {
                try (var document = PDDocument.load(file.toFile())) {
                    var tesseract = new Tesseract();
                    // The same data PageScanner reads.
                    tesseract.setDatapath("config/pl");
                    tesseract.setLanguage("pl+eng");
                    yield tesseract.doOCR(new PDFRenderer(document).renderImageWithDPI(0, 300));
                }
            }
        };
    }
}
