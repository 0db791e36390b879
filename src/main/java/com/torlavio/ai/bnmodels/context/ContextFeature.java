package com.torlavio.ai.bnmodels.context;

import java.util.Objects;

/**
 * A context feature observed around a candidate, identified by its id.
 * <p>
 * The feature only owns its id; the node it lands on is the naming's decision, and the same feature
 * may sit on a different node of another target or reach a wider span.
 */
public interface ContextFeature {

    String id();

    static ContextFeature of(final String id) {

        return new Named(id);
    }

    /**
     * The id must be neither null nor blank, so every ContextFeature built through of() has a
     * usable key for the spec's feature and span maps.
     */
    record Named(String id) implements ContextFeature {

        public Named {

            Objects.requireNonNull(id, "Feature id is null");
            if (id.isBlank()) {
                throw new IllegalArgumentException("Feature id is blank");
            }
        }

        /**
         * toString returns the bare id, so string concatenation prints the feature just as an enum
         * constant prints its name.
         */
        @Override
        public String toString() {

            return id;
        }
    }
}
