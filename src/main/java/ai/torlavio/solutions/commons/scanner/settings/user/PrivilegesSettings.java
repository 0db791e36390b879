/*
 * Pairs one PrivilegesEnum value with its enabled flag; the only constructor takes both.
 */
package ai.torlavio.solutions.commons.scanner.settings.user;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class PrivilegesSettings implements Serializable {

    private PrivilegesEnum privilegesEnum;
    private boolean enabled;

}
