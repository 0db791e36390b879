package ai.torlavio.solutions.torlavio.sweeper.profile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;

import lombok.extern.slf4j.Slf4j;

/**
 * Finds the application's own files by looking where the app was installed from, with the working
 * directory as the fallback.
 */
@Slf4j
public record InstallLocation(Path root) {

  public static InstallLocation locate() {
    return of(installLocation(), workingDirectory());
  }

  /**
   * Resolves {@code name} against the install directory, then against the working directory; when
   * neither holds the file, the path in the install directory is returned.
   */
  public Path resolve(String name) {
    Path inRoot = root.resolve(name);
    if (Files.exists(inRoot)) {
      return inRoot;
    }
    // The working directory is read again on every call, so a later change of directory changes
    // the result.
    Path inWorkingDirectory = workingDirectory().resolve(name);
    if (Files.exists(inWorkingDirectory)) {
      return inWorkingDirectory;
    }
    // The returned path may not exist, so callers must still check for the file.
    return inRoot;
  }

  /**
   * The directory of {@code location} when it is a file (the jar), else the working directory, as
   * when the classes run from a build output tree.
   */
  static InstallLocation of(Path location, Path workingDirectory) {
    // A directory location, as for a build output tree, falls back to the working directory.
    if (location == null || !Files.isRegularFile(location)) {
      return new InstallLocation(workingDirectory);
    }
    Path directory = location.getParent();
    return new InstallLocation(directory == null ? workingDirectory : directory);
  }

  private static Path installLocation() {
    try {
      CodeSource source = InstallLocation.class.getProtectionDomain().getCodeSource();
      return source == null || source.getLocation() == null
          ? null
          : Path.of(source.getLocation().toURI());
    } catch (Exception problem) {
      log.warn("Could not tell where the application is installed; using the working directory instead.", problem);
      return null;
    }
  }

  private static Path workingDirectory() {
    return Path.of("").toAbsolutePath();
  }
}
