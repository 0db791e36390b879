package ai.torlavio.solutions.masker;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.mapper.data.TextPosition;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

/**
 * The masking capability of a per-format strategy.
 *
 * <p>Renders the file at {@code source} to {@code output} with every {@link TextPosition} overwritten
 * by the {@link MaskOptions#getMaskChar() mask character} - or painted with a background highlight
 * when the options carry {@code highlightColor}.
 */
public non-sealed interface MaskingStrategy extends MaskStrategy {

    /** Flattens the {@link TextPosition}s of all hits in the given set, skipping hits without positions. */
    static List<TextPosition> positionsOf(Set<Hit> set) {
        // Hits with null positions are skipped, while duplicate positions across hits are kept;
        // overlapping masks are harmless because masking is idempotent.
        return set.stream()
            .filter(hit -> hit.getPositions() != null)
            .flatMap(hit -> hit.getPositions().stream())
            .toList();
    }

    // positions may be null; implementations such as the CSV masker treat null as nothing to mask,
    // and the output is still written.
    void mask(Path source, Path output, List<TextPosition> positions, MaskOptions options) throws Exception;
}
