package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

/**
 * Which aim is being edited: one file's own, or the project's default shared aim.
 */
public enum AimScope {

    /** One file's aim, with per-page controls. */
    ONE_FILE,

    /** The project's shared default aim. */
    PROJECT_DEFAULT;

    /** Whether per-page controls are offered. */
    public boolean allowsPerPageControls() {
        // Only a single file's aim gets per-page controls; the shared default does not.
        return this == ONE_FILE;
    }

    /** Whether the aim is tied to the content shown on screen. */
    public boolean tiedToContentOnScreen() {
        return this == ONE_FILE;
    }
}
