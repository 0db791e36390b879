package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheet;

import java.util.Optional;
import java.util.function.Supplier;

/**
 * What a mask-sheet control host brings to the hand-off wiring: the aiming screen
 * placement correction opens over, the trail a save or an apply records, and the sheet
 * the active project's configuration names. A missing trail or project sheet falls back
 * to none.
 */
public record MaskSheetHost(MaskSheetAimingScreen aimingScreen,
                            MaskSheetTrail trail,
                            Supplier<Optional<MaskSheet>> projectSheet) {

    /**
     * The nulls are normalised in the compact constructor, so trail() and projectSheet() never
     * return null. aimingScreen may still be null.
     */
    public MaskSheetHost {
        trail = trail == null ? MaskSheetTrail.NONE : trail;
        projectSheet = projectSheet == null ? Optional::empty : projectSheet;
    }

    /** A host with no project beneath it: nothing named, nothing set. */
    public static MaskSheetHost outsideAProject(MaskSheetAimingScreen aimingScreen) {
        return new MaskSheetHost(aimingScreen, MaskSheetTrail.NONE, Optional::empty);
    }
}
