package ai.torlavio.solutions.torlavio.sweeper.service.project;

import ai.torlavio.solutions.torlavio.sweeper.entity.project.EncryptedFileHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.DigestOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

/**
 * File encryption with AES-GCM under a key derived by PBKDF2 from a {@link SecretProvider}.
 * Every file starts with an {@link EncryptedFileHeader} holding its salt and IV.
 *
 * <p>Encryption streams: the plaintext is fed through the cipher and never held whole.
 * Decryption into bytes reads the whole file; decryption into another file works in
 * chunks of {@link #chunkSize} bytes and checks the GCM tag at the end, wiping the
 * partial output if the check or anything else fails.
 */
@Slf4j
public class EncryptedFiles {

    /**
     * PBKDF2 with HMAC-SHA256 stretches the provider's secret; changing it, the iteration count or
     * the key size makes every existing file undecryptable.
     */
    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final String GCM_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String AES_ALGORITHM = "AES";
    private static final int PBKDF_ITERATIONS = 100_000;
    private static final int AES_KEY_BITS = 256;
    /**
     * A 128-bit tag is 16 bytes, which must agree with TAG_LENGTH used when splitting the tag off
     * the file's end.
     */
    private static final int GCM_TAG_BITS = 128;
    private static final int SALT_LENGTH = 16;
    private static final String CTR_TRANSFORMATION = "AES/CTR/NoPadding";
    /**
     * Trailing GCM tag size in bytes; the streaming decryption reads exactly this many bytes after
     * the body and compares them against the recomputed tag.
     */
    private static final int TAG_LENGTH = 16;
    /**
     * Low byte of the first data counter block; with a 12-byte IV GCM reserves counter 1 for the
     * tag and starts data at counter 2.
     */
    private static final byte RESERVED_BYTE = (byte) (2);
    /**
     * The longest ciphertext body accepted on decryption ({@code Integer.MAX_VALUE} minus the
     * tag length); anything longer cannot have been written by the encryption here.
     */
    private static final long maxEncryptLength = 2_147_483_631L;
    private static final String tempFilePrefix = "torlavio-sweeper-";
    private static final String tempFileSuffix = ".tmp";
    /**
     * Each streaming decryption allocates two buffers of this size, so 8 MiB here costs 16 MiB per
     * call.
     */
    static final int chunkSize = 8 * 1024 * 1024;
    /**
     * Directories under the application data root that re-encryption walks; anything outside them
     * keeps its old key.
     */
    private static final List<String> cacheDirectories = List.of("cache");

    private final SecretProvider keyProvider;
    private final ProjectLocks lockRegistry;
    /**
     * Source of every salt and IV; reusing an IV under the same derived key would break GCM, so
     * they are never fixed or derived.
     */
    private final SecureRandom random = new SecureRandom();

    public EncryptedFiles(SecretProvider keyProvider) {
        this(keyProvider, new ProjectLocks());
    }

    public EncryptedFiles(SecretProvider keyProvider, ProjectLocks lockRegistry) {
        this.keyProvider = Objects.requireNonNull(keyProvider, "keyProvider");
        this.lockRegistry = Objects.requireNonNull(lockRegistry, "lockRegistry");
    }

    /** Encrypts a plaintext file into a new encrypted file with a freshly generated salt, IV and key. */
    public void encryptFile(Path plaintextPath, Path encryptedPath) throws IOException {
        try (var in = new BufferedInputStream(Files.newInputStream(plaintextPath))) {
            writeEncryptedStream(in, encryptedPath, keyProvider);
        }
    }

    /** Encrypts an in-memory plaintext buffer into a new encrypted file. */
    public void encryptBytes(byte[] plaintext, Path encryptedPath) throws IOException {
        writeEncryptedBytes(plaintext, encryptedPath, keyProvider);
    }

    /**
     * Opens a stream that encrypts whatever is written to it into {@code encryptedPath},
     * writing the file header first. The caller must {@link OutputStream#close() close} the
     * stream; that finishes the cipher and appends the GCM tag, so a stream that is never
     * closed leaves a file without a tag. Closing twice is a no-op.
     */
    public OutputStream openEncryptingStream(Path encryptedPath) throws IOException {
        return createEncryptingStream(encryptedPath, keyProvider);
    }

