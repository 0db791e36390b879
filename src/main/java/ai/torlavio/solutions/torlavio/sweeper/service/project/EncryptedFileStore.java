/*
 * Adapts the file-store contract onto the encryption service, keeping no state beyond that
 * service. Each method forwards to exactly one service call. Reads decrypt whole files into byte
 * arrays and writes encrypt byte arrays. Moves hand source and target to the service's
 * file-to-file calls, and the interruptible ones pass the stop check along.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * A file store that goes through the encryption service for every read, write and move.
 */
public class EncryptedFileStore implements FileStore {

    private final EncryptedFiles encryption;

    public EncryptedFileStore(EncryptedFiles encryptionService) {
        // Rejects a null service at construction, so no method below needs its own null check.
        this.encryption = Objects.requireNonNull(encryptionService, "encryptionService");
    }

    @Override public byte[] read(Path file) throws IOException {
        return encryption.decryptBytes(file);
    }

    @Override public void write(Path file, byte[] content) throws IOException {
        encryption.encryptBytes(content, file);
    }

    /**
     * Decryption runs before the stream is built, so its failures are thrown from this call rather
     * than from later reads of the stream.
     */
    @Override public InputStream openInput(Path file) throws IOException {
        // Reads the whole file into memory.
        return new ByteArrayInputStream(read(file));
    }

    @Override public OutputStream openOutput(Path file) throws IOException {
        return encryption.openEncryptingStream(file);
    }

    @Override public void move(Path source, Path target) throws IOException {
        encryption.decryptFile(source, target);
    }

    @Override public void moveInterruptible(Path source, Path target, BooleanSupplier shouldStop)
            throws IOException {
        // The stop check reaches the service unchanged.
        encryption.encryptFileCancellable(source, target, shouldStop);
    }

    @Override public void moveVerifiedInterruptible(Path source, Path target, MessageDigest expectedDigest,
            BooleanSupplier shouldStop) throws IOException {
        encryption.encryptFileWithDigestCancellable(source, target, expectedDigest, shouldStop);
    }
}
