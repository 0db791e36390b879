package ai.torlavio.solutions.scanner.report.service.exceptions;

// Custom exception to handle issues related to Keycloak authentication errors
public class KeycloakException extends Exception {
    /**
     * Checked exception for token creation and SSL setup failures.
     */
    public KeycloakException(String message) {
        super(message);
    }
}
