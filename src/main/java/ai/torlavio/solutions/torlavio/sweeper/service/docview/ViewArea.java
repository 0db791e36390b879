/*
 * Describes the context area a block belongs to, built through ViewAreaBuilder. The builder reads
 * the model's look once, taking a map from block index to start index and the set of drawing
 * texts. areaAt chooses by block kind: body-like kinds become BODY with no text or index, headers
 * and footers carry their page-entry text, and comments and text boxes also get a start index from
 * the map. Every other kind goes to describe. No path in this code fills endIndex.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.StoredAddress;

import java.util.HashSet;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;

/**
 * The context area of a block: its kind, the text of a header, footer, comment, text box or
 * drawing, and the indexes it is placed at. Body, footnote and endnote blocks all count as body.
 */
public record ViewArea(BlockKind kind, String text, OptionalInt startIndex, OptionalInt endIndex) {

    public static ViewAreaBuilder builder(DocumentModel model) {
        return new ViewAreaBuilder(model);
    }

    static String textOf(Block block) {
        // A block without a page entry has empty text.
        return block.getPageEntry().map(StoredAddress.Entry::part).orElse("");
    }

    @Override
    public String toString() {
        return "ViewArea[" + kind + ", " + startIndex + ", " + endIndex + "]";
    }

    public static final class ViewAreaBuilder {

        private final DocumentModel source;
        private final Map<Integer, Integer> blockIndexes;
        private final Set<String> ownTexts = new HashSet<>();

        private ViewAreaBuilder(DocumentModel model) {
            this.source = model;
            // Built once per builder, so a builder reflects the look as it was when the builder
            // was created.
            blockIndexes = SpanMap.buildRangeMap(model.getLook());
            // Collects each drawing's part text, which describe compares against a block's
            // page-entry text.
            model.getLook().drawings().partList().forEach(drawing -> ownTexts.add(drawing.part()));
        }

        public ViewArea areaAt(final int blockIndex) {
            final var block = source.getBlock(blockIndex);
            return switch (block.getKind()) {
                case BODY, FOOTNOTE, ENDNOTE ->
                    new ViewArea(BlockKind.BODY, "", OptionalInt.empty(), OptionalInt.empty());
                case HEADER, FOOTER ->
                    new ViewArea(block.getKind(), textOf(block), OptionalInt.empty(), OptionalInt.empty());
                case COMMENT, TEXT_BOX ->
                    new ViewArea(block.getKind(), textOf(block), indexOf(blockIndex), OptionalInt.empty());
                default ->
                    describe(block);
            };
        }

        private OptionalInt indexOf(final int blockIndex) {
            final Integer start = blockIndexes.get(blockIndex);
            // A block missing from the map gets an empty start index rather than an error.
            return start == null ? OptionalInt.empty() : OptionalInt.of(start);
        }

        private ViewArea describe(final Block block) {
            // A text-kind block is reported as DRAWING_TEXT only when its page-entry text is
            // exactly one of the drawings' part texts.
            if (OffPageCollector.TEXT_KINDS.contains(block.getKind()) && ownTexts.contains(textOf(block))) {
                return new ViewArea(BlockKind.DRAWING_TEXT, textOf(block), OptionalInt.empty(), OptionalInt.empty());
            }
            // Otherwise the block keeps its kind, gets no text, and uses its own block index as
            // the start, not a value from the map.
            return new ViewArea(block.getKind(), "", OptionalInt.of(block.getIndex()), OptionalInt.empty());
        }
    }
}
