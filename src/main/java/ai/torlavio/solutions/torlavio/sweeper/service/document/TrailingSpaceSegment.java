package ai.torlavio.solutions.torlavio.sweeper.service.document;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The folders on a file's path whose names end in a space: Windows drops that space, so Java
 * cannot read or write through such a folder.
 */
public record TrailingSpaceSegment(List<String> segments) {

    /** The folders, outermost first, or nothing when no folder on the path ends in a space. */
    public static Optional<TrailingSpaceSegment> findTrailingSpaceSegment(File file) {
        List<String> found = new ArrayList<>();
        // Starts at the parent, so a file name ending in a space is not listed; the walk stops at
        // the root.
        for (File folder = file.getParentFile(); folder != null; folder = folder.getParentFile()) {
            if (folder.getName().endsWith(" ")) {
                // addFirst puts outer folders first, since the walk goes from inner to outer.
                found.addFirst(folder.getName());
            }
        }
        return found.isEmpty() ? Optional.empty() : Optional.of(new TrailingSpaceSegment(List.copyOf(found)));
    }

    /** The folder names, as one text. */
    public String segment() {
        return String.join(", ", segments);
    }
}
