package ai.torlavio.solutions.scanner.report.service.factory;

import org.springframework.http.client.reactive.ClientHttpConnector;
import org.springframework.http.client.reactive.JdkClientHttpConnector;

// Factory class for creating the HTTP connector the report service clients send their requests through
public final class ClientHttpConnectorFactory {

    /**
     * Each call builds a new connector on the JDK's own HTTP client, so no extra HTTP library is needed.
     */
    public static ClientHttpConnector create() {
        return new JdkClientHttpConnector();
    }

    private ClientHttpConnectorFactory() {
        // The constructor throws as well as being private, so even a reflective attempt to create
        // an instance fails.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