    /**
     * Decrypts an encrypted file to its bytes. Whole-file only — the authentication tag
     * has to be seen before the file's plaintext can be trusted.
     *
     * @param encryptedPath path to the encrypted file
     * @return the decrypted plaintext
     */
    public byte[] decryptBytes(Path encryptedPath) throws IOException {
        return decryptBytesWithKey(encryptedPath, keyProvider);
    }

    /**
     * Decrypts an encrypted file into a new temporary file, without reading it whole into
     * memory. The temporary file keeps the source's extension and is owner-only on POSIX
     * file systems. The caller owns the file and should delete it once done.
     *
     * @param plaintextPath path to the encrypted file to decrypt
     * @return the path of the new temporary file
     * @throws IOException if the file cannot be read or written
     */
    public Path encryptToTempFile(Path plaintextPath) throws IOException {
        Path temp = createTempPath(extensionOf(plaintextPath));
        // The identity decorator leaves the output stream undecorated and the probe never requests
        // a stop, so the whole file is processed.
        runTransformWithCleanup(plaintextPath, temp, keyProvider, UnaryOperator.identity(), () -> false);
        return temp;
    }

    /**
     * Decrypts an encrypted file into another plaintext file without reading either the
     * whole ciphertext or plaintext into memory: the decrypted bytes are written one
     * {@link #chunkSize chunk} at a time and the GCM tag is checked at the end. If that
     * check or anything else fails, the partial output is wiped.
     *
     * @param encryptedPath path to the encrypted file
     * @param plaintextPath the plaintext file to create (overwritten if it exists)
     * @throws EncryptedFileIntegrityException if the file was tampered with or the key is wrong
     */
    public void decryptFile(Path encryptedPath, Path plaintextPath) throws IOException {
        runTransformWithCleanup(encryptedPath, plaintextPath, keyProvider, UnaryOperator.identity(), () -> false);
    }

    /**
     * Decrypts an encrypted file into a plaintext file while hashing the plaintext bytes
     * written. The caller supplies the digest and reads the hash from it afterwards.
     */
    public void encryptFileWithDigest(Path plaintextPath, Path encryptedPath, MessageDigest digest)
            throws IOException {
        encryptFileWithDigestCancellable(plaintextPath, encryptedPath, digest, () -> false);
    }

    /** Decrypts an encrypted file into a plaintext file while honoring a cancellation probe between chunks. */
    public void encryptFileCancellable(Path plaintextPath, Path encryptedPath, BooleanSupplier stopRequested)
            throws IOException {
        runTransformWithCleanup(plaintextPath, encryptedPath, keyProvider, UnaryOperator.identity(), stopRequested);
    }

    /** Decrypts an encrypted file while hashing the plaintext and honoring cancellation between chunks. */
    public void encryptFileWithDigestCancellable(Path plaintextPath, Path encryptedPath, MessageDigest digest,
                                                 BooleanSupplier stopRequested) throws IOException {
        Objects.requireNonNull(digest, "digest");
        runTransformWithCleanup(plaintextPath, encryptedPath, keyProvider,
                sink -> new DigestOutputStream(sink, digest), stopRequested);
    }

    /**
     * Runs a streaming decryption and, if it fails partway, wipes whatever partial output
     * it left behind. Wiping — not just deleting — because the partial output is plaintext;
     * the wipe runs before the exception is rethrown.
     */
    private void runTransformWithCleanup(Path inputPath, Path outputPath, SecretProvider provider,
                                         UnaryOperator<OutputStream> sinkDecorator,
                                         BooleanSupplier stopRequested) throws IOException {
        try {
            // Any Throwable, including a cancellation or an Error, leaves partial plaintext
            // behind, hence the broad catch.
            transformFile(inputPath, outputPath, provider, sinkDecorator, stopRequested);
        } catch (Throwable failure) {
            wipeAfterFailure(outputPath, failure);
            // Rethrowing the caught Throwable is allowed here because Java's precise rethrow
            // narrows it to what the try block can throw.
            throw failure;
        }
    }

