package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.util.Optional;

/**
 * Nakładkę trzeba ustawić na każdym pliku osobno, więc nie działa bez człowieka.
 */
public record AssistedUsage() implements MaskSheetUsage {

	@Override
	public String displayName() {
		return "Dopasowuj każdy plik osobno";
	}

	@Override
	public String description() {
		return "Program czeka, aż ustawisz nakładkę na każdym pliku, i sam nie przetworzy żadnego.";
	}

	@Override
	public Optional<MaskSheetFit> unattendedFit() {
		// Always empty, so this usage never yields a fit that could run without a person.
		return Optional.empty();
	}
}
