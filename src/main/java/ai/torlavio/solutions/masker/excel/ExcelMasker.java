/*
 * Static entry points for .xlsx masking and preview. Every call delegates to one ExcelFileMasker
 * or ExcelExtractor instance created once and reused. Overloads without options pass
 * MaskOptions.ofMask(). Hit sets are converted to positions by MaskingStrategy.positionsOf before
 * masking, so every masking overload ends in the same mask call.
 */
package ai.torlavio.solutions.masker.excel;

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
 * Unified API for Excel (.xlsx) masking and block-based preview extraction.
 */
@UtilityClass
public final class ExcelMasker {

    private static final MaskingStrategy masker = new ExcelFileMasker();
    private static final PreviewStrategy extractor = new ExcelExtractor();

    /**
     * Same as the options overload with plain masking options.
     */
    public static void maskFile(Path source, Path target, Set<Hit> hits) throws Exception {
        maskFile(source, target, hits, MaskOptions.ofMask());
    }

    /**
     * Hits are flattened to positions here; the masker itself only works with positions.
     */
    public static void maskFile(Path source, Path target, Set<Hit> hits, MaskOptions options) throws Exception {
        masker.mask(source, target, MaskingStrategy.positionsOf(hits), options);
    }

    public static void maskFile(Path source, Path target, List<TextPosition> positions) throws Exception {
        masker.mask(source, target, positions, MaskOptions.ofMask());
    }

    public static void maskFile(Path source, Path target, List<TextPosition> positions, MaskOptions options)
            throws Exception {
        masker.mask(source, target, positions, options);
    }

    /**
     * Null positions give table blocks with no spans.
     */
    public static MaskPreview extract(Path source, List<TextPosition> positions) throws Exception {
        return extractor.preview(source, positions, MaskOptions.ofMask());
    }

    public static MaskPreview extract(Path source, List<TextPosition> positions, MaskOptions options) throws Exception {
        return extractor.preview(source, positions, options);
    }

}
