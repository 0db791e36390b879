package ai.torlavio.solutions.torlavio.sweeper.app;

import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.SystemMessageWindow;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.PendingWork;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.WorkState;

import java.util.StringJoiner;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Asks for confirmation before the application closes, naming the work that
 * closing would stop, and once confirmed exits either at once or after the
 * pending work has ended.
 */
@Slf4j
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public final class AppCloseGuard {

    private static final String TITLE = "Zamkni\u0119cie aplikacji";
    private static final String QUESTION = "Czy na pewno chcesz wyj\u015b\u0107?";
    private static final String CONFIRM = "Zamknij aplikacj\u0119";
    private static final String NOTHING_AT_STAKE = "Nic nie jest w toku \u2014 nic nie zostanie utracone.";

    private final Supplier<WorkState> decision;
    // What, if anything, the exit must wait for once confirmed.
    private final Supplier<ExitWait> exitWait;
    private final Confirmation confirmation;
    private final Runnable exit;
    private final Executor fxThread;
    /**
     * Set only when a confirmed exit has to wait, and never cleared, so later close requests are
     * ignored until the process ends.
     */
    private final AtomicBoolean closing = new AtomicBoolean(false);

    public AppCloseGuard(Supplier<WorkState> decision, Supplier<ExitWait> exitWait) {
        this(decision, exitWait,
                (stage, atStake) -> SystemMessageWindow.confirm(
                        stage, TITLE, QUESTION, atStake, CONFIRM),
                AppCloseGuard::exitNow, Platform::runLater);
    }

    /**
     * Routes the stage's close requests through the confirmation.
     */
    public void install(Stage stage) {
        stage.setOnCloseRequest(event -> {
            // The window stays open; requestClose decides whether and when to exit.
            event.consume();
            requestClose(stage);
        });
    }

    public void requestClose(Stage stage) {
        // Checked before asking, so a second close during the wait shows no dialog.
        if (closing.get()) {
            // The exit is already confirmed and waits for work to end; asking
            // again would only repeat the question.
            log.info("Close requested again while closing waits for work to end; nothing more to do.");
            return;
        }
        // The work state is read once, before the dialog opens; work that starts or ends while it
        // is shown is not reflected in the text.
        boolean confirmed = confirmation.confirm(stage, atStake(decision.get()));
        if (confirmed) {
            closeConfirmed();
        }
    }

    private void closeConfirmed() {
        // Without anything to wait for, exit at once; otherwise wait on a daemon
        // thread and then exit on the FX thread.
        ExitWait wait = exitWait.get();
        // Identity comparison with the NONE constant; any other value, including one whose wait
        // ends at once, goes through the waiter thread.
        if (wait == ExitWait.NONE) {
            exit.run();
            return;
        }

        // Set before the thread starts, so a close request arriving during the wait is already
        // ignored.
        closing.set(true);
        Thread waiter = new Thread(() -> {
            try {
                wait.await();
            } catch (RuntimeException e) {
                // The quit is already confirmed, so leaving does not depend on
                // the wait succeeding.
                log.error("Waiting for work to end before closing failed; closing anyway.", e);
            } finally {
                // In finally so the exit is scheduled even if the wait throws; it runs on the FX
                // thread via the injected executor.
                fxThread.execute(exit);
            }
        }, "exit-after-work");
        // A daemon thread does not keep the JVM alive, so another path that ends the process is
        // not held up by this wait.
        waiter.setDaemon(true);
        waiter.start();
    }

    /**
     * What closing will stop: one sentence per pending work, or a note that
     * nothing is at stake.
     */
    private static String atStake(WorkState decided) {
        if (decided instanceof WorkState.Busy busy) {
            // Sentences are joined with single spaces; an empty pending list yields an empty
            // string, not the nothing-at-stake note.
            StringJoiner lines = new StringJoiner(" ");
            for (PendingWork work : busy.pending()) {
                lines.add(sentenceFor(work));
            }
            return lines.toString();
        }
        return NOTHING_AT_STAKE;
    }

    // What closing does to this work while it is live.
    static String sentenceFor(PendingWork work) {
        return switch (work) {
            case ENGINE_WORKING ->
                "Silnik przetwarza teraz plik" +
                        " \u2014 zamkni\u0119cie przerwie t\u0119 prac\u0119.";
            case UNSAVED_REVIEW ->
                "Przegl\u0105d ma niezapisane zmiany" +
                        " zaznacze\u0144 \u2014 zamkni\u0119cie je odrzuci.";
            case UNSAVED_DOCUMENT ->
                "Otwarty dokument ma niezapisane zmiany" +
                        " \u2014 zamkni\u0119cie je odrzuci.";
            case OPEN_DOCUMENT_LEFT_HISTORY ->
                "Otwarty dokument nie jest ju\u017c zapisany w historii" +
                        " \u2014 po zamkni\u0119ciu nie b\u0119dzie mo\u017cna do niego wr\u00f3ci\u0107.";
            case ARCHIVING_TO_HISTORY ->
                "Trwa zapisywanie do historii" +
                        " \u2014 zamkni\u0119cie je przerwie.";
            case REVIEW_SAVE_STOPPABLE ->
                "Trwa zapisywanie pliku z przegl\u0105du" +
                        " \u2014 zamkni\u0119cie je przerwie albo, je\u015bli plik jest ju\u017c zapisany," +
                        " poczeka na jego zako\u0144czenie.";
            case REVIEW_SAVE_UNSTOPPABLE ->
                "Trwa zapisywanie pliku z przegl\u0105du" +
                        " \u2014 aplikacja zamknie si\u0119 po jego zako\u0144czeniu.";
            case SAVING_FILE ->
                "Trwa zapisywanie pliku" +
                        " \u2014 aplikacja zamknie si\u0119 po jego zako\u0144czeniu," +
                        " ale tego dokumentu nie b\u0119dzie w historii.";
            // Reached by a PendingWork constant with no sentence here, which makes a newly added
            // kind fail loudly when closing.
            default -> throw new IllegalStateException("Unhandled pending work: " + work);
        };
    }

    /**
     * Ends the application: {@code Platform.exit()} stops the FX toolkit and
     * {@code System.exit(0)} ends the process.
     */
    private static void exitNow() {
        // Stops the FX toolkit first, then System.exit ends the process even if non-daemon threads
        // are still running.
        Platform.exit();
        System.exit(0);
    }

    @FunctionalInterface
    interface Confirmation {
        boolean confirm(Stage owner, String atStake);
    }
}
