package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.controller.editor.flow.EditorNotices;
import ai.torlavio.solutions.torlavio.sweeper.ui.dialog.EditorDialogs;
import ai.torlavio.solutions.torlavio.sweeper.ui.modal.NoticeCardController;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.ModalOverlay;
import ai.torlavio.solutions.torlavio.sweeper.ui.overlay.Overlay;
import ai.torlavio.solutions.torlavio.sweeper.viewmodel.notice.Notice;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.scene.Node;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/**
 * Posts the open tab's notices on its screen: lines go to the status bar, refusals and notices
 * become cards on the screen's modal overlay (or fall back to a dialog or the status bar when there
 * is no overlay), and failures open an error dialog.
 */
@RequiredArgsConstructor
@Slf4j
public final class ScreenNotices implements EditorNotices {
	/**
	 * The label of a notice card's close button.
	 */
	private static final String CLOSE = "Zamknij";

	private final Consumer<String> statusLine;

	/**
	 * Asked anew with every notice, since the overlay may be missing or change.
	 */
	private final Supplier<ModalOverlay> overlay;
	private final EditorDialogs dialogs;

	/**
	 * The card {@link #told} last put on the overlay; {@link #showsOnlyTheCardOfASaveDone()} checks
	 * whether it still stands there.
	 */
	private Node toldCard;

	@Override
	public void line(String line) {
		statusLine.accept(line);
	}

	@Override
	public void refusal(String line, Notice notice) {
		statusLine.accept(line);

		ModalOverlay overlay = this.overlay.get();

		if (overlay == null) {
			log.error("No overlay to put a refusal on; showing it in a window instead: {}", notice.title());
			// Without an overlay a refusal still needs the user's attention, so it opens a dialog
			// rather than only a status line.
			dialogs.showErrorWithDetail(notice.title(), notice.message());
			return;
		}

		overlay.showWhenFreeUntilClosed(NoticeCardController.load(notice.title(), notice.message(),
			"Zamknij", overlay::hide));
	}

	@Override
	public void told(Notice notice) {
		ModalOverlay overlay = this.overlay.get();

		if (overlay == null) {
			// Without an overlay the notice's title goes to the status bar.
			log.error("No overlay to put a notice on; it goes to the status bar: {}", notice.title());
			statusLine.accept(notice.title());
			return;
		}

		// The card is remembered so later checks can tell whether this exact card still stands on
		// the overlay.
		toldCard = NoticeCardController.load(notice.title(), notice.message(), "Zamknij", overlay::hide);
		overlay.showWhenFreeUntilClosed(toldCard);
	}

	@Override
	public boolean showsOnlyTheCardOfASaveDone() {
		ModalOverlay overlay = this.overlay.get();

		// Another overlay showing in the same scene means the save card is not the only thing on
		// screen.
		return standsOn(overlay) && !Overlay.anyShowingBesides(overlay.getScene(), overlay);
	}

	@Override
	public void closeTheCardOfASaveDone() {
		ModalOverlay overlay = this.overlay.get();

		if (standsOn(overlay)) {
			overlay.hide();
			// The remembered card is forgotten only when it was actually hidden here.
			toldCard = null;
		}
	}

	/**
	 * True only while the card {@link #toldCard} still stands on the given overlay, which must be in
	 * a scene and showing.
	 */
	private boolean standsOn(ModalOverlay cards) {
		return toldCard != null && cards != null && cards.getScene() != null && cards.isShowing()
			&& cards.getChildren().contains(toldCard);
	}

	@Override
	public void failure(String line, Notice notice) {
		// A null line leaves the status bar as it was; the dialog still opens.
		if (line != null) {
			statusLine.accept(line);
		}

		dialogs.showErrorWithDetail(notice.title(), notice.message());
	}
}
