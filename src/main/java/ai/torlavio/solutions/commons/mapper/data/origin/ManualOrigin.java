/*
 * Origins for manual hits, returned by ManualAnonymization.getSource.
 */
package ai.torlavio.solutions.commons.mapper.data.origin;

public enum ManualOrigin implements Origin {
    FREEHAND,
    SELECTED
}
