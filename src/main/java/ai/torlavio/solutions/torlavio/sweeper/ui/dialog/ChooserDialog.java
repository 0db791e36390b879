package ai.torlavio.solutions.torlavio.sweeper.ui.dialog;

import java.util.function.Function;

import javafx.stage.FileChooser;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs a {@link FileChooser} and, when it refuses its initial directory with an
 * {@code IllegalArgumentException}, opens it once more without one.
 */
@Slf4j
public final class ChooserDialog {

    private ChooserDialog() {
        // a helper, never instantiated
    }

    /**
     * Opens the chooser and returns the result, surviving an initial directory that has gone away.
     *
     * @param chooser the configured chooser, not yet shown
     * @param name    what was being opened or saved, for the log only
     * @param dialog  the {@code show...} call to run, given the chooser
     * @return whatever the chooser returned, or null if the user cancelled it
     */
    public static <T> T show(FileChooser chooser, String name, Function<FileChooser, T> dialog) {
        try {
            return dialog.apply(chooser);
        } catch (IllegalArgumentException e) {
            // Without an initial directory the refusal cannot come from a vanished folder, so the
            // exception is rethrown unchanged.
            if (chooser.getInitialDirectory() == null) {
                throw e;
            }
            log.info("The folder the {} chooser was to start in was gone by the time it opened; it opens where the system puts it.", name);
            // The retry runs only once; if the chooser refuses again without a directory, that
            // exception reaches the caller.
            chooser.setInitialDirectory(null);
            return dialog.apply(chooser);
        }
    }

}
