package ai.torlavio.solutions.torlavio.sweeper.service.docview;

import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.model.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The addresses of text segments, grouped by block. */
public final class PlacementIndex {

    /**
     * Where one address of a segment stands.
     *
     * @param index the segment's position in the list the index was built from.
     * @param range the address's passage in its block.
     */
    public record Placement(int index, Range range) {

    }

    /** An index over no segments. */
    public static final PlacementIndex EMPTY = new PlacementIndex(List.of());

    private final Map<Integer, List<Placement>> placementsByBlock =
        new HashMap<>();

    public PlacementIndex(List<TextMatch> segments) {
        // The loop variable is the segment's position in the list; it is stored as
        // Placement.index.
        for (int token = 0; token < segments.size(); token++) {
            for (HitAddress address : segments.get(token).addresses()) {
                // Segments are walked in order, so every block's list comes out in segment order.
                placementsByBlock.computeIfAbsent(
                    address.index(), key -> new ArrayList<>()
                ).add(new Placement(token, address.range()));
            }
        }
    }

    /** The placements in one block, in segment order. */
    public List<Placement> placementsOf(int block) {
        // The view is read-only, so callers cannot change the index.
        return Collections.unmodifiableList(
            placementsByBlock.getOrDefault(block, List.of())
        );
    }
}
