package ai.torlavio.solutions.torlavio.sweeper.util;

import java.util.Locale;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/** Formats byte counts for display. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ByteSizes {

  /**
   * Renders a byte count in bytes, or in KB or MB with one decimal place.
   *
   * @param bytes byte count
   * @return e.g. {@code "12.4 MB"}, {@code "480.0 KB"}, {@code "640 B"}
   */
  public static String format(final long bytes) {
    // Units are powers of 1024: 1536 bytes give "1.5 KB", and 1023 stay "1023 B".
    if (bytes < 1024) {
      return bytes + " B";
    }
    if (bytes < 1024 * 1024) {
      // Locale.ROOT always prints a dot as decimal separator, whatever the user's locale.
      return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
    }
    return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
  }
}