    /**
     * Decrypts a file chunk by chunk: AES-CTR, started at GCM's first data counter, yields
     * the plaintext, and the plaintext is run through a GCM encryption under the same key
     * and IV to recompute the tag, which must match the file's trailing tag. Plaintext is
     * written before the tag is checked, so buffers stay at {@link #chunkSize}.
     */
    private void transformFile(Path inputPath, Path outputPath, SecretProvider provider,
                               UnaryOperator<OutputStream> sinkDecorator,
                               BooleanSupplier stopRequested) throws IOException {
        // The sink decorator wraps the raw file stream beneath the buffer, so a digest sees
        // exactly the plaintext bytes flushed to disk.
        try (var in = new BufferedInputStream(Files.newInputStream(inputPath));
             var out = new BufferedOutputStream(sinkDecorator.apply(Files.newOutputStream(outputPath)))) {

            EncryptedFileHeader header = EncryptedFileHeader.readFrom(in);
            checkFormatVersion(header, inputPath);
            // The length comes from the file size rather than the stream, so a file shorter than
            // the size claims fails in readExactly instead of silently stopping early.
            long remaining = checkedCiphertextLength(Files.size(inputPath), inputPath);

            var key = deriveKey(header.salt(), provider);
            Cipher ctr = createCtrCipher(key, header.iv());
            Cipher gcm = createGcmCipher(Cipher.ENCRYPT_MODE, key, header.iv());
            var ciphertext = new byte[chunkSize];
            var plaintext = new byte[chunkSize];

            while (remaining > 0) {
                CopyStoppedException.throwIfStopped(stopRequested, inputPath);
                // The cast is safe because the value never exceeds chunkSize; for example 20 MiB
                // of ciphertext gives chunks of 8, 8 and 4 MiB.
                int read = (int) Math.min(remaining, ciphertext.length);
                readExactly(in, ciphertext, read, inputPath);

                // CTR yields one plaintext byte per ciphertext byte, so the plaintext buffer never
                // needs more room than the input.
                updateCipher(ctr, ciphertext, read, plaintext);
                out.write(plaintext, 0, read);
                // The GCM encryption is run only to accumulate the tag; its ciphertext output
                // overwrites the buffer already consumed this round.
                updateCipher(gcm, plaintext, read, ciphertext);
                remaining -= read;
            }

            var tag = new byte[TAG_LENGTH];
            // The tag must come right after the body; a missing or short tag counts as an
            // integrity failure.
            readExactly(in, tag, tag.length, inputPath);
            verifyTag(gcm, tag, inputPath);
        }
    }

    private static long checkedCiphertextLength(long fileSize, Path path)
            throws EncryptedFileIntegrityException {
        // The serialized header takes 32 bytes.
        long ciphertextLength = fileSize - 32L - TAG_LENGTH;
        if (ciphertextLength < 0) {
            throw new EncryptedFileIntegrityException(
                    "Encrypted file too short to hold its tag (" + fileSize + " bytes): " + path);
        }
        // This bound keeps the whole-file decryption path within a single Java array.
        if (ciphertextLength > maxEncryptLength) {
            throw new EncryptedFileIntegrityException(
                    "Encrypted file longer than encrypt can write (" + fileSize + " bytes): " + path);
        }
        return ciphertextLength;
    }

    private static void readExactly(InputStream inputStream, byte[] buffer, int length, Path path)
            throws IOException {
        // readNBytes keeps reading until it has the requested length or reaches end of stream, so
        // a short count means the file was truncated.
        if (inputStream.readNBytes(buffer, 0, length) < length) {
            throw new EncryptedFileIntegrityException("Encrypted file ended before its expected length: " + path);
        }
    }

    private static void verifyTag(Cipher gcm, byte[] tag, Path path)
            throws EncryptedFileIntegrityException {
        // Finishing the GCM encryption with no more input emits only the 16-byte tag, which is
        // taken from the end of the output.
        byte[] lastBlock = finishCipher(gcm, new byte[0], path);
        // MessageDigest.isEqual compares in time independent of where the bytes first differ.
        if (!MessageDigest.isEqual(Arrays.copyOfRange(lastBlock, lastBlock.length - TAG_LENGTH,
                lastBlock.length), tag)) {
            throw new EncryptedFileIntegrityException("Wrong key or tampered ciphertext: " + path,
                    new AEADBadTagException("Tag mismatch"));
        }
    }

