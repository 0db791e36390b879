package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Stamps a serialized object with the project format this build writes.
 */
public interface ProjectFormatStamped {

    /** The format this build writes. Written out only; a stamp read from a file is ignored. */
    @JsonProperty(value = ProjectFormat.FIELD, access = JsonProperty.Access.READ_ONLY)
    default int projectFormat() {
        // Read-only access means Jackson writes this value but ignores it when reading a file.
        return ProjectFormat.CURRENT;
    }
}
