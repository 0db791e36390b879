/*
 * Reads the subject, preferred username and realm from a validated JWT.
 */
package ai.fenvavio.api.commons.jwt;

import org.springframework.security.oauth2.jwt.Jwt;

public interface ClaimExtractor {

  String getSubject(Jwt jwt);

  String getPreferredUsername(Jwt jwt);

  String getRealm(Jwt jwt);
}
