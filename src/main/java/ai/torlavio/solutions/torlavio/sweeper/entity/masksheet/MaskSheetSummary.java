/*
 * Records the outcome of applying a mask sheet to a file: counts of placed, empty and off-file
 * rectangles, pages covered, who applied it, mismatches, cuts, the fit used and the repeat flag.
 * It also keeps the rect-and-page pairs left unticked without a box, and the canonical constructor
 * passes them through RectOnPage.notHiddenBy with the final fit. The shorter constructors fill in
 * defaults, and the with-methods return changed copies that go through the same normalisation.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.fit.MaskSheetFit;
import ai.torlavio.solutions.torlavio.sweeper.entity.masksheet.policy.MaskSheetMode;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
public record MaskSheetSummary(
    String sheetId,
    String sheetName,
    MaskSheetMode mode,
    int rectanglesPlaced,
    int emptyRectangles,
    int rectanglesOffFile,
    int pagesCovered,
    AppliedBy appliedBy,
    Set<MaskSheetMismatch> mismatches,
    List<RectCut> cuts,
    MaskSheetFit fit,
    boolean repeatsPagePattern,
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    Set<RectOnPage> untickedWithoutBox,
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    boolean untickedRecorded) {

  public MaskSheetSummary {
    // Nulls become defaults: the engine as the applier, empty mismatches and cuts, and the
    // pressing identity fit.
    appliedBy = appliedBy == null ? AppliedBy.ENGINE : appliedBy;
    mismatches = mismatches == null ? Set.of() : Set.copyOf(mismatches);
    cuts = cuts == null ? List.of() : List.copyOf(cuts);
    fit = fit == null ? MaskSheetFit.pressingIdentity() : fit;
    // Runs after the fit default has been applied, so notHiddenBy always receives a non-null fit.
    untickedWithoutBox = RectOnPage.notHiddenBy(fit, untickedWithoutBox);
    // The flag survives only while some unticked pair remains, so an empty set always resets it to
    // false.
    untickedRecorded = untickedRecorded && !untickedWithoutBox.isEmpty();
  }

  public MaskSheetSummary(
      String sheetId,
      String sheetName,
      MaskSheetMode mode,
      int rectanglesPlaced,
      int emptyRectangles,
      int rectanglesOffFile,
      int pagesCovered,
      AppliedBy appliedBy,
      Set<MaskSheetMismatch> mismatches,
      List<RectCut> cuts,
      MaskSheetFit fit,
      boolean repeatsPagePattern,
      Set<RectOnPage> untickedWithoutBox) {
    // Without an explicit flag the unticked set counts as recorded, although the canonical
    // constructor still clears the flag when the set is empty.
    this(
        sheetId,
        sheetName,
        mode,
        rectanglesPlaced,
        emptyRectangles,
        rectanglesOffFile,
        pagesCovered,
        appliedBy,
        mismatches,
        cuts,
        fit,
        repeatsPagePattern,
        untickedWithoutBox,
        true);
  }

  public MaskSheetSummary(
      String sheetId,
      String sheetName,
      MaskSheetMode mode,
      int rectanglesPlaced,
      int emptyRectangles,
      int rectanglesOffFile,
      int pagesCovered,
      AppliedBy appliedBy,
      Set<MaskSheetMismatch> mismatches,
      List<RectCut> cuts,
      MaskSheetFit fit,
      boolean repeatsPagePattern) {
    // Summary with no unticked pairs, which leaves untickedRecorded false.
    this(
        sheetId,
        sheetName,
        mode,
        rectanglesPlaced,
        emptyRectangles,
        rectanglesOffFile,
        pagesCovered,
        appliedBy,
        mismatches,
        cuts,
        fit,
        repeatsPagePattern,
        Set.of());
  }

  public MaskSheetSummary(
      String sheetId,
      String sheetName,
      MaskSheetMode mode,
      int rectanglesPlaced,
      int emptyRectangles,
      int rectanglesOffFile,
      int pagesCovered,
      AppliedBy appliedBy,
      Set<MaskSheetMismatch> mismatches) {
    // Minimal form: no cuts, the pressing identity fit and no repeating pattern.
    this(
        sheetId,
        sheetName,
        mode,
        rectanglesPlaced,
        emptyRectangles,
        rectanglesOffFile,
        pagesCovered,
        appliedBy,
        mismatches,
        List.of(),
        MaskSheetFit.pressingIdentity(),
        false);
  }

  /**
   * True when every given pair is still held; an empty argument always gives true.
   */
  public boolean keepsUnticked(Set<RectOnPage> keptFromBox) {
    return untickedWithoutBox.containsAll(keptFromBox);
  }

  public MaskSheetSummary withoutKept(Set<RectOnPage> kept) {
    // Works on a mutable copy because the stored set may be unmodifiable. Removing every pair also
    // clears untickedRecorded through the constructor.
    var left = new HashSet<>(untickedWithoutBox);
    left.removeAll(kept);
    return new MaskSheetSummary(
        sheetId,
        sheetName,
        mode,
        rectanglesPlaced,
        emptyRectangles,
        rectanglesOffFile,
        pagesCovered,
        appliedBy,
        mismatches,
        cuts,
        fit,
        repeatsPagePattern,
        left,
        untickedRecorded);
  }

  public MaskSheetSummary withFit(MaskSheetFit updated) {
    // The unticked set is passed through notHiddenBy again, this time with the new fit.
    return new MaskSheetSummary(
        sheetId,
        sheetName,
        mode,
        rectanglesPlaced,
        emptyRectangles,
        rectanglesOffFile,
        pagesCovered,
        appliedBy,
        mismatches,
        cuts,
        updated,
        repeatsPagePattern,
        untickedWithoutBox,
        untickedRecorded);
  }

  /**
   * Jackson omits this property when the set is empty, and omits untickedRecorded when it is
   * false, matching the annotations on the components.
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  public Set<RectOnPage> untickedWithoutBox() {
    return untickedWithoutBox;
  }

  @JsonInclude(JsonInclude.Include.NON_DEFAULT)
  public boolean untickedRecorded() {
    return untickedRecorded;
  }
}
