/*
 * Source kinds; Resource prefixes names for ONE_DRIVE and OUTLOOK.
 */
package ai.torlavio.solutions.commons.scanner.resource;

public enum ResourceType {
    EMAIL, FILE_SYSTEM, ONE_DRIVE, OUTLOOK, DATABASE
}
