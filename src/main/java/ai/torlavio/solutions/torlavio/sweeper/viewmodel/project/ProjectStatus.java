package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

/** The status shown on a project card. */
public enum ProjectStatus {

  /**
   * Constants carry no data or logic here; the card decides which applies.
   */
  PROCESSING,
  WAITING,
  QUEUED,
  AWAITING_AIM,
  AWAITING_SETUP,
  BLOCKED,
  SAVED_BY_NEWER_VERSION,
  ERROR,
  DONE,
  IDLE
}
