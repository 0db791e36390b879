package ai.fenvavio.documents.scan;

import ai.fenvavio.documents.internal.text.ByteOrderMarks;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

/**
 * Streams the scan text as bytes without materializing the whole document as one String. Only one line's piece list is live at a time.
 * <p>
 * Lines are joined with bare newlines, and no trailing newline.
 */
final class ScanTextStream extends InputStream {

    private static final int CHUNK_SIZE = 8192;

    private final ScanText scanText;
    private final StringBuilder buffer = new StringBuilder(CHUNK_SIZE + 2);
    private final byte[] singleByte = new byte[1];
    private byte[] bytes = ByteOrderMarks.utf8Bom();
    private int bytePos;
    private int lineNumber = 1;
    private Iterator<ScanText.Piece> pieceIterator = Collections.emptyIterator();
    private ScanText.Piece currentPiece;
    private int pieceOffset;

    public ScanTextStream(ScanText scanText) {
        this.scanText = scanText;
    }

    @Override
    public int read() {
        // Masks to 0..255 so a byte is never confused with the -1 end marker.
        return read(singleByte, 0, 1) < 0 ? -1 : singleByte[0] & 0xFF;
    }

    @Override
    public int read(byte[] dest, int destOffset, int destLen) {
        Objects.checkFromIndexSize(destOffset, destLen, dest.length);
        if (destLen == 0) {
            return 0;
        }
        // refill returns false only when no text remains, which ends the stream.
        while (bytePos == bytes.length) {
            if (!refill()) {
                return -1;
            }
        }
        int toRead = Math.min(destLen, bytes.length - bytePos);
        System.arraycopy(bytes, bytePos, dest, destOffset, toRead);
        bytePos = bytePos + toRead;
        return toRead;
    }

    private boolean refill() {
        buffer.setLength(0);
        // Each advance adds at most one piece chunk or one newline, so the buffer stops near
        // CHUNK_SIZE.
        while (buffer.length() < CHUNK_SIZE && hasMoreText()) {
            advance();
        }
        this.bytes = buffer.toString().getBytes(StandardCharsets.UTF_8);
        bytePos = 0;
        return !buffer.isEmpty();
    }

    private boolean hasMoreText() {
        return currentPiece != null
            || pieceIterator.hasNext()
            || lineNumber < scanText.lineCount();
    }

    /**
     * Finishes the current piece, otherwise takes the next piece, otherwise moves to the next line
     * and emits its newline.
     */
    private void advance() {
        if (currentPiece != null) {
            appendPieceChunk();
        } else if (pieceIterator.hasNext()) {
            currentPiece = pieceIterator.next();
            pieceOffset = 0;
            // Zero-length pieces are dropped here, so appendPieceChunk never reads index -1.
            if (currentPiece.length() == 0) {
                currentPiece = null;
            }
        } else {
            lineNumber++;
            pieceIterator = scanText.linePieces(lineNumber).iterator();
            buffer.append('\n');
        }
    }

    private void appendPieceChunk() {
        int chunkEnd = Math.min(currentPiece.length(), pieceOffset + CHUNK_SIZE);
        // keep a surrogate pair together in one chunk
        if (chunkEnd < currentPiece.length() && Character.isHighSurrogate(currentPiece.charAt(chunkEnd - 1))) {
            // Ending on a high surrogate would split a pair across refills and encode each half
            // separately; extending by one keeps the pair together.
            chunkEnd++;
        }
        ScanLineMap.appendPiece(currentPiece, pieceOffset, chunkEnd, buffer);
        pieceOffset = chunkEnd;
        if (pieceOffset == currentPiece.length()) {
            currentPiece = null;
        }
    }

}
