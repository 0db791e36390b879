package ai.torlavio.solutions.torlavio.sweeper.maskingbridge;

import ai.torlavio.solutions.commons.mapper.data.Hit;
import ai.torlavio.solutions.commons.report.Status;
import ai.fenvavio.documents.scan.MappingRefusal;
import ai.fenvavio.documents.scan.MappingResult;

import java.util.List;
import java.util.Optional;

/**
 * How a scan of a model ended: hits mapped to the model's positions, cancellation,
 * the core's failure, a document past what the engine is given, or hits whose
 * positions cannot be taken to the model.
 */
public sealed interface ScanOutcome permits ScanOutcome.Hits, ScanOutcome.Cancelled, ScanOutcome.Failed,
        ScanOutcome.TooLarge, ScanOutcome.Unmappable {

    /**
     * Hits mapped onto the model's positions.
     *
     * @param hits the mapped hits
     */
    record Hits(List<MappingResult.MappedHit<Hit>> hits) implements ScanOutcome {
        public Hits {
            // The list is copied at construction, so later changes to the caller's list do not
            // reach the outcome.
            hits = List.copyOf(hits);
        }
    }

    /**
     * The scan was cancelled.
     */
    record Cancelled() implements ScanOutcome {
    }

    /**
     * The document was not read to the end.
     *
     * @param status the engine's status, when it gave one
     */
    record Failed(Optional<Status> status) implements ScanOutcome {
    }

    /**
     * The document is past the word or character limit and was not scanned.
     *
     * @param measure what was measured
     */
    record TooLarge(TextStats.TextMeasure measure) implements ScanOutcome {
    }

    /**
     * The engine found hits whose positions cannot be taken to the model.
     *
     * @param refusal what the mapping refused
     */
    record Unmappable(MappingRefusal refusal) implements ScanOutcome {
    }
}
