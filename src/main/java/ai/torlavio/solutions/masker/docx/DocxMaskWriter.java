/*
 * Opens a DOCX with Apache POI, splits the given positions by text type, and masks body
 * paragraphs, headers, footers and table-cell paragraphs in turn before writing the whole document
 * to the output path. Each zone turns its positions into [start, end) character ranges for one
 * paragraph, sorted by start, and hands them to maskParagraph. There, plain runs are removed and
 * rebuilt as new runs cut at range edges and given the old run properties. Hyperlink and field
 * runs stay in place and are masked or highlighted directly. In mask mode the paragraph's
 * hyperlink wrappers are then removed and their runs spliced back.
 */
package ai.torlavio.solutions.masker.docx;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.masker.MaskingStrategy;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFHyperlinkRun;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHyperlink;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

/**
 * Masks DOCX files via Apache POI, replacing selected word occurrences with
 * the mask character while preserving document structure, run formatting,
 * and footer/header content.
 */
public final class DocxMaskWriter implements MaskingStrategy {

    @Override
    public void mask(Path inputPath, Path outputPath, List<TextPosition> positions, MaskOptions options) throws Exception {
        // A null options falls back to MaskOptions.ofMask(), the same default the facade passes.
        MaskOptions opts = options != null ? options : MaskOptions.ofMask();

        // The output stream is opened only after every zone has been masked, so an exception while
        // masking leaves the output path untouched by this method.
        try (XWPFDocument document = new XWPFDocument(Files.newInputStream(inputPath))) {

            // groupingBy makes no entry for a type without positions, so byZone.get returns null
            // there and each zone method treats null as nothing to do; positions itself must not
            // be null.
            Map<TextType, List<TextPosition>> byZone = positions.stream()
                    .collect(Collectors.groupingBy(TextPosition::getTextType));

            maskDocument(document, byZone, opts);

            try (OutputStream out = Files.newOutputStream(outputPath)) {
                document.write(out);
            }
        }
    }

    private static void maskDocument(XWPFDocument document, Map<TextType, List<TextPosition>> byZone, MaskOptions options) {
        maskParagraphs(document, byZone.get(TextType.PARA), options);
        maskHeaders(document, byZone.get(TextType.HEADER), options);
        maskFooters(document, byZone.get(TextType.FOOTER), options);
        maskTableCells(document, byZone.get(TextType.TABLE_CELL), options);
    }

    // --- paragraphs: multi-line aware ---

    private static void maskParagraphs(XWPFDocument document, List<TextPosition> positions, MaskOptions options) {
        if (positions == null || positions.isEmpty()) return;

        // Texts come from the same getParagraphs list indexed below, so a span's row minus one
        // picks the matching XWPFParagraph.
        List<String> paras = DocxPositions.paragraphTexts(document);
        // toParagraphSpans clamps each body position to its paragraph text and drops empty ones; a
        // span's row is the 1-based paragraph number, so grouping by row gathers all ranges of one
        // paragraph.
        Map<Integer, List<CellSpan>> byRow = DocxPositions.toParagraphSpans(paras, positions).stream()
                .collect(Collectors.groupingBy(CellSpan::row));

        List<XWPFParagraph> paragraphs = document.getParagraphs();
        for (var entry : byRow.entrySet()) {
            int idx = entry.getKey() - 1;
            // Rows outside the paragraph list are skipped rather than failing.
            if (idx < 0 || idx >= paragraphs.size()) continue;
            maskParagraph(paragraphs.get(idx), spansToRanges(entry.getValue()), options);
        }
    }

    // --- headers / footers (outside body model) ---

    private static void maskHeaders(XWPFDocument document, List<TextPosition> positions, MaskOptions options) {
        maskHeaderFooters(document.getHeaderList(), TextType.HEADER, positions, options);
    }

    private static void maskFooters(XWPFDocument document, List<TextPosition> positions, MaskOptions options) {
        maskHeaderFooters(document.getFooterList(), TextType.FOOTER, positions, options);
    }

