package com.torlavio.graph.persistence;

import com.torlavio.graph.BayesianNetwork;
import com.torlavio.graph.Network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class NativePersistence {
    private NativePersistence() {}

    // File format, version 2 (.torlavio2):
    //   [4 magic][1 version][16 salt][12 GCM nonce][AES-256-GCM ciphertext + 16-byte tag]
    // The ciphertext is the Java-serialized model. The key is derived from the network
    // password with PBKDF2WithHmacSHA256, so a wrong password — or, via the tag, any
    // modification of the file — is detected at decrypt time.
    private static final byte[] MAGIC = {'M', 'Y', 'C', 'R'};
    private static final byte FORMAT_VERSION = 2;
    private static final int SALT_BYTES = 16;
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;
    /**
     * Raising this changes the derived key, so files written with the old count would no longer
     * decrypt.
     */
    private static final int KDF_ITERATIONS = 210_000;

    /**
     * One shared generator; each write draws a fresh salt and nonce, so no key and nonce pair
     * repeats under GCM.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void writeToFile(Path fileName, String password, BayesianNetwork net) {
        requirePassword(password);
        try {
            byte[] plaintext = serialize(net);
            byte[] salt = new byte[SALT_BYTES];
            byte[] nonce = new byte[NONCE_BYTES];
            RANDOM.nextBytes(salt);
            RANDOM.nextBytes(nonce);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, nonce));
            byte[] ciphertext = cipher.doFinal(plaintext);

            // Layout must match the header read back in readFromFile: magic, version, salt, nonce,
            // then ciphertext with its tag.
            ByteBuffer out = ByteBuffer.allocate(MAGIC.length + 1 + SALT_BYTES + NONCE_BYTES + ciphertext.length);
            out.put(MAGIC).put(FORMAT_VERSION).put(salt).put(nonce).put(ciphertext);
            Files.write(fileName, out.array());
        } catch (Exception e) {
            // Every failure, including serialization errors, surfaces as one unchecked exception
            // carrying the cause.
            throw new IllegalStateException("Failed to write network to file: " + fileName, e);
        }
    }

    public static BayesianNetwork readFromFile(Path fileName, String password) throws IOException {
        requirePassword(password);
        byte[] data = Files.readAllBytes(fileName);

        // Files shorter than the fixed header are rejected here, before the buffer reads below
        // could underflow.
        int headerLen = MAGIC.length + 1 + SALT_BYTES + NONCE_BYTES;
        if (data.length < headerLen || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC)) {
            throw new IllegalStateException("Not a .torlavio2 network file: " + fileName
                    + ". Files written by version 1.1.2 or earlier — typically named .torlavio — use a"
                    + " retired format and must be regenerated from their .xdsl source.");
        }

        // Checked before any key derivation, so an unknown version fails fast without the costly
        // PBKDF2 run.
        byte version = data[MAGIC.length];
        if (version != FORMAT_VERSION) {
            throw new IllegalStateException("Unsupported .torlavio2 format version " + version
                    + " in " + fileName + "; this build reads version " + FORMAT_VERSION + ".");
        }

        ByteBuffer in = ByteBuffer.wrap(data);
        in.position(MAGIC.length + 1);
        byte[] salt = new byte[SALT_BYTES];
        byte[] nonce = new byte[NONCE_BYTES];
        in.get(salt).get(nonce);
        // Everything after the nonce is ciphertext plus the 16-byte tag; doFinal verifies the tag
        // before returning plaintext.
        byte[] ciphertext = new byte[in.remaining()];
        in.get(ciphertext);

        byte[] plaintext;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, nonce));
            plaintext = cipher.doFinal(ciphertext);
        } catch (AEADBadTagException e) {
            // Wrong password and a modified file are deliberately indistinguishable.
            throw new IllegalStateException("Network password incorrect, or the file has been modified: " + fileName);
        } catch (Exception e) {
            // Other cipher failures keep their cause, unlike the tag failure above, which gives
            // none away.
            throw new IllegalStateException("Failed to decrypt network file: " + fileName, e);
        }

        // Deserialization only ever sees bytes that passed the authentication tag.
        return deserialize(plaintext, fileName);
    }

    private static byte[] serialize(BayesianNetwork net) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(net);
        }
        return bos.toByteArray();
    }

    private static Network deserialize(byte[] plaintext, Path fileName) throws IOException {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(plaintext))) {
            // Authenticated plaintext stops tampering, but not an unexpected class named
            // in the stream, which ObjectInputStream would instantiate before any cast
            // runs. This filter is the last gate.
            ois.setObjectInputFilter(modelClassFilter());
            // The filter is installed before readObject, so it rules on every class in the stream,
            // including nested ones.
            return (Network) ois.readObject();
        } catch (InvalidClassException e) {
            throw new IllegalStateException("Refused to load disallowed class from " + fileName + ": " + e.getMessage(), e);
        } catch (StreamCorruptedException | ClassNotFoundException e) {
            throw new IllegalStateException("invalid file format for file: " + fileName);
        }
    }

    /**
     * Deserialization filter: the model's own packages and the JDK's java.lang and
     * java.util may be instantiated, everything else is refused before instantiation.
     * See the comment at the readObject call.
     */
    static ObjectInputFilter modelClassFilter() {
        return info -> {
            Class<?> serialClass = info.serialClass();
            // A null class means the callback is about stream limits only; UNDECIDED defers to any
            // other configured filter.
            if (serialClass == null) {
                return ObjectInputFilter.Status.UNDECIDED; // limits-only checks
            }
            // Arrays only occur incidentally; their element type is the real question.
            while (serialClass.isArray()) {
                serialClass = serialClass.getComponentType();
            }
            if (serialClass.isPrimitive()) {
                return ObjectInputFilter.Status.ALLOWED;
            }
            // Covers com.torlavio and all of its subpackages.
            String pkg = serialClass.getPackageName();
            // Matches exact package names, so subpackages of java.lang or java.util are refused;
            // com.torlavio alone also accepts subpackages.
            boolean ok = pkg.equals("java.lang") || pkg.equals("java.util")
                    || pkg.equals("com.torlavio") || pkg.startsWith("com.torlavio.");
            return ok ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED;
        };
    }

    private static void requirePassword(String password) {
        // Null, empty and whitespace-only passwords are all refused, so no file is encrypted under
        // a blank key.
        if (password == null || password.isBlank()) {
            throw new IllegalArgumentException("A password is required for .torlavio2 files."
                    + " (Earlier versions silently fell back to a compiled-in default key.)"
                    + " Use the .xdsl format if the model should not be encrypted.");
        }
    }

    /**
     * Same password and salt always give the same key, which is why the salt is stored in the
     * header.
     */
    private static SecretKeySpec deriveKey(String password, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KDF_ITERATIONS, KEY_BITS);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        return new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
    }

    /** Test hook: produce a .torlavio2 envelope from an arbitrary plaintext payload. */
    static byte[] encryptForTest(byte[] plaintext, String password) throws Exception {
        byte[] salt = new byte[SALT_BYTES];
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(TAG_BITS, nonce));
        byte[] ciphertext = cipher.doFinal(plaintext);
        ByteBuffer out = ByteBuffer.allocate(MAGIC.length + 1 + SALT_BYTES + NONCE_BYTES + ciphertext.length);
        out.put(MAGIC).put(FORMAT_VERSION).put(salt).put(nonce).put(ciphertext);
        return out.array();
    }
}
