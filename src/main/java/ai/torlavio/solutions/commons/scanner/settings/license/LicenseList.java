/*
 * Wrapper that carries a list of License objects in one content field, with Lombok-generated
 * accessors and constructors.
 */
package ai.torlavio.solutions.commons.scanner.settings.license;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class LicenseList {
    private List<License> content;
}
