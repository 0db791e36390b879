/*
 * Immutable triple of a text, a local date-time and a protocol string.
 */
package ai.torlavio.solutions.torlavio.sweeper.viewmodel.project;

import java.time.LocalDateTime;

public record ProjectEntry(String text, LocalDateTime date, String protocol) {}
