/*
 * Builds a LicenseValidator bound to the embedded public key, parsing the PEM again on each create
 * call. A key-spec failure is wrapped in a RuntimeException, so callers handle no checked
 * exception.
 */
package ai.fenvavio.api.commons.rsa;

import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

public class LicenseValidatorFactory {

  private static final PublicKeyParser PARSER = new PublicKeyParser();

  /**
   * Only licenses signed with the private half of this key pass validation. Replacing the key
   * changes which licenses are accepted.
   */
  private static final String PUBLIC_KEY_PEM = """
      -----BEGIN PUBLIC KEY-----
      MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwd9hoz0iLWh2paB8X1ne1/J8grUiQTSg
      KJR+6LC/q+ZdbYOdKn+keqp0GAHVscBnoefk95uHjBOIukdzr7QgqyzsT6CkjGrRH+zInAdCvJZ6
      Zr8AlUTg4+QLnowBXPhXu8InQQ9kvcAqmLlaLjHk37UmUbvMx9V2jyNyWeIdJbGj3ioBsorM/14e
      HSuPl77yYQvMxKaiqqeDWoO1Jghz/izloKxBr9aJrCsyes4ad0G4c74IzeEAQSj1Ei4Ll3t0BWJv
      UW9eBoc3Q92RrcB7VbPgitudbJJFVkN76Vfca+rC6hK82P9VzT1eWVb5lyf3AmJ0c+xjyxKfLzLY
      I+xeSQIDAQAB
      -----END PUBLIC KEY-----""";

  public static LicenseValidator create() {
    try {
      PublicKey publicKey = PARSER.parsePublicKey(PUBLIC_KEY_PEM);
      return new LicenseValidator(publicKey);
    } catch (InvalidKeySpecException e) {
      throw new RuntimeException(e);
    }
  }
}
