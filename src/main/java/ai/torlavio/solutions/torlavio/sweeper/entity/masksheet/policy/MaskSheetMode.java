/*
 * Three anonymisation modes for pages the mask sheet covers. Each mode carries two label and
 * description pairs for the UI, plus a fixed set of engine finding states to reject. The inherited
 * EngineFindingVerdict defaults call rejects(BoxState) for each finding, so this set alone decides
 * which findings on a covered page become REJECTED. Declared box findings are exempt from this.
 * SHEET_ONLY rejects every state except REJECTED, EXCLUSIVE rejects only INDETERMINATE, and
 * ADDITIVE rejects nothing.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

import java.util.EnumSet;
import java.util.Set;

/**
 * Tryb anonimizacji na stronach objętych nakładką.
 */
public enum MaskSheetMode implements EngineFindingVerdict {

	/**
	 * Anonimizuj tylko to, co zostało wskazane na nakładce; trafienia silnika są odrzucane.
	 */
	SHEET_ONLY("Tylko wskazane miejsca",
		"Anonimizuje wyłącznie miejsca wskazane przez nakładkę. Pozostałe trafienia możesz "
			+ "później zaznaczyć ręcznie.",
		"Tylko wskazane miejsca",
		"Anonimizuje wyłącznie pola wskazane przez szablon. Pozostałe trafienia możesz "
			+ "później zaznaczyć ręcznie.",
		EnumSet.complementOf(EnumSet.of(BoxState.REJECTED))),

	/**
	 * Anonimizuje miejsca nakładki i pewne trafienia silnika; niepewne odrzuca.
	 */
	EXCLUSIVE("Prostokąty nakładki i pewne trafienia; niepewne odrzucone",
		"Anonimizuje miejsca wskazane przez nakładkę oraz wszystkie miejsca wykryte przez "
			+ "silnik. Niepewne trafienia na tych stronach są automatycznie odrzucane.",
		"Pola formularza i pewne trafienia; niepewne odrzucone",
		"Anonimizuje pola wskazane przez szablon oraz wszystkie miejsca wykryte przez "
			+ "silnik. Niepewne trafienia na tych stronach są automatycznie odrzucane.",
		EnumSet.of(BoxState.INDETERMINATE)),

	/**
	 * Anonimizuje miejsca nakładki oraz trafienia silnika, pozostawiając niepewne
	 * do decyzji człowieka.
	 */
	ADDITIVE("Prostokąty nakładki i pewne trafienia; niepewne do decyzji człowieka",
		"Anonimizuje miejsca wskazane przez nakładkę oraz miejsca wykryte przez silnik. "
			+ "Niepewne trafienia pozostają nierozstrzygnięte.",
		"Pola formularza i pewne trafienia; niepewne do decyzji człowieka",
		"Anonimizuje pola wskazane przez szablon oraz miejsca wykryte przez silnik. "
			+ "Niepewne trafienia pozostają nierozstrzygnięte.",
		EnumSet.noneOf(BoxState.class));

	private final String displayName;
	private final String description;
	/**
	 * Nazwa trybu pokazywana przy szablonie.
	 */
	private final String templateDisplayName;
	/**
	 * Opis do {@code templateDisplayName}.
	 */
	private final String templateDescription;
	/**
	 * States rejected on covered pages. The field is set once per constant and only read
	 * afterwards, so rejects and rejectsAnything give the same answer on every call.
	 */
	private final Set<BoxState> rejectedOnCoveredPage;

	MaskSheetMode(final String displayName,
			final String description,
			final String templateDisplayName,
			final String templateDescription,
			final Set<BoxState> rejectedOnCoveredPage) {
		this.displayName = displayName;
		this.description = description;
		this.templateDisplayName = templateDisplayName;
		this.templateDescription = templateDescription;
		this.rejectedOnCoveredPage = rejectedOnCoveredPage;
	}

	public String displayName() {
		return displayName;
	}

	public String description() {
		return description;
	}

	public String templateDisplayName() {
		return templateDisplayName;
	}

	public String templateDescription() {
		return templateDescription;
	}

	@Override
	public boolean rejects(BoxState stateBeforeApply) {
		// Example: EXCLUSIVE returns true for INDETERMINATE and false for any other state.
		// SHEET_ONLY returns false only for REJECTED, so findings that are already rejected stay
		// as they are and rejectOn does not count them again.
		return rejectedOnCoveredPage.contains(stateBeforeApply);
	}

	@Override
	public boolean rejectsAnything() {
		// False only for ADDITIVE, whose set is empty; for that mode rejectOn changes no finding
		// and returns zero.
		return !rejectedOnCoveredPage.isEmpty();
	}
}
