/*
 * Three policies for pages the mask sheet does not cover, each holding two independent flags.
 * silencesUndecided drives the EngineFindingVerdict checks, so only LEAVE_VISIBLE rejects
 * anything, and then only INDETERMINATE findings. forcesReview is set only for REVIEW_WHOLE_FILE;
 * it is exposed through forcesReview() and never causes a rejection.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy;

import ai.torlavio.solutions.torlavio.sweeper.entity.BoxState;

/**
 * Zasada dla stron, których nakładka nie objęła.
 */
public enum OutsidePagePolicy implements EngineFindingVerdict {

	/**
	 * Trafienia ocenia silnik; niepewne pozostają nierozstrzygnięte.
	 */
	ENGINE_DECIDES("Ocenia silnik",
		"Strony, których nakładka nie obejmuje, przechodzą standardowe skanowanie. "
			+ "Niepewne trafienia pozostają nierozstrzygnięte.",
		false, false),

	/**
	 * Niepewne trafienia są odrzucane.
	 */
	LEAVE_VISIBLE("Nie anonimizuj niepewnych",
		"Na tych stronach program zakrywa tylko to, co sam zaznaczył. Trafień, co do których "
			+ "nie był pewien, nie zakrywa i nie wysyła do przeglądu.",
		true, false),

	/**
	 * Strona nieobjęta nakładką wysyła cały plik do przeglądu.
	 */
	REVIEW_WHOLE_FILE("Wyślij cały plik do przeglądu",
		"Jeśli plik zawiera stronę nieobjętą nakładką, cały plik trafia do ręcznej weryfikacji.",
		false, true);

	private final String displayName;
	private final String description;
	/**
	 * When true, rejectOn turns INDETERMINATE findings on uncovered pages into REJECTED; findings
	 * in other states pass unchanged.
	 */
	private final boolean silencesUndecided;
	private final boolean forcesReview;

	OutsidePagePolicy(final String displayName,
			final String description,
			final boolean silencesUndecided,
			final boolean forcesReview) {
		this.displayName = displayName;
		this.description = description;
		this.silencesUndecided = silencesUndecided;
		this.forcesReview = forcesReview;
	}

	public String displayName() {
		return displayName;
	}

	public String description() {
		return description;
	}

	@Override
	public boolean rejects(BoxState stateBeforeApply) {
		// Example: LEAVE_VISIBLE with INDETERMINATE gives true, while ENGINE_DECIDES and
		// REVIEW_WHOLE_FILE give false for every state because their flag is false.
		return silencesUndecided && stateBeforeApply == BoxState.INDETERMINATE;
	}

	@Override
	public boolean rejectsAnything() {
		return silencesUndecided;
	}

	/** Czy cały plik trafia do ręcznego przeglądu. */
	public boolean forcesReview() {
		return forcesReview;
	}
}
