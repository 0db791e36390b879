/*
 * Static helpers for gating a review bar: one wraps the bar under a veil and disables it while a
 * saving flag is true, the other merges editor model flags into a single held condition.
 */
package ai.torlavio.solutions.torlavio.sweeper.app.review;

import ai.torlavio.solutions.torlavio.sweeper.viewmodel.DocumentEditorModel;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableBooleanValue;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

final class ReviewBarLock {

	private ReviewBarLock() {
	}

	// Disables the bar and lays a veil over it while saving is in progress.
	static StackPane lockWhileSaving(Region bar, ObservableBooleanValue saving) {
		Region region = new Region();
		region.getStyleClass().add("save-veil");
		region.visibleProperty().bind(saving);
		bar.disableProperty().bind(saving);
		// The veil comes second so it stacks above the bar; the bar's stylesheets are copied
		// because they reach only the bar's own subtree, not its sibling veil.
		StackPane pane = new StackPane(bar, region);
		pane.getStylesheets().setAll(bar.getStylesheets());
		return pane;
	}

	static ObservableBooleanValue editorHeld(
			DocumentEditorModel editorState,
			ObservableBooleanValue documentShownOnce) {
		// Busy counts only once a document has been shown; blocked history or blocking holds the
		// editor at any time.
		return editorState.historyBlockedProperty()
				.or(editorState.blockingBinding())
				.or(Bindings.and(documentShownOnce, editorState.busyProperty()));
	}
}
