/*
 * Kinds of disagreement between a sheet and a page, either shape or size, each with a Polish
 * display label.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

import java.util.Set;
import java.util.stream.Collectors;

public enum MaskSheetMismatch {
  PAGE_SHAPE("Inny kształt strony"),
  PAGE_SIZE("Inny rozmiar strony");

  private final String displayName;

  MaskSheetMismatch(String displayName) {
    this.displayName = displayName;
  }

  public String displayName() {
    return displayName;
  }

  /**
   * Sorts the constant names alphabetically before joining them with commas, so a set of PAGE_SIZE
   * and PAGE_SHAPE always gives PAGE_SHAPE,PAGE_SIZE whatever the set order.
   */
  public static String names(Set<MaskSheetMismatch> mismatches) {
    return mismatches.stream().map(Enum::name).sorted().collect(Collectors.joining(","));
  }
}
