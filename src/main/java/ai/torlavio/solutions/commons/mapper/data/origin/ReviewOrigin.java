/*
 * Origins for review hits, returned by Review.getSource.
 */
package ai.torlavio.solutions.commons.mapper.data.origin;

public enum ReviewOrigin implements Origin {
    AI_SUGGESTIONS,
    DICTIONARY_MATCHES,
    CONTEXTUAL
}
