/*
 * Builds EmailScanSettings from a classpath properties resource or from constants. Every value,
 * including the numeric fetch size and the flags, stays a String for the builder. create() and
 * create(String) route to defaults() and fromFile.
 */
package ai.torlavio.solutions.commons.scanner.settings.app.defaults;

import ai.torlavio.solutions.commons.scanner.settings.SettingsFactory;
import ai.torlavio.solutions.commons.scanner.settings.app.EmailScanSettings;

import com.torlavio.cerber.scanner.exptions.ConfigurationFileProblemException;

import java.io.IOException;
import java.util.Properties;

public class DefaultEmailScanSettingsFactory implements SettingsFactory {

    /**
     * Kept as text because both fromFile and defaults pass them to the builder without parsing.
     */
    private static final String DEFAULT_FETCH_SIZE = "1048576";
    private static final String DEFAULT_PARTIAL_FETCH = "false";
    private static final String DEFAULT_START_TLS = "true";
    private static final String DEFAULT_STORETYPE = "imaps";

    /**
     * Keys here are snake_case, such as fetch_size, unlike the camelCase keys of the app settings.
     * A missing key takes its constant, and a missing resource raises NullPointerException from
     * Properties.load rather than the wrapped exception.
     */
    public EmailScanSettings fromFile(String fileName) {
        Properties properties = new Properties();
        try {
            properties.load(this.getClass().getClassLoader().getResourceAsStream(fileName));
            String fetchSize = properties.getProperty("fetch_size", DEFAULT_FETCH_SIZE);
            String partialFetch = properties.getProperty("partial_fetch", DEFAULT_PARTIAL_FETCH);
            String startTls = properties.getProperty("start_tls", DEFAULT_START_TLS);
            String storeType = properties.getProperty("store_type", DEFAULT_STORETYPE);
            return EmailScanSettings.builder()
                    .withFetchSize(fetchSize)
                    .withPartialFetch(partialFetch)
                    .withStartTLS(startTls)
                    .withStoretype(storeType)
                    .build();

        } catch (IOException e) {
            throw new ConfigurationFileProblemException("Something went wrong with read file configuration ", e);
        }
    }

    public EmailScanSettings defaults() {
        return EmailScanSettings.builder()
                .withFetchSize(DEFAULT_FETCH_SIZE)
                .withPartialFetch(DEFAULT_PARTIAL_FETCH)
                .withStartTLS(DEFAULT_START_TLS)
                .withStoretype(DEFAULT_STORETYPE)
                .build();
    }

    /**
     * Returns the settings as Object; callers going through SettingsFactory cast it to
     * EmailScanSettings.
     */
    @Override
    public Object create() {
        return defaults();
    }

    @Override
    public Object create(String fileName) {
        return fromFile(fileName);
    }
}
