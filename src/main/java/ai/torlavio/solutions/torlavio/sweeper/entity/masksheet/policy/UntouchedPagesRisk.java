package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy;

import java.util.Optional;

/**
 * Ostrzeżenie przed ustawieniami, przy których trafienia zostaną odrzucone
 * i nie zatrzymają pliku do przeglądu.
 */
public enum UntouchedPagesRisk {

	/**
	 * Tryb {@link MaskSheetMode#SHEET_ONLY}.
	 */
	NOTHING_BUT_THE_SHEET(
		"Na stronach nakładki zostaną zakryte same prostokąty",
		"Przy tym ustawieniu program zakryje na stronach nakładki tylko jej prostokąty, a na "
			+ "pozostałych stronach trafienia, których jest pewien. Resztę trafień odrzuci, więc "
			+ "nie zatrzymają pliku do przeglądu."),

	/**
	 * Tryb {@link MaskSheetMode#EXCLUSIVE}.
	 */
	DOUBTS_REJECTED_EVERYWHERE(
		"Niepewne trafienia zostaną odrzucone na wszystkich stronach",
		"Przy tym ustawieniu program zakryje prostokąty nakładki i trafienia, których jest "
			+ "pewien. Niepewne odrzuci na wszystkich stronach, więc nie zatrzymają pliku do przeglądu."),

	/**
	 * of() never returns this value, so it has to be chosen elsewhere.
	 */
	UNRECOGNISED_PAGES(
		"Niepewne trafienia na pozostałych stronach zostaną odrzucone",
		"Przy tym ustawieniu na stronach, których żaden zaznaczony szablon nie rozpoznał, "
			+ "program zakryje tylko to, co sam zaznaczył, a trafienia, co do których nie był pewien, "
			+ "nie wyślą pliku do przeglądu.");

	private static final String ASK = "\n\nZapisać mimo to?";

	private final String questionTitle;
	private final String warning;

	UntouchedPagesRisk(final String questionTitle, final String warning) {
		this.questionTitle = questionTitle;
		this.warning = warning;
	}

	/**
	 * Tytuł pytania o potwierdzenie.
	 */
	public String questionTitle() {
		return questionTitle;
	}

	/** Ostrzeżenie z pytaniem, czy zapisać mimo to. */
	public String question() {
		// The warning comes first, then a blank line and the question whether to save anyway.
		return warning + ASK;
	}

	/** Samo ostrzeżenie, bez pytania. */
	public String warning() {
		return warning;
	}

	/**
	 * Ryzyko danej pary ustawień. Puste -> nie trzeba pytać.
	 */
	public static Optional<UntouchedPagesRisk> of(MaskSheetMode mode, OutsidePagePolicy outside) {
		// A risk arises only together with LEAVE_VISIBLE; a null mode or any other outside policy
		// needs no confirmation.
		if (mode == null || outside != OutsidePagePolicy.LEAVE_VISIBLE) {
			return Optional.empty();
		}
		return switch (mode) {
			case SHEET_ONLY -> Optional.of(NOTHING_BUT_THE_SHEET);
			case EXCLUSIVE -> Optional.of(DOUBTS_REJECTED_EVERYWHERE);
			// ADDITIVE on covered pages keeps uncertain findings for a person, so there is no
			// warning.
			case ADDITIVE -> Optional.empty();
		};
	}
}
