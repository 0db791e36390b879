package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import java.util.Optional;

/**
 * Supplies the date of an edit as a {@link FileDate}, empty when there is none.
 */
@FunctionalInterface
public interface EditKeptByName {

    /**
     * Empty rather than null when no edit date exists.
     */
    Optional<FileDate> edit();

}
