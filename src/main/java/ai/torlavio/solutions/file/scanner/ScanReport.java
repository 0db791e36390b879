package ai.torlavio.solutions.file.scanner;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.OcrTextEntry;
import ai.torlavio.solutions.commons.mapper.data.Report;
import ai.torlavio.solutions.file.scanner.result.ReportMapper;
import ai.torlavio.solutions.file.scanner.result.general.FileScanResult;

import com.torlavio.filescanner.filescan.OcrWord;
import com.torlavio.filescanner.ocr.DocumentTemplatePage;
import com.torlavio.filescanner.ocr.OcrDocument;
import com.torlavio.filescanner.ocr.OcrFieldRegion;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import net.sourceforge.tess4j.Word;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs what one run read, scanned and found in a file: the words Tesseract read off every page,
 * how each scan numbered those words, what each scan hit, which templates it recognised, and its
 * result mapped and marshalled to XML.
 * <p>
 * The same run can also be handed to {@link ReportMapper} and written out as the XML report a
 * client of the API would receive, and its hits can be drawn onto the rendered pages.
 */
final class ScanReport {

    private static final Logger LOG = LoggerFactory.getLogger(ScanReport.class);

    private static final String SEPARATOR = "=".repeat(112);

    private final String fileName;
    private final String runTitle;
    private final List<ReadPage> pages;
    private final List<ScanPass> passes;

    /**
     * Creates a new report.
     *
     * @param fileName
     *            the name of the file the run scanned
     * @param runTitle
     *            what ran, in a phrase
     * @param pages
     *            what the OCR engine read off every page
     * @param passes
     *            the scans that were run, in order
     */
    ScanReport(String fileName, String runTitle, List<ReadPage> pages, List<ScanPass> passes) {
        this.fileName = Objects.requireNonNull(fileName, "File name is null");
        this.runTitle = Objects.requireNonNull(runTitle, "Run title is null");
        this.pages = List.copyOf(Objects.requireNonNull(pages, "Read pages are null"));
        this.passes = List.copyOf(Objects.requireNonNull(passes, "Passes are null"));
    }

    /**
     * Writes the report: what was read, and every scan together with its own list of positions
     * and whatever that scan found.
     */
    void writeReport() {
        log(SEPARATOR);
        log("OCR scan report: " + fileName);
        log(runTitle + "   -   pages read: " + pages.size() + ", scans: " + passes.size());
        log(SEPARATOR);

        for (ReadPage page : pages) {
            writeReadPage(page);
        }

        for (ScanPass pass : passes) {
            writeWordPositions(pass);
            writeHits(pass);
            writeTemplates(pass);
            writeMappedResult(pass);
        }
    }

    /**
     * WHAT WAS READ: every word Tesseract handed over for one page, with its index, its box and
     * its confidence.
     */
    private void writeReadPage(ReadPage page) {
        writeSection("1. WHAT TESSERACT READ", "page " + (page.pageIndex() + 1) + " of " + pages.size());
        log(String.format("%6s | %-30s | %-22s | %s", "index", "word", "box (x,y w×h)", "confidence"));
        for (int index = 0; index < page.words().size(); index++) {
            Word word = page.words().get(index);
            Rectangle box = word.getBoundingBox();
            log(String.format("%6d | %-30s | %-22s | %.1f",
                    index,
                    isBlank(word.getText()) ? "(blank)" : word.getText().trim(),
                    box.x + "," + box.y + " " + box.width + "×" + box.height,
                    word.getConfidence()));
        }
        log("read " + page.words().size() + " words, "
                + page.words().stream().filter(word -> isBlank(word.getText())).count() + " of them blank");
    }

