/*
 * Serializable login choice holding user, organization, type and an expiry flag; its toString
 * gives the label shown for the option.
 */
package ai.torlavio.solutions.commons.scanner.settings.login;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class LoginOptionDto implements Serializable {
    private String username;
    private String organizationName;
    private String type;
    private Boolean expired;

    @Override
    public String toString() {
        // Only an explicit false shows the bare organization name; null or true adds a Polish
        // suffix saying the license has expired.
        if (expired != null && !expired) {
            return organizationName;
        }
        return organizationName + " licencja wygasła";
    }
}
