/*
 * Stores plain files through SafeFiles, with outputs opened as CREATE and TRUNCATE_EXISTING so an
 * existing file is overwritten. Reads and input streams go straight to Files.
 * moveVerifiedInterruptible copies through a digest-feeding stream and deletes the source only
 * once the copy has finished.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/**
 * A file store of plain files, written durably.
 */
public class NioFileVault implements FileStore {

    @Override
    public byte[] read(Path path) throws IOException {
        return Files.readAllBytes(path);
    }

    @Override
    public void write(Path path, byte[] bytes) throws IOException {
        // toAbsolutePath makes a bare relative name like "a.bin" have a parent directory to
        // create.
        Files.createDirectories(path.toAbsolutePath().getParent());
        SafeFiles.writeBytes(path, bytes, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    @Override
    public InputStream openInput(Path path) throws IOException {
        return Files.newInputStream(path);
    }

    @Override
    public OutputStream openOutput(Path path) throws IOException {
        return SafeFiles.newOutputStream(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    @Override
    public void move(Path source, Path target) throws IOException {
        SafeFiles.moveDurably(source, target);
    }

    @Override
    public void moveVerifiedInterruptible(Path source, Path target, MessageDigest digest, BooleanSupplier stop)
            throws IOException {
        // Every byte written to the target also updates the caller's digest, and the stream is
        // closed before the source is deleted.
        try (OutputStream out = new DigestOutputStream(openOutput(target), digest)) {
            CopyStoppedException.copyFile(source, out, stop);
        }
        // If copyFile throws, for example when stop asks to stop, this is skipped and the source
        // stays.
        Files.delete(source);
    }
}
