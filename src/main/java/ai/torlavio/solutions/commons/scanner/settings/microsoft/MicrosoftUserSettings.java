/*
 * Holds four Microsoft login values, and Lombok generates a builder plus a getter and setter for
 * each.
 */
package ai.torlavio.solutions.commons.scanner.settings.microsoft;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
public
class MicrosoftUserSettings {

    private String username;
    private String password;
    private String clientId;
    private String tenantId;
}
