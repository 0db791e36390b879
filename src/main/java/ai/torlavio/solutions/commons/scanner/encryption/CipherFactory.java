/*
 * Creates AES/CBC ciphers and writes serialized objects through them. For encryption,
 * createEncryptCipher derives a fresh random key, picks a random IV and stores both in a key
 * properties file before returning an initialized cipher. createCipherFromFile later rebuilds a
 * cipher from that same file for the requested mode. An encryption call must therefore write the
 * key file before the matching data can be decrypted.
 */
package ai.torlavio.solutions.commons.scanner.encryption;

import com.torlavio.cerber.scanner.exptions.EncryptionFailedException;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CipherFactory {

    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA512";

    private static final String AES_ALGORITHM = "AES";

    private static final String CBC_PKCS5_TRANSFORMATION = "/CBC/PKCS5Padding";

    /**
     * PBKDF2 iteration count; with KEY_LENGTH_BITS at 128, the derived key is 16 bytes, an AES-128
     * key.
     */
    private static final int PBKDF2_ITERATIONS = 40000;

    private static final int KEY_LENGTH_BITS = 128;

    /**
     * Matches the 16-byte AES block size that a CBC IV needs; generateRandomBytes also uses this
     * length for the salt and the password material.
     */
    private static final int IV_LENGTH_BYTES = 16;

    private static final String KEY_PROPERTY = "key";

    private static final String ALGORITHM_PROPERTY = "algorithm";

    private static final String IV_PROPERTY = "iv";

    public Cipher createEncryptCipher(String keyFile) {
        try {
            var key = deriveKey();
            var ivBytes = generateRandomBytes();
            var iv = toBase64(ivBytes);

            // The key file is written before the cipher is built. A write failure is only logged,
            // so the cipher is still returned while no matching key file may exist for what it
            // encrypts.
            storeKeyProperties(key, iv, keyFile);

            // The key algorithm is "AES", which gives the transformation "AES/CBC/PKCS5Padding".
            var cipher = Cipher.getInstance(key.getAlgorithm() + CBC_PKCS5_TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(ivBytes));
            return cipher;

        } catch (Exception e) {
            // Any failure, including a missing algorithm or an error in key derivation, is
            // rethrown as EncryptionFailedException.
            throw new EncryptionFailedException("Generate cipher failed", e);
        }
    }

    public Cipher createCipherFromFile(int mode, String keyFile)
            throws IOException, NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, InvalidKeyException {
        var keyProperties = new Properties();

        // Reads the key, algorithm and iv entries written by storeKeyProperties; the reader is
        // closed when the method returns.
        try (var reader = new FileReader(keyFile)) {
            keyProperties.load(reader);

            var key = buildKeySpec(keyProperties.getProperty(KEY_PROPERTY),
                    keyProperties.getProperty(ALGORITHM_PROPERTY));
            var ivBytes = fromBase64(keyProperties.getProperty(IV_PROPERTY));

            var cipher = Cipher.getInstance(key.getAlgorithm() + CBC_PKCS5_TRANSFORMATION);
            cipher.init(mode, key, new IvParameterSpec(ivBytes));
            return cipher;
        }
    }

    /**
     * Closing the stream chain finishes the ObjectOutputStream and then lets CipherOutputStream
     * call doFinal and write the final padded block. IOExceptions are logged and not rethrown, so
     * callers cannot tell that a write failed.
     */
    public void writeEncryptedObject(Object object, Cipher cipher, String outputFile) {
        try (
                var fos = new FileOutputStream(outputFile);
                var out = new BufferedOutputStream(fos);
                var cipherOut = new CipherOutputStream(out, cipher);
                var objOut = new ObjectOutputStream(cipherOut);
        ) {
            objOut.writeObject(object);

        } catch (IOException e) {
            log.error("Saving serialized object failed", e);
        }
    }

    private static SecretKeySpec buildKeySpec(String key, String algorithm) {
        var keyBytes = Base64.getDecoder().decode(key);
        return new SecretKeySpec(keyBytes, 0, keyBytes.length, algorithm);
    }

    private byte[] generateRandomBytes() {
        var random = new SecureRandom();
        byte[] salt = new byte[IV_LENGTH_BYTES];
        random.nextBytes(salt);
        return salt;
    }

    private String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private byte[] fromBase64(String base64) {
        return Base64.getDecoder().decode(base64);
    }

    private SecretKeySpec deriveKey() {
        try {
            // Both password and salt are random; the resulting key is persisted by storeKeyProperties
            var chars = Arrays.toString(generateRandomBytes()).toCharArray();
            var salt = generateRandomBytes();

            // The password is the text form of 16 random bytes, such as "[12, -5, ...]". PBKDF2
            // with HMAC-SHA512 stretches it, using a separate 16-byte salt, into 128 key bits.
            var factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
            var key = factory.generateSecret(new PBEKeySpec(chars, salt, PBKDF2_ITERATIONS, KEY_LENGTH_BITS));

            // Rewraps the derived bytes as an AES key, because the generated secret carries the
            // PBKDF2 algorithm name.
            return new SecretKeySpec(key.getEncoded(), AES_ALGORITHM);
        } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new EncryptionFailedException("Couldn't generate key", e);
        }
    }

    private void storeKeyProperties(SecretKeySpec key, String iv, String keyFile) {
        var properties = new Properties();
        properties.setProperty(KEY_PROPERTY, Base64.getEncoder().encodeToString(key.getEncoded()));
        properties.setProperty(ALGORITHM_PROPERTY, key.getAlgorithm());
        properties.setProperty(IV_PROPERTY, iv);

        try (var stream = new FileOutputStream(keyFile)) {
            // Even with a null comment, Properties.store still writes its timestamp line. The key
            // and iv are stored as Base64 text and the algorithm as its plain name.
            properties.store(stream, null);
        } catch (IOException e) {
            log.warn("Couldn't save file with secretKeySpec and iv", e);
        }
    }
}
