package ai.torlavio.solutions.torlavio.sweeper.service.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.AppliedBy;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetMismatch;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.MaskSheetSummary;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectCut;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.RectOnPage;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;

import java.util.List;
import java.util.Set;

import lombok.With;

/**
 * The counts are stored as given; nothing here checks that placed, cut and dropped add up to
 * rectangles.
 */
public record MaskSheetStats(String name, int rectangles, int placed,
                             int cut, int pages, int dropped, int unplaced, int untickedCount, @With boolean corrected,
                             Set<MaskSheetMismatch> mismatches, List<RectCut> cuts, MaskSheetFit fit, Set<RectOnPage> unticked) {

    /** Collections are copied; a null collection becomes empty and a null fit the cutting identity. */
    public MaskSheetStats(String name, int rectangles, int placed, int cut,
                          int pages, int dropped, int unplaced, int untickedCount, boolean corrected,
                          Set<MaskSheetMismatch> mismatches, List<RectCut> cuts, MaskSheetFit fit,
                          Set<RectOnPage> unticked) {
        this.name = name;
        this.rectangles = rectangles;
        this.placed = placed;
        this.cut = cut;
        this.pages = pages;
        this.dropped = dropped;
        this.unplaced = unplaced;
        this.untickedCount = untickedCount;
        this.corrected = corrected;
        // Copies are immutable and reject null elements, so a collection holding null fails here.
        this.mismatches = mismatches == null ? Set.of() : Set.copyOf(mismatches);
        this.cuts = cuts == null ? List.of() : List.copyOf(cuts);
        // A null fit becomes the cutting identity, so toSummary never passes a null fit on.
        this.fit = fit == null ? MaskSheetFit.cuttingIdentity() : fit;
        this.unticked = unticked == null ? Set.of() : Set.copyOf(unticked);
    }

    /** Stats without a sheet: no name, zero counts, empty collections and the cutting identity fit. */
    public static MaskSheetStats empty() {
        return new MaskSheetStats(null, 0, 0, 0, 0, 0, 0, 0, false,
                Set.of(), List.of(), MaskSheetFit.cuttingIdentity(), Set.of());
    }

    /**
     * The summary of record for these stats, with the given hash, mode and who applied the sheet.
     * Placed and cut rectangles are counted together.
     */
    public MaskSheetSummary toSummary(String hash, MaskSheetMode mode, boolean untickedRecorded, AppliedBy appliedBy) {
        // The summary keeps no separate cut count: 5 placed and 2 cut are recorded as 7 placed.
        return new MaskSheetSummary(hash, name, mode, rectangles, placed + cut,
                pages, dropped, appliedBy, mismatches, cuts, fit, untickedRecorded, unticked);
    }
}
