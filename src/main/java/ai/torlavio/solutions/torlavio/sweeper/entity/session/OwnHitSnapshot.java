package ai.torlavio.solutions.torlavio.sweeper.entity.session;

import java.util.List;

/**
 * One session-owned model hit, persisted by document address (not by page position).
 */
public record OwnHitSnapshot(List<SavedAddress> addresses) {

    /**
     * Copies into an unmodifiable list, so later edits to the caller's list do not reach the
     * snapshot; a null list or null element throws.
     */
    public OwnHitSnapshot {
        addresses = List.copyOf(addresses);
    }
}