    private static void maskHeaderFooters(List<? extends XWPFHeaderFooter> parts,
                                          TextType type, List<TextPosition> positions, MaskOptions options) {
        if (positions == null || positions.isEmpty()) return;

        // Positions sharing one encodeIndex value belong to one header or footer paragraph; their
        // offsets go on to masking without clamping.
        Map<Integer, List<TextPosition>> byIndex = positions.stream()
                .collect(Collectors.groupingBy(TextPosition::getContainerIdx));

        for (var entry : byIndex.entrySet()) {
            XWPFParagraph para = DocxPositions.findParagraph(parts, type, entry.getKey());
            // findParagraph returns null when the part or paragraph number is out of range, and
            // that index is skipped.
            if (para == null) continue;
            maskParagraph(para, positionsToRanges(entry.getValue()), options);
        }
    }

    // --- tables: walk body model in document order ---

    private static void maskTableCells(XWPFDocument document, List<TextPosition> positions, MaskOptions options) {
        if (positions == null || positions.isEmpty()) return;

        Map<Integer, List<TextPosition>> byKey = positions.stream()
                .collect(Collectors.groupingBy(TextPosition::getContainerIdx));

        // Counters t, c and p are 1-based and advance in the same order as
        // DocxPositions.indexTables, so the key built here matches the index the preview gave a
        // position. Example: the second paragraph of the twelfth cell in table 1 has key 10012002.
        int t = 1;
        for (XWPFTable table : document.getTables()) {
            // cells are counted across the whole table, not per row
            int c = 1;
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    int p = 1;
                    for (XWPFParagraph para : cell.getParagraphs()) {
                        List<TextPosition> cellPositions = byKey.get(DocxPositions.encodeKey(t, c, p));
                        if (cellPositions != null && !cellPositions.isEmpty()) {
                            maskParagraph(para, positionsToRanges(cellPositions), options);
                        }
                        // p advances for every paragraph, masked or not, so numbering follows the
                        // cell's full paragraph list.
                        p++;
                    }
                    c++;
                }
            }
            t++;
        }
    }

    // --- helpers ---

    private static List<int[]> spansToRanges(List<CellSpan> spans) {
        // maskRuns walks these ranges with one forward pointer and relies on this order by start.
        return spans.stream()
                .map(s -> new int[]{s.startOffset(), s.endOffset()})
                .sorted(Comparator.comparingInt(r -> r[0]))
                .toList();
    }

    private static List<int[]> positionsToRanges(List<TextPosition> positions) {
        // Same conversion as spansToRanges, for positions used directly, whose offsets are not
        // clamped to the paragraph text.
        return positions.stream()
                .map(p -> new int[]{p.getStartOffset(), p.getEndOffset()})
                .sorted(Comparator.comparingInt(r -> r[0]))
                .toList();
    }

    // --- paragraph-level masking with run-splitting ---

    private static void maskParagraph(XWPFParagraph para, List<int[]> ranges, MaskOptions options) {
        if (ranges.isEmpty()) return;

        // Runs are masked before hyperlinks are unwrapped, so the runs copied out of each
        // hyperlink already hold masked text; unwrapping covers every hyperlink in the paragraph,
        // not only those a range touches, and highlight mode keeps them all.
        maskRuns(para, ranges, options);

        // Unwrap hyperlinks when masking
        if (options.isMask()) {
            unwrapHyperlinks(para);
        }
    }

    private static void maskRuns(XWPFParagraph para, List<int[]> ranges, MaskOptions options) {
        List<XWPFRun> runs = para.getRuns();
        if (runs == null || runs.isEmpty()) return;

        boolean highlight = options.isHighlight();
        // An explicit highlight color applies in both modes; without one, highlight mode uses
        // yellow and mask mode colors nothing.
        String color = options.getHighlightColor() != null ? options.getHighlightColor()
                : highlight ? "yellow" : null;

        // pass 1: snapshot runs with text and offsets
        record RunPart(XWPFRun run, String text, CTRPr props, int start, int end, boolean protectedRun) { }
        List<RunPart> parts = new ArrayList<>();
        // Offsets come from joining run.text() with null read as empty, the same rule as
        // DocxPositions.paragraphText, so ranges computed on that text line up with run boundaries
        // here.
        int paraOffset = 0;
        for (XWPFRun run : runs) {
            String text = Optional.ofNullable(run.text()).orElse("");
            // Properties are copied because pass 3 removes the run that holds them; the copy is
            // set on each rebuilt run.
            CTRPr props = (run.getCTR() != null && run.getCTR().getRPr() != null)
                    ? (CTRPr) run.getCTR().getRPr().copy() : null;
            parts.add(new RunPart(run, text, props, paraOffset, paraOffset + text.length(), isProtectedRun(run)));
            paraOffset += text.length();
        }

        // pass 2: protected runs are highlighted or masked in place
        for (RunPart part : parts) {
            if (!part.protectedRun) continue;

            // Protected runs are handled whole: in highlight mode a run touching any range is
            // colored entirely; in mask mode only its characters inside ranges change, and it gets
            // no color.
            if (highlight) {
                if (color != null && overlaps(part.start, part.end, ranges)) {
                    part.run.setTextHighlightColor(color);
                }
            } else {
                maskRun(part.run, part.start, part.end, ranges, options);
            }
        }

        // pass 3: remove all unprotected runs; pass 4 recreates them
        for (int i = runs.size() - 1; i >= 0; i--) {
            // Removing from the end keeps the indices of runs not yet visited unchanged;
            // isProtectedRun gives the same answer as in pass 1, so the removed runs are the ones
            // recorded as unprotected.
            if (!isProtectedRun(runs.get(i))) para.removeRun(i);
        }

        // pass 4: rebuild the removed runs, split at range boundaries
        int r = 0;
        // insertAt is the run index for the next new run and steps over each protected run left in
        // place, so rebuilt runs land back between them in their original order.
        int insertAt = 0;
        for (RunPart part : parts) {
            if (part.protectedRun()) {
                insertAt++;
                continue;
            }

            // Each step emits one segment wholly inside or wholly outside a range. Example: a run
            // "Call Anna now" at offset 0 with range [5, 9) yields "Call " (ends at the range
            // start), "Anna" (masked, ends at 9) and " now" (r has passed the range, ends at the
            // run length): three runs.
            for (int cmark = 0; cmark < part.text.length();) {
                int pos = part.start + cmark;
                while (r < ranges.size() && pos >= ranges.get(r)[1]) r++;
                // r only moves forward and is shared by all parts because offsets grow through the
                // paragraph; it first skips ranges ending at or before pos.
                boolean masked = r < ranges.size() && pos >= ranges.get(r)[0] && pos < ranges.get(r)[1];
                int end = part.text.length();
                if (r < ranges.size()) {
                    // A masked segment ends at its range end, an unmasked one at the next range
                    // start, both cut to the run length; Math.max keeps the run-local end from
                    // going negative.
                    end = Math.min(end, Math.max(0, ranges.get(r)[masked ? 1 : 0] - part.start));
                }
                // Forces at least one character per step, so the loop always ends.
                if (end <= cmark) end = cmark + 1;

                String segment = part.text.substring(cmark, end);
                String maskedText = maskText(segment, masked, options);

                XWPFRun newRun = para.insertNewRun(insertAt++);
                if (part.props != null) newRun.getCTR().setRPr(part.props);
                // In highlight mode whitespace-only segments stay uncolored; in mask mode every
                // masked segment gets the color when one is set.
                if (masked && color != null && (!highlight || hasVisibleText(segment))) {
                    newRun.setTextHighlightColor(color);
                }
                // The -1 limit keeps trailing empty pieces, so a final newline still yields a
                // break; each newline becomes addBreak, and empty pieces write no text.
                String[] lines = maskedText.split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    if (i > 0) newRun.addBreak();
                    if (!lines[i].isEmpty()) newRun.setText(lines[i]);
                }

                cmark = end;
            }
        }
    }

    private static boolean hasVisibleText(String text) {
        // Empty text counts as having nothing visible.
        return text.chars().anyMatch(c -> !Character.isWhitespace(c));
    }

    private static boolean overlaps(int start, int end, List<int[]> ranges) {
        for (int[] range : ranges) {
            // Ranges are half-open: a run [4, 8) and a range [8, 10) do not overlap.
            if (range[1] > start && range[0] < end) return true;
        }
        return false;
    }

    private static void maskRun(XWPFRun run, int runStart, int runEnd,
                                List<int[]> ranges, MaskOptions options) {
        // Each range is cut to the run's [runStart, runEnd) span and shifted to run-local indices;
        // for a run at 10..15 and a range [12, 20), local indices 2 to 4 are masked, skipping
        // whitespace.
        if (options.isHighlight()) return;

        String text = run.text();
        if (text == null || text.isEmpty()) return;

        StringBuilder sb = new StringBuilder(text);
        for (int[] range : ranges) {
            int ms = Math.max(range[0], runStart);
            int me = Math.min(range[1], runEnd);
            if (ms >= me) continue;

            for (int j = ms - runStart; j < me - runStart; j++) {
                if (!Character.isWhitespace(sb.charAt(j))) {
                    sb.setCharAt(j, options.getMaskChar());
                }
            }
        }
        // Each text element is located in the combined text and receives its masked slice.
        String masked = sb.toString();
        CTR ctr = run.getCTR();
        int from = 0;
        for (int i = 0; i < ctr.sizeOfTArray(); i++) {
            String t = Optional.ofNullable(ctr.getTArray(i).getStringValue()).orElse("");
            int at = text.indexOf(t, from);
            // A text element not found after the previous match keeps its text; only text elements
            // are rewritten, so field characters and other run content are untouched. Example:
            // elements "Jo" and "hn" of "John" are found at 0 and 2 and each gets its
            // two-character masked slice.
            if (at < 0) continue;
            run.setText(masked.substring(at, at + t.length()), i);
            from = at + t.length();
        }
    }

    /** Splices every hyperlink's runs back into the paragraph, discarding the hyperlink wrappers. */
    private static void unwrapHyperlinks(XWPFParagraph para) {
        CTP p = para.getCTP();
        // The list is iterated over a copy, and the index is looked up again each time, because
        // removing a hyperlink shifts the live list. The last hyperlink goes first, so the next
        // run after each one is already a plain run, also when hyperlinks stand side by side.
        for (CTHyperlink h : new ArrayList<>(p.getHyperlinkList()).reversed()) {
            int index = p.getHyperlinkList().indexOf(h);
            // rIndex counts the w:r siblings before the hyperlink, which is the index among direct
            // runs that insertNewR uses for the copies.
            int rIndex = 0;
            XmlCursor cursor = h.newCursor();
            try {
                while (cursor.toPrevSibling()) {
                    if (cursor.getObject() instanceof CTR) rIndex++;
                }
            } finally {
                cursor.dispose();
            }
            List<CTR> copies = new ArrayList<>();
            // Runs are copied first because removeHyperlink discards the hyperlink together with
            // its run elements.
            for (CTR r : h.getRList()) copies.add((CTR) r.copy());
            p.removeHyperlink(index);
            // The copied runs go in at the hyperlink's former place among the runs, in their original order.
            for (CTR copy : copies) p.insertNewR(rIndex++).set(copy);
        }
    }

    private static String maskText(String text, boolean matched, MaskOptions options) {
        // Whitespace passes through, including newlines that maskRuns later turns into breaks, so
        // line structure and word gaps stay; "Anna Lee" becomes four mask characters, a space and
        // three more.
        if (!matched || options.isHighlight()) return text;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            sb.append(Character.isWhitespace(c) ? c : options.getMaskChar());
        }
        return sb.toString();
    }

    /** Field-hosting (w:fldChar) and hyperlink runs: kept in place rather than rebuilt. */
    private static boolean isProtectedRun(XWPFRun run) {
        // Called in both pass 1 and pass 3 of maskRuns, which need the same answer for each run.
        return run instanceof XWPFHyperlinkRun
                || (run.getCTR() != null && run.getCTR().getFldCharArray().length > 0);
    }
}
