package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import java.util.Optional;

/**
 * How laying a saved cover plan on the open document ended, with what is to be said about it.
 */
sealed interface ApplyOutcome permits ApplyOutcome.Refused, ApplyOutcome.Applied, ApplyOutcome.PlacedNothing,
        ApplyOutcome.NotApplied {

    /** What the operator reads; absent when nothing needs saying. */
    Optional<String> said();

    /** The plan was applied. */
    record Applied(String message) implements ApplyOutcome {

        /**
         * Applied, PlacedNothing and Refused always carry text; only NotApplied says nothing.
         */
        @Override
        public Optional<String> said() {
            return Optional.of(message);
        }
    }

    /** Nothing was placed, with the reason in its own words. */
    record PlacedNothing(String message) implements ApplyOutcome {

        @Override
        public Optional<String> said() {
            return Optional.of(message);
        }
    }

    /** Refused, with the reason. */
    record Refused(String reason) implements ApplyOutcome {

        @Override
        public Optional<String> said() {
            return Optional.of(reason);
        }
    }

    /** Not applied, and nothing needs saying. */
    record NotApplied() implements ApplyOutcome {

        @Override
        public Optional<String> said() {
            return Optional.empty();
        }
    }
}
