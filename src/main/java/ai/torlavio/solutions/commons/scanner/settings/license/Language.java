/*
 * Enum of two languages, serialized by Jackson as "pl" and "en".
 */
package ai.torlavio.solutions.commons.scanner.settings.license;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Language {
    @JsonProperty("pl")
    POLISH,
    @JsonProperty("en")
    ENGLISH;
}