    /** Wipes and deletes a half-written decryption output after a failure — but only if it exists. */
    private void wipeAfterFailure(Path outputPath, Throwable failure) {
        // If opening the output failed before creating it, there is nothing to wipe and the
        // original failure is rethrown unchanged.
        if (!Files.exists(outputPath)) {
            return;
        }
        try {
            secureDelete(outputPath);
        } catch (Throwable wipeFailure) {
            log.warn("Could not wipe {} after a failed decryption; deleting it plainly.", outputPath, wipeFailure);
            addSuppressedException(failure, wipeFailure);
            // At least unlink the partial output.
            try {
                Files.deleteIfExists(outputPath);
            } catch (IOException deleteFailure) {
                log.error("Could not delete {} after a failed decryption; plaintext may be left on disk.",
                        outputPath, deleteFailure);
                addSuppressedException(failure, deleteFailure);
            }
        }
    }

    private static void addSuppressedException(Throwable failure, Throwable suppressed) {
        // Throwable.addSuppressed rejects self-suppression with an IllegalArgumentException, which
        // would hide the original failure.
        if (suppressed != failure) {
            failure.addSuppressed(suppressed);
        }
    }

    /**
     * Overwrites a file with zeros and then deletes it. This is not secure erasure on flash
     * storage, which may keep old blocks. Use {@link #overwriteWithZeros} when the wiped
     * file must stay on disk.
     *
     * @param path the file to wipe and delete
     */
    public void secureDelete(Path path) throws IOException {
        overwriteWithZeros(path);
        Files.delete(path);
    }

    /**
     * Overwrites a file's current content with zeros, in place, in a single pass, without
     * deleting it.
     */
    public void overwriteWithZeros(Path path) throws IOException {
        long remaining = Files.size(path);
        // The zero buffer is at most one chunk and is zero-length for an empty file, so the loop
        // writes nothing in that case.
        var zeros = new byte[(int) Math.min(remaining, chunkSize)];

        // WRITE alone, not CREATE or TRUNCATE_EXISTING: only an existing file is overwritten, in place.
        var out = SafeFiles.newOutputStream(path, StandardOpenOption.WRITE);
        try (out) {
            while (remaining > 0) {
                int block = (int) Math.min(zeros.length, remaining);
                out.write(zeros, 0, block);
                remaining -= block;
            }
        }
    }

