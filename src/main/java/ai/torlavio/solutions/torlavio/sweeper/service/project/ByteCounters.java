package ai.torlavio.solutions.torlavio.sweeper.service.project;

/**
 * Byte counts of a copy run: read, written, skipped and total.
 */
public record ByteCounters(long read, long written, long skipped, long total) {
}
