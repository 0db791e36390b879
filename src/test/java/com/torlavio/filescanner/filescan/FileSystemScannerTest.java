/*
 * Builds one FileSystemScanner around an AI content scanner from the test settings and word
 * dictionary, once for the class, and scans files written to a temp folder: plain text, CSV, a
 * DOCX that is really text, a rendered image, a ZIP archive and an unknown extension. Helpers
 * group each result's hits by PI type and text, and one test also passes every hit's positions to
 * FileMasker. The checks cover what must be found and what must not, such as no hits in ordinary
 * prose and the status given for an extension no scanner handles.
 */
package com.torlavio.filescanner.filescan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.scanner.settings.general.PiType;
import ai.torlavio.solutions.commons.report.Status;
import ai.torlavio.solutions.commons.scanner.settings.scan.ScanSettings;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;
import ai.torlavio.solutions.masker.FileMasker;

import com.torlavio.cerbers.scanner.AiContentScanner;
import com.torlavio.cerbers.scanner.Settings;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scanning engine as the desktop program joins it: the test settings and dictionary, the
 * content scanner inside the file system scanner.
 */
class FileSystemScannerTest {

    /**
     * The three lines hold a full name with a street address and postal code, a PESEL and a mobile
     * number; tests reuse them as a text file, under a DOCX name, drawn into an image and inside a
     * ZIP.
     */
    private static final String[] LINES = {
            "Jan Kowalski mieszka przy ulicy Marszałkowska 10, 00-950 Warszawa.",
            "PESEL 44051401359",
            "Numer telefonu 601 234 567."
    };

    /**
     * Shared by every test and built once in startEngine.
     */
    private static FileSystemScanner scanner;

    @TempDir
    Path dir;

    @BeforeAll
    static void startEngine() {
        // Test settings must be loaded first, because the dictionary and scanner settings read
        // right after come from the same singleton.
        Settings.INSTANCE.initializeTest();
        scanner = new FileSystemScanner(
                new AiContentScanner(Settings.INSTANCE.getWordDictionary(), Settings.INSTANCE.getScannerSettings()), null);
    }

    @Test
    void findsNameAddressPeselAndPhoneInPolishText() throws Exception {
        Path file = dir.resolve("dane.txt");
        Files.writeString(file, String.join("\n", LINES), StandardCharsets.UTF_8);

        FileScanResult result = scanner.scanFileWithSettings(file.toString(), new ScanSettings());

        // containsAll lets the scan report other types besides these four.
        assertTrue(types(result).containsAll(Set.of(PiType.FULL_NAME, PiType.ADDRESS, PiType.NATIONAL_ID, PiType.PHONE_NUMBER)),
                () -> "hits: " + describe(result));
        assertTrue(texts(result, PiType.FULL_NAME).contains("Jan Kowalski"), () -> "names: " + texts(result, PiType.FULL_NAME));
        assertTrue(texts(result, PiType.NATIONAL_ID).contains("44051401359"), () -> "ids: " + texts(result, PiType.NATIONAL_ID));
    }

    @Test
    void takesALandlineWithCountryCodeWholeAndMasksAllOfIt() throws Exception {
        Path file = dir.resolve("telefony.txt");
        Files.writeString(file, "tel. +48 22 123 45 67\nNumer telefonu 601 234 567.", StandardCharsets.UTF_8);

        FileScanResult result = scanner.scanFileWithSettings(file.toString(), new ScanSettings());
        Path masked = dir.resolve("telefony-maska.txt");
        // Every position of every hit is masked, whatever its type.
        FileMasker.mask(file, masked, result.getSensitiveDataSearch().getHits().stream()
                .flatMap(hit -> hit.getPositions().stream()).toList());

        // The landline hit starts at "48" without the plus sign, yet takes the country code and
        // the whole number as one hit.
        assertEquals(Set.of("48 22 123 45 67", "601 234 567"), texts(result, PiType.PHONE_NUMBER), () -> "hits: " + describe(result));
        String maskedText = Files.readString(masked, StandardCharsets.UTF_8);
        // No digit may remain in the masked file, so both numbers are masked in full; (?s) lets
        // the dot cross the newline.
        assertFalse(maskedText.matches("(?s).*\\d.*"), maskedText);
    }

    @Test
    void placesHitsInACsvByCellRowAndColumnCountedFromOne() throws Exception {
        Path file = dir.resolve("dane.csv");
        Files.writeString(file, "opis;osoba;pesel\nUmowa;Jan Kowalski;44051401359\n", StandardCharsets.UTF_8);

        FileScanResult result = scanner.scanFileWithSettings(file.toString(), new ScanSettings());

        var pesel = result.getSensitiveDataSearch().getHits().stream().filter(hit -> hit.getType() == PiType.NATIONAL_ID)
                .flatMap(hit -> hit.getPositions().stream()).findFirst().orElseThrow(() -> new AssertionError(describe(result)));
        // Row 2 and column 3 are the second line and third field counted from one, and offsets 0
        // to 11 span the whole cell.
        assertEquals(List.of(2, 3, 0, 11), List.of(pesel.getRowIdx(), pesel.getColumnIdx(), pesel.getStartOffset(), pesel.getEndOffset()));
        assertTrue(texts(result, PiType.FULL_NAME).contains("Jan Kowalski"), () -> "hits: " + describe(result));
    }

