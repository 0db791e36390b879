package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import java.nio.file.Path;

/**
 * A drawn sheet on disk: the number of masks it wrote, whether it was truncated, and its path.
 */
public record SavedSheet(int count, boolean truncated, Path path) {

    /** Whether any mask was written or the sheet was truncated. */
    public boolean hasChanges() {
        // A truncated sheet counts as changed even when it wrote no mask.
        return count > 0 || truncated;
    }
}
