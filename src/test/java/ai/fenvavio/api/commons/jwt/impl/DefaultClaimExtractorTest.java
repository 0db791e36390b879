/*
 * Builds a token by hand and checks what the extractor reads from its claims.
 */
package ai.fenvavio.api.commons.jwt.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.security.oauth2.jwt.Jwt;

class DefaultClaimExtractorTest {

    @Test
    void extractsSubjectUsernameAndRealmFromTheIssuer() {
        // The alg header is set because a Jwt needs at least one header. The realm must come out
        // as "demo" from an issuer path ending in a slash.
        Jwt jwt = Jwt.withTokenValue("token").header("alg", "none")
                .claim("sub", "user-1")
                .claim("preferred_username", "jonas")
                .claim("iss", "http://localhost/realms/demo/")
                .build();
        DefaultClaimExtractor extractor = new DefaultClaimExtractor();
        assertEquals("user-1", extractor.getSubject(jwt));
        assertEquals("jonas", extractor.getPreferredUsername(jwt));
        assertEquals("demo", extractor.getRealm(jwt));
    }
}
