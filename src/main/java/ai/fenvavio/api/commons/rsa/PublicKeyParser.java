package ai.fenvavio.api.commons.rsa;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class PublicKeyParser {

  private final String algorithm = "RSA";

  /**
   * Takes an X.509 SubjectPublicKeyInfo key in PEM form. The markers and all whitespace are
   * stripped before decoding.
   */
  public PublicKey parsePublicKey(String publicKeyPem) throws InvalidKeySpecException {
    try {
      // Remove the header and footer
      String publicKeyContent = publicKeyPem.replace("-----BEGIN PUBLIC KEY-----", "")
          .replace("-----END PUBLIC KEY-----", "")
          .replaceAll("\\s", ""); // Remove whitespace

      // Decode the Base64-encoded key content
      byte[] publicKeyDER = Base64.getDecoder().decode(publicKeyContent);

      // Parse the X509EncodedKeySpec from the DER-encoded public key
      X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyDER);

      // Generate the public key
      KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
      return keyFactory.generatePublic(keySpec);
    } catch (NoSuchAlgorithmException e) {
      // The checked exception is wrapped as unchecked; an invalid key spec still propagates as
      // InvalidKeySpecException.
      throw new RuntimeException(algorithm + " algorithm is not supported.");
    }
  }
}
