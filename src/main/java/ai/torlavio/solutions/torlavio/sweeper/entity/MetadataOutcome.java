package ai.torlavio.solutions.torlavio.sweeper.entity;

import ai.fenvavio.documents.save.MetadataChoice;

import java.util.Objects;

/**
 * What a save did with the file's metadata.
 */
public record MetadataOutcome(
        /** what was asked of the file's metadata */
        MetadataChoice option,
        /** how many comments the save removed */
        int commentsRemoved
) {

    public MetadataOutcome {
        Objects.requireNonNull(option, "option");

        // Zero is allowed, since a save may remove no comments; only negative counts are refused.
        if (commentsRemoved < 0) {
            throw new IllegalArgumentException("A save takes out no comment or some, not " + commentsRemoved);
        }
    }
}
