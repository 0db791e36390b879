package ai.torlavio.solutions.torlavio.sweeper.maskingbridge;

import ai.fenvavio.documents.model.SilentExitCounts;
import ai.fenvavio.documents.save.SaveRefusal;

/**
 * How the consumer's save ended.
 */
public sealed interface SaveOutcome permits SaveOutcome.Saved, SaveOutcome.Refused, SaveOutcome.Declined {

    /**
     * Saved; names the content the format could not carry (see {@link SilentExitCounts}).
     *
     * @param document what the format could not carry
     */
    record Saved(SilentExitCounts document) implements SaveOutcome {
    }

    /**
     * Nothing was written; {@code refusal} says why, and has been logged.
     *
     * @param refusal why nothing was written
     */
    record Refused(SaveRefusal refusal) implements SaveOutcome {
    }

    /**
     * This licence may not save: nothing was written.
     */
    record Declined() implements SaveOutcome {
    }
}
