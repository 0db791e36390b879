/*
 * Keeps one encrypted store of scan results per file resource for the current organization and
 * user, inside a single enum instance. initialize walks the user's resources, loads each file
 * resource's DiscStorage, drops entries for deleted files and registers it by unique name, or
 * writes a new empty one when no data file exists. save writes only once enough changes are
 * pending, forceSave writes at once, and loads and writes share one permit so they never overlap.
 */
package ai.torlavio.solutions.file.scanner.storage;

import ai.torlavio.solutions.commons.scanner.ScannerPaths;
import ai.torlavio.solutions.commons.scanner.encryption.CipherFactory;
import ai.torlavio.solutions.commons.scanner.resource.Resource;
import ai.torlavio.solutions.commons.scanner.resource.type.file.FileResource;
import ai.torlavio.solutions.commons.scanner.settings.user.UserSettings;

import com.torlavio.cerbers.resources.SingletonEnumResources;
import com.torlavio.cerbers.scanner.Settings;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Semaphore;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SealedObject;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public enum ComputerStorage {
    INSTANCE;

    // Private fields
    private final Semaphore semaphore = new Semaphore(1);
    /**
     * Creates key files and builds encrypt and decrypt ciphers from them; each storage has its own
     * key file, named like its data file.
     */
    private final CipherFactory hashService = new CipherFactory();
    /**
     * Keyed by the resource's unique name; initialize adds one entry per loaded or newly created
     * storage.
     */
    private final Map<String, DiscStorage> diskStorages = new HashMap<>();

    // Public methods
    public void initialize() {
        for (Resource resource : SingletonEnumResources.INSTANCE.getUserResources().getResources()) {
            UserSettings userSettings = Settings.INSTANCE.getUserSettings();
            if(resource instanceof FileResource rs) {
                Optional<DiscStorage> discStorage = load(rs.getUniqueName(), userSettings);
                if(discStorage.isPresent()) {
                    // Pruning happens before registering, so the map starts without files deleted
                    // since the last save; the pruned state is not written back here.
                    discStorage.get().pruneMissingFiles();
                    diskStorages.put(rs.getUniqueName(), discStorage.get());
                    log.info("Found {} disc storage with {} files",
                            rs.getUniqueName(), discStorage.get().getResults().size());
                } else {
                    // A load that finds nothing, fails to decrypt or is interrupted all land here.
                    // Only a missing file gets a fresh empty storage; a file that is there but did
                    // not load is left on disk and no storage is registered for it.
                    DiscStorage created = new DiscStorage(
                            rs.getUniqueName(),
                            userSettings.getOrganization().getHandle(), userSettings.getUser().getId());
                    if (Files.exists(Paths.get(generateFilePath(created)))) {
                        continue;
                    }
                    // Writing the empty storage at once also creates its key file, so the next
                    // initialize finds both and loads them.
                    forceSave(created);
                    diskStorages.put(rs.getUniqueName(), created);
                    log.info("Not Found {} disc storage, created new", rs.getUniqueName());
                }
            }
        }
    }

    /**
     * Writes only when more than 25 changes are pending: at 25 nothing happens, while at 26
     * forceSave writes and resets the count to 0.
     */
    public void save(DiscStorage discStorage) {
        if (discStorage.getAmountToSave() > 25) {
            forceSave(discStorage);
        }
    }

    /**
     * Writes regardless of the pending count. The count is zeroed before the write, and
     * saveDiscStorage only logs a failed write, so after a failure the count stays 0.
     */
    public void forceSave(DiscStorage discStorage) {
        boolean locked = false;
        try {
            // Lock storage
            semaphore.acquire();
            // The flag records a successful acquire, so finally releases only a permit this call
            // holds; a release after an interrupted acquire would add a second permit and let two
            // callers in.
            locked = true;

            // Save storage
            discStorage.setAmountToSave(0);
            saveDiscStorage(discStorage);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the cancellation.
            Thread.currentThread().interrupt();
            log.info("Scan was interrupted during forceSave (likely due to cancellation).");
        } catch (Exception e) {
            log.error("Unexpected error during forceSave", e);
        } finally {
            if (locked) {
                semaphore.release();
            }
        }
    }

    /**
     * Returns empty when the data file is missing, cannot be read or decrypted, or the wait for
     * the permit is interrupted; initialize treats all of these alike.
     */
    public Optional<DiscStorage> load(String name, UserSettings sts) {
        boolean locked = false;
        try {
            // Lock storage
            semaphore.acquire();
            locked = true;

            // Load storage
            return loadDiscStorage(name, sts);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.info("Scan was interrupted during load (likely due to cancellation).");
            return Optional.empty();
        } catch (Exception e) {
            log.error("Unexpected error during load", e);
            return Optional.empty();
        } finally {
            if (locked) {
                semaphore.release();
            }
        }
    }

    public ComputerStorage getInstance() {
        return INSTANCE;
    }

    // Private methods

    private void saveDiscStorage(DiscStorage discStorage) {
        try {
            String filePath = generateFilePath(discStorage);
            String keyHashPath = generateKeyPath(discStorage);

            // The key is created only on the first write for a storage; later writes reuse the
            // stored key, so files written earlier stay readable with it.
            if(!Files.exists(Paths.get(keyHashPath))) {
                hashService.createEncryptCipher(keyHashPath);
            }

            Cipher encryptCipher = hashService.createCipherFromFile(Cipher.ENCRYPT_MODE, keyHashPath);
            SealedObject encryptedObject = new SealedObject(discStorage, encryptCipher);
            hashService.writeEncryptedObject(encryptedObject, encryptCipher, filePath);
            log.info("Saved: {}", filePath);
        } catch (Exception e) {
            log.error("Couldn't save serialized DiscStorage", e);
        }
    }

    private Optional<DiscStorage> loadDiscStorage(String name, UserSettings userSettings) {
        try {
            // These paths must match generateKeyPath and generateFilePath exactly, with name
            // standing for getResource, or a saved storage would not be found.
            String file = sanitize(name);

            String keyFP = ScannerPaths.STORAGE_KEY_PREFIX + file +"-" + userSettings.getOrganization().getHandle() +
                    "-" + userSettings.getUser().getId();
            String decryptedFile = ScannerPaths.STORAGE_FILE + file +"-" + userSettings.getOrganization().getHandle() +
                    "-" + userSettings.getUser().getId() + ".aes";

            Cipher decryptCipher = hashService.createCipherFromFile(Cipher.DECRYPT_MODE, keyFP);
            try (CipherInputStream cipherInputStream = new CipherInputStream(
                    new BufferedInputStream(new FileInputStream(decryptedFile)), decryptCipher);
                 ObjectInputStream objectInputStream = new ObjectInputStream(cipherInputStream)) {
                // The decrypted stream must hold a SealedObject, which is opened with the same
                // decrypt cipher, matching the seal step in saveDiscStorage.
                SealedObject sealedObject = (SealedObject) objectInputStream.readObject();
                DiscStorage discStorage = (DiscStorage) sealedObject.getObject(decryptCipher);
                return Optional.ofNullable(discStorage);
            }
        }
        catch(FileNotFoundException e) {
            return Optional.empty();
        }
        catch (Exception e) {
            log.error("Load task failed", e);
            return Optional.empty();
        }
    }

    private String sanitize(String input) {
        // Replaces each of \ / : * ? " < > | with an underscore, so C:\Users\docs becomes
        // C__Users_docs; names that differ only in these characters share one file.
        return input.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

    private String generateKeyPath(DiscStorage discStorage) {
        return ScannerPaths.STORAGE_KEY_PREFIX + sanitize(discStorage.getResource()) + "-" +
                discStorage.getHandle() + "-" + discStorage.getUserId();
    }

    private String generateFilePath(DiscStorage discStorage) {
        return ScannerPaths.STORAGE_FILE + sanitize(discStorage.getResource()) + "-" +
                discStorage.getHandle() + "-" + discStorage.getUserId() + ".aes";
    }
}
