/*
 * Builds a LeftoverKeeper that is called on a save worker's thread and blocks that thread on a
 * CompletableFuture while a two-choice card is built and shown on the JavaFX thread. The keeper's
 * result is the future's first completion. Each choice button completes it and then hides the
 * overlay, and closing the card otherwise completes it with false. Any path that cannot reach an
 * answer also resolves to false, meaning the copy is not kept: a call on the JavaFX thread, a
 * throwing overlay supplier or card load, a null overlay, an interruption or a failed future.
 */
package ai.torlavio.solutions.torlavio.sweeper.ui.modal;

import ai.torlavio.solutions.torlavio.sweeper.service.editable.LeftoverKeeper;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Parent;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

/**
 * Asks — from the save worker's own thread — what to do when approved values survived in the copy.
 *
 * <p>A modal card is put up on the JavaFX thread through {@code Platform.runLater}, and the save worker waits
 * until the operator answers either way.
 */
@Slf4j
@UtilityClass
public class LeftoverCard {

    /**
     * @param overlay looked up when the question is asked
     */
    public static LeftoverKeeper on(final Supplier<ModalOverlay> overlay) {
        return (fileName, leftovers) -> {
            // Waiting here would deadlock, because the runLater task that completes the future
            // runs on this same thread.
            if (Platform.isFxApplicationThread()) {
                log.warn("Asked about approved values left in a copy on the JavaFX thread; the copy is not kept.");
                return false;
            }
            final CompletableFuture<Boolean> answer = new CompletableFuture<>();
            // The body text is built on the worker thread, while the overlay supplier is only
            // resolved once the task runs on the JavaFX thread.
            Platform.runLater(() -> askOrDrop(overlay, LeftoverWords.body(fileName, leftovers), answer));
            return waitFor(answer);
        };
    }


    /**
     * Without this catch, an exception from the supplier or the card load would leave the future
     * incomplete and the worker waiting forever.
     */
    private static void askOrDrop(final Supplier<ModalOverlay> overlay, final String body,
                                  final CompletableFuture<Boolean> answer) {
        try {
            ask(overlay.get(), body, answer);
        } catch (final RuntimeException e) {
            log.warn("The question about approved values left in a copy could not be shown; the copy is not kept.", e);
            answer.complete(false);
        }
    }


    private static void ask(final ModalOverlay overlay, final String body, final CompletableFuture<Boolean> answer) {
        if (overlay == null) {
            log.warn("No overlay to ask about the approved values left in a copy; the copy is not kept.");
            answer.complete(false);
            return;
        }
        final List<ThreeChoiceCardController.Choice> choices = List.of(
                new ThreeChoiceCardController.Choice(LeftoverWords.SKIP_FILE,
                        ThreeChoiceCardController.Style.SECONDARY, () -> answer.complete(false)),
                new ThreeChoiceCardController.Choice(LeftoverWords.KEEP_COPY,
                        ThreeChoiceCardController.Style.PRIMARY, () -> answer.complete(true)));
        final ThreeChoiceCardController.Content content =
                new ThreeChoiceCardController.Content(LeftoverWords.TITLE, body);
        // Each choice is wrapped to complete the answer before hiding the overlay; if hiding runs
        // the close callback given below, its later complete(false) has no effect because the
        // future already holds the choice.
        final Parent card = ThreeChoiceCardController.REAL_CARD.load(content, choices.stream()
                .map(choice -> new ThreeChoiceCardController.Choice(choice.label(), choice.style(),
                        () -> {
                            choice.action().run();
                            overlay.hide();
                        }))
                .toList());
        // Closing the card without a button counts as skipping the file.
        overlay.showUntilClosed(card, () -> answer.complete(false));
    }


    private static boolean waitFor(final CompletableFuture<Boolean> answer) {
        try {
            // Waits with no timeout until one of the completions above happens.
            return answer.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            log.warn("The save stopped while asked about approved values left in its copy; the copy is not kept.");
            return false;
        } catch (final ExecutionException e) {
            log.warn("The question about approved values left in a copy failed; the copy is not kept.", e);
            return false;
        }
    }
}
