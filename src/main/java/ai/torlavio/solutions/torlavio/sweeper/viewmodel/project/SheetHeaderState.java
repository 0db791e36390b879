package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

/**
 * The sheet and templates state shown for a project, decided in one place.
 */
public enum SheetHeaderState {

  NO_SHEET_LICENCE,
  AWAITING_AIM,
  TEMPLATES_HELD,
  SHEET,
  TEMPLATES,
  NONE;

  public static SheetHeaderState of(
      boolean hasSheet, boolean sheetLicensed,
      boolean awaitingAimOnce, boolean templatesHeld, boolean templatesEnabled) {
    // Order decides precedence: a missing sheet licence outranks waiting for aim, which outranks
    // held templates; a sheet outranks plain templates.
    if (hasSheet && !sheetLicensed) return NO_SHEET_LICENCE;
    if (awaitingAimOnce) return AWAITING_AIM;
    if (templatesHeld) return TEMPLATES_HELD;
    if (hasSheet) return SHEET;
    // Templates are reported only when no sheet, aim wait or hold applies.
    return templatesEnabled ? TEMPLATES : NONE;
  }

  /** Only the waiting-for-aim state is clickable. */
  public boolean clickable() {
    return this == AWAITING_AIM;
  }

  /** True for the states shown as a warning. */
  public boolean warns() {
    return this == NO_SHEET_LICENCE || this == TEMPLATES_HELD;
  }

  /** Every state but plain templates and none wears an icon. */
  public boolean wearsIcon() {
    return this != TEMPLATES && this != NONE;
  }
}
