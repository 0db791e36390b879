package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * Raised when a copy is stopped before it finishes (the copy loop checks this between read buffers).
 */
public class CopyStoppedException extends IOException {

  /**
   * 1 << 20 = 1,048,576 bytes per read.
   */
  private static final int BLOCK_BYTES = 1 << 20;

  public CopyStoppedException(final Path source) {
    super("Stopped while copying " + source.getFileName());
  }

  /** Throws once the stop was requested. */
  public static void throwIfStopped(final BooleanSupplier stopRequested, final Path source)
      throws CopyStoppedException {
    if (stopRequested.getAsBoolean()) {
      throw new CopyStoppedException(source);
    }
  }

  /**
   * Streams the file into out, aborting with CopyStoppedException as soon as the stop is requested.
   */
  public static void copyFile(final Path source, final OutputStream out, final BooleanSupplier stopRequested)
      throws IOException {
    final byte[] buffer = new byte[BLOCK_BYTES];
    try (InputStream in = Files.newInputStream(source)) {
      // The stop is checked after each read and before its write, so a stop request drops the
      // block just read, and the request is seen within one buffer.
      for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
        throwIfStopped(stopRequested, source);
        out.write(buffer, 0, read);
      }
    }
  }
}
