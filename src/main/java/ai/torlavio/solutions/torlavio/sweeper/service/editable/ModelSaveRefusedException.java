package ai.torlavio.solutions.torlavio.sweeper.service.editable;

import java.io.IOException;

/**
 * A save refused, with the sentence shown to the user: the file changed on disk
 * since the masking library read it, or it cannot be masked and saved safely.
 */
public class ModelSaveRefusedException extends IOException {

    /**
     * The sentence is the message shown to the user, so it must be fit to display as it is.
     */
    public ModelSaveRefusedException(String sentence) {
        super(sentence);
    }
}
