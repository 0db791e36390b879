package ai.torlavio.solutions.torlavio.sweeper.service.project;

import java.nio.file.Path;

/**
 * A stored copy and the hash of its content.
 */
public record HashedCopy(Path path, String hash) {

    @Override
    public String toString() {
        // The hash is kept out of the string form.
        return "HashedCopy[path=" + path + "]";
    }
}
