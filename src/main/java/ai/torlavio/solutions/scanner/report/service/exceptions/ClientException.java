/*
 * Unchecked exception holding the HTTP status of a failed reply; TaskService's onStatus handlers
 * build it from any 4xx or 5xx response code.
 */
package ai.torlavio.solutions.scanner.report.service.exceptions;

import java.io.Serial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

// Custom exception to handle client errors with specific HTTP status codes
public class ClientException extends RuntimeException {

    private static final Logger log = LoggerFactory.getLogger(ClientException.class);

    @Serial
    private static final long serialVersionUID = -7661881974219233311L;
    private final HttpStatus httpStatus;

    public ClientException(HttpStatus httpStatus) {
        // Only the status is kept; getMessage() stays null because no message reaches super.
        log.info(httpStatus.toString());
        this.httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
