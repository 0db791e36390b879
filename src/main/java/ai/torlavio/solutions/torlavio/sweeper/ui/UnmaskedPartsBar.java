package ai.torlavio.solutions.torlavio.sweeper.ui;

import ai.torlavio.solutions.torlavio.sweeper.profile.Edition;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.SaveWarnings;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Region;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * A bar with the document's save warnings, shown only when there is something to say.
 *
 * <p>The reader may close the bar; a badge then takes its place and brings it back. The
 * bar comes back on its own when the source or the warning text changes.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class UnmaskedPartsBar {
    /**
     * @param bar the whole strip — stays off screen when there is nothing to say
     * @param sentence the warning text
     * @param close hides the strip
     * @param badge shown while the strip is closed; brings the strip back
     */
    public record Controls(Region bar, Label sentence, Button close, Button badge) {}

    public static void wire(Controls c, DocumentEditorModel state, ObservableValue<Edition> edition) {
        var label = c.sentence();
        // The text is empty when there is nothing to warn about; that emptiness alone decides
        // whether bar or badge shows.
        label.textProperty().bind(Bindings.createStringBinding(
                () -> SaveWarnings.documentWarnings(state.documentType().get(),
                        state.unmaskedParts().get(), edition.getValue()),
                state.documentType(), state.unmaskedParts(), edition));

        var something = label.textProperty().isNotEmpty();
        // closed by the reader; reset when the source or the text changes
        var hidden = new SimpleBooleanProperty();
        // A new source reopens a closed bar, so a warning about a different file is not missed.
        state.source().addListener((p, was, now) -> hidden.set(false));
        // Any change to the warning text also reopens the bar, even when the new text is not
        // empty.
        label.textProperty().addListener((p, was, now) -> hidden.set(false));
        // Bar and badge use the same condition, one with hidden and one without, so at most one
        // shows, and neither shows when there is no text.
        EncodingChoiceMenu.showWhen(c.bar(), something.and(hidden.not()));
        // the badge stands in for the closed bar
        EncodingChoiceMenu.showWhen(c.badge(), something.and(hidden));

        // Each button sends focus to the other, because the pressed one disappears once the hidden
        // flag flips.
        offer(c.close(), "Zamknij ostrzeżenie", () -> hidden.set(true), c.badge());
        offer(c.badge(), "Pokaż ostrzeżenie", () -> hidden.set(false), c.close());
    }

    private static void offer(Button button, String what, Runnable action, Button next) {
        // The same words serve as the tooltip and as the accessible text.
        HoverText.say(button, what);
        button.setAccessibleText(what);
        button.setOnAction(e -> {
            action.run();
            // this button is about to be hidden, so focus moves to its counterpart
            next.requestFocus();
        });
    }
}
