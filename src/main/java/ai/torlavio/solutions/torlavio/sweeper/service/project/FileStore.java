package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/**
 * Reads, writes and moves the files of a project store.
 */
public interface FileStore {

    /**
     * The whole file in memory; openInput serves callers that do not hold it whole.
     */
    byte[] read(Path path) throws IOException;

    void write(Path path, byte[] bytes) throws IOException;

    /** The bytes as a stream, for callers that do not hold the whole file. */
    InputStream openInput(Path path) throws IOException;

    /** A stream the file's bytes are written through. */
    OutputStream openOutput(Path path) throws IOException;

    /** Moves a file within the store. */
    void move(Path source, Path target) throws IOException;

    /**
     * Same as {@link #move(Path, Path)}, but asks {@code stop} first and does not move when it
     * reports true.
     */
    default void moveInterruptible(Path source, Path target, BooleanSupplier stop) throws IOException {
        // The stop check happens only once, before the move starts.
        CopyStoppedException.throwIfStopped(stop, source);
        // When stop reports true the check throws and the source stays where it was.
        move(source, target);
    }

    /** Moves a file within the store, feeding its bytes to {@code digest} on the way. */
    default void moveVerified(Path source, Path target, MessageDigest digest) throws IOException {
        // A supplier that never stops makes this a plain verified move.
        moveVerifiedInterruptible(source, target, digest, () -> false);
    }

    /**
     * Same as {@link #moveVerified(Path, Path, MessageDigest)}, but the move asks {@code stop}
     * whether to stop.
     */
    void moveVerifiedInterruptible(Path source, Path target, MessageDigest digest, BooleanSupplier stop)
            throws IOException;
}
