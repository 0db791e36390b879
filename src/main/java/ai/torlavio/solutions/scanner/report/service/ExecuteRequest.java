/*
 * Runs a blocking HTTP call handed in as a Callable and turns any Exception thrown while it runs
 * into an empty ResponseEntity, so callers get a status code instead of an exception.
 */
package ai.torlavio.solutions.scanner.report.service;

import ai.torlavio.solutions.scanner.report.service.exceptions.ClientException;
import ai.torlavio.solutions.scanner.report.service.exceptions.ConnectionException;
import ai.torlavio.solutions.scanner.report.service.exceptions.HitException;
import ai.torlavio.solutions.scanner.report.service.exceptions.ReportException;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public final class ExecuteRequest {

    private static final Logger log = LoggerFactory.getLogger(ExecuteRequest.class);

    /**
     * Throws so that even reflective instantiation fails, since every member is static.
     */
    private ExecuteRequest() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Each known exception type carries its own HTTP status, which becomes the status of a
     * bodiless response. For example, a ClientException holding 404 yields a 404 with a null body.
     */
    public static <T> ResponseEntity<T> sendRequest(Callable<ResponseEntity<T>> runnable) throws ConnectionException {
        try {
            return runnable.call();
        } catch (ClientException e) {
            log.error("ClientException", e);
            return ResponseEntity.status(e.getHttpStatus()).build();
        } catch (ReportException e) {
            log.error("ReportException", e);
            return ResponseEntity.status(e.getHttpStatus()).build();
        } catch (HitException e) {
            log.error("HitException", e);
            return ResponseEntity.status(e.getHttpStatus()).build();
        } catch (Exception e) {
            // Anything not caught above becomes a 500 with no body.
            log.error("Not connected, Exception", e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}
