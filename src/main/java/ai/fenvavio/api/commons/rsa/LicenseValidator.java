/*
 * Accepts a license only when its RSA signature is valid. The text is stripped of its armor lines
 * and whitespace, Base64-decoded to JSON and read into a map. The "signature" entry is then taken
 * out, and the rest is re-serialized and checked with SHA256withRSA against the held public key.
 * Only then is the map converted to LicenseData. readLicenseFile reads a file as UTF-8 and
 * delegates to parseLicense. Checked failures become LicenseValidationException with fixed
 * messages and no cause attached. The constructor is package-private, so instances come from
 * LicenseValidatorFactory.
 */
package ai.fenvavio.api.commons.rsa;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseValidator {

  private static final Logger LOG = LoggerFactory.getLogger(LicenseValidator.class);
  private final String SIGNATURE_ALGORITHM = "SHA256withRSA";

  private final PublicKey publicKey;

  LicenseValidator(PublicKey publicKey) {
    this.publicKey = publicKey;
  }

  public LicenseData parseLicense(String licenseString) throws LicenseValidationException {
    try {
      // Decode Base64-encoded license
      String licenseContent = licenseString
          .replace("-----BEGIN LICENSE-----", "")
          .replace("-----END LICENSE-----", "")
          .replaceAll("\\s", ""); // Remove whitespace

      // Example: "-----BEGIN LICENSE-----\nAB CD\n-----END LICENSE-----" is reduced to "ABCD"
      // before decoding.
      byte[] licenseBytes = Base64.getDecoder().decode(licenseContent);

      // Convert decoded bytes to a JSON string
      String licenseJson = new String(licenseBytes);

      // Parse the JSON into a Map to extract the signature and data separately
      ObjectMapper objectMapper = new ObjectMapper();
      objectMapper.registerModule(new JavaTimeModule());

      // A read or parse failure here ends in the IOException branch as "Invalid license file."
      Map<String, Object> licenseMap = objectMapper.readValue(licenseJson.getBytes(), Map.class);

      // Extract signature
      String signature = (String) licenseMap.get("signature");

      // Remove signature from data map for signature verification
      licenseMap.remove("signature");

      // Verify the signature against the data
      Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
      verifier.initVerify(publicKey);
      // The verified bytes are this mapper's serialization of the map without the signature. A
      // license validates only if its signer signed exactly these bytes, so a change to any field,
      // its key order or its formatting makes verification fail.
      verifier.update(objectMapper.writeValueAsBytes(licenseMap));  // Verify signature against data without signature

      // Check if signature is valid
      if (!verifier.verify(Base64.getDecoder().decode(signature))) {
        // Rejection happens before any LicenseData exists, so unverified data is never returned.
        throw new LicenseValidationException("Invalid license signature.");
      }

      // Parse the verified data into LicenseData object
      return objectMapper.readValue(objectMapper.writeValueAsString(licenseMap), LicenseData.class);

    } catch (IOException e) {
      throw new LicenseValidationException("Invalid license file.");
    } catch (NoSuchAlgorithmException e) {
      throw new LicenseValidationException("RSA algorithm is not supported.");
    } catch (InvalidKeyException e) {
      throw new LicenseValidationException("Invalid decryption key.");
    } catch (SignatureException e) {
      throw new LicenseValidationException("Invalid license signature.");
    }
  }

  public LicenseData readLicenseFile(String licenseFilePath) throws LicenseValidationException {
    try {
      // Logs only the path, not the file contents.
      LOG.info("Reading license file from '" + licenseFilePath + "'");
      return parseLicense(Files.readString(Paths.get(licenseFilePath), StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new LicenseValidationException("Failed to read license file.");
    }
  }
}
