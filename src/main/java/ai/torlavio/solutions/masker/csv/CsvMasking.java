package ai.torlavio.solutions.masker.csv;

import static lombok.AccessLevel.PRIVATE;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.masker.MaskingStrategy;
import ai.torlavio.solutions.masker.PreviewStrategy;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import lombok.NoArgsConstructor;

/**
 * CSV masking, from detecting the layout to writing the masked file.
 *
 * <p>{@link TextPosition}s carry 1-based row/col indices and cell-relative offsets. The masker works
 * on the parsed document structure: the opencsv parser reads the rows, the hit spans are mapped onto
 * the matching cells, and the rows are re-serialized with the detected charset, separator and line
 * ending - fields containing separators, quotes or line breaks are quoted.
 */
@NoArgsConstructor(access = PRIVATE)
public final class CsvMasking {

    /**
     * Both strategies are stateless, so single shared instances serve every call.
     */
    private static final MaskingStrategy masker = new CsvMasker();
    private static final PreviewStrategy previewer = new CsvPreviewer();

    public static void mask(Path path, Path output, Set<Hit> set) throws Exception {
        mask(path, output, set, MaskOptions.ofMask());
    }

    public static void mask(Path path, Path output, Set<Hit> set, MaskOptions options) throws Exception {
        // Hits are flattened to positions first; hits without positions contribute nothing.
        masker.mask(path, output, MaskingStrategy.positionsOf(set), options);
    }

    public static void mask(Path path, Path output, List<TextPosition> list) throws Exception {
        masker.mask(path, output, list, MaskOptions.ofMask());
    }

    public static void mask(Path path, Path output, List<TextPosition> list, MaskOptions options) throws Exception {
        masker.mask(path, output, list, options);
    }

    public static MaskPreview preview(Path path, List<TextPosition> list) throws Exception {
        return previewer.preview(path, list, MaskOptions.ofMask());
    }

    public static MaskPreview preview(Path path, List<TextPosition> list, MaskOptions options) throws Exception {
        return previewer.preview(path, list, options);
    }
}
