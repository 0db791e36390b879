/*
 * Saves and loads UserSettings as encrypted files at the credentials paths from ScannerPaths,
 * using CipherFactory for keys and streams. Each save creates a new key and IV and overwrites the
 * key file, so load works only against the most recent save.
 */
package ai.torlavio.solutions.commons.scanner.encryption;

import ai.torlavio.solutions.commons.scanner.ScannerPaths;
import ai.torlavio.solutions.commons.scanner.settings.user.UserSettings;

import com.torlavio.cerber.scanner.exptions.EncryptionFailedException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SealedObject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SecureSettingsStore {
    private final CipherFactory cipherFactory = new CipherFactory();

    public void save(UserSettings userSettings) throws EncryptionFailedException {
        var cipher = cipherFactory.createEncryptCipher(ScannerPaths.CREDENTIALS_KEY_FILE);
        try {
            // The settings are encrypted twice with the same cipher: once inside the SealedObject
            // and again by the output stream.
            var sealedObject = new SealedObject(userSettings, cipher);
            cipherFactory.writeEncryptedObject(sealedObject, cipher, ScannerPaths.CREDENTIALS_FILE);

        } catch (Exception e) {
            log.error("Couldn't save serialized credentials ", e);
        }
    }

    /**
     * A failure at any step is logged, and the method then returns a new empty UserSettings.
     */
    public UserSettings load() {
        Cipher cipher;
        try {
            cipher = cipherFactory.createCipherFromFile(Cipher.DECRYPT_MODE, ScannerPaths.CREDENTIALS_KEY_FILE);

        } catch (Exception e) {
            log.error("Couldn't load serialized credentials ");
            return new UserSettings();
        }

        try (var cipherIn = new CipherInputStream(
                new BufferedInputStream(new FileInputStream(ScannerPaths.CREDENTIALS_FILE)),
                cipher);
             var inputStream = new ObjectInputStream(cipherIn);
        ) {
            var sealedObject = (SealedObject) inputStream.readObject();
            log.info("Successfully load serialized credentials");
            // CipherInputStream removes the outer stream layer, then getObject decrypts the inner
            // SealedObject layer with the same cipher.
            return (UserSettings) sealedObject.getObject(cipher);
        } catch (Exception classNotFoundException) {
            log.error("Couldn't load serialized credentials ", classNotFoundException);
        }

        return new UserSettings();
    }

}
