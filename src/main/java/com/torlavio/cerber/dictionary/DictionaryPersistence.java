/*
 * Reads and writes a WordDictionary as a Java-serialized object stored in a zip entry named
 * WordDictionary, with the whole zip stream passed through a cipher from the inherited getCipher.
 * Each overload without a password uses the same default from slide(18). Reading needs the
 * password used for writing, and a failure of any kind is logged and rethrown as
 * IllegalStateException carrying the path and the original message.
 */
package com.torlavio.cerber.dictionary;

import com.torlavio.cerber.crypto.CipherBase;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Cerber dictionary utility. By default all dictionaries are encoded with the same password.
 */
@Slf4j
public class DictionaryPersistence extends CipherBase {
    private static final String WORD_DICTIONARY_ZIP_ENTITY = "WordDictionary";

    private DictionaryPersistence() {
        // Hide public constructor
    }

    public static WordDictionary load(String filePath) {
        return load(filePath, slide(18));
    }

    public static WordDictionary load(String filePath, String password) {
        // Create cypher
        final var cipher = getCipher(password, Cipher.DECRYPT_MODE);

        WordDictionary out = new WordDictionary();

        // Streams are layered file, then decryption, then unzip, and the try block closes them in
        // reverse order.
        try (final var fis = new FileInputStream(filePath); final var cs = new CipherInputStream(fis, cipher);
             final var zis = new ZipInputStream(cs)) {
            ZipEntry entry;
            // Every entry is scanned; the last one named WordDictionary wins, and if none matches,
            // the newly constructed dictionary is returned.
            while ((entry = zis.getNextEntry()) != null) {
                if (entry.getName().equals(WORD_DICTIONARY_ZIP_ENTITY)) {
                    out = (WordDictionary) new ObjectInputStream(zis).readObject();
                }
            }
        } catch (Exception e) {
            final String errorMessage = "Failed to load word dictionary " + filePath + ": " + e.getMessage();
            log.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }
        return out;
    }

    public static WordDictionary loadFromResourceInCommons(String dictionaryName) {
        return loadFromResourceInCommons(dictionaryName, slide(18));
    }

    public static WordDictionary loadFromResourceInCommons(String dictionaryName, String password) {
        WordDictionary out = new WordDictionary();
        final var decryptor = getCipher(password, Cipher.DECRYPT_MODE);

        // getResourceAsStream resolves a name without a leading slash relative to this class's
        // package, and returns null for a missing resource.
        try (final var fis = DictionaryPersistence.class.getResourceAsStream(dictionaryName)) {
            if (fis == null) {
                // A missing resource yields a new dictionary instead of an error.
                return out;
            }
            try (final var cs = new CipherInputStream(fis, decryptor); final var zis = new ZipInputStream(cs)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.getName().equals(WORD_DICTIONARY_ZIP_ENTITY)) {
                        out = (WordDictionary) new ObjectInputStream(zis).readObject();
                    }
                }
                log.info("Reading word dictionary done. Dictionary serial number: " + out.getSerialNumber());
            }
        } catch (Exception e) {
            final String errorMessage = "Failed to load word dictionary " + dictionaryName + ": " + e.getMessage();
            log.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }
        return out;
    }

    public static void save(String filePath, WordDictionary dictionary) {
        save(filePath, dictionary, slide(18));
    }

    public static void save(String filePath, WordDictionary dictionary, String password) {
        log.info("Writing word dictionary file: " + filePath);
        // Create cypher
        final var cipher = getCipher(password, Cipher.ENCRYPT_MODE);
        try (final var fos = new FileOutputStream(filePath); final var cs = new CipherOutputStream(fos, cipher);
             final var zos = new ZipOutputStream(cs)) {
            final var entry = new ZipEntry(DictionaryPersistence.WORD_DICTIONARY_ZIP_ENTITY);
            zos.putNextEntry(entry);
            // The object stream writes into the open zip entry, so putNextEntry must come first
            // and closeEntry only after writeObject.
            final var oos = new ObjectOutputStream(zos);
            oos.writeObject(dictionary);
            zos.closeEntry();
            // Closing the object stream also closes the zip, cipher and file streams beneath it,
            // which finishes the archive and the cipher's final block before the try block closes
            // them again.
            oos.close();
            log.info("Writing word dictionary file done.");
        } catch (Exception e) {
            final String errorMessage = "Failed to create word dictionary " + filePath + ": " + e.getMessage();
            log.error(errorMessage);
            throw new IllegalStateException(errorMessage);
        }
    }

}
