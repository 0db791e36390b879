package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Publishes the bytes a write step produced, reporting the path where they
 * end up.
 */
@FunctionalInterface
public interface PathPublisher {

    /**
     * Publishes what {@code writer} writes for {@code writtenAt}, returning the
     * path where it ends up.
     */
    Path publish(Path writtenAt, PathSupplier writer) throws IOException;

    /** A write step, returning the path it wrote. */
    @FunctionalInterface
    interface PathSupplier {
        /**
         * May run once per publish; PASS_THROUGH runs it exactly once.
         */
        Path run() throws IOException;
    }

    /** Runs the write step and returns its own path. */
    PathPublisher PASS_THROUGH = (writtenAt, writer) -> writer.run();
}
