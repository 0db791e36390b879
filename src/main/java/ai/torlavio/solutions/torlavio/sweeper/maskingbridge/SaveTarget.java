package ai.torlavio.solutions.torlavio.sweeper.maskingbridge;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * Where a saved file goes: either written at a path handed to a writing action, or
 * through a stream the target opens.
 */
public interface SaveTarget {

    /**
     * Saves for the given target by handing a path to the writing, and reports whether
     * the save went through.
     *
     * @param target  the place the file is headed for
     * @param writing writes the file at the path it is given
     * @return whether the save went through
     * @throws IOException if writing fails outright
     */
    boolean writeTo(Path target, PathAction writing) throws IOException;

    /**
     * Opens a stream that writes to the given place.
     *
     * @param name the place the bytes are headed for
     * @return the stream the bytes go through
     * @throws IOException if the place cannot be opened
     */
    OutputStream openStream(Path name) throws IOException;

    /**
     * Writing a file at a given path.
     */
    @FunctionalInterface
    interface PathAction {

        /**
         * Writes the file, and reports whether it is there.
         *
         * @param reachablePath the path to write at
         * @return {@code true} if the file is written
         * @throws IOException if the writing fails outright
         */
        boolean attempt(Path reachablePath) throws IOException;
    }
}
