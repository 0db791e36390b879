package ai.fenvavio.documents.scan;

import ai.fenvavio.documents.model.Block;
import ai.fenvavio.documents.model.DocumentModel;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * The scan-text projection of a document: its scanned blocks as lines.
 * <p>
 * Lines are served on demand from the model; nothing is materialized up front.
 */
public final class ScanText {

    /**
     * Fixes where block lines start; lines numbered below this value have no pieces.
     */
    private static final int HEADER_LINES = 2;

    /**
     * One contiguous run that appears in the scan text: either a model block piece or a replacement string.
     *
     * @param start  this piece's starting offset in scan text
     * @param block  this piece's block (if block piece)
     * @param length this piece's length in scan text
     * @param separator this piece's replacement string (only if replacement piece)
     */
    public record Piece(int start, int length, Optional<Block> block, String separator) {
        /**
         * An empty block goes with a replacement piece, and an empty separator with a block piece;
         * only non-null is enforced.
         */
        public Piece {
            Objects.requireNonNull(block, "block");
            Objects.requireNonNull(separator, "separator");
        }

        public char charAt(int offset) {
            // Block text is read when a block is present, otherwise the separator; line breaks
            // become spaces either way.
            return ScanLineMap.sanitize(block.isPresent() ? block.get().charAt(offset) : separator.charAt(offset));
        }

        public int getEnd() {
            return start + length;
        }

        @Override
        public String toString() {
            return Piece.class.getSimpleName() + "[" + start + ", length " + length + "]";
        }
    }

    private final ScanLineMap layout;

    public static int headerLineCount() {
        return HEADER_LINES;
    }

    public ScanText(DocumentModel model) {
        this.layout = new ScanLineMap(model);
    }

    public int lineCount() {
        return layout.lineCount();
    }

    public String textOfLine(int lineNumber) {
        StringBuilder text = new StringBuilder();
        for (Piece piece : linePieces(lineNumber)) {
            // Appends the whole piece in CHUNK_SIZE parts with line breaks turned into spaces.
            ScanLineMap.appendPiece(piece, 0, piece.length(), text);
        }
        return text.toString();
    }

    public List<Piece> linePieces(int lineNumber) {
        return layout.linesFor(lineNumber);
    }

    public InputStream openStream() {
        // Each call makes a new stream that starts again at the byte order mark.
        return new ScanTextStream(this);
    }

    @Override
    public String toString() {
        return ScanText.class.getSimpleName() + "[" + lineCount() + " lines]";
    }
}
