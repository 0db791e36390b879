/*
 * Enum of the three types a Product can carry.
 */
package ai.torlavio.solutions.commons.scanner.settings.license;

public enum ProductType {
    RETAIL,
    PERSONAL,
    UNIQUE
}
