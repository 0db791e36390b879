/*
 * Usage choice that places the mask sheet over every file in the same position. Its unattended fit
 * is always present, built by MaskSheetFit.cuttingIdentity(), so processing never waits for a
 * person to place it.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.util.Optional;

/**
 * Nakładka leży identycznie nad każdym plikiem, bez dopasowywania.
 */
public record BatchUsage() implements MaskSheetUsage {

	@Override
	public String displayName() {
		return "Ten sam kadr na wszystkich plikach";
	}

	@Override
	public String description() {
		return "Nakładka kładzie się identycznie na każdym pliku, bez dopasowywania — najszybsze.";
	}

	@Override
	public Optional<MaskSheetFit> unattendedFit() {
		return Optional.of(MaskSheetFit.cuttingIdentity());
	}
}
