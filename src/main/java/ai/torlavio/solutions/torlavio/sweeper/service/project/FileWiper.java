package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Wipes one file at a time, so a caller walking a tree can see which file it fails on.
 */
@FunctionalInterface
public interface FileWiper {

    /** Wipes the file; a failure is thrown. */
    void wipe(Path file) throws IOException;
}
