package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Save-over is refused: the target is the document itself.
 */
public class SaveOverTheDocumentException extends IOException {
    public SaveOverTheDocumentException(Path target) {
        // Only the file name is shown, not the full path.
        super("the target is the document itself: " + target.getFileName());
    }
}
