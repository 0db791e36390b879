package ai.torlavio.solutions.torlavio.sweeper.ui.overlay;

import java.util.ArrayDeque;
import java.util.Deque;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

/// The card on the dimmed screen — every dialog asking the user for a decision.
public final class ModalOverlay extends Overlay {

    private record WaitingCard(Node card, Runnable onShown, boolean closesOnClickAway) {}

    /// The cards asked for while another one stood, in the order they were asked — each travelling with what to do the
    /// moment it is brought to the screen.
    private final Deque<WaitingCard> waiting = new ArrayDeque<>();

    /// What to run when the card shown by [#showGivingWay] leaves; null when no such card is showing.
    private Runnable givingWayGone;

    public ModalOverlay() {
        super("modal-overlay", "modal-backdrop");

        // However the card leaves, whoever waits on its leaving is told, and the next waiting card is shown one loop
        // turn later.
        visibleProperty().addListener((_, _, showing) -> {
            // Runs before the queued card is shown, so the giving-way callback sees the screen
            // empty.
            if (!showing) tellGivingWayGone();
            // Deferring to the next loop turn lets the visibility change finish before the next
            // card flips it back on.
            if (!showing && !waiting.isEmpty()) Platform.runLater(this::showNextWaiting);
        });
    }

    /// Shows the card unless another is showing; `whenGivingWayGone` runs once this card leaves, and a card waiting
    /// to be shown replaces it at once.
    public boolean showGivingWay(Node card, Runnable whenGivingWayGone) {
        if (isShowing()) return false;
        this.show(card);
        // Set after show, because show calls tellGivingWayGone and would otherwise run and clear
        // this callback straight away.
        this.givingWayGone = whenGivingWayGone;
        return true;
    }

    /// Tell whoever is waiting on the current card that it has left, once.
    private void tellGivingWayGone() {
        Runnable gavingWay = givingWayGone;
        givingWayGone = null;
        if (gavingWay != null) gavingWay.run();
    }

    /// Shows the card now, or queues it while another card is showing.
    public void showWhenFree(Node card) { this.showWhenFree(card, () -> { }); }

    /// As [#showWhenFree(Node)], with `onShown` run the moment the card is shown. Waiting cards come in the order asked.
    public void showWhenFree(Node card, Runnable onShown) {
        showWhenFree(new WaitingCard(card, onShown, true));
    }

    /// As [#showWhenFree(Node)], but the card is not closed by a click on the backdrop.
    public void showWhenFreeUntilClosed(Node card) {
        showWhenFree(new WaitingCard(card, () -> { }, false));
    }

    private void showWhenFree(WaitingCard waitingCard) {
        // A card shown by showGivingWay does not hold back others: while givingWayGone is set, a
        // new card replaces it at once instead of queuing.
        if (isShowing() && givingWayGone == null) waiting.add(waitingCard);
        else showAndTell(waitingCard);
    }

    /// Bring the card that has waited longest, once no card is showing.
    private void showNextWaiting() {
        if (!isShowing() && !waiting.isEmpty()) showAndTell(waiting.poll());
    }

    private void showAndTell(WaitingCard next) {
        show(next.card());
        // Set after show, since show resets click-away to true.
        setClosesOnClickAway(next.closesOnClickAway());
        next.onShown().run();
    }

    /// Shows the card centred over the backdrop; a click on the backdrop closes it.
    public void show(Node card) {
        // Capping the max height at the preferred size keeps the StackPane from stretching the
        // card to full height.
        if (card instanceof Region region) region.setMaxHeight(Double.NEGATIVE_INFINITY);
        StackPane.setAlignment(card, Pos.CENTER);
        // Every new card closes on a click away unless told otherwise; the card it replaces has its leaving told.
        setClosesOnClickAway(true);
        reveal(backdrop, card);
        tellGivingWayGone();
    }

    /// As [#show(Node)], but not closed by a click on the backdrop; `onClosed` runs once the card is hidden.
    public void showUntilClosed(Node card, Runnable onClosed) {
        show(card);
        // Must follow show, which re-arms click-away on every call.
        setClosesOnClickAway(false);

        // The listener removes itself on the first hide, so onClosed runs once per call and
        // listeners do not pile up.
        visibleProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean was, Boolean showing) {
                if (!showing) {
                    observable.removeListener(this);
                    onClosed.run();
                }
            }
        });
    }

    /// As `show(card)`, with the overlay `above` stacked over the card.
    public void show(Node card, ModalOverlay above) {
        this.show(card);
        // Added after show, since reveal replaces all children and would drop it.
        getChildren().add(above);
    }

    /// The content with this overlay stacked over it.
    public StackPane framing(Node card) {
        return new StackPane(card, this);
    }

    /// The answer, run after hiding the card.
    public Runnable hidingFirst(Runnable onMade) {
        // Hiding first means the answer runs with the overlay gone and the focus already handed
        // back.
        return () -> { this.hide(); onMade.run(); };
    }
}
