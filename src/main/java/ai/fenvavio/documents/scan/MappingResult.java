package ai.fenvavio.documents.scan;

import ai.fenvavio.documents.model.HitAddress;

import java.util.List;
import java.util.Objects;

/**
 * The result of mapping hits to addresses: either every hit was mapped, or mapping was refused for a reason.
 */
public sealed interface MappingResult<T> permits MappingResult.MappingSuccess, MappingResult.MappingFailure {

    /**
     * All the Hits were mapped to Addresses.
     *
     * @param <T> the type of hit payload
     */
    public record MappingSuccess<T>(List<MappedHit<T>> hits) implements MappingResult<T> {
        public MappingSuccess {
            Objects.requireNonNull(hits, "hits");
            // Copied so later changes to the caller's list cannot alter a success result; a null
            // element fails here too.
            hits = List.copyOf(hits);
        }
    }

    /**
     * We could not generate mappings for all Hits, for the given reason.
     *
     * @param <T> the type of hit payload
     */
    public record MappingFailure<T>(MappingRefusal reason) implements MappingResult<T> {
        public MappingFailure {
            Objects.requireNonNull(reason, "reason");
        }
    }

    /**
     * One hit with its resolved addresses; type, addresses and payload must be non-null, while
     * score is not checked.
     */
    public record MappedHit<T>(String type, double score, List<HitAddress> addresses, T payload) {
        public MappedHit {
            Objects.requireNonNull(type, "type");
            Objects.requireNonNull(addresses, "addresses");
            Objects.requireNonNull(payload, "payload");
            // Defensive copy, as in MappingSuccess, so the addresses cannot change after
            // construction.
            addresses = List.copyOf(addresses);
        }

        @Override
        public String toString() {
            // Prints only the count of addresses, never the payload.
            return MappedHit.class.getSimpleName() + "[" + type + ", " + addresses.size() + " addresses]";
        }
    }

}
