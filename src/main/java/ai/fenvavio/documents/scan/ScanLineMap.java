package ai.fenvavio.documents.scan;

import ai.fenvavio.documents.exception.MaskingException;
import ai.fenvavio.documents.look.Tables;
import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.BlockKind;
import ai.fenvavio.documents.model.BlockRules;
import ai.fenvavio.documents.model.DocumentModel;
import ai.fenvavio.documents.model.Range;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Optional;

/**
 * Projects a model's scanned blocks into scan lines from an index built once in the constructor: scanned block offsets ordered by kind,
 * the widest-span highlight per block, replacement strings that join a block to the previous line, and empty lines inserted where the highlight style changes.
 * When there are neither replacements nor style changes, no line index is kept.
 * Every source index it returns is a block offset into the model.
 */
final class ScanLineMap {

    /**
     * Line breaks in block or replacement text become this space, so piece text stays on its own
     * scan line.
     */
    private static final char LINE_BREAK_SUBSTITUTE = ' ';
    /**
     * Marks both an unhighlighted block and an inserted empty line; it equals NO_MATCH, which
     * stylesDiffer relies on.
     */
    private static final int UNSET = -1;
    private static final int NO_MATCH = -1;
    private static final int CHUNK_SIZE = 8192;

    private final DocumentModel source;
    private final java.util.List<Tables.BlockCell> highlights;
    /**
     * Scanned block offsets grouped by kind ordinal; its positions are the indices that
     * replacements and lineOrder use.
     */
    private final int[] lineStarts;
    private final int[] firstHighlightAt;
    /**
     * Holds lineStarts indices that begin a line, or UNSET for an inserted empty line; null means
     * one block per line.
     */
    private final int[] lineOrder;
    /**
     * A non-null entry at i puts block lineStarts[i] on the same line as lineStarts[i-1], preceded
     * by that string.
     */
    private String[] replacements;
    private int replacementCount;

    public ScanLineMap(DocumentModel source) {
        this.source = source;
        this.highlights = source.getLook().getTables().blockCells();
        this.lineStarts = scannedBlockOffsets(source);
        this.firstHighlightAt = highlights.isEmpty() ? null : indexHighlights();
        collectReplacements();
        BitSet styleBoundaries = styleBoundaries();
        this.lineOrder = replacementCount == 0 && styleBoundaries.isEmpty() ? null : buildLineIndex(styleBoundaries);
    }

    public static char sanitize(char ch) {
        return ch == '\r' || ch == '\n' ? LINE_BREAK_SUBSTITUTE : ch;
    }

    public static void appendPiece(ScanText.Piece piece, int from, int to, StringBuilder sink) {
        for (int position = from; position < to; position += CHUNK_SIZE) {
            int chunkEnd = Math.min(to, position + CHUNK_SIZE);
            String chunk = piece.block().isPresent()
                ? piece.block().get().substring(new Range(position, chunkEnd))
                : piece.separator().substring(position, chunkEnd);
            sink.append(chunk.replace('\r', LINE_BREAK_SUBSTITUTE).replace('\n', LINE_BREAK_SUBSTITUTE));
        }
    }

    private static int[] scannedBlockOffsets(DocumentModel document) {
        BlockRules rules = document.getBlockRules();
        // Counting sort: after the prefix sum, counts[k] is the first output slot for kind ordinal
        // k.
        int[] counts = new int[BlockKind.values().length + 1];
        for (Block block : document.blocks()) {
            if (rules.handling(block.getKind()).isScanned()) {
                counts[block.getKind().ordinal() + 1]++;
            }
        }
        for (int kind = 1; kind < counts.length; kind++) {
            counts[kind] += counts[kind - 1];
        }
        // Example: blocks (kind 1, index 0), (kind 0, index 1), (kind 1, index 2) give counts
        // [0,1,3] and offsets [1,0,2], which keeps block order within a kind.
        int[] offsets = new int[counts[counts.length - 1]];
        for (Block block : document.blocks()) {
            if (rules.handling(block.getKind()).isScanned()) {
                offsets[counts[block.getKind().ordinal()]++] = block.getIndex();
            }
        }
        return offsets;
    }

    /**
     * Keeps, per block, the highlight with the largest span, and the earliest one on ties; order()
     * is used as the block offset, so it must lie below blockCount.
     */
    private int[] indexHighlights() {
        int[] first = new int[source.blockCount()];
        Arrays.fill(first, UNSET);
        for (int probe = 0; probe < highlights.size(); probe++) {
            int block = highlights.get(probe).order();
            if (first[block] == UNSET || highlights.get(first[block]).span() < highlights.get(probe).span()) {
                first[block] = probe;
            }
        }
        return first;
    }

