/*
 * Mutable holder for a username and password, with Lombok getters, setters and an all-arguments
 * constructor.
 */
package ai.torlavio.solutions.commons.scanner.credentials;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class Credentials {
    private String username;
    private String password;
}
