/*
 * Static entry points for text-file masking and preview. Every call delegates to one
 * TextFileMasker or TextExtractor instance created once and reused. Overloads without options pass
 * MaskOptions.ofMask(). Hit sets are converted to positions by MaskingStrategy.positionsOf, so
 * every masking overload ends in the same mask call.
 */
package ai.torlavio.solutions.masker.text;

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
 * Unified API for TXT masking and block-based preview extraction.
 */
@UtilityClass
public final class TextMasker {

    private static final MaskingStrategy masker = new TextFileMasker();
    private static final PreviewStrategy extractor = new TextExtractor();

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
        // TextFileMasker reads options without a null check when there are positions, so callers
        // should pass non-null options.
        masker.mask(source, target, positions, options);
    }

    /**
     * Null positions give the text block with no spans.
     */
    public static MaskPreview extract(Path source, List<TextPosition> positions) throws Exception {
        return extractor.preview(source, positions, MaskOptions.ofMask());
    }

    public static MaskPreview extract(Path source, List<TextPosition> positions, MaskOptions options) throws Exception {
        return extractor.preview(source, positions, options);
    }

}
