/*
 * Writes a classifier as a Java-serialized object inside a single zip entry, encrypted through a
 * cipher from CipherBase. Loading reads it back by undoing the layers in reverse order: file,
 * cipher, zip, then object stream. Each operation has an overload that takes a key string, and the
 * other overload passes fixedCodeString() instead. Loading logs stream and deserialization
 * failures and returns null, while saving rethrows failures as IllegalStateException.
 */
package com.torlavio.cerber.classifier;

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

/**
 * Persistence layer for document classifier models.<br>
 */
@Slf4j
public class DocumentClassifierPersistence extends CipherBase {

    public static final String  DEFAULT_CLASSIFIER_FILE_NAME = "classifier.bin";
    /**
     * Name of the single zip entry that save writes and that both loaders search for; any other
     * entry is skipped.
     */
    private static final String LIST_OF_MODELS_ZIP_ENTITY    = "ModelsBayesFile";
    /**
     * Accepts classes in com.torlavio.cerber and its subpackages and classes directly in java.util
     * and java.lang, and rejects every other class during readObject.
     */
    private static final ObjectInputFilter MODEL_CLASS_FILTER =
            ObjectInputFilter.Config.createFilter("com.torlavio.cerber.**;java.util.*;java.lang.*;!*");
    
    /*
     * Prevent from object creation.
     */
    private DocumentClassifierPersistence() {
    }


    /**
     * Load Document Classifier file.
     */
    public static DocumentClassifier load(String fileName) {
        // Delegates with the key string from fixedCodeString() in CipherBase.
        return load(fileName, fixedCodeString());
    }


    /**
     * Load Document Classifier file.
     */
    public static DocumentClassifier load(String fileName, String code) {
        log.info("Reading Document Classifier file: " + fileName);
        // The cipher is built outside the try block, so an exception from getCipher reaches the
        // caller instead of producing null.
        Cipher cipher = getCipher(code, Cipher.DECRYPT_MODE);

        // The streams nest as file, then decryption, then unzip, and try-with-resources closes
        // them in reverse order.
        try (FileInputStream fis = new FileInputStream(fileName)) {
            try (CipherInputStream cis = new CipherInputStream(fis, cipher)) {
                try (ZipInputStream zipin = new ZipInputStream(cis)) {
                    ZipEntry entry;
                    // Entries are scanned in order and the first one with the expected name is
                    // deserialized; if none matches, the loop ends and null is returned.
                    while (null != (entry = zipin.getNextEntry())) {
                        if (entry.getName().equals(LIST_OF_MODELS_ZIP_ENTITY)) {
                            // Not closed on its own; the enclosing resources are closed when the
                            // method returns.
                            ObjectInputStream in = new ObjectInputStream(zipin);
                            // The filter must be set before readObject, because ObjectInputStream
                            // rejects setting it once reading has begun.
                            in.setObjectInputFilter(MODEL_CLASS_FILTER);
                            // A stored object that is not a DocumentClassifier throws
                            // ClassCastException, which the catch below turns into a null result.
                            DocumentClassifier mainModels = (DocumentClassifier) in.readObject();
                            log.info("Reading Document Classifier file done.");
                            return mainModels;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Only the exception message is logged, without the stack trace.
            log.error("Failed to load Document Classifier " + fileName + ": " + ex.getMessage());
        }

        return null;
    }


    /**
     * Load Document Classifier file.
     */
    public static DocumentClassifier loadFromResourceInCommons(String fileName) {
        return loadFromResourceInCommons(fileName, fixedCodeString());
    }


    /**
     * Load Document Classifier file from a classpath resource.
     */
    public static DocumentClassifier loadFromResourceInCommons(String fileName, String code) {
        log.info("Reading Document Classifier file: " + fileName);
        Cipher cipher = getCipher(code, Cipher.DECRYPT_MODE);

        // The resource is looked up through this class, so a name without a leading slash resolves
        // relative to this class's package.
        try (InputStream is = DocumentClassifierPersistence.class.getResourceAsStream(fileName)) {
            // A missing resource returns null without logging an error.
            if (null == is) {
                return null;
            }

            try (CipherInputStream cis = new CipherInputStream(is, cipher)) {
                try (ZipInputStream zipin = new ZipInputStream(cis)) {
                    ZipEntry entry;
                    while (null != (entry = zipin.getNextEntry())) {
                        if (entry.getName().equals(LIST_OF_MODELS_ZIP_ENTITY)) {
                            ObjectInputStream in = new ObjectInputStream(zipin);
                            in.setObjectInputFilter(MODEL_CLASS_FILTER);
                            return (DocumentClassifier) in.readObject();
                        }
                    }
                    log.info("Reading Document Classifier file done.");
                }
            }
        } catch (Exception ex) {
            log.error("Failed to load Document Classifier " + fileName + ": " + ex.getMessage());
        }

        return null;
    }


    /**
     * Save Document Classifier.
     *
     * @param fileName Name of the file
     */
    public static void save(String fileName, DocumentClassifier documentClassifier) {
        save(fileName, documentClassifier, fixedCodeString());
    }


    /**
     * Save Document Classifier.
     *
     * @param fileName Name of the file
     */
    public static void save(String fileName, DocumentClassifier documentClassifier, String key) {
        log.info("Writing Document Classifier file: " + fileName);
        // Same role as the code argument of the loaders: the string passed to getCipher must match
        // the one used for loading.
        Cipher cipher = getCipher(key, Cipher.ENCRYPT_MODE);

        // Errors are logged and rethrown; a partly written file may be left behind.
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            try (CipherOutputStream cos = new CipherOutputStream(fos, cipher)) {
                try (ZipOutputStream out = new ZipOutputStream(cos)) {
                    // The zip entry is opened before the object stream is created, so the
                    // serialization header lands inside the entry.
                    out.putNextEntry(new ZipEntry(LIST_OF_MODELS_ZIP_ENTITY));
                    ObjectOutputStream oos = new ObjectOutputStream(out);
                    oos.writeObject(documentClassifier);
                    out.closeEntry();
                    // Closing the object stream also closes the zip, cipher and file streams
                    // beneath it, and the cipher stream writes its final block when it closes.
                    oos.close();
                    log.info("Writing Document Classifier file done.");
                }
            }
        } catch (Exception ex) {
            log.error("Failed to create Document Classifier " + fileName + ": " + ex.getMessage());
            // The original exception is kept as the cause.
            throw new IllegalStateException("Failed to create Document Classifier " + fileName, ex);
        }
    }

}
