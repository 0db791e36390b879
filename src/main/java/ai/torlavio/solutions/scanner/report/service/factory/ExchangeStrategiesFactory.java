package ai.torlavio.solutions.scanner.report.service.factory;

import org.springframework.web.reactive.function.client.ExchangeStrategies;

// Factory class for creating strategies for exchanging data with increased buffer size
public final class ExchangeStrategiesFactory {

    /**
     * Each call builds a new strategies instance with a raised codec buffer limit.
     */
    public static ExchangeStrategies create() {

        // 20623360 = 19.67 * 1024 * 1024 bytes; larger response bodies fail decoding with a buffer
        // limit error.
        int size = 20623360; // in-memory buffer size in bytes (about 19.7 MB)

        return ExchangeStrategies.builder()
                .codecs(codecs -> codecs.defaultCodecs().maxInMemorySize(size))
                .build();
    }

    /**
     * Throws even when called reflectively, so no instance can exist.
     */
    private ExchangeStrategiesFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