    /**
     * Checks each adjacent pair in lineStarts order; index 0 has no predecessor, so it always
     * starts a line.
     */
    private void collectReplacements() {
        BlockRules rules = source.getBlockRules();
        for (int index = 1; index < lineStarts.length; index++) {
            Optional<String> replacement =
                rules.conflictBetween(source.getBlock(lineStarts[index - 1]), source.getBlock(lineStarts[index]));
            if (replacement.isPresent()) {
                if (replacements == null) {
                    replacements = new String[lineStarts.length];
                }
                replacements[index] = replacement.get();
                replacementCount++;
            }
        }
    }

    private boolean hasReplacement(int index) {
        return replacements != null && replacements[index] != null;
    }

    /**
     * A boundary at i inserts an empty line before lineStarts[i]; joined blocks are skipped
     * because they share a line with their predecessor.
     */
    private BitSet styleBoundaries() {
        BitSet boundary = new BitSet();
        if (firstHighlightAt == null) {
            return boundary;
        }
        for (int index = 1; index < lineStarts.length; index++) {
            if (!hasReplacement(index)
                && stylesDiffer(firstHighlightAt[lineStarts[index - 1]], firstHighlightAt[lineStarts[index]])) {
                boundary.set(index);
            }
        }
        return boundary;
    }

    /**
     * Two unhighlighted blocks match, and a highlighted block with an unhighlighted one differ;
     * otherwise grid index, row and column must all agree.
     */
    private boolean stylesDiffer(int previous, int current) {
        if (previous == NO_MATCH || current == NO_MATCH) {
            return previous != current;
        }
        Tables.BlockCell earlier = highlights.get(previous);
        Tables.BlockCell later = highlights.get(current);
        return earlier.gridIndex() != later.gridIndex()
            || earlier.spot().row() != later.spot().row()
            || earlier.spot().column() != later.spot().column();
    }

    private int[] buildLineIndex(BitSet styleBoundaries) {
        // One entry per block that starts a line, plus one per boundary. Example: four blocks, a
        // replacement at 2 and a boundary at 3 give [0, 1, UNSET, 3].
        int[] line = new int[lineStarts.length - replacementCount + styleBoundaries.cardinality()];
        int position = 0;
        for (int index = 0; index < lineStarts.length; index++) {
            if (styleBoundaries.get(index)) {
                line[position++] = UNSET;
            }
            if (!hasReplacement(index)) {
                line[position++] = index;
            }
        }
        return line;
    }

    public int lineCount() {
        return visibleLineCount() + ScanText.headerLineCount() - 1;
    }

    private int visibleLineCount() {
        return lineOrder == null ? lineStarts.length : lineOrder.length;
    }

    /**
     * Pieces for {@code scanLine}; lines before {@link ScanText#headerLineCount()} are header lines and have no pieces.
     */
    public List<ScanText.Piece> linesFor(int scanLine) {
        if (scanLine < 1 || scanLine > lineCount()) {
            throw new MaskingException("No such scan line");
        }
        if (scanLine < ScanText.headerLineCount()) {
            return java.util.List.of();
        }
        int visibleLine = scanLine - ScanText.headerLineCount();
        if (lineOrder == null) {
            return java.util.List.of(blockPiece(0, lineStarts[visibleLine]));
        }
        if (lineOrder[visibleLine] == UNSET) {
            return java.util.List.of();
        }
        return buildPieces(lineOrder[visibleLine], nextLineIndex(visibleLine));
    }

    /**
     * Returns the lineStarts index where the next line begins, stepping over an inserted empty
     * line, which is never followed by another; the last line runs to the end.
     */
    private int nextLineIndex(int visibleLine) {
        int next = visibleLine + 1;
        if (next < lineOrder.length && lineOrder[next] == UNSET) {
            next++;
        }
        return next < lineOrder.length ? lineOrder[next] : lineStarts.length;
    }

    private java.util.List<ScanText.Piece> buildPieces(int from, int to) {
        java.util.List<ScanText.Piece> pieces = new java.util.ArrayList<>();
        int position = 0;
        for (int index = from; index < to; index++) {
            if (hasReplacement(index)) {
                String replacement = replacements[index];
                pieces.add(new ScanText.Piece(position, replacement.length(), Optional.empty(), replacement));
                position += replacement.length();
            }
            ScanText.Piece block = blockPiece(position, lineStarts[index]);
            pieces.add(block);
            position = block.getEnd();
        }
        return pieces;
    }

    private ScanText.Piece blockPiece(int start, int blockIndex) {
        Block block = source.getBlock(blockIndex);
        return new ScanText.Piece(start, block.length(), Optional.of(block), "");
    }

}
