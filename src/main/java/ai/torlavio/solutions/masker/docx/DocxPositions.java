/*
 * Turns DOCX paragraphs into plain strings and maps the integer container indices of text
 * positions onto them. Body paragraphs use their 1-based number directly; header, footer and
 * table-cell paragraphs pack several 1-based counters into one int through encodeIndex and
 * encodeKey. The mask writer rebuilds those values while walking the document, and the preview
 * records them through indexHeaderFooters and indexTables, which append to a shared text list.
 * lineStarts and addSpans then treat that list as newline-joined lines and split each hit into one
 * span per line.
 */
package ai.torlavio.solutions.masker.docx;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.masker.CellSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Maps DOCX text positions to paragraph texts and line-aware
 * {@link CellSpan}s.
 * <p>
 * Indices (within the {@link TextType} namespace of a
 * {@link TextPosition}): body paragraph i (1-based); header/footer
 * paragraph: encodeIndex(type, documentIdx, paragraphIdx); table-cell
 * paragraph: encodeKey(table, cell, paragraph), with cells counted across
 * the whole table.
 */
@UtilityClass
public class DocxPositions {

    /**
     * Keys pack several counters into one int. Example: encodeKey(2, 3, 1) = 20003001. The middle
     * counter has room below 10000, as cells are counted across a whole table; the last counter
     * at or above 1000 spills into the next field.
     */
    private final int PARAGRAPH_STRIDE = 10_000_000;
    /**
     * The middle counter is multiplied by ROW_STRIDE and the last is read back modulo CELL_STRIDE,
     * so these two must stay equal for decodeKey to invert encodeKey.
     */
    private final int ROW_STRIDE = 1_000;
    private final int CELL_STRIDE = 1_000;
    /**
     * Footer indices start higher so header and footer values from encodeIndex stay apart while
     * documentIdx is below 500: encodeIndex(HEADER, 1, 2) is 1002, encodeIndex(FOOTER, 1, 2) is
     * 501002.
     */
    private final int FOOTER_OFFSET = 500_000;

    // --- index encoding --------------------------------------------------

    public int encodeKey(int tableIdx, int row, int col) {
        // A tableIdx above 214 overflows int, since 215 times 10000000 exceeds Integer.MAX_VALUE.
        return tableIdx * PARAGRAPH_STRIDE + row * ROW_STRIDE + col;
    }

    public int[] decodeKey(int key) {
        // Returns {table, middle, last}; 10012002 decodes to {1, 12, 2}.
        return new int[]{key / PARAGRAPH_STRIDE, (key % PARAGRAPH_STRIDE) / ROW_STRIDE, key % CELL_STRIDE};
    }

    public int encodeIndex(TextType type, int documentIdx, int paragraphIdx) {
        return baseOffset(type) + documentIdx * CELL_STRIDE + paragraphIdx;
    }

    public int[] decodeIndex(TextType type, int index) {
        // The type's base is removed first, so footer index 501002 decodes to {1, 2}.
        int relative = index - baseOffset(type);
        return new int[]{relative / CELL_STRIDE, relative % CELL_STRIDE};
    }

    private int baseOffset(TextType type) {
        return type == TextType.FOOTER ? FOOTER_OFFSET : 0;
    }

    // --- index → POI paragraph ------------------------------------------

    public XWPFParagraph findParagraph(List<? extends XWPFHeaderFooter> parts, TextType type, int index) {
        var decoded = decodeIndex(type, index);
        int documentIdx = decoded[0];
        int paragraphIdx = decoded[1];
        // Both counters are 1-based; zero or a number past the list end yields null instead of an
        // exception.
        if (documentIdx <= 0 || documentIdx > parts.size()) return null;

        List<XWPFParagraph> paragraphs = parts.get(documentIdx - 1).getParagraphs();
        if (paragraphIdx <= 0 || paragraphIdx > paragraphs.size()) return null;

        return paragraphs.get(paragraphIdx - 1);
    }

    // --- paragraph text --------------------------------------------------

    public List<String> paragraphTexts(XWPFDocument document) {
        List<String> result = new ArrayList<>();
        for (XWPFParagraph paragraph : document.getParagraphs()) {
            result.add(paragraphText(paragraph));
        }
        return result;
    }

    public String paragraphText(XWPFParagraph paragraph) {
        StringBuilder sb = new StringBuilder();
        for (XWPFRun run : paragraph.getRuns()) {
            String text = run.text();
            // Null run text adds nothing; DocxMaskWriter derives run offsets by the same rule, so
            // offsets into this string match run positions there.
            if (text != null) sb.append(text);
        }
        return sb.toString();
    }

