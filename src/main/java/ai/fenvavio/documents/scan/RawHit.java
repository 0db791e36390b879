package ai.fenvavio.documents.scan;

import java.util.List;
import java.util.Objects;

/**
 * A raw hit in the scan text.
 *
 * @param <T> the type of payload
 */
public record RawHit<T>(String type, double score, List<ScanPosition> positions, T payload) {

    public RawHit {
        Objects.requireNonNull(type, "type");
        // Copied after the null check so the positions cannot change later; null elements are also
        // refused by the copy.
        positions = List.copyOf(Objects.requireNonNull(positions, "positions"));
        Objects.requireNonNull(payload, "payload");
    }

    @Override
    public String toString() {
        // Shows the type and position count only, leaving the payload and position text out of
        // logs.
        return RawHit.class.getSimpleName() + "[" + type + ", " + positions.size() + " positions]";
    }
}
