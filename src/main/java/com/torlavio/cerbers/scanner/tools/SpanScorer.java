package com.torlavio.cerbers.scanner.tools;

/**
 * Scores one alternative decoding of an organization span.
 */
public interface SpanScorer {

    /**
     * @return confidence of this decoding
     */
    double score(final OrganizationSpan span);

}
