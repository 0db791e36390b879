package ai.torlavio.solutions.masker;

import java.util.List;

/**
 * A format-independent content preview for the review UI: an ordered list of titled text or table
 * blocks, plus the cell spans for spreadsheet-style formats.
 */
public record MaskPreview(List<PreviewBlock> sections, List<CellSpan> spans) {

    /**
     * Sealed so that UI code can switch exhaustively over text and table blocks.
     */
    public sealed interface PreviewBlock permits TextBlock, TableBlock {

        /** The block title shown above the content, e.g. a section or sheet name. */
        String title();
    }

    public record TextBlock(String title, String body) implements PreviewBlock {
    }

    public record TableBlock(String title, List<List<String>> rows) implements PreviewBlock {
    }
}
