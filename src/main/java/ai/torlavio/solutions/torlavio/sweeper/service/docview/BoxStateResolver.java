package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class BoxStateResolver {

    /**
     * Not used by the shown code.
     */
    public static final int THRESHOLD = 2;

    /**
     * If any item is approved, all are rejected; otherwise all are approved.
     */
    public Draft decide(List<ViewHit> items) {
        if (items.isEmpty()) {
            return Draft.empty();
        }
        // One approved item is enough to flip the whole list to rejected.
        return withState(items, hasApproved(items) ? BoxState.REJECTED : BoxState.APPROVED);
    }

    /** Rejects the approved items; only when none is approved are the rejected ones approved. */
    public Draft toggle(List<ViewHit> items) {
        List<ViewHit> approved = filterByState(items, BoxState.APPROVED);
        if (!approved.isEmpty()) {
            return withState(approved, BoxState.REJECTED);
        }
        return withState(filterByState(items, BoxState.REJECTED), BoxState.APPROVED);
    }

    public SelectionIntent buildSummary(List<ViewHit> selected, List<ViewHit> items, boolean hasOwn) {
        // Idle only when nothing is selected and there is no own item; the
        // selection itself leaves out approved items.
        if (!hasOwn && selected.isEmpty()) {
            return new SelectionIntent.Idle();
        }
        // The filter runs over all the items, not over the selection.
        List<ViewHit> remaining =
            items.stream().filter(item -> item.getState() != BoxState.APPROVED).toList();
        return new SelectionIntent.Selected(remaining);
    }

    public SelectionIntent buildReject(List<ViewHit> items) {
        List<ViewHit> approved = filterByState(items, BoxState.APPROVED);
        if (approved.isEmpty()) {
            return new SelectionIntent.Idle();
        }
        return new SelectionIntent.Highlighted(BoxState.REJECTED, approved);
    }

    /** Applies a highlighted state's box state to its items; any other state changes nothing. */
    public Draft applyResult(SelectionIntent next) {
        return next instanceof SelectionIntent.Highlighted h
            ? withState(h.items(), h.box()) : Draft.empty();
    }

    /**
     * Own items first, then by the total length of their passages, then by id.
     */
    public List<ViewHit> sortedForDisplay(List<ViewHit> items) {
        return items.stream()
            .sorted(Comparator.comparing((ViewHit item) -> !item.isOwn())
                .thenComparingInt(BoxStateResolver::totalWeight)
                .thenComparingLong(item -> item.getId().value()))
            .toList();
    }

    private static int totalWeight(ViewHit item) {
        return item.getAddresses().stream().mapToInt(address -> address.range().length()).sum();
    }

    /**
     * Sets every item to the state; rejecting an own item removes it instead.
     */
    public Draft withState(List<ViewHit> items, BoxState state) {
        List<Draft.BoxChange> changes = new ArrayList<>();
        List<Tick> removals = new ArrayList<>();
        for (ViewHit item : items) {
            // An own item being rejected is removed even if it is already rejected.
            if (item.isOwn() && state == BoxState.REJECTED) {
                removals.add(item.getId());
            } else if (item.getState() != state) {
                changes.add(new Draft.BoxChange(item.getId(), state));
            }
        }
        return new Draft(changes, List.of(), removals);
    }

    private static boolean hasApproved(List<ViewHit> items) {
        return items.stream().anyMatch(item -> item.getState() == BoxState.APPROVED);
    }

    private static List<ViewHit> filterByState(List<ViewHit> items, BoxState state) {
        return items.stream().filter(item -> item.getState() == state).toList();
    }
}
