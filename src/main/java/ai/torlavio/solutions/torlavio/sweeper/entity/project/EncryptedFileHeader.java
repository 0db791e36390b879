package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Header of an encrypted file: the {@code salt} and the {@code iv} together
 * with the {@code algorithmVersion} they were produced with.
 */
public record EncryptedFileHeader(byte[] salt, byte[] iv, int algorithmVersion) {

    /**
     * Lengths are fixed, so a reader can split the header without any length prefix.
     */
    public static final int SALT_LENGTH = 16;
    public static final int IV_LENGTH = 12;

    /** Algorithm the current code produces (version 1). */
    public static final int CURRENT_ALGORITHM_VERSION = 1;

    /** Header length on disk: {@code algorithmVersion} + {@code salt} + {@code iv}. */
    public static final int LENGTH = Integer.BYTES + SALT_LENGTH + IV_LENGTH;

    public EncryptedFileHeader {
        Objects.requireNonNull(salt, "salt");
        Objects.requireNonNull(iv, "iv");
        // Rejects wrong sizes up front, because readFrom and writeTo assume exactly these lengths.
        if (salt.length != SALT_LENGTH) {
            throw new IllegalArgumentException("salt must be " + SALT_LENGTH + " bytes, got " + salt.length);
        }
        if (iv.length != IV_LENGTH) {
            throw new IllegalArgumentException("iv must be " + IV_LENGTH + " bytes, got " + iv.length);
        }
    }

    /**
     * Writes the header to {@code out}: the algorithm version (4 bytes),
     * then {@code salt}, then {@code iv}.
     */
    public void writeTo(OutputStream out) throws IOException {
        // ByteBuffer defaults to big-endian, so version 1 is written as 00 00 00 01; readFrom
        // relies on the same order.
        out.write(ByteBuffer.allocate(Integer.BYTES).putInt(algorithmVersion).array());
        out.write(salt);
        out.write(iv);
    }

    /** Reads a header written by {@link #writeTo}, leaving the stream right after it. */
    public static EncryptedFileHeader readFrom(InputStream in) throws IOException {
        // The fields are read in the order writeTo writes them; the version is not checked here,
        // only returned.
        int version = ByteBuffer.wrap(readExactly(in, Integer.BYTES)).getInt();
        byte[] salt = readExactly(in, SALT_LENGTH);
        byte[] iv = readExactly(in, IV_LENGTH);
        return new EncryptedFileHeader(salt, iv, version);
    }

    private static byte[] readExactly(InputStream in, int count) throws IOException {
        byte[] buffer = new byte[count];
        int read = 0;
        // InputStream.read may return fewer bytes than asked, so it loops until the count is
        // reached.
        while (read < count) {
            int chunk = in.read(buffer, read, count - read);
            // End of stream before the header is complete is an error, never a short array.
            if (chunk < 0) throw new EOFException("Truncated encrypted file header");
            read += chunk;
        }
        return buffer;
    }
}
