/*
 * Works out the per-user Sweeper data folder. fromEnvironment feeds the LOCALAPPDATA variable and
 * the user.home property into fromLocations. fromLocations appends the same vendor and Sweeper
 * folders to whichever base it picks.
 */
package ai.torlavio.solutions.torlavio.sweeper.profile;

import java.nio.file.Path;

import lombok.extern.slf4j.Slf4j;

/**
 * The per-user data directory for the Sweeper, under {@code %LOCALAPPDATA%}.
 */
@Slf4j
public record DataDirectory(Path path) {

  static final String localAppDataVar = "LOCALAPPDATA";
  private static final String appFolder = "Acme Software";
  private static final String sweeperFolder = "Sweeper";

  public static DataDirectory fromEnvironment() {
    return fromLocations(System.getenv(localAppDataVar), System.getProperty("user.home"));
  }

  /**
   * A null or blank LOCALAPPDATA drops to userHome\AppData\Local, so both branches end in the same
   * two trailing folders.
   */
  static DataDirectory fromLocations(String localAppData, String userHome) {
    if (localAppData == null || localAppData.isBlank()) {
      log.warn("{} is not set \u2014 falling back to the profile's AppData\\Local.", localAppDataVar);
      return new DataDirectory(Path.of(userHome, "AppData", "Local", appFolder, sweeperFolder));
    }
    return new DataDirectory(Path.of(localAppData, appFolder, sweeperFolder));
  }
}
