package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxAnnotation;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.HitGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.PageGroup;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextHitContent;
import ai.torlavio.solutions.torlavio.sweeper.entity.TextPositionAnnotation;

/**
 * Zasada, co zrobić z trafieniem silnika: zostaje albo zostaje odrzucone.
 *
 * <p>Stosują ją {@link MaskSheetMode} (strony objęte nakładką) i
 * {@link OutsidePagePolicy} (strony, których nakładka nie objęła).
 */
public interface EngineFindingVerdict {

	/**
	 * {@code true} -> trafienie silnika w tym stanie zostanie odrzucone.
	 *
	 * @param stateBeforeApply stan trafienia
	 */
	boolean rejects(BoxState stateBeforeApply);

	/** Czy ta zasada odrzuca jakikolwiek stan. */
	boolean rejectsAnything();

	/**
	 * {@code true} -> trafienie silnika zostanie odrzucone. Trafienia zadeklarowane nie są
	 * nigdy odrzucane.
	 */
	default boolean rejects(BoxAnnotation finding) {
		// A declared finding is kept whatever its state; only undeclared ones are judged by state.
		return !finding.isDeclared() && rejects(finding.getState());
	}

	/**
	 * Ustawia {@code REJECTED} na wszystkich trafieniach strony, które ta zasada odrzuca.
	 *
	 * @return liczba odrzuconych trafień
	 */
	default int rejectOn(PageGroup page) {
		int rejected = 0;
		for (HitGroup hit : page.getHits()) {
			rejected += rejectIn(hit.getContent());
		}
		return rejected;
	}

	private int rejectIn(HitContent<?> content) {
		int rejected = 0;
		// Both checks run separately, so content that is neither box nor text content counts zero
		// rejections.
		if (content instanceof BoxHitContent boxes) {
			for (BoxAnnotation box : boxes.annotations()) {
				// Boxes go through rejects(BoxAnnotation), so declared boxes are skipped, while
				// text positions below are not.
				if (rejects(box)) {
					box.setState(BoxState.REJECTED);
					rejected++;
				}
			}
		}
		if (content instanceof TextHitContent text) {
			// pozycje tekstu ocenia się wyłącznie po stanie
			for (TextPositionAnnotation position : text.annotations()) {
				if (rejects(position.getState())) {
					position.setState(BoxState.REJECTED);
					rejected++;
				}
			}
		}
		return rejected;
	}
}
