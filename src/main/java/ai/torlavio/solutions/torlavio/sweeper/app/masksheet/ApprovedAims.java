package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;

import java.util.Map;
import java.util.Optional;

/**
 * The approved aims the positioner handed back, keyed by what each one moves.
 */
public record ApprovedAims(Map<AimKind, MaskSheetFit> fits) {

    /** The approved fit for {@code kind}, if there is one. */
    public Optional<MaskSheetFit> of(AimKind kind) {
        // Missing kinds become empty rather than null; Map.copyOf below already rejects null keys
        // and values.
        return Optional.ofNullable(fits.get(kind));
    }

    public ApprovedAims {
        // The copy is immutable, so the caller's map can change later without changing the
        // approved aims.
        fits = Map.copyOf(fits);
    }
}
