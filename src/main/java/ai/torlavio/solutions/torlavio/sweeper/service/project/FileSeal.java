package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps an HMAC seal in a file beside a file the application wrote, so that a later change made
 * outside the application can be told apart from the application's own writing.
 *
 * <p>A missing, malformed or unreadable seal reads as unsealed. The seal only reports; it stops
 * nothing.
 */
@Slf4j
public class FileSeal {

  public enum State {
    /** The file matches its seal. */
    SEALED,
    /** A seal is there, and the file does not match it: edited outside. */
    CHANGED_OUTSIDE,
    /** There is no usable seal. */
    UNSEALED
  }

  /** The seal file for {@code file} sits beside it, under this suffix. */
  private static final String MAC_SUFFIX = ".mac";

  private static final String TMP_SUFFIX = ".tmp";

  /**
   * 64 lowercase hex characters, the HexFormat rendering of a 32-byte HmacSHA256 result.
   */
  private static final Pattern SEAL_PATTERN = Pattern.compile("[0-9a-f]{64}");

  private static final String ALGORITHM = "HmacSHA256";

  /** Derivation label that keeps this key apart from others derived from the same secret. */
  private static final byte[] KEY_LABEL =
      "torlavio-sweeper-file-seal-v1".getBytes(StandardCharsets.UTF_8);

  private final SecretKeySpec key;

  public FileSeal(SecretProvider keyProvider) {
    this.key =
        KeyDerivation.deriveSecretKey(
            Objects.requireNonNull(keyProvider, "keyProvider"), KEY_LABEL, ALGORITHM);
  }

  /** Writes the seal for {@code file} through a temporary file moved over the old seal. */
  public void seal(Path file) {
    Path sealFile = sealFile(file);
    Path tmp = sealFile.resolveSibling(sealFile.getFileName() + TMP_SUFFIX);
    try {
      // Reads the file back from disk, so the seal covers the bytes actually written, not the
      // bytes the caller meant.
      Files.writeString(tmp, HexFormat.of().formatHex(mac(Files.readAllBytes(file))));
      SafeFiles.moveReplacing(tmp, sealFile);
    } catch (IOException e) {
      // The file itself was written; a missing seal only makes it read as unsealed.
      log.warn("Could not seal {}; it will read as unsealed.", file, e);
    } finally {
      // Runs after a successful move too, when the temporary file is already gone and
      // deleteIfExists does nothing.
      deleteTemp(tmp);
    }
  }

  public State state(Path file) {
    String stored;
    try {
      // Trimmed so a trailing newline added by an editor or tool does not make the seal read as
      // malformed.
      stored = Files.readString(sealFile(file)).trim();
    } catch (NoSuchFileException e) {
      return State.UNSEALED;
    } catch (IOException e) {
      log.warn("Could not read the seal beside {}; treating it as unsealed.", file, e);
      return State.UNSEALED;
    }
    if (!SEAL_PATTERN.matcher(stored).matches()) {
      // A partial or malformed seal cannot vouch for anything.
      log.warn("The seal beside {} is not a whole one; treating it as unsealed.", file);
      return State.UNSEALED;
    }
    byte[] content;
    try {
      content = Files.readAllBytes(file);
    } catch (IOException e) {
      log.warn("Could not read {} to check its seal; treating it as unsealed.", file, e);
      return State.UNSEALED;
    }
    byte[] expected = HexFormat.of().formatHex(mac(content)).getBytes(StandardCharsets.UTF_8);
    // Compares in time independent of where the bytes first differ.
    boolean same = MessageDigest.isEqual(expected, stored.getBytes(StandardCharsets.UTF_8));
    return same ? State.SEALED : State.CHANGED_OUTSIDE;
  }

  /** Removes the seal beside {@code file} before it is rewritten. */
  public void unseal(Path file) {
    try {
      Files.deleteIfExists(sealFile(file));
    } catch (IOException e) {
      log.warn("Could not remove the seal beside {} before rewriting it.", file, e);
    }
  }

  private byte[] mac(byte[] content) {
    try {
      // A new Mac each call, since Mac instances are not safe to share between threads.
      Mac mac = Mac.getInstance(ALGORITHM);
      mac.init(key);
      return mac.doFinal(content);
    } catch (GeneralSecurityException e) {
      // HmacSHA256 is mandatory on every JVM; there is nothing to fall back to.
      throw new IllegalStateException(ALGORITHM + " is required for file seals", e);
    }
  }

  private static void deleteTemp(Path tmp) {
    try {
      Files.deleteIfExists(tmp);
    } catch (IOException e) {
      log.warn("Could not remove the temporary seal file {}.", tmp, e);
    }
  }

  private static Path sealFile(Path file) {
    return file.resolveSibling(file.getFileName() + MAC_SUFFIX);
  }
}