    /**
     * TEXT POSITION and LIST POSITION of every word in the lines of the OcrDocument. The text
     * position is the one the OcrDocument gives the word; the list position is the word's own
     * place in the list handed to the scanner, which is what {@link OcrTextEntry} carries and
     * what a box is drawn from. Blank words are left out; a line of nothing but blank words is
     * reported as such.
     */
    private void writeWordPositions(ScanPass pass) {
        writeSection("2. WHAT THE SCAN READS, AND WHAT EACH WORD IS NUMBERED", pass.title());
        log("Lines are rebuilt by OcrDocument: words ordered by the centre of their box, then left to right,");
        log("blank words left out. \"text pos\" is the position counted off that text - the counting moves on");
        log("at every space and again at every line break. \"list\" is the word's place in the list handed to");
        log("the scanner, which is what a hit carries once the scan is done, and what a box is drawn from.");
        log("");
        log(String.format("%9s | %5s | %4s | %-30s | %-22s | %s", "text pos", "list", "page", "word", "box (x,y w×h)", "separator after it"));

        Map<OcrWord, Integer> listPositions = indexWords(pass.words());
        Map<OcrWord, Integer> textPositions = indexDocumentWords(pass.ocrDocument());

        int lineNumber = 0;
        for (int pageIndex : pass.ocrDocument().pageNumbers()) {
            for (List<OcrWord> line : pass.ocrDocument().linesOnPage(pageIndex)) {
                lineNumber++;
                List<NumberedWord> numbered = new ArrayList<>();
                for (OcrWord word : line) {
                    if (word.getWord().trim().isEmpty()) {
                        continue;
                    }
                    numbered.add(new NumberedWord(
                            textPositions.getOrDefault(word, -1),
                            listPositions.getOrDefault(word, -1),
                            word));
                }
                if (numbered.isEmpty()) {
                    log(String.format("--- line %d (page %d): nothing but blank boxes. It prints as an empty line, and the line break still moves the counting on, so one text position belongs to no word.",
                            lineNumber, pageIndex + 1));
                    continue;
                }
                log(String.format("--- line %d (page %d): %d word(s), text positions %d..%d",
                        lineNumber, pageIndex + 1, numbered.size(),
                        numbered.get(0).textPosition(),
                        numbered.get(numbered.size() - 1).textPosition()));
                for (int position = 0; position < numbered.size(); position++) {
                    NumberedWord entry = numbered.get(position);
                    OcrWord word = entry.word();
                    log(String.format("%9d | %5d | %4d | %-30s | %-22s | %s",
                            entry.textPosition(),
                            entry.listPosition(),
                            word.getPage() + 1,
                            word.getWord().trim(),
                            word.getX() + "," + word.getY() + " " + word.getW() + "×" + word.getH(),
                            position + 1 < numbered.size() ? "space" : "end of line"));
                }
            }
        }
    }

    /**
     * WHAT WAS HIT, and for each entry of a hit, the word it names. An entry whose index is not
     * a position in the list handed to the scanner says so.
     */
    private void writeHits(ScanPass pass) {
        writeSection("3. WHAT WAS HIT", pass.title());
        List<Hit> hits = hitsOf(pass);
        if (hits.isEmpty()) {
            log("no hits");
            return;
        }
        log("hits: " + hits.size());
        int hitNumber = 0;
        for (Hit hit : hits) {
            hitNumber++;
            log(String.format("  [%d] %-22s score=%.3f  text=\"%s\"", hitNumber, hit.getType(), hit.getScore(), hit.getText()));
            for (OcrTextEntry entry : uniqueEntries(hit)) {
                log("      " + describeEntry(entry, pass));
            }
        }
    }

    /**
     * WHAT TEMPLATES WERE RECOGNISED: which page was recognised as which template, and every
     * field region of it together with the words read inside that region.
     */
    private void writeTemplates(ScanPass pass) {
        writeSection("4. WHAT TEMPLATES WERE RECOGNISED", pass.title());
        List<DocumentTemplatePage> templates = pass.result() == null
                ? List.of()
                : pass.result().getDocumentTemplatePages();
        if (templates.isEmpty()) {
            log("no page was recognised as a template");
            return;
        }
        for (DocumentTemplatePage page : templates) {
            log(String.format("--- page %d   template %s   confidence %.3f", page.page() + 1, page.templateCode(), page.confidence()));
            if (!page.fieldsWithoutRegion().isEmpty()) {
                log("      declared fields left without a region: " + page.fieldsWithoutRegion());
            }
            log(String.format("%-26s | %-9s | %-22s | %s", "field", "placed by", "box (x,y w×h)", "what OCR read inside"));
            for (OcrFieldRegion region : page.regions()) {
                String read = joinWords(region.words());
                log(String.format("%-26s | %-9s | %-22s | %s",
                        region.field(),
                        region.source(),
                        region.x() + "," + region.y() + " " + region.w() + "×" + region.h(),
                        read.isEmpty() ? "(nothing)" : read));
                if (!region.label().isEmpty()) {
                    log("      located by the label " + String.join(" ", region.label()));
                }
            }
        }
    }