    /** The place of a letter's date, with no address of its own, takes nothing from the address block below it. */
    @Test
    void keepsTheRegionLineOfAnAddressBelowTheLettersPlace() throws Exception {
        Path file = dir.resolve("pismo.txt");
        // The first line has a city and a date but no street; the address block below is a region
        // line followed by a street line.
        Files.writeString(file, "Wrocław, 12 maja 2024\nmazowieckie\nul. Długa 5, Warszawa", StandardCharsets.UTF_8);

        FileScanResult result = scanner.scanFileWithSettings(file.toString(), new ScanSettings());

        // The only address hit must span both lines of the block, joined by their newline, with
        // nothing taken from the first line.
        assertEquals(Set.of("mazowieckie\nul. Długa 5, Warszawa"), texts(result, PiType.ADDRESS), () -> "hits: " + describe(result));
    }

    @Test
    void findsNothingInTextWithoutPersonalData() throws Exception {
        Path file = dir.resolve("notatka.txt");
        Files.writeString(file, "Spotkanie zespołu odbędzie się jutro rano w sali konferencyjnej.\n"
                + "Dokument dotyczy planu pracy na przyszły tydzień.", StandardCharsets.UTF_8);

        FileScanResult result = scanner.scanFileWithSettings(file.toString(), new ScanSettings());

        assertTrue(result.getSensitiveDataSearch().getHits().isEmpty(), () -> "hits: " + describe(result));
    }

    @Test
    void readsADocxFileThatIsPlainTextThroughTheFallback() throws Exception {
        Path file = dir.resolve("dane.docx");
        // The file has a .docx name but holds plain UTF-8 text, so the scan has to reach the text
        // without reading it as a DOCX.
        Files.writeString(file, String.join("\n", LINES), StandardCharsets.UTF_8);

        FileScanResult result = scanner.scanFileWithSettings(file.toString(), new ScanSettings());

        assertTrue(texts(result, PiType.NATIONAL_ID).contains("44051401359"), () -> "hits: " + describe(result));
    }

    @Test
    void findsTheSameInWordsReadByOcrFromAnImage() throws Exception {
        Path image = dir.resolve("skan.png");
        // The same lines drawn as black text on white give an image the scanner can only read by
        // OCR.
        ImageIO.write(render(LINES), "png", image.toFile());

        FileScanResult result = scanner.scanFileWithSettings(image.toString(), new ScanSettings());

        assertTrue(types(result).containsAll(Set.of(PiType.FULL_NAME, PiType.ADDRESS, PiType.NATIONAL_ID, PiType.PHONE_NUMBER)),
                () -> "hits: " + describe(result));
    }

    @Test
    void findsThePeselInAFileInsideAnArchiveFolder() throws Exception {
        Path archive = dir.resolve("dane.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            // A folder entry comes before the file entry, so the text file sits in a folder of the
            // archive.
            zip.putNextEntry(new ZipEntry("umowy/"));
            zip.putNextEntry(new ZipEntry("umowy/dane.txt"));
            zip.write(String.join("\n", LINES).getBytes(StandardCharsets.UTF_8));
        }

        FileScanResult result = scanner.scanFileWithSettings(archive.toString(), new ScanSettings());

        // Archive contents come back as separate results in getGroupOfResults, so the PESEL is
        // looked for in any of them rather than in the top result.
        assertTrue(result.getGroupOfResults().stream().anyMatch(entry -> texts(entry, PiType.NATIONAL_ID).contains("44051401359")),
                () -> "entries: " + result.getGroupOfResults().stream().map(FileSystemScannerTest::describe).toList());
    }

    @Test
    void refusesAFileTypeNoScannerHandles() throws Exception {
        Path file = dir.resolve("dane.xyz");
        Files.writeString(file, String.join("\n", LINES), StandardCharsets.UTF_8);

        FileScanResult result = scanner.scanFileWithSettings(file.toString(), new ScanSettings());

        // An unknown extension gives EXTENSION_NOT_FOUND with an empty hit list, not an exception.
        assertEquals(Status.EXTENSION_NOT_FOUND, result.getStatus());
        assertTrue(result.getSensitiveDataSearch().getHits().isEmpty());
    }

    /**
     * Joins type=text for each hit, and is used only in failure messages.
     */
    private static String describe(FileScanResult result) {
        return result.getSensitiveDataSearch().getHits().stream().map(hit -> hit.getType() + "=" + hit.getText())
                .collect(Collectors.joining(", "));
    }

    private static Set<PiType> types(FileScanResult result) {
        return result.getSensitiveDataSearch().getHits().stream().map(Hit::getType).collect(Collectors.toSet());
    }

    private static Set<String> texts(FileScanResult result, PiType type) {
        return result.getSensitiveDataSearch().getHits().stream().filter(hit -> hit.getType() == type)
                .map(Hit::getText).collect(Collectors.toSet());
    }

    private static BufferedImage render(String[] lines) {
        // The width leaves room for the longest line at size 48, and the height is 120 plus 90 per
        // line, so three lines make an image 390 pixels high.
        BufferedImage image = new BufferedImage(2400, 120 + 90 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.BLACK);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 48));
        for (int i = 0; i < lines.length; i++) {
            // Baselines start at 110 and step by 90, so three lines sit at 110, 200 and 290, each
            // below the top of its 48-point glyphs.
            graphics.drawString(lines[i], 60, 110 + 90 * i);
        }
        // Releases the graphics context; the image keeps what was drawn.
        graphics.dispose();
        return image;
    }
}
