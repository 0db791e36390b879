/*
 * Tells whether a batch-directory file has gone, or now carries a stamp other than the one
 * captured for it.
 */
package ai.torlavio.solutions.torlavio.sweeper.service.batch;

import ai.torlavio.solutions.torlavio.sweeper.service.project.InputFileStamp;

import java.nio.file.Files;
import java.nio.file.Path;

/** A batch-directory file whose path must still carry its captured stamp. */
record PathStamp(Path path, String stamp) {

    boolean isMissing() {
        return !Files.isRegularFile(path);
    }

    boolean matchesStamp() {
        // True only for a present file whose stamp shows another file; a missing file gives false
        // here.
        return !isMissing() && InputFileStamp.isAnotherFile(stamp, InputFileStamp.stampOf(path));
    }

    boolean isMissingOrChanged() {
        return isMissing() || matchesStamp();
    }
}