    public Map<Integer, Integer> indexHeaderFooters(List<String> texts,
                                                            List<? extends XWPFHeaderFooter> parts, TextType type) {
        Map<Integer, Integer> refs = new HashMap<>();
        int documentIdx = 1;
        for (XWPFHeaderFooter part : parts) {
            int paragraphIdx = 1;
            for (XWPFParagraph paragraph : part.getParagraphs()) {
                // The map value is the list position this paragraph's text is about to take; texts
                // changes in place, so the order of calls across header, footer and table indexing
                // decides every position.
                refs.put(encodeIndex(type, documentIdx, paragraphIdx++), texts.size());
                texts.add(paragraphText(paragraph));
            }
            documentIdx++;
        }
        return refs;
    }

    public Map<Integer, Integer> indexTables(List<String> texts, XWPFDocument document) {
        Map<Integer, Integer> refs = new HashMap<>();
        int tableIdx = 1;
        for (XWPFTable table : document.getTables()) {
            // cells are counted across the whole table, not per row
            int cellIdx = 1;
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) {
                    int paragraphIdx = 1;
                    for (XWPFParagraph paragraph : cell.getParagraphs()) {
                        // Keys follow encodeKey(table, cell, paragraph) with 1-based counters and
                        // cells numbered through the whole table, matching the walk in
                        // DocxMaskWriter.maskTableCells.
                        refs.put(encodeKey(tableIdx, cellIdx, paragraphIdx), texts.size());
                        texts.add(paragraphText(paragraph));
                        paragraphIdx++;
                    }
                    cellIdx++;
                }
            }
            tableIdx++;
        }
        return refs;
    }

    // --- spans -----------------------------------------------------------

    /**
     * 0-based start line of each text in the newline-joined texts.
     */
    public int[] lineStarts(List<String> texts) {
        int[] starts = new int[texts.size()];
        int position = 0;
        for (int i = 0; i < texts.size(); i++) {
            starts[i] = position;
            String text = texts.get(i);
            position += countNewlines(text, 0, text.length()) + 1;
        }
        return starts;
    }

    public void addSpans(List<CellSpan> spans, List<String> texts, int[] lineStarts,
                         int hit, int textIdx, TextPosition tp) {
        if (textIdx < 0 || textIdx >= texts.size()) return;
        String text = texts.get(textIdx);
        int from = Math.max(0, tp.getStartOffset());
        int to = Math.min(text.length(), tp.getEndOffset());
        // Offsets are clamped to the text; an empty or inverted range adds no span.
        if (from >= to) return;

        // The 1-based row is the text's first line plus the newlines before the hit start, plus
        // one.
        int row = lineStarts[textIdx] + countNewlines(text, 0, from) + 1;
        int segmentStart = from;
        for (int i = from; i <= to; i++) {
            if (i == to || text.charAt(i) == '\n') {
                // A newline right at a segment start closes an empty segment, which adds no span.
                if (i > segmentStart) {
                    int startInLine = segmentStart - lineStartOf(text, segmentStart);
                    spans.add(new CellSpan(hit, 0, row, -1, startInLine,
                            startInLine + (i - segmentStart), text.substring(segmentStart, i), tp.getTextType()));
                }
                if (i < to) {
                    row++;
                    segmentStart = i + 1;
                }
            }
        }
    }

    private int countNewlines(String text, int from, int to) {
        int count = 0;
        for (int i = from; i < to; i++) {
            if (text.charAt(i) == '\n') count++;
        }
        return count;
    }

    private int lineStartOf(String text, int offset) {
        // For offset 0 the search starts at -1 and finds nothing, so the line start is 0.
        return text.lastIndexOf('\n', offset - 1) + 1;
    }

    public List<CellSpan> toParagraphSpans(List<String> paragraphs, List<TextPosition> positions) {
        // Unlike addSpans, each in-range body position gives one span that is not split at
        // newlines: row is the 1-based paragraph number, offsets stay paragraph-relative and
        // clamped, and the hit value is the position's index in the list.
        List<CellSpan> spans = new ArrayList<>();
        for (int i = 0; i < positions.size(); i++) {
            TextPosition tp = positions.get(i);
            if (tp.getTextType() != TextType.PARA) continue;
            int paragraphIdx = tp.getContainerIdx();
            int paragraphIndex = paragraphIdx - 1;
            if (paragraphIndex < 0 || paragraphIndex >= paragraphs.size()) continue;

            String paragraph = paragraphs.get(paragraphIndex);
            int from = Math.max(0, tp.getStartOffset());
            int to = Math.min(paragraph.length(), tp.getEndOffset());
            if (from >= to) continue;

            spans.add(new CellSpan(i, 0, paragraphIdx, -1, from, to,
                    paragraph.substring(from, to), TextType.PARA));
        }
        return spans;
    }
}
