/*
 * Reads the standard "sub" and "preferred_username" claims directly. The realm is the last path
 * segment of the issuer claim.
 */
package ai.fenvavio.api.commons.jwt.impl;

import ai.fenvavio.api.commons.jwt.ClaimExtractor;

import org.springframework.security.oauth2.jwt.Jwt;

public class DefaultClaimExtractor implements ClaimExtractor {

  @Override
  public String getSubject(Jwt jwt) {
    return jwt.getClaimAsString("sub");
  }

  @Override
  public String getPreferredUsername(Jwt jwt) {
    return jwt.getClaimAsString("preferred_username");
  }

  @Override
  public String getRealm(Jwt jwt) {
    // Example: issuer "a/realms/demo" splits into three parts and gives "demo". A trailing slash
    // makes no difference, because split drops trailing empty strings.
    String[] issuerParts = jwt.getClaimAsString("iss").split("/");
    return issuerParts[issuerParts.length - 1];
  }
}
