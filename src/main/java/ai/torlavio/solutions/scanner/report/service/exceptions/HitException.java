/*
 * Unchecked exception that carries only an HttpStatus, logging it at info level whenever one is
 * constructed.
 */
package ai.torlavio.solutions.scanner.report.service.exceptions;

import java.io.Serial;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

// Custom exception class for handling HTTP status exceptions specific to hit reporting
public class HitException extends RuntimeException {

    private static final Logger log = LoggerFactory.getLogger(HitException.class);

    @Serial
    private static final long serialVersionUID = -7661881974219233311L;
    private final HttpStatus httpStatus;

    public HitException(HttpStatus httpStatus) {
        // No message or cause is passed to super, so getMessage() returns null and handlers must
        // read the status through getHttpStatus().
        log.info(httpStatus.toString());
        this.httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
