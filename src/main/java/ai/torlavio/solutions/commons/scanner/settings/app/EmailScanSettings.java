/*
 * Mutable holder for mail fetch options, set by builder or setters; every field is a String, so
 * values such as fetchSize stay unparsed text.
 */
package ai.torlavio.solutions.commons.scanner.settings.app;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder(setterPrefix = "with")
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class EmailScanSettings
{
    private String fetchSize;
    private String partialFetch;
    private String startTLS;
    private String storetype;
}
