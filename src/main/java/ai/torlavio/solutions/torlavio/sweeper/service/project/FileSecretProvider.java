package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the encryption secret in a file and hands it out Base64-encoded. The key is generated on
 * first use and read back after that. When the file is missing but a whole key was left beside it
 * as a temporary copy, that copy is moved under the file's name and used.
 */
public class FileSecretProvider implements SecretProvider {

    private static final Logger log = LoggerFactory.getLogger(FileSecretProvider.class);

    /** Bytes in a whole key. */
    private static final int KEY_LENGTH = 32;

    /** The short-key error is logged only once per provider. */
    private final AtomicBoolean warnedShortKey = new AtomicBoolean();

    /** Writes a new key to the given file. */
    @FunctionalInterface
    interface SecretWriter {
        void write(Path file, byte[] key) throws IOException;
    }

    private final Path keyFile;
    private final SecretWriter writer;
    private final SecureRandom random = new SecureRandom();

    /** Writes new keys with {@link SafeFiles#writeBytes}. */
    public FileSecretProvider(Path secretFile) {
        this(secretFile, (file, key) -> SafeFiles.writeBytes(file, key));
    }

    FileSecretProvider(Path secretFile, SecretWriter write) {
        this.keyFile = Objects.requireNonNull(secretFile, "secretFile");
        this.writer = Objects.requireNonNull(write, "write");
    }

    @Override
    public char[] key() {
        byte[] raw = loadOrCreateKey();
        // Each call reads the file again; 32 bytes encode to 44 Base64 characters.
        return Base64.getEncoder().encodeToString(raw).toCharArray();
    }

    private byte[] loadOrCreateKey() {
        // An existing file is always read, even if it is short; only a missing file leads to
        // recovery or creation.
        if (Files.exists(keyFile)) {
            return readKey();
        }
        try {
            // A whole key left beside the file is taken before a new one is made.
            Optional<Path> adopted = findRecentCopy();
            return adopted.isPresent() ? adoptKeyFrom(adopted.get()) : createKey();
        } catch (FileAlreadyExistsException lostRace) {
            // Another writer put the file in place meanwhile; read what it wrote.
            return readKey();
        } catch (NoSuchFileException answeredDuring) {
            return readKey();
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create encryption secret at " + keyFile, e);
        }
    }

    /** Moves the copy under the key file's name and reads the key from there. */
    private byte[] adoptKeyFrom(Path copy) throws IOException {
        SafeFiles.moveDurably(copy, keyFile);
        log.warn("{} was missing; the whole key left beside it as {} is taken in its place.",
                keyFile.getFileName(), copy.getFileName());
        return readKey();
    }

    /** The most recently modified temporary copy beside the key file that holds a whole key. */
    private Optional<Path> findRecentCopy() throws IOException {
        Path parent = keyFile.toAbsolutePath().getParent();
        if (!Files.isDirectory(parent)) {
            return Optional.empty();
        }
        String keyfileName = keyFile.getFileName().toString();
        List<Path> copies = new ArrayList<>();
        try (DirectoryStream<Path> candidates = Files.newDirectoryStream(parent,
                candidate -> isCopyOf(keyfileName, candidate))) {
            for (Path candidate : candidates) {
                if (isValidKey(candidate)) {
                    copies.add(candidate);
                }
            }
        }
        // The newest copy wins when several hold a whole key.
        return copies.stream().max(Comparator.comparingLong(copy -> copy.toFile().lastModified()));
    }

    private static boolean isCopyOf(String keyfileName, Path candidate) {
        String name = candidate.getFileName().toString();
        // The prefix rule matches both names from SafeFiles and names from createTempFile, which
        // puts random digits between prefix and suffix.
        return name.startsWith(keyfileName) && name.endsWith(SafeFiles.PART_SUFFIX)
                && Files.isRegularFile(candidate, LinkOption.NOFOLLOW_LINKS);
    }

    /** A whole key: exactly {@link #KEY_LENGTH} bytes, not all of them zero. */
    private static boolean isValidKey(Path candidate) {
        try {
            // The size is checked before anything is read.
            if (Files.size(candidate) != KEY_LENGTH) {
                return false;
            }
            byte[] bytes = Files.readAllBytes(candidate);
            // The length is checked again because the file can change between the size check and
            // the read.
            return bytes.length == KEY_LENGTH && !Arrays.equals(bytes, new byte[KEY_LENGTH]);
        } catch (IOException unreadable) {
            log.warn("{} could not be read ({}); it is left where it is.",
                    candidate.getFileName(), unreadable.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Generates a key, writes it to a temporary file beside the key file and moves it under the
     * key file's name once it has its full length.
     */
    private byte[] createKey() throws IOException {
        byte[] key = new byte[KEY_LENGTH];
        random.nextBytes(key);

        Path parent = keyFile.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        // The temporary name starts with the key file's name and ends in .part, so a crash here
        // leaves a copy that findRecentCopy can later adopt.
        Path part = Files.createTempFile(parent, keyFile.getFileName().toString(), SafeFiles.PART_SUFFIX);
        try {
            writer.write(part, key);
            long written = Files.size(part);
            // A short write is refused before the move, so a truncated key never takes the key
            // file's name.
            if (written != KEY_LENGTH) {
                throw new IOException("A new key came out " + written + " of " + KEY_LENGTH + " bytes long");
            }
            SafeFiles.moveDurably(part, keyFile);
            return key;
        } finally {
            SafeFiles.deletePartial(part);
        }
    }

    private byte[] readKey() {
        byte[] key;
        try {
            key = Files.readAllBytes(keyFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read encryption secret at " + keyFile, e);
        }
        // A short key is still returned; only the first one per provider is logged.
        if (key.length < KEY_LENGTH && warnedShortKey.compareAndSet(false, true)) {
            log.error(
                    "{} holds {} bytes, fewer than the {} of a whole key; it is still used as it is, so what is encrypted with it is not properly protected.",
                    keyFile.getFileName(), key.length, KEY_LENGTH);
        }
        return key;
    }
}
