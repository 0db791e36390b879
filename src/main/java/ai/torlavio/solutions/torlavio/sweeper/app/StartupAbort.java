package ai.torlavio.solutions.torlavio.sweeper.app;

import ai.torlavio.solutions.torlavio.sweeper.entity.license.LicenseResult;
import ai.torlavio.solutions.torlavio.sweeper.profile.LogFile;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.SystemMessageWindow;

import javafx.application.Platform;

import lombok.extern.slf4j.Slf4j;

/**
 * Reports that the application could not start — a refused licence or a startup failure — in a
 * standalone message window, then exits.
 */
@Slf4j
public final class StartupAbort {

    private static final String TITLE = "Aplikacja nie uruchomi się";

    /** Reports a refused licence with the licence's own message. */
    public static void licenseRefused(LicenseResult refusal) {
        log.error("The licence was refused: {}. The application will not start.", refusal.status());
        showAndExit("Problem z licencją aplikacji", refusal.message());
    }

    /** Reports any other startup failure and points to the log file. */
    public static void failed(Throwable cause) {
        showAndExit("Nie udało się uruchomić aplikacji", describe(cause) + "\n\nSzczegóły zapisano w dzienniku:\n"
                + LogFile.logFile());
    }

    private static void showAndExit(String heading, String reason) {
        SystemMessageWindow.standalone(
                AppTheme.STYLESHEET, AppTheme.windowIcon(null), TITLE, heading, reason);
        // The FX platform is stopped first, then the JVM exits with code 1, so no non-daemon
        // thread keeps the process alive.
        Platform.exit();
        System.exit(1);
    }

    private static String describe(Throwable cause) {
        // A null cause or a missing message gives a generic text instead of the word "null".
        return cause == null || cause.getMessage() == null ? "Nieznany błąd podczas uruchamiania." : cause.getMessage();
    }

    private StartupAbort() {}
}
