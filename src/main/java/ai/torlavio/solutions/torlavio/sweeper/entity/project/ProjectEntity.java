package ai.torlavio.solutions.torlavio.sweeper.entity.project;

import java.nio.file.Path;
import java.time.Instant;

/**
 * A project as the rest of the app holds it: identifier, display name, on-disk paths, a
 * {@link ProjectConfig} snapshot, and creation time.
 */
public record ProjectEntity(
        String id,
        String name,
        Path documentsPath,
        Path appDataPath,
        ProjectConfig config,
        Instant createdAt) {

    /** The folder, inside the documents path, that finished files are written into. */
    public static final String OUTPUT_FOLDER = "output";

    /** A file inside this project's output folder. */
    public Path outputPath(String fileName) {
        // Resolves fileName as given; an absolute name or one with ".." segments leads outside the
        // output folder.
        return documentsPath.resolve(OUTPUT_FOLDER).resolve(fileName);
    }
}