    /**
     * THE SCAN RESULT, MAPPED AND MARSHALLED: the {@link FileScanResult} as the {@link Report}
     * {@link ReportMapper} turns it into, written out as XML line by line.
     */
    private void writeMappedResult(ScanPass pass) {
        writeSection("5. THE SCAN RESULT, MAPPED AND MARSHALLED", pass.title());
        String xml = mapToXml(pass);
        if (xml == null) {
            log("the result could not be mapped - see the error above");
            return;
        }
        for (String line : xml.split("\\R")) {
            log(line);
        }
    }

    /**
     * Writes the mapped report of every pass next to the marked-up files. A single pass gets the
     * plain suffix; several get a page number each.
     */
    void saveReports(File originalFile, String markedNamePrefix) {
        for (int passIndex = 0; passIndex < passes.size(); passIndex++) {
            String xml = mapToXml(passes.get(passIndex));
            if (xml == null) {
                continue;
            }
            String fileName = passes.size() == 1
                    ? markedNamePrefix + ".report.xml"
                    : markedNamePrefix + "_page-" + (passIndex + 1) + ".report.xml";
            File target = new File(originalFile.getPath() + fileName);
            try {
                Files.writeString(target.toPath(), xml, StandardCharsets.UTF_8);
                LOG.info("Mapped report saved to {}", target.getAbsolutePath());
            } catch (IOException e) {
                LOG.error("Could not write the mapped report to {}", target.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Turns one pass into the {@link Report} a client of the API would receive and marshals it
     * to XML. A failure is logged and does not stop the report from being written.
     *
     * @param pass
     *            the scan whose result is reported
     * @return the report as a document, or {@code null} if there is no result or it could not be
     *         mapped
     */
    private String mapToXml(ScanPass pass) {
        if (pass.result() == null) {
            return null;
        }
        try {
            Report report = new ReportMapper().toReport(pass.result());
            Marshaller marshaller = JAXBContext.newInstance(Report.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            StringWriter writer = new StringWriter();
            marshaller.marshal(report, writer);
            return writer.toString();
        } catch (Exception e) {
            LOG.error("Could not map the result of {} into a report", pass.title(), e);
            return null;
        }
    }

    /**
     * Renders every read page of the original with its hits drawn on it and saves the images as
     * a new PDF. A box whose word agrees with the entry's text is green, any other is red.
     */
    void writeAnnotatedPdf(PDFRenderer renderer, File target) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (ReadPage page : pages) {
                BufferedImage image = renderer.renderImageWithDPI(page.pageIndex(), 300);
                drawHits(image, page.pageIndex());
                PdfAnonymiser.addImagePage(document, image);
            }
            document.save(target);
        }
    }

    private void drawHits(BufferedImage image, int pageIndex) {
        Graphics2D graphics = image.createGraphics();
        Font font = new Font("SansSerif", Font.BOLD, 22);
        graphics.setFont(font);
        graphics.setStroke(new BasicStroke(3));
        for (ScanPass pass : passes) {
            for (Hit hit : hitsOf(pass)) {
                String label = String.valueOf(hit.getType());
                for (OcrTextEntry entry : uniqueEntries(hit)) {
                    OcrWord word = findWord(entry, pass);
                    if (word == null || word.getPage() != pageIndex) {
                        continue;
                    }
                    graphics.setColor(textMatches(word, entry) ? new Color(0, 140, 0) : Color.RED);
                    graphics.drawRect(word.getX(), word.getY(), word.getW(), word.getH());
                    graphics.drawString(label, word.getX(), Math.max(font.getSize(), word.getY() - 6));
                }
            }
        }
        graphics.dispose();
    }

    /**
     * What an entry drew, given the words it drew from. The word is found through the index the
     * entry carries.
     */
    private String describeEntry(OcrTextEntry entry, ScanPass pass) {
        OcrWord word = findWord(entry, pass);
        if (word == null) {
            return String.format("id=%-6s matched=\"%s\"  names no word of the list that was scanned", entry.getIndex(), entry.getText());
        }
        return String.format("id=%-6d matched=\"%s\"  box: \"%s\" on page %d at %s%s",
                entry.getIndex(),
                entry.getText(),
                word.getWord().trim(),
                word.getPage() + 1,
                word.getX() + "," + word.getY() + " " + word.getW() + "×" + word.getH(),
                textMatches(word, entry) ? "" : "   <-- MISPLACED");
    }

    private static OcrWord findWord(OcrTextEntry entry, ScanPass pass) {
        Integer index = entry.getIndex();
        if (index == null || index < 0 || index >= pass.words().size()) {
            return null;
        }
        return pass.words().get(index);
    }

    /**
     * Whether the drawn word agrees with the entry's text: equal ignoring case, equal to one of
     * its letter-and-digit tokens, or containing the text when that is at least two characters
     * long.
     */
    private static boolean textMatches(OcrWord word, OcrTextEntry entry) {
        if (word.getWord() == null || entry.getText() == null) {
            return false;
        }
        String drawn = word.getWord().trim();
        String written = entry.getText().trim();
        if (drawn.equalsIgnoreCase(written)) {
            return true;
        }
        for (String token : drawn.split("[^\\p{L}\\p{N}]+")) {
            if (token.equalsIgnoreCase(written)) {
                return true;
            }
        }
        return written.length() >= 2 && drawn.toLowerCase().contains(written.toLowerCase());
    }

    /**
     * Maps each word, by identity, to its first position in the given list.
     */
    private static Map<OcrWord, Integer> indexWords(List<OcrWord> words) {
        Map<OcrWord, Integer> indexes = new java.util.IdentityHashMap<>();
        for (int index = 0; index < words.size(); index++) {
            indexes.putIfAbsent(words.get(index), index);
        }
        return indexes;
    }

    /**
     * Maps each word, by identity, to the text position the {@link OcrDocument} gives it.
     */
    private static Map<OcrWord, Integer> indexDocumentWords(OcrDocument document) {
        IdentityHashMap<OcrWord, Integer> indexes = new IdentityHashMap<>();
        document.indexWords().forEach((position, word) -> indexes.putIfAbsent(word, position));
        return indexes;
    }

    /**
     * The hit's entries ordered by the index of the word they name, each pair of index and text
     * kept once.
     */
    private static List<OcrTextEntry> uniqueEntries(Hit hit) {
        Map<String, OcrTextEntry> entries = new LinkedHashMap<>();
        hit.getEntries().stream()
                .sorted(Comparator.comparing(OcrTextEntry::getIndex, Comparator.nullsLast(Comparator.naturalOrder())))
                .forEach(entry -> entries.putIfAbsent(entry.getIndex() + "\u0000" + entry.getText(), entry));
        return List.copyOf(entries.values());
    }

    private static List<Hit> hitsOf(ScanPass pass) {
        return pass.result() == null || pass.result().getSensitiveDataSearch() == null
                ? List.of()
                : new ArrayList<>(pass.result().getSensitiveDataSearch().getHits());
    }

    private static String joinWords(List<OcrWord> words) {
        return words.stream().map(word -> word.getWord().trim()).filter(text -> !text.isEmpty()).collect(Collectors.joining(" "));
    }

    private void writeSection(String title, String detail) {
        log("");
        log(SEPARATOR);
        log(title + "   -   " + detail);
        log(SEPARATOR);
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static void log(String line) {
        LOG.info(line);
    }

    /**
     * Everything Tesseract read off one page of the original.
     *
     * @param pageIndex
     *            the zero-based page, as PDFBox counts it
     * @param words
     *            the words Tesseract returned
     */
    record ReadPage(int pageIndex, List<Word> words) {

        ReadPage {
            Objects.requireNonNull(words, "OCR words are null");
        }
    }

    /**
     * One scan that was run, and everything it produced.
     *
     * @param title
     *            what ran, in a phrase
     * @param words
     *            the list that was handed to the scanner; every index of {@link #result()} refers
     *            to a position in it
     * @param ocrDocument
     *            the same words rebuilt into pages and lines
     * @param result
     *            the scan's result, or {@code null}
     */
    record ScanPass(String title, List<OcrWord> words, OcrDocument ocrDocument, FileScanResult result) {

        ScanPass {
            Objects.requireNonNull(title, "Pass title is null");
            Objects.requireNonNull(words, "Scanned words are null");
            Objects.requireNonNull(ocrDocument, "OCR document is null");
        }
    }

    /**
     * A word together with where it sits: its position in the text and its position in the list
     * handed to the scanner.
     *
     * @param textPosition
     *            the word's position in the rebuilt text
     * @param listPosition
     *            the word's position in the list handed to the scanner, which a box is drawn from
     * @param word
     *            the word
     */
    private record NumberedWord(int textPosition, int listPosition, OcrWord word) {
    }
}
