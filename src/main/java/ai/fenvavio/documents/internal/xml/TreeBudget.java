package ai.fenvavio.documents.internal.xml;

import ai.fenvavio.documents.internal.read.ReadStop;
import ai.fenvavio.documents.limits.DocumentLimits;
import ai.fenvavio.documents.read.StandardReadRefusal;

/**
 * Counts the bytes read for a document tree and the pieces the tree is built
 * from, and stops the read once either passes its limit.
 */
public final class TreeBudget {

    private long bytes;
    private long pieces;

    void addBytes(long n) {
        bytes += n;
        // The limit is read on each call, so a change to it applies to the next charge.
        if (bytes > DocumentLimits.getMaxPartBytes()) {
            throw new ReadStop(StandardReadRefusal.TOO_LARGE);
        }
    }

    void addPieces(int n) {
        pieces += n;
        // Pieces are held to the style count limit.
        if (pieces > DocumentLimits.getMaxStyleCount()) {
            throw new ReadStop(StandardReadRefusal.TOO_MANY_PIECES);
        }
    }

    @Override
    public String toString() {
        return "TreeBudget[" + bytes + " bytes, " + pieces + " pieces]";
    }
}
