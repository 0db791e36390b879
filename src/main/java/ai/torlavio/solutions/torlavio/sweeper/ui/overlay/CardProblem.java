package ai.torlavio.solutions.torlavio.sweeper.ui.overlay;

import javafx.scene.control.Label;

/**
 * One line in a card saying why its answer cannot be sent. Hidden and left out of the layout until it
 * has something to say.
 */
public final class CardProblem extends Label {

    public CardProblem() {
        getStyleClass().addAll("modal-body", "modal-problem");
        setWrapText(true);
        // Unmanaged as well as invisible, so the hidden line leaves no blank gap in the card.
        setManaged(false);
        setVisible(false);
    }

    /** Shows the reason and takes its room in the layout. */
    public void show(String reason) {
        setText(reason);
        setManaged(true);
        setVisible(true);
    }

    /** Hides the line and gives its room up again. */
    public void hide() {
        // The old text is kept; the next show() overwrites it.
        setManaged(false);
        setVisible(false);
    }
}
