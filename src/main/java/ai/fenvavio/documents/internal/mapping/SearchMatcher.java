package ai.fenvavio.documents.internal.mapping;

import ai.fenvavio.documents.limits.DocumentLimits;
import ai.fenvavio.documents.model.HitAddress;
import ai.fenvavio.documents.scan.MappingRefusal;
import ai.fenvavio.documents.scan.MappingResult;
import ai.fenvavio.documents.scan.RawHit;
import ai.fenvavio.documents.scan.ScanPosition;
import ai.fenvavio.documents.scan.ScanText;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Maps the raw hits of one search onto document addresses by matching every part
 * position against the {@link ScanText} that was searched. One {@code SearchMatcher}
 * maps one search; not thread-safe.
 */
public final class SearchMatcher {

    private final HitIndex index;

    private SearchMatcher(ScanText text) {
        this.index = new HitIndex(text);
    }

    /**
     * Maps the hits of one search. Refuses with {@link MappingRefusal#TOO_MANY_HITS} when
     * the total part count exceeds {@link DocumentLimits#getMaxPartCount()}, and with
     * {@link MappingRefusal#ADDRESS_MISMATCH} when any part does not match the scanned
     * text. Hits of the same type over the same addresses keep only the highest score.
     */
    public static <T> MappingResult<T> match(ScanText text, List<RawHit<T>> hits) {
        // Parts are summed as a long so that the total cannot overflow before it is compared with
        // the limit.
        long partCount = hits.stream().mapToLong(raw -> raw.positions().size()).sum();
        if (partCount > DocumentLimits.getMaxPartCount()) {
            return new MappingResult.MappingFailure<>(MappingRefusal.TOO_MANY_HITS);
        }
        SearchMatcher matcher = new SearchMatcher(text);
        Map<Object, MappingResult.MappedHit<T>> unique = new LinkedHashMap<>();
        for (RawHit<T> raw : hits) {
            Optional<List<HitAddress>> ranges = matcher.collectRanges(raw);
            // One part that fails to match refuses the whole search; no partial result is
            // returned.
            if (ranges.isEmpty()) {
                return new MappingResult.MappingFailure<>(MappingRefusal.ADDRESS_MISMATCH);
            }
            keepBest(unique, raw, ranges.get());
        }
        // The linked map keeps hits in first-seen key order; a higher-scoring duplicate replaces
        // the kept value without moving it.
        return new MappingResult.MappingSuccess<>(new ArrayList<>(unique.values()));
    }

    private static <T> void keepBest(Map<Object, MappingResult.MappedHit<T>> unique,
            RawHit<T> raw, List<HitAddress> ranges) {
        MappingResult.MappedHit<T> candidate = new MappingResult.MappedHit<>(raw.type(),
                raw.score(), ranges, raw.payload());
        // Hits without addresses get a unique key, so they are never merged.
        Object key = ranges.isEmpty() ? new Object() : List.of(raw.type(), new HashSet<>(ranges));
        // On equal scores the earlier hit is kept.
        unique.merge(key, candidate, (kept, challenger) -> challenger.score() > kept.score()
                ? challenger : kept);
    }

    private <T> Optional<List<HitAddress>> collectRanges(RawHit<T> raw) {
        // All parts of one hit append to this one list, so it holds the ranges of every part in
        // order.
        List<HitAddress> result = new ArrayList<>();
        for (ScanPosition part : raw.positions()) {
            if (!new TermMatcher(index, part, result).matches()) {
                return Optional.empty();
            }
        }
        return Optional.of(result);
    }

}
