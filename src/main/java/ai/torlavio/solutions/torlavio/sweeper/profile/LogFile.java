package ai.torlavio.solutions.torlavio.sweeper.profile;

import java.nio.file.Path;

/**
 * The location of the log file, under the user's {@code AppData\Local}.
 */
public final class LogFile {

  private LogFile() {
  }

  public static Path logFile() {
    // Built from user.home alone, so it ignores LOCALAPPDATA, unlike DataDirectory.
    return Path.of(System.getProperty("user.home"), "AppData", "Local", "Acme Software", "Sweeper", "logs",
        "sweeper.log");
  }
}
