package ai.torlavio.solutions.torlavio.sweeper.service.anonymization;

/**
 * How a render ended: {@link #WRITTEN} when the masked copy was written,
 * {@link #CANCELLED} when it was not.
 */
public enum RenderOutcome { WRITTEN, CANCELLED }
