package com.torlavio.filescanner.ocr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts template model files with AES-256-GCM under a key built into the program.
 *
 * <p>
 * The header is authenticated along with the ciphertext, so a file changed, cut off or encrypted
 * under another key is refused rather than decrypted. The version stands in the clear ahead of the
 * ciphertext, so a file of another format version is refused by name before decryption.
 *
 * <pre>
 *   "torlavio-template/" + "v1" + "\n" + nonce(12) + ciphertext + tag(16)
 * </pre>
 */
final class TemplateModelCipher {

  private static final String PREFIX = "torlavio-template/";
  private static final String FORMAT_VERSION = "v1";
  private static final byte[] HEADER = (PREFIX + FORMAT_VERSION + "\n").getBytes(StandardCharsets.US_ASCII);
  /** Matches the version that follows the prefix, up to its newline. */
  private static final Pattern VERSION = Pattern.compile("(v\\d{1,9})\n");
  private static final int NONCE_BYTES = 12;
  private static final int TAG_BITS = 128;
  /**
   * For the "v1" header of 20 bytes this is 20 + 12 + 16 = 48.
   */
  private static final int HEADER_ROOM = HEADER.length + NONCE_BYTES + TAG_BITS / 8;

  private static final String TAMPERED = "it was changed, cut off or encrypted under another key";

  /**
   * The AES-256 key template models are encrypted under by default; changing it makes earlier files
   * unreadable. Placeholder value.
   */
  private static final byte[] DEFAULT_KEY = new byte[32];

  private static final SecureRandom RANDOM = new SecureRandom();

  private TemplateModelCipher() { }

  static byte[] encrypt(byte[] plaintext) {
    return encrypt(plaintext, DEFAULT_KEY);
  }

  static byte[] encrypt(byte[] plaintext, byte[] key) {
    // A fresh random nonce per file; GCM loses its guarantees if a nonce repeats under the same
    // key.
    byte[] nonce = new byte[NONCE_BYTES];
    RANDOM.nextBytes(nonce);
    try {
      byte[] ciphertext = cipher(Cipher.ENCRYPT_MODE, key, nonce).doFinal(plaintext);
      // The cipher output already ends with the 16-byte tag, so the layout is header, nonce,
      // ciphertext and tag.
      return ByteBuffer.allocate(HEADER.length + NONCE_BYTES + ciphertext.length)
          .put(HEADER).put(nonce).put(ciphertext).array();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("A template model cannot be encrypted", e);
    }
  }

  static byte[] decrypt(byte[] data) throws IOException {
    checkHeader(data);
    byte[] nonce = Arrays.copyOfRange(data, HEADER.length, HEADER.length + NONCE_BYTES);
    try {
      return cipher(Cipher.DECRYPT_MODE, DEFAULT_KEY, nonce).doFinal(data, HEADER.length + NONCE_BYTES,
          data.length - HEADER.length - NONCE_BYTES);
    } catch (AEADBadTagException e) {
      // A tag mismatch means the bytes or the key do not match, which is reported as an
      // IOException rather than a program fault.
      throw new IOException(TAMPERED, e);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("A template model cannot be decrypted", e);
    }
  }

  private static void checkHeader(byte[] data) throws IOException {
    // Compares only as much of the prefix as the data holds, so a short file that begins correctly
    // is reported as cut off rather than as foreign.
    int checked = Math.min(data.length, PREFIX.length());
    if (!Arrays.equals(data, 0, checked, HEADER, 0, checked)) {
      throw new IOException("it is not a template model file: it does not begin with " + PREFIX);
    }
    // The version is judged only when it is complete, up to its newline.
    Matcher version = VERSION.matcher(new String(data, checked, data.length - checked, StandardCharsets.ISO_8859_1));
    // A version is refused only when the prefix matched in full and a complete version line
    // follows; a file cut off inside its header falls through to the length check below.
    if (version.lookingAt() && !version.group(1).equals(FORMAT_VERSION)) {
      throw new IOException("its format version " + version.group(1) + " is not one this engine reads, which is "
          + FORMAT_VERSION);
    }
    // HEADER_ROOM is header plus 12 nonce bytes plus 16 tag bytes; anything shorter cannot hold
    // even an empty plaintext.
    if (data.length < HEADER_ROOM) {
      throw new IOException("it is cut off: a template model file holds at least " + HEADER_ROOM
          + " bytes, and it holds " + data.length);
    }
    // Reached only when the prefix and length pass; a version line that is not exactly the
    // expected one ends up here.
    if (!Arrays.equals(data, 0, HEADER.length, HEADER, 0, HEADER.length)) {
      throw new IOException(TAMPERED);
    }
  }

  private static Cipher cipher(int mode, byte[] key, byte[] nonce) throws GeneralSecurityException {
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
    // The header is authenticated along with the ciphertext.
    c.updateAAD(HEADER);
    return c;
  }
}
