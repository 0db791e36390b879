/*
 * Builds a preview of a text file as one text block named after the file, plus spans for the given
 * positions. Lines are rejoined with "\n" whatever separators the file had, while spans use line
 * numbers and in-line offsets, so they still line up.
 */
package ai.torlavio.solutions.masker.text;

import ai.torlavio.solutions.commons.mapper.data.TextPosition;
import ai.torlavio.solutions.masker.CellSpan;
import ai.torlavio.solutions.masker.MaskOptions;
import ai.torlavio.solutions.masker.MaskPreview;
import ai.torlavio.solutions.masker.PreviewStrategy;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * Builds block-oriented preview for TXT with highlight spans.
 */
public final class TextExtractor implements PreviewStrategy {

    @Override
    public MaskPreview preview(Path source, List<TextPosition> positions, MaskOptions options) throws IOException {
        TextLines.TextDocument document = TextLines.readLines(source);
        // Null positions give a preview with no spans.
        List<CellSpan> spans = positions == null ? List.of() : TextLines.toSpans(document.lines(), positions);
        List<MaskPreview.PreviewBlock> blocks = List.of(
                new MaskPreview.TextBlock(source.getFileName().toString(), String.join("\n", document.lines()))
        );
        return new MaskPreview(blocks, spans);
    }

}
