package ai.torlavio.solutions.torlavio.sweeper.ui.docview;

import ai.torlavio.solutions.torlavio.sweeper.ui.render.HitTooltip;

import java.util.Optional;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;

/**
 * The tooltip for the hit under the pointer; at most one is installed on the owner.
 */
final class HitHover {

	private final Node owner;
	private Optional<Tooltip> shown = Optional.empty();

	HitHover(final Node owner) {
		this.owner = owner;
	}

	/** Shows a tip with the given label, or none when it is empty; an unchanged label keeps the tip. */
	void pointAt(final Optional<String> label) {
		// The comparison is made on the label text, so a tip whose text did not change is not
		// uninstalled and installed again.
		if (label.equals(shown.map(Tooltip::getText))) {
			return;
		}
		hide();
		label.ifPresent(text -> {
			final Tooltip tip = HitTooltip.of(text);
			Tooltip.install(owner, tip);
			shown = Optional.of(tip);
		});
	}

	/** Removes the shown tip, if any. */
	void hide() {
		// Only the tip this class installed is uninstalled from the owner.
		shown.ifPresent(tip -> Tooltip.uninstall(owner, tip));
		shown = Optional.empty();
	}

	/** The text of the shown tip. */
	Optional<String> text() {
		return shown.map(Tooltip::getText);
	}
}