    /**
     * Re-encrypts every regular file under the cache directories of {@code appDataPath} with
     * a new key: each file is decrypted with the old key, written again under the new key
     * with a fresh salt and IV, and moved over the original. Only one file's plaintext is
     * held in memory at a time. The whole operation runs under the project's write lock.
     *
     * @param projectId      the project whose lock to hold
     * @param appDataPath    root of the application data directory
     * @param oldKeyProvider provider of the old key (decrypts)
     * @param newKeyProvider provider of the new key (re-encrypts)
     * @throws IOException          if a cache file cannot be read or written
     * @throws NullPointerException if any argument is null
     */
    public void reencryptProject(String projectId, Path appDataPath,
                                 SecretProvider oldKeyProvider, SecretProvider newKeyProvider) throws IOException {
        Objects.requireNonNull(projectId, "projectId");
        Objects.requireNonNull(appDataPath, "appDataPath");
        Objects.requireNonNull(oldKeyProvider, "oldKey");
        Objects.requireNonNull(newKeyProvider, "newKey");

        // The write lock keeps other users of this project's lock out while files are swapped
        // under them.
        Lock lock = lockRegistry.writeLockFor(projectId);
        lock.lock();
        try {
            for (String directory : cacheDirectories) {
                Path cacheRoot = appDataPath.resolve(directory);
                if (!Files.isDirectory(cacheRoot)) {
                    continue;
                }
                try (Stream<Path> paths = Files.walk(cacheRoot)) {
                    // The file list is collected before any rewrite, so staging files created
                    // during the loop are never walked.
                    List<Path> cachedFiles = paths
                            .filter(Files::isRegularFile)
                            // Skip staging files of an unfinished re-encryption.
                            .filter(path -> !path.getFileName().toString().endsWith(tempFileSuffix))
                            .toList();
                    for (Path cachedFile : cachedFiles) {
                        reencryptFile(cachedFile, oldKeyProvider, newKeyProvider);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /** Re-encrypts one cache file in place; on failure the staging file is deleted. */
    private void reencryptFile(Path encryptedPath, SecretProvider oldKeyProvider,
                               SecretProvider newKeyProvider) throws IOException {
        // The whole plaintext of one file is held in memory; a wrong old key fails here before
        // anything is written.
        byte[] plaintext = decryptBytesWithKey(encryptedPath, oldKeyProvider);
        // The new ciphertext is staged beside the target and swapped in only on success.
        // The plaintext buffer is cleared either way.
        Path temp = encryptedPath.resolveSibling(encryptedPath.getFileName() + tempFileSuffix);
        boolean reencrypted = false;
        try {
            writeEncryptedBytes(plaintext, temp, newKeyProvider);
            // The original stays intact until this replacing move, so a failure earlier leaves the
            // old ciphertext readable under the old key.
            SafeFiles.moveReplacing(temp, encryptedPath);
            reencrypted = true;
        } finally {
            Arrays.fill(plaintext, (byte) 0);
            if (!reencrypted) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException removalFailure) {
                    log.warn("Could not remove {} after a failed re-encryption; it is left on disk.",
                            temp, removalFailure);
                }
            }
        }
    }

    private void writeEncryptedBytes(byte[] plaintext, Path encryptedPath, SecretProvider provider)
            throws IOException {
        Objects.requireNonNull(plaintext, "data");
        try (var data = new ByteArrayInputStream(plaintext)) {
            writeEncryptedStream(data, encryptedPath, provider);
        }
    }

    private void writeEncryptedStream(InputStream plaintext, Path encryptedPath, SecretProvider provider)
            throws IOException {
        Objects.requireNonNull(plaintext, "data");
        // Closing the sink finishes GCM and appends the tag; an exception inside transferTo still
        // closes it, leaving a tagged but partial file.
        try (OutputStream sink = createEncryptingStream(encryptedPath, provider)) {
            plaintext.transferTo(sink);
        }
    }

    /**
     * Writes the header with a fresh salt and IV and returns a sink that encrypts through
     * AES-GCM. Closing it finishes the cipher and appends the tag.
     */
    private OutputStream createEncryptingStream(Path encryptedPath, SecretProvider provider)
            throws IOException {
        byte[] salt = randomBytes(SALT_LENGTH);
        // A 12-byte IV is required for the CTR counter layout used when decrypting in chunks.
        byte[] iv = randomBytes(12);
        // Format version 1 is the only one checkFormatVersion accepts.
        var header = new EncryptedFileHeader(salt, iv, 1);

        // The cipher is built before the file is opened, so an unavailable algorithm leaves no
        // empty file.
        Cipher gcm = createCipher(Cipher.ENCRYPT_MODE, salt, iv, provider);
        OutputStream out = new BufferedOutputStream(SafeFiles.newOutputStream(encryptedPath));
        try {
            header.writeTo(out);
        } catch (IOException failure) {
            // The caller never gets this stream, so close it here.
            out.close();
            throw failure;
        }
        return new EncryptingOutputStream(out, gcm, encryptedPath);
    }

    private static final class EncryptingOutputStream extends OutputStream {

        private final OutputStream delegate;
        private final Cipher cipher;
        private final Path path;
        private boolean closed;

        private EncryptingOutputStream(OutputStream delegate, Cipher cipher, Path path) {
            this.delegate = delegate;
            this.cipher = cipher;
            this.path = path;
        }

        @Override
        public void write(int oneByte) throws IOException {
            write(new byte[] { (byte) oneByte }, 0, 1);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // GCM encryption may buffer input and return null until it has whole blocks to emit.
            byte[] output = cipher.update(buffer, offset, length);
            if (output != null) {
                delegate.write(output);
            }
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                // Idempotent: the cipher is finished only once.
                return;
            }
            closed = true;
            try (delegate) {
                // Writes the cipher's remaining output followed by the GCM tag.
                delegate.write(finishCipher(cipher, new byte[0], path));
            }
        }
    }

    /**
     * The body still contains the trailing tag, which a GCM decryption cipher expects at the end
     * of its input.
     */
    private byte[] decryptBytesWithKey(Path encryptedPath, SecretProvider provider)
            throws IOException {
        EncryptedFileHeader header;
        byte[] body;
        try (var in = Files.newInputStream(encryptedPath)) {
            header = EncryptedFileHeader.readFrom(in);
            body = in.readAllBytes();
        }
        // The version is checked only after reading the body, so an unsupported file is still read
        // whole first.
        checkFormatVersion(header, encryptedPath);

        return finishCipher(createCipher(Cipher.DECRYPT_MODE, header.salt(), header.iv(), provider),
                body, encryptedPath);
    }

    /**
     * Refuses files of any format version other than 1, so they fail with a clear message
     * instead of an opaque tag mismatch.
     */
    private static void checkFormatVersion(EncryptedFileHeader header, Path path)
            throws EncryptedFileIntegrityException {
        if (header.algorithmVersion() != 1) {
            throw new EncryptedFileIntegrityException("Unsupported encrypted file format version "
                    + header.algorithmVersion() + " for " + path);
        }
    }

    /**
     * Creates a uniquely named temporary file in the system temp directory, with owner-only
     * permissions where the file system supports POSIX attributes.
     */
    private static Path createTempPath(String extension) throws IOException {
        Path dir = Path.of(System.getProperty("java.io.tmpdir"));
        boolean posix = dir.getFileSystem().supportedFileAttributeViews().contains("posix");
        if (posix) {
            FileAttribute<Set<PosixFilePermission>> ownerOnly =
                    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"));
            return Files.createTempFile(tempFilePrefix, extension, ownerOnly);
        }
        return Files.createTempFile(tempFilePrefix, extension);
    }

    /** The path's extension including the leading dot, or empty if it has none. */
    private static String extensionOf(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A dot at index 0, as in ".profile", makes the whole name the extension; a dot inside a
        // directory name is ignored because only the file name is examined.
        return dot >= 0 ? name.substring(dot) : "";
    }

    /** Finishes the cipher over {@code input} and returns its full output. */
    private static byte[] finishCipher(Cipher cipher, byte[] input, Path path)
            throws EncryptedFileIntegrityException {
        try {
            return cipher.doFinal(input);
        } catch (AEADBadTagException tagFailure) {
            // GCM cannot tell a wrong key from tampered ciphertext.
            throw new EncryptedFileIntegrityException("Wrong key or tampered ciphertext: " + path,
                    tagFailure);
        } catch (IllegalBlockSizeException | BadPaddingException truncation) {
            throw new EncryptedFileIntegrityException("Corrupt ciphertext: " + path, truncation);
        }
    }

    private Cipher createCipher(int opmode, byte[] salt, byte[] iv, SecretProvider provider) {
        return createGcmCipher(opmode, deriveKey(salt, provider), iv);
    }

    private static Cipher createGcmCipher(int opmode, SecretKey key, byte[] iv) {
        return initCipher(GCM_TRANSFORMATION, opmode, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
    }

    private static Cipher createCtrCipher(SecretKey key, byte[] iv) {
        // The 12-byte IV is padded to 16 bytes with zeros, and the last byte is set below to form
        // the counter block.
        var counter = Arrays.copyOf(iv, 16);
        // With a 12-byte IV, GCM encrypts its data with counter blocks starting at
        // IV || 00000002, so CTR from that block yields the same keystream.
        counter[15] = RESERVED_BYTE;
        return initCipher(CTR_TRANSFORMATION, Cipher.DECRYPT_MODE, key, new IvParameterSpec(counter));
    }

    private static Cipher initCipher(String transformation, int opmode, SecretKey key,
                                     AlgorithmParameterSpec parameters) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(opmode, key, parameters);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException
                 | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new IllegalStateException(transformation + " is required but unavailable", e);
        }
    }

    private static void updateCipher(Cipher cipher, byte[] input, int length, byte[] output) {
        try {
            // Output is always written at offset 0 of the caller's buffer, which must hold at
            // least length bytes.
            cipher.update(input, 0, length, output, 0);
        } catch (ShortBufferException impossible) {
            throw new IllegalStateException(
                    "A cipher wanted more than one block of output for one block of input", impossible);
        }
    }

    /** Derives the AES key from the provider's secret with PBKDF2 on every call. */
    private SecretKey deriveKey(byte[] salt, SecretProvider provider) {
        // The provider's array is not cleared here, unlike in KeyDerivation.
        char[] password = provider.key();
        var pbeSpec = new PBEKeySpec(password, salt, PBKDF_ITERATIONS, AES_KEY_BITS);
        try {
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
            // Derivation costs 100,000 HMAC rounds on every call, once per file opened.
            byte[] keyBytes = keyFactory.generateSecret(pbeSpec).getEncoded();
            return new SecretKeySpec(keyBytes, AES_ALGORITHM);
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException(PBKDF2_ALGORITHM + " is required but unavailable", e);
        } finally {
            // clearPassword clears only the spec's own copy of the password.
            pbeSpec.clearPassword();
        }
    }

    private byte[] randomBytes(int length) {
        var bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }
}
