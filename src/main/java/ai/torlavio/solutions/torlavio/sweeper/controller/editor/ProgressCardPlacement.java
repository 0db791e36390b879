package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.ProgressCard;

import java.util.function.Supplier;

import javafx.scene.Node;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Puts an operation's progress card on the screen's modal overlay while the operation is shown, and
 * takes it down afterwards. When there is no overlay, or the overlay will not give way to the card,
 * the progress stays on the status bar.
 */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ProgressCardPlacement {
	/**
	 * Shows the card whenever the given progress state is shown and takes it down when it no longer
	 * is. The overlay is looked up anew on every show and hide.
	 *
	 * @param state     the progress state of an operation
	 * @param card      the card to put on the screen
	 * @param overlay   the screen's overlay
	 */
	public static void follow(ProgressCard state, Node card, Supplier<ModalOverlay> overlay) {
		// The overlay is fetched on each change rather than once, so a replaced or removed overlay
		// is respected.
		state.shownProperty().addListener((property, was, now) -> {
			if (now) {
				putUp(state, card, overlay.get());
			} else {
				takeDown(card, overlay.get());
			}
		});

		// The state may already be shown.
		if (state.shownProperty().get()) {
			putUp(state, card, overlay.get());
		}
	}

	private static void putUp(ProgressCard state, Node card, ModalOverlay overlay) {
		if (overlay == null) {
			log.warn("No overlay to put the progress card on; the progress stays on the status bar.");
			// Dismissing the state keeps the shown flag from staying on with no card to show.
			state.dismiss();
		} else if (!overlay.showGivingWay(card, state::dismiss)) {
			log.info("Progress card left on the status bar: another card stands on the screen.");
			state.dismiss();
		}
	}

	private static void takeDown(Node card, ModalOverlay overlay) {
		// Only hide the overlay while it holds this card, so another card is not taken down with it.
		if (overlay != null && overlay.isShowing() && overlay.getChildren().contains(card)) {
			overlay.hide();
		}
	}
}
