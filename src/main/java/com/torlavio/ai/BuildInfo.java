package com.torlavio.ai;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads the build-time versions of torlavio-bn, bn-engine and torlavio-commons, plus the JDK
 * the binary was built for, from the properties resource
 * ({@code /torlavio-bn-build.properties}). Models written by this library carry a provenance
 * header built from this info ({@link ModelProvenance}).
 *
 * <p>A missing resource, a missing key, a blank value or an unfiltered {@code ${...}}
 * placeholder yields {@link #UNKNOWN_VALUE}.
 */
@Slf4j
public final class BuildInfo {

    public static final String UNKNOWN_VALUE = "unknown";

    private static final String BUILD_INFO_RESOURCE = "/torlavio-bn-build.properties";

    /**
     * Loaded once at class initialisation; a read failure leaves an empty set, so every getter
     * returns UNKNOWN_VALUE instead of throwing.
     */
    private static final Properties properties = loadProperties();

    private BuildInfo() {
    }

    private static Properties loadProperties() {
        Properties props = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream(BUILD_INFO_RESOURCE)) {
            if (in == null) {
                log.warn("Build info resource {} is absent; model provenance will be incomplete",
                        BUILD_INFO_RESOURCE);
            } else {
                props.load(in);
            }
        } catch (IOException e) {
            log.warn("Failed to read build info from {}: {}", BUILD_INFO_RESOURCE, e.getMessage());
        }
        return props;
    }

    private static String readProperty(String key) {
        String value = properties.getProperty(key);
        // A value starting with "${" is a placeholder that build filtering did not replace, so it
        // is reported as unknown rather than passed on.
        return value == null || value.isBlank() || value.startsWith("${")
                ? UNKNOWN_VALUE
                : value;
    }

    public static String getTorlavioVersion() {
        return readProperty("torlavio-bn.version");
    }

    public static String getEngineVersion() {
        return readProperty("bn-engine.version");
    }

    public static String getCommonsVersion() {
        return readProperty("torlavio-commons.version");
    }

    public static String getBuildJdk() {
        return readProperty("build.jdk");
    }

    public static String getJavaVersion() {
        // This is the JRE running now, which may differ from the JDK recorded at build time.
        return System.getProperty("java.version", UNKNOWN_VALUE);
    }

    /** One-line summary of the component versions, the build JDK and the running JRE. */
    public static String describe() {
        return "torlavio-bn " + getTorlavioVersion()
                + ", bn-engine " + getEngineVersion()
                + ", torlavio-commons " + getCommonsVersion()
                + ", built for JDK " + getBuildJdk()
                + ", written on JRE " + getJavaVersion();
    }
}
