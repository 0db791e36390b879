package ai.fenvavio.api.commons.rsa;

/**
 * Raised by {@link LicenseValidator} when a license cannot be read, decoded or verified.
 */
public class LicenseValidationException extends Exception {

  /**
   * Carries only a message; no cause is chained to it.
   */
  public LicenseValidationException(String message) {
    super(message);
  }
}
