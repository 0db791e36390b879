/*
 * Stores a SearchFile as a serialized object inside one zip entry, and encrypts the whole zip
 * stream with a Cipher from the inherited getCipher. Loading reverses the chain: file or classpath
 * resource, then CipherInputStream, then ZipInputStream, then ObjectInputStream. Each public
 * method has an overload without a password that uses the key generateKey derives from ZIP_TYPE.
 * The loaders log failures and return an empty SearchFile, while save wraps failures in
 * IllegalStateException.
 */
package com.torlavio.cerber.search_file;

import com.torlavio.cerber.crypto.CipherBase;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SearchFilePersistence extends CipherBase {

    /**
     * Name of the zip entry that holds the serialized object; save writes it, and both loaders
     * deserialize only entries with this name.
     */
    private static final String SEARCH_FILE_ZIP_ENTITY = "SearchFile";
    private static final int ZIP_TYPE = 32;
    /**
     * Admits only what a search file holds: the SearchFile, its lists (with their Object arrays)
     * and Double values (with Number, their superclass).
     */
    private static final ObjectInputFilter SEARCH_FILE_FILTER = ObjectInputFilter.Config.createFilter(
            "com.torlavio.cerber.search_file.SearchFile;java.util.ArrayList;java.lang.Double;java.lang.Number;java.lang.Object;!*");


    /**
     * Builds a 15-character key from an integer. After the sign is dropped, it forms a rational
     * value of type, then repeatedly moves two decimal digits of the fractional part into the
     * integer part. That two-digit number, 0 to 99, is taken modulo 79 and raised by 48, so each
     * character code lies between 48 and 126. The same type always yields the same key.
     */
    private static String generateKey(int type) {
        StringBuilder key = new StringBuilder();
        if (type < 0) {
            type = -1 * type;
        }
        double d = (1d * type * type - 5d * type + 7d) / (2d * type + 5);
        for (int i = 0; i < 15; i++) {
            double d2 = 100d * (d - (int) d);
            int n = (int) d2 % 79;
            n += 48;
            key.append((char) n);
            d = d2;
        }
        return key.toString();
    }

    private SearchFilePersistence() {
    }

    public static SearchFile load(String filePath) {
        return load(filePath, generateKey(ZIP_TYPE));
    }

    public static SearchFile load(String searchFilePath, String password) {

        log.info("Reading SearchFile file: " + searchFilePath);
        Cipher cipher = getCipher(password, Cipher.DECRYPT_MODE);

        // Returned empty when the file is missing, decryption or unzipping fails, or no entry
        // matches, since the catch below only logs.
        SearchFile searchFile = new SearchFile();

        try (FileInputStream fis = new FileInputStream(searchFilePath)) {
            try (CipherInputStream cis = new CipherInputStream(fis, cipher)) {
                try (ZipInputStream zis = new ZipInputStream(cis)) {

                    ZipEntry zipEntry;
                    // Reads every entry; if several carry the entry name, the last one read
                    // replaces the earlier ones.
                    while ((zipEntry = zis.getNextEntry()) != null) {
                        String name = zipEntry.getName();
                        if (name.equals(SEARCH_FILE_ZIP_ENTITY)) {
                            ObjectInputStream searchFileObj = new ObjectInputStream(zis);
                            // Set before readObject, so a class outside the allowed list stops
                            // deserialization with an exception, which the catch turns into the
                            // empty result.
                            searchFileObj.setObjectInputFilter(SEARCH_FILE_FILTER);
                            searchFile = (SearchFile) searchFileObj.readObject();
                        }
                    }
                    log.info("Reading SearchFile file done.");
                }
            }
        } catch (Exception e) {
            log.error("Failed to load SearchFile " + searchFilePath + ": " + e.getMessage());
        }
        return searchFile;
    }

    public static SearchFile loadFromResourceInCommons(String searchFilePath) {
        return loadFromResourceInCommons(searchFilePath, generateKey(ZIP_TYPE));
    }

    public static SearchFile loadFromResourceInCommons(String searchFilePath, String password) {

        log.info("Reading SearchFile file: " + searchFilePath);

        SearchFile searchFile = new SearchFile();
        Cipher cipher = getCipher(password, Cipher.DECRYPT_MODE);

        // A path without a leading slash resolves against this class's package. A missing resource
        // gives null, so the empty SearchFile is returned without an error log.
        try (InputStream resource = SearchFilePersistence.class.getResourceAsStream(searchFilePath)) {
            if (resource != null) {
                try (CipherInputStream cis = new CipherInputStream(resource, cipher)) {
                    try (ZipInputStream zis = new ZipInputStream(cis)) {

                        ZipEntry zipEntry;
                        while ((zipEntry = zis.getNextEntry()) != null) {
                            String name = zipEntry.getName();
                            if (name.equals(SEARCH_FILE_ZIP_ENTITY)) {
                                ObjectInputStream searchFileObj = new ObjectInputStream(zis);
                                searchFile = (SearchFile) searchFileObj.readObject();
                            }
                        }
                        log.info("Reading SearchFile file done.");
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to load SearchFile " + searchFilePath + ": " + e.getMessage());
        }
        return searchFile;
    }


    public static void save(String filePath, SearchFile searchFile) {
        save(filePath, searchFile, generateKey(ZIP_TYPE));
    }

    public static void save(String searchFilePath, SearchFile searchFile, String password) {
        log.info("Writing SearchFile file: " + searchFilePath);
        Cipher cipher = getCipher(password, Cipher.ENCRYPT_MODE);

        try (FileOutputStream fos = new FileOutputStream(searchFilePath)) {
            try (CipherOutputStream cos = new CipherOutputStream(fos, cipher)) {
                try (ZipOutputStream zos = new ZipOutputStream(cos)) {
                    ZipEntry zipProperties = new ZipEntry(SEARCH_FILE_ZIP_ENTITY);
                    zos.putNextEntry(zipProperties);

                    ObjectOutputStream oos = new ObjectOutputStream(zos);
                    oos.writeObject(searchFile);

                    zos.closeEntry();
                    // Closing the ObjectOutputStream also closes the zip stream beneath it, which
                    // writes the zip directory and lets the CipherOutputStream emit its final
                    // block. The try-with-resources closes then find the streams already closed.
                    oos.close();
                    log.info("Writing SearchFile file done.");
                }
            }
        } catch (Exception e) {
            log.error("Failed to create SearchFile " + searchFilePath + ": " + e.getMessage());
            // Unlike the loaders, save rethrows, so callers learn that writing failed.
            throw new IllegalStateException("Failed to create SearchFile " + searchFilePath, e);
        }
    }
}
