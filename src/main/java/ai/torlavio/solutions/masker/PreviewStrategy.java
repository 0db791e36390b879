package ai.torlavio.solutions.masker;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;

import java.nio.file.Path;
import java.util.List;

/**
 * The preview capability of a per-format strategy.
 *
 * <p>Extracts a {@link MaskPreview} of the current file content.
 */
public non-sealed interface PreviewStrategy extends MaskStrategy {

    // positions may be null; implementations such as the CSV previewer treat null as no hits.
    MaskPreview preview(Path source, List<TextPosition> positions, MaskOptions options) throws Exception;
}
