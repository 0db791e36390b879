package ai.torlavio.solutions.torlavio.sweeper.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

/** Application and scanner-engine versions read from {@code version.properties}. */
@Slf4j
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class AppVersion {

  /** Label used when the application version cannot be read. */
  private static final String fallbackVersion = "dev";

  /** Properties loaded once. */
  private static final Properties versionProperties = loadVersionProperties();

  /** The application version, when it could be read. Resolved once. */
  private static final Optional<String> appVersion = readVersion("app.version");

  /** The scanner-engine version, when it could be read. Resolved once. */
  private static final Optional<String> engineVersion = readVersion("engine.version");

  /**
   * The application version for labels that must always be drawn.
   *
   * @return the application version, or {@value #fallbackVersion} when it could not be read
   */
  public static String appVersionOrDefault() {
    return appVersion.orElse(fallbackVersion);
  }

  /**
   * The application version, empty when it could not be read.
   *
   * @return the version, empty when {@code version.properties} is missing or unfiltered
   */
  public static Optional<String> getAppVersion() {
    return appVersion;
  }

  /**
   * The scanner-engine version, empty when it could not be read.
   *
   * @return the version, empty when {@code version.properties} is missing or unfiltered
   */
  public static Optional<String> getEngineVersion() {
    return engineVersion;
  }

  private static Optional<String> readVersion(final String key) {
    final String raw = versionProperties.getProperty(key);
    // A blank value or one still holding the build's placeholder counts as unreadable.
    if (raw == null || raw.isBlank() || raw.startsWith("${")) {
      // A value starting with "${" is an unfiltered placeholder; the raw value is logged so a
      // missing resource and a missing key can be told apart.
      log.warn("version.properties gives no {} (read: {}); this run reports it as unknown.", key, raw);
      return Optional.empty();
    }
    return Optional.of(raw);
  }

  private static Properties loadVersionProperties() {
    final Properties properties = new Properties();
    // Looked up from the classpath root because of the leading slash.
    try (final InputStream input = AppVersion.class.getResourceAsStream("/version.properties")) {
      // A missing resource leaves the properties empty, so every key later reads as unknown
      // instead of failing class loading.
      if (input != null) {
        properties.load(input);
      } else {
        log.warn("version.properties is not on the classpath; this run reports unknown versions.");
      }
    } catch (final IOException exc) {
      // A read failure is logged, never thrown, so the class still loads and reports unknown
      // versions.
      log.warn("Could not read version.properties; this run reports unknown versions.", exc);
    }
    return properties;
  }
}
