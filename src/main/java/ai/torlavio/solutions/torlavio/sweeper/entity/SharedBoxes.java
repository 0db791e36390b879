package ai.torlavio.solutions.torlavio.sweeper.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps one box per rectangle, so that equal boxes are shared.
 */
public class SharedBoxes {

    /**
     * Keyed by the box itself, so which boxes count as one rectangle follows BoxAnnotation's
     * equals and hashCode.
     */
    private final Map<BoxAnnotation, BoxAnnotation> byRectangle = new HashMap<>();

    /**
     * The box shared for the candidate's rectangle, be it {@code candidate}
     * itself. When one was already there, it takes the more protective of
     * the two states.
     */
    public BoxAnnotation share(BoxAnnotation candidate) {
        Objects.requireNonNull(candidate, "candidate");

        // Only the first box for a rectangle is stored; later equal boxes are merged into it.
        var shared = byRectangle.putIfAbsent(candidate, candidate);

        if (shared == null) {
            return candidate;
        }

        // The stored box is changed in place, so every holder of it sees the stronger state.
        shared.setState(shared.getState().mostProtective(candidate.getState()));

        return shared;
    }

    /** The distinct boxes shared. */
    public int size() {
        return byRectangle.size();
    }
}
