package ai.fenvavio.documents.model;

import java.util.Objects;

/**
 * An anchored range with the position it starts at.
 *
 * @param range the anchored range
 * @param start the anchor's start position
 */
public record Anchor(Range range, Position start) {

    /**
     * Both components must be present; there is no empty anchor.
     */
    public Anchor {
        Objects.requireNonNull(range, "range");
        Objects.requireNonNull(start, "start");
    }
}
