package ai.torlavio.solutions.torlavio.sweeper.service.project;

/**
 * Supplies the encryption secret.
 */
public interface SecretProvider {

    /** The secret, as characters. */
    char[] key();
}
