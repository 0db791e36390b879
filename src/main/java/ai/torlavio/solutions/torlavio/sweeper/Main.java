package ai.torlavio.solutions.torlavio.sweeper;

import ai.torlavio.solutions.torlavio.sweeper.app.TorlavioSweeperLauncher;

/**
 * JVM entry point; hands off to {@link TorlavioSweeperLauncher}.
 */
public class Main {

    /**
     * Passes the arguments through unchanged; all start-up work happens in the launcher.
     */
    public static void main(String[] args) {
        TorlavioSweeperLauncher.main(args);
    }
}
