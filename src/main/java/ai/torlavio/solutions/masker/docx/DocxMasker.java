package ai.torlavio.solutions.masker.docx;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.masker.MaskingStrategy;
import ai.torlavio.solutions.masker.PreviewStrategy;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import lombok.experimental.UtilityClass;

/**
 * Static facade for DOCX masking and preview extraction.
 */
@UtilityClass
public class DocxMasker {

    /**
     * One shared writer and extractor serve every call, so both must hold no per-call state.
     */
    private final MaskingStrategy mask = new DocxMaskWriter();
    private final PreviewStrategy extract = new DocxTextExtractor();

    /**
     * Masks the selected words in the DOCX file and writes the result to the output path.
     * Paragraphs, headers, footers, and table cells are masked.
     *
     * @param inputPath  the original DOCX file path
     * @param outputPath the destination path for the masked file
     * @param words      the words to mask
     */
    public void mask(Path inputPath, Path outputPath, Set<Hit> words) throws Exception {
        // Without options the default mask options apply, the same default the writer falls back
        // to when handed null.
        mask(inputPath, outputPath, words, MaskOptions.ofMask());
    }

    /**
     * Masks the selected words in the DOCX file with the given options.
     *
     * @param inputPath  the original DOCX file path
     * @param outputPath the destination path for the masked file
     * @param words      the words to mask
     * @param options    the masking options
     */
    public void mask(Path inputPath, Path outputPath, Set<Hit> words, MaskOptions options) throws Exception {
        // Hits are reduced to their text positions here, so the writer only ever sees positions,
        // never hits.
        mask.mask(inputPath, outputPath, MaskingStrategy.positionsOf(words), options);
    }

    /**
     * Masks the given DOCX text positions and writes the result to the output path.
     *
     * @param inputPath  the original DOCX file path
     * @param outputPath the destination path for the masked file
     * @param positions  the DOCX text positions to mask
     */
    public void mask(Path inputPath, Path outputPath, List<TextPosition> positions) throws Exception {
        mask.mask(inputPath, outputPath, positions, MaskOptions.ofMask());
    }

    /**
     * Masks the given DOCX text positions with the given options.
     *
     * @param inputPath  the original DOCX file path
     * @param outputPath the destination path for the masked file
     * @param positions  the DOCX text positions to mask
     * @param options    the masking options
     */
    public void mask(Path inputPath, Path outputPath, List<TextPosition> positions, MaskOptions options) throws Exception {
        mask.mask(inputPath, outputPath, positions, options);
    }

    /**
     * Builds a preview of the DOCX file text and the spans to be masked.
     *
     * @param docx         the original DOCX file path
     * @param hitPositions positions of the text to be masked
     * @return the preview
     */
    public MaskPreview extract(Path docx, List<TextPosition> hitPositions) throws Exception {
        // Preview with default mask options; the extractor builds its text from the file and
        // ignores any hit whose container index does not resolve.
        return extract.preview(docx, hitPositions, MaskOptions.ofMask());
    }

    /**
     * Builds a preview of the DOCX file text and the spans to be masked.
     *
     * @param docx         the original DOCX file path
     * @param hitPositions positions of the text to be masked
     * @param options      the masking options
     * @return the preview
     */
    public MaskPreview extract(Path docx, List<TextPosition> hitPositions, MaskOptions options) throws Exception {
        return extract.preview(docx, hitPositions, options);
    }
}
