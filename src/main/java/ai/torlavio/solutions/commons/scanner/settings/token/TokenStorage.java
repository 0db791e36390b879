/*
 * Serializable holder for an access token, an ID token and a refresh token; the no-arg constructor
 * leaves all three null.
 */
package ai.torlavio.solutions.commons.scanner.settings.token;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class TokenStorage implements Serializable {

    private static final long serialVersionUID = 1345600163316522472L;

    private String accessToken;
    private String idToken;
    private String refreshToken;

}
