/*
 * Writes one object to a file through Java serialization and AES encryption, and reads it back the
 * same way. The save methods build an encrypting cipher, then stack file, cipher and object
 * streams; the load methods mirror this for decryption. The variants without a password use the
 * base class's default password, so both sides must use the same password.
 */
package com.torlavio.cerber.crypto;

import com.torlavio.cerber.scanner.exptions.EncryptionFailedException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * simple utility for encrypting object as whole
 */
@Slf4j
public class EncryptedObjectStore extends CipherBase {

    private EncryptedObjectStore() {
    }

    public static void save(Path path, Object o) throws EncryptionFailedException {
       saveWithPassword(path, o, KEY);
    }

    public static Object load(Path path) throws EncryptionFailedException {
        return loadWithPassword(path, KEY);
    }

    public static void saveWithPassword(Path path, Object o, String password) throws EncryptionFailedException {
        // The cipher is built before the file is opened, so a key failure throws before the file
        // is created or emptied.
        Cipher cipher = getCipher(password, Cipher.ENCRYPT_MODE);
        // Closing in reverse order flushes the object stream and lets the cipher stream write its
        // final block.
        try (FileOutputStream fileOutputStream = new FileOutputStream(path.toFile());
             CipherOutputStream coc
                     = new CipherOutputStream(fileOutputStream, cipher);
             ObjectOutputStream oos = new ObjectOutputStream(coc)) {
            oos.writeObject(o);
        } catch (IOException e) {
            log.error("Failed to save: {}", e.getLocalizedMessage(), e);
            // Stream failures leave as UncheckedIOException, so callers only need to declare
            // EncryptionFailedException.
            throw new UncheckedIOException("Failed to save: " + path, e);
        }
    }

    public static Object loadWithPassword(Path path, String password) throws EncryptionFailedException {
        Cipher cipher = getCipher(password, Cipher.DECRYPT_MODE);
        try (FileInputStream fileInputStream = new FileInputStream(path.toFile());
             CipherInputStream cic = new CipherInputStream(fileInputStream, cipher);
             ObjectInputStream ois = new ObjectInputStream(cic)) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            log.error("Failed to load: {}", e.getLocalizedMessage(), e);
            // A missing class or a broken stream ends as IllegalStateException, with the path in
            // the message.
            throw new IllegalStateException("Failed to load: " + path, e);
        }
    }
}
