package ai.torlavio.solutions.torlavio.sweeper.app.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;

/**
 * Notes each mask sheet that has been filed.
 */
@FunctionalInterface
public interface MaskSheetTrail {

    /**
     * NONE records nothing, for callers that keep no trail.
     */
    MaskSheetTrail NONE = summary -> {};

    void record(MaskSheetSummary sheet);
}
