package ai.torlavio.solutions.scanner.report.service.token;

import ai.torlavio.solutions.commons.scanner.encryption.SecureSettingsStore;
import ai.torlavio.solutions.commons.scanner.settings.token.TokenStorage;
import ai.torlavio.solutions.commons.scanner.settings.user.PrivilegesEnum;
import ai.torlavio.solutions.commons.scanner.settings.user.UserPrivileges;
import ai.torlavio.solutions.commons.scanner.settings.user.UserSettings;
import ai.torlavio.solutions.scanner.report.service.exceptions.CredentialsException;
import ai.torlavio.solutions.scanner.report.service.exceptions.KeycloakException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.ws.rs.ClientErrorException;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.ssl.SSLContextBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.keycloak.TokenVerifier;
import org.keycloak.admin.client.Keycloak;
import org.keycloak.admin.client.KeycloakBuilder;
import org.keycloak.admin.client.token.TokenManager;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.AccessToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Provides methods to generate, read, and update tokens used for
// authenticating with the service as well as saving new tokens to secure storage
public class TokenService {
    private static final Logger log = LoggerFactory.getLogger(TokenService.class);
    private static final String SERVER_URL = "SERVER_URL";
    private static final String CLIENT_ID = "CLIENT_ID";

    /**
     * Generates an access token using the Keycloak client.
     *
     * @param email    Email of the user
     * @param password Password of the user
     * @param realm    Realm of the user from Keycloak
     * @return A Keycloak TokenManager instance
     * @throws KeycloakException    if there is an issue creating the token
     * @throws CredentialsException if credentials are incorrect
     */
    public TokenManager generateToken(String email, String password, String realm) throws KeycloakException, CredentialsException {
        // Invalid credentials surface as ClientErrorException and are mapped to
        // CredentialsException below.
        try {
            // Uses the default trust managers and hostname verification
            SSLContext sslContext = SSLContextBuilder.create().build();

            // The cast only succeeds when RESTEasy is the JAX-RS client implementation on the
            // classpath.
            ResteasyClientBuilder resteasyClientBuilder = (ResteasyClientBuilder) ClientBuilder.newBuilder();
            resteasyClientBuilder.sslContext(sslContext);
            // Caps concurrent HTTP connections held by this client at 10.
            resteasyClientBuilder.connectionPoolSize(10);

            ResteasyClient resteasyClient = resteasyClientBuilder.build();

            // Server URL and client id come from environment variables; the realm and credentials
            // come from the caller.
            Keycloak keycloak = KeycloakBuilder.builder()
                    .serverUrl(System.getenv(SERVER_URL))
                    .realm(realm)
                    .grantType("password")
                    .username(email)
                    .password(password)
                    .clientId(System.getenv(CLIENT_ID))
                    .resteasyClient(resteasyClient)
                    .build();

            // build() does not contact the server and the null check only guards against a missing
            // manager, so the token is fetched here for bad credentials to fail at sign-in.
            if (keycloak == null || keycloak.tokenManager() == null) {
                throw new KeycloakException("Token is null");
            }
            keycloak.tokenManager().getAccessToken();
            return keycloak.tokenManager();
        } catch (ClientErrorException e) {
            log.error(e.getMessage(), e);
            throw new CredentialsException("Credentials not correct");
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            log.error("Problem with SSLContext", e);
            throw new KeycloakException("Problem with SSLContext");
        }

    }

    /**
     * Reads and extracts roles from the provided access token.
     *
     * @param tokenManager Token manager instance
     * @return UserPrivileges object containing the roles
     * @throws CredentialsException if the token cannot be verified
     */
    public UserPrivileges readRolesFromToken(TokenManager tokenManager) throws CredentialsException {
        // The token is parsed without a key, so only its structure is checked, not its signature.
        try {
            AccessToken accessToken = TokenVerifier.create(tokenManager.getAccessToken().getToken(),
                    AccessToken.class).getToken();
            UserPrivileges userPrivileges = new UserPrivileges();
            setPrivileges(accessToken, userPrivileges);
            return userPrivileges;
        } catch (VerificationException e) {
            // VerificationException is reported as a wrong password, whatever its actual cause.
            throw new CredentialsException("Password not correct");
        }
    }

    /**
     * Sets user privileges based on roles extracted from the access token.
     *
     * @param accessToken    The access token
     * @param userPrivileges The privilege object to populate
     */
    private void setPrivileges(AccessToken accessToken, UserPrivileges userPrivileges) {
        // Throws NullPointerException if the token carries no realm access section.
        for (String role : accessToken.getRealmAccess().getRoles()) {
            try {
                // Role names must match PrivilegesEnum constants exactly, including case.
                userPrivileges.enablePrivilege(PrivilegesEnum.valueOf(role));
            } catch (IllegalArgumentException e) {
                // Unknown roles are logged and skipped, so one unknown role does not drop the
                // others.
                log.error("No enum constant: " + e.getMessage());
            }
        }
    }

    /**
     * Updates the stored token for a user.
     * Generates a new token and saves it securely.
     *
     * @param userSettings UserSettings object containing user's login and password
     */
    public void updateToken(UserSettings userSettings) {
        // Failures are logged and swallowed; on error the stored settings stay unchanged and the
        // caller is not told.
        try {
            TokenManager tokenManager = generateToken(userSettings.getLogin(), userSettings.getPassword(),
                    userSettings.getRealm());
            TokenStorage tokenStorage = new TokenStorage();
            tokenStorage.setAccessToken(tokenManager.getAccessTokenString());
            // Refreshes the token before reading the refresh token, which adds a second request to
            // the server.
            tokenStorage.setRefreshToken(tokenManager.refreshToken().getRefreshToken());
            userSettings.setTokenStorage(tokenStorage);
            // The token is saved only after both strings are set, so a partial TokenStorage is
            // never persisted.
            SecureSettingsStore settingsService = new SecureSettingsStore();
            settingsService.save(userSettings);
        } catch (KeycloakException | CredentialsException | ClientErrorException e) {
            log.error("Saving updated token failed", e);
        } catch (ProcessingException e) {
            // ProcessingException covers network or server failures during token requests; only
            // the message is logged, without the stack trace.
            log.error("ProcessingException " + e.getMessage());
        }
    }
}
