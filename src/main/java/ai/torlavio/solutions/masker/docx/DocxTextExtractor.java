/*
 * Builds a masking preview by reading the DOCX into one list of texts, body paragraphs first and
 * then header, footer and table-cell paragraphs, while recording where each encoded header, footer
 * and table index landed in that list. The list is joined with newlines into a single text block
 * named after the file. Each hit position is resolved to its text and split into line-aligned
 * spans against that joined text.
 */
package ai.torlavio.solutions.masker.docx;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.commons.mapper.data.TextType;
import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.masker.PreviewStrategy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * Extracts text from DOCX files for the masking preview, converting
 * DOCX-specific {@link TextPosition} addresses into line-aligned
 * {@link CellSpan}s.
 */
public final class DocxTextExtractor implements PreviewStrategy {

    @Override
    public MaskPreview preview(Path docx, List<TextPosition> hitPositions, MaskOptions options) throws Exception {
        try (XWPFDocument document = new XWPFDocument(Files.newInputStream(docx))) {
            List<String> texts = new ArrayList<>();
            // texts is still empty, so paragraphBase is 0 and body paragraph n sits at position n
            // - 1; the index calls below must keep this order because each appends to texts.
            int paragraphBase = texts.size();
            texts.addAll(DocxPositions.paragraphTexts(document));
            Map<Integer, Integer> headerParts = DocxPositions.indexHeaderFooters(texts, document.getHeaderList(), TextType.HEADER);
            Map<Integer, Integer> footerParts = DocxPositions.indexHeaderFooters(texts, document.getFooterList(), TextType.FOOTER);
            Map<Integer, Integer> tableCells = DocxPositions.indexTables(texts, document);
            // Line starts are computed once every text is added, matching the newline join used
            // for the block.
            int[] lineStarts = DocxPositions.lineStarts(texts);

            List<CellSpan> spans = new ArrayList<>();
            if (hitPositions != null) {
                // Each span's hit value is the position's index in hitPositions; a null list
                // yields a preview with no spans.
                for (int i = 0; i < hitPositions.size(); i++) {
                    TextPosition tp = hitPositions.get(i);
                    switch (tp.getTextType()) {
                        case PARA     -> DocxPositions.addSpans(spans, texts, lineStarts, i,
                                paragraphBase + tp.getContainerIdx() - 1, tp);
                        case HEADER   -> addHeaderFooterSpans(spans, texts, lineStarts, i, headerParts, tp);
                        case FOOTER   -> addHeaderFooterSpans(spans, texts, lineStarts, i, footerParts, tp);
                        // Table cells use the same map lookup as headers and footers; positions of
                        // any other type add no spans.
                        case TABLE_CELL -> addHeaderFooterSpans(spans, texts, lineStarts, i, tableCells, tp);
                        default       -> { }
                    }
                }
            }

            List<MaskPreview.PreviewBlock> blocks = List.of(
                    new MaskPreview.TextBlock(docx.getFileName().toString(), String.join("\n", texts)));
            return new MaskPreview(blocks, spans);
        }
    }

    private static void addHeaderFooterSpans(List<CellSpan> spans, List<String> texts, int[] lineStarts,
                                      int hit, Map<Integer, Integer> map, TextPosition tp) {
        Integer textIdx = map.get(tp.getContainerIdx());
        // An index never recorded while walking the document adds no span.
        if (textIdx != null) {
            DocxPositions.addSpans(spans, texts, lineStarts, hit, textIdx, tp);
        }
    }
}
