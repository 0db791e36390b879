/*
 * Binds the editor's keyboard shortcuts and ctrl+wheel zoom to one node. It hands a fixed list of
 * key bindings and two scroll handlers to a ShortcutController, then calls bind(). Actions carries
 * the callbacks, and onlyWhile returns a copy in which each callback checks a condition first and
 * only logs when the condition is false. pressesASaveKey lets other code recognise the two save
 * combinations on key-press events.
 */
package ai.torlavio.solutions.torlavio.sweeper.controller.editor;

import ai.torlavio.solutions.torlavio.sweeper.controller.interaction.ScrollDirection;
import ai.torlavio.solutions.torlavio.sweeper.controller.interaction.ShortcutController;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;

import lombok.extern.slf4j.Slf4j;

/**
 * Przypina klawiaturowe i kołowe skróty edytora do jednego węzła.
 * Skróty wołają czynności z {@link Actions}.
 */
@Slf4j
public final class EditorShortcuts {

	/** Czynności edytora wywoływane skrótami. */
	public record Actions(
			Runnable undo, Runnable redo,
			Runnable saveWork, Runnable savePdf,
			Runnable toggleSearch,
			java.util.function.Consumer<ScrollEvent> wheelZoomIn,
			java.util.function.Consumer<ScrollEvent> wheelZoomOut,
			Runnable zoomIn, Runnable zoomOut
	) {

		/**
		 * Jak {@link #onlyWhile(java.util.function.BooleanSupplier, java.util.function.BooleanSupplier,
		 * java.util.function.BooleanSupplier)}, z zapisami pilnowanymi przez ten sam warunek co reszta.
		 */
		public Actions onlyWhile(java.util.function.BooleanSupplier stepsOpen, java.util.function.BooleanSupplier open) {
			// Passes open as savesOpen, so the saves follow the same condition as search and zoom.
			// Undo and redo still follow stepsOpen.
			return onlyWhile(stepsOpen, open, open);
		}

		/**
		 * Owija każdą czynność warunkiem: cofnij/ponów działają przy {@code stepsOpen}, zapisy przy
		 * {@code savesOpen}, reszta przy {@code open}. Pominięty skrót trafia do logu.
		 */
		public Actions onlyWhile(java.util.function.BooleanSupplier stepsOpen,
								 java.util.function.BooleanSupplier savesOpen,
								 java.util.function.BooleanSupplier open) {
			return new Actions(
					guarded(undo, stepsOpen),
					guarded(redo, stepsOpen),
					guarded(saveWork, savesOpen),
					guarded(savePdf, savesOpen),
					guarded(toggleSearch, open),
					guarded(wheelZoomIn, open),
					guarded(wheelZoomOut, open),
					guarded(zoomIn, open),
					guarded(zoomOut, open)
			);
		}

		/**
		 * The supplier is read on every invocation, not once when wrapping, so a state change
		 * between two presses takes effect. For example, if open returns false at press time, the
		 * action is skipped and one info line is logged.
		 */
		private static Runnable guarded(Runnable action, java.util.function.BooleanSupplier open) {
			return () -> {
				if (open.getAsBoolean()) action.run();
				else logIgnored();
			};
		}

		/**
		 * Same check for the wheel handlers; the ScrollEvent reaches the action unchanged only
		 * when the condition holds.
		 */
		private static java.util.function.Consumer<ScrollEvent> guarded(
				java.util.function.Consumer<ScrollEvent> action, java.util.function.BooleanSupplier open) {
			return event -> {
				if (open.getAsBoolean()) action.accept(event);
				else logIgnored();
			};
		}

		private static void logIgnored() {
			log.info("Ignored an editor shortcut: a save, a card or a screen stands over the document.");
		}
	}

	/**
	 * KeyCodeCombination treats modifiers it does not list as required to be released. So ctrl+S
	 * does not match while shift is held, and SAVE_WORK and SAVE_PDF never both match one event.
	 */
	private static final KeyCombination SAVE_WORK = new KeyCodeCombination(KeyCode.S, KeyCombination.CONTROL_DOWN);
	private static final KeyCombination SAVE_PDF = new KeyCodeCombination(KeyCode.S,
			KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN);

	private EditorShortcuts() {
	}

	public static void install(Node target, Actions actions) {
		ShortcutController controller = new ShortcutController(target);
		// Bindings are registered in list order. Several combinations may share one Runnable, such
		// as the two redo keys.
		keyBindings(actions).forEach(binding -> controller.registerShortcut(binding.combination(), binding.action()));
		// Ctrl+scroll up zooms in and ctrl+scroll down zooms out. bind() is called only after
		// every key and scroll registration.
		controller.registerCtrlScroll(ScrollDirection.UP, actions.wheelZoomIn())
				.registerCtrlScroll(ScrollDirection.DOWN, actions.wheelZoomOut())
				.bind();
	}

	/** Czy to zdarzenie ciśnie klawisz zapisu. */
	public static boolean pressesASaveKey(KeyEvent event) {
		// Only KEY_PRESSED events count, so the released or typed events of the same keys return
		// false.
		return event.getEventType() == KeyEvent.KEY_PRESSED
				&& (SAVE_WORK.match(event) || SAVE_PDF.match(event));
	}

	/**
	 * Returns an immutable list built fresh on each call. Ctrl+Z (undo) and ctrl+shift+Z (redo)
	 * stay distinct because SHIFT is unlisted in the undo combination and so must be released. ADD
	 * and SUBTRACT are the keypad keys and list no SHIFT_ANY, so they fire only without shift.
	 */
	static List<Binding> keyBindings(Actions actions) {
		return List.of(
				new Binding(new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN), actions.undo()),
				new Binding(new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN), actions.redo()),
				new Binding(new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_DOWN), actions.redo()),
				new Binding(SAVE_WORK, actions.saveWork()),
				new Binding(SAVE_PDF, actions.savePdf()),
				// Szukaj w dokumencie — klasyczny ctrl+F.
				new Binding(new KeyCodeCombination(KeyCode.F, KeyCombination.CONTROL_DOWN), actions.toggleSearch()),

				// Powiększanie/pomniejszanie ekranu. SHIFT_ANY bo na QWERTY ctrl+plus to fizycznie
				// ctrl+shift+= — bez tego skrót z dokładnie tym klawiszem miałby nie wypalić.
				new Binding(new KeyCodeCombination(KeyCode.EQUALS, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_ANY), actions.zoomIn()),
				new Binding(new KeyCodeCombination(KeyCode.PLUS, KeyCombination.CONTROL_DOWN, KeyCombination.SHIFT_ANY), actions.zoomIn()),
				new Binding(new KeyCodeCombination(KeyCode.ADD, KeyCombination.CONTROL_DOWN), actions.zoomIn()),
				new Binding(new KeyCodeCombination(KeyCode.MINUS, KeyCombination.CONTROL_DOWN), actions.zoomOut()),
				new Binding(new KeyCodeCombination(KeyCode.SUBTRACT, KeyCombination.CONTROL_DOWN), actions.zoomOut())
		);
	}

	/**
	 * Pairs one key combination with the action that install registers for it.
	 */
	public record Binding(KeyCombination combination, Runnable action) {
	}
}
