/*
 * Holds an immutable batch of pending edits: state changes for existing hits, own hits to create,
 * and a list of Tick ids. The canonical constructor copies each list with List.copyOf, so later
 * changes to the caller's lists do not show here, and a null list or null element throws.
 * BoxChange requires both an id and a target state, and OwnHitDraft requires at least one address.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.fenvavio.documents.model.HitAddress;

import java.util.List;
import java.util.Objects;

public record Draft(List<BoxChange> changes, List<OwnHitDraft> ownHits, List<Tick> ids) {

    public Draft(List<BoxChange> changes, List<OwnHitDraft> ownHits, List<Tick> ids) {
        changes = List.copyOf(changes);
        ownHits = List.copyOf(ownHits);
        ids = List.copyOf(ids);
        this.changes = changes;
        this.ownHits = ownHits;
        this.ids = ids;
    }

    public static Draft empty() {
        return new Draft(List.of(), List.of(), List.of());
    }

    /**
     * True only when all three lists are empty.
     */
    public boolean isEmpty() {
        return changes.isEmpty() && ownHits.isEmpty() && ids.isEmpty();
    }

    public List<BoxChange> getChanges() {
        return changes;
    }

    public List<OwnHitDraft> getOwnHits() {
        return ownHits;
    }

    public List<Tick> getIds() {
        return ids;
    }

    public record BoxChange(Tick id, BoxState to) {

        public BoxChange {
            Objects.requireNonNull(id, "id");
            Objects.requireNonNull(to, "to");
        }
    }

    public record OwnHitDraft(List<HitAddress> addresses) {

        public OwnHitDraft(final List<HitAddress> addresses) {
            final List<HitAddress> copied = List.copyOf(addresses);
            // The check runs on the copy, so it sees exactly the list that is stored.
            if (copied.isEmpty()) {
                throw new IllegalArgumentException("An own hit needs at least one address");
            }
            this.addresses = copied;
        }

        @Override
        public String toString() {
            return "OwnHitDraft[" + addresses.size() + " addresses]";
        }
    }
}
