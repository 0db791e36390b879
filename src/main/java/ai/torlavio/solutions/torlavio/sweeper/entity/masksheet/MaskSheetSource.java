/*
 * Marks whether a mask sheet was delivered or made by the user; MaskSheet treats null as USER.
 */
package ai.torlavio.solutions.torlavio.sweeper.entity.masksheet;

public enum MaskSheetSource {
  DELIVERED,
  USER
}
