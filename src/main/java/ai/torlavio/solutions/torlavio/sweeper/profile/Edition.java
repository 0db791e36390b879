package ai.torlavio.solutions.torlavio.sweeper.profile;

/** The editions of Sweeper. */
public enum Edition {
  /**
   * Members are declared as the editions and carry no data of their own.
   */
  STANDARD,

  PRO,

  DEMO,
}
