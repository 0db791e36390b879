package ai.torlavio.solutions.torlavio.sweeper.service.docview;

/**
 * A key that identifies an entry.
 */
public record Tick(long value) {
}
