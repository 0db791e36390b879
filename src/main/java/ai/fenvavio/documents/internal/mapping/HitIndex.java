package ai.fenvavio.documents.internal.mapping;

import ai.fenvavio.documents.scan.ScanText;

import java.util.List;

/**
 * Line access to the scan text for part matching, caching the pieces of the most
 * recently requested line.
 */
final class HitIndex {

    private static final int ZERO = 0;

    private final ScanText source;

    /**
     * Line numbers start at 1, so starting at 0 means the first lookup always loads from the
     * source.
     */
    private int lastPosition = ZERO;

    private List<ScanText.Piece> cachedHits = List.of();

    HitIndex(ScanText text) {
        this.source = text;
    }

    int length() {
        return source.lineCount();
    }

    List<ScanText.Piece> hitsAt(int line) {
        // The cache pays off when consecutive parts fall on the same line.
        if (line != lastPosition) {
            cachedHits = source.linePieces(line);
            lastPosition = line;
        }
        return cachedHits;
    }

    /**
     * Returns the index of the first piece whose end is past the column: the first piece
     * that can reach the part.
     */
    static int upperBound(List<ScanText.Piece> hits, int column) {
        int from = ZERO;
        int to = hits.size();
        while (from < to) {
            int mid = (from + to) >>> 1;
            // Pieces ending exactly at the column cannot reach it, since piece ends are exclusive.
            if (hits.get(mid).getEnd() <= column) {
                from = mid + 1;
            } else {
                to = mid;
            }
        }
        return from;
    }

}
