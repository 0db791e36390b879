/*
 * Calls the remote account endpoints for profile lookup and password recovery, each as a
 * synchronous request. Every method builds a fresh WebClient with the connector from
 * ClientHttpConnectorFactory, prefixes the path with the value of the BASE_URL environment
 * variable, and blocks for the result. Error statuses are raised as a ClientException carrying the
 * same status, which ExecuteRequest.sendRequest logs and turns into a bodiless response with that
 * status. Only getProfile sends a bearer token; the three password calls go out without an
 * Authorization header.
 */
package ai.torlavio.solutions.scanner.report.service.controller.account;

import ai.torlavio.solutions.commons.account.UserHolder;
import ai.torlavio.solutions.commons.scanner.credentials.Token;
import ai.torlavio.solutions.scanner.report.service.ExecuteRequest;
import ai.torlavio.solutions.scanner.report.service.exceptions.ClientException;
import ai.torlavio.solutions.scanner.report.service.factory.ClientHttpConnectorFactory;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class AccountService {

    private static final Logger log = LoggerFactory.getLogger(AccountService.class);

    private static final String ACCEPT = "Accept";
    private static final String APPLICATION_JSON = "application/json";
    private static final String CONTENT_TYPE = "Content-type";
    /**
     * Despite the name, this is the full Content-type value: a JSON media type with a UTF-8
     * charset.
     */
    private static final String CHARSET = "application/json;charset=UTF-8";
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";
    private static final String EMAIL = "email";
    /**
     * Name of the environment variable that holds the service root, not the URL itself; it is
     * looked up on each request.
     */
    private static final String BASE_URL = "BASE_URL";

    /**
     * Returns the profile as a UserHolder on success. A 401 from upstream comes back as a 401 with
     * a null body rather than as an exception.
     */
    public ResponseEntity<UserHolder> getProfile(Properties properties, String jwtToken) {

        // onStatus turns any 4xx or 5xx into a ClientException whose status is rebuilt from the
        // numeric code with HttpStatus.valueOf. block() then surfaces it inside the callable,
        // where sendRequest catches it.
        return ExecuteRequest.sendRequest(() ->
                WebClient.builder()
                        .clientConnector(ClientHttpConnectorFactory.create())
                        .build()
                        .get()
                        .uri(System.getenv(BASE_URL) + "/organization/account")
                        .header(ACCEPT, APPLICATION_JSON)
                        .header(AUTHORIZATION, BEARER + jwtToken)
                        .header(CONTENT_TYPE, CHARSET)
                        .retrieve()
                        .onStatus(HttpStatusCode::isError, clientResponse ->
                                Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                        )
                        .toEntity(UserHolder.class).block()
        );
    }

    /**
     * The code fills the {code} path variable. toBodilessEntity drops any response body, so
     * callers read only the status, such as 200 or the upstream error status.
     */
    public ResponseEntity<Void> verifyRecoveryCode(Properties properties, String code) {

        return ExecuteRequest.sendRequest(() ->
                WebClient.builder()
                        .clientConnector(ClientHttpConnectorFactory.create())
                        .build()
                        .get()
                        .uri(System.getenv(BASE_URL) + "/organization/account/password/{code}", code)
                        .header(ACCEPT, APPLICATION_JSON)
                        .header(CONTENT_TYPE, CHARSET)
                        .retrieve()
                        .onStatus(HttpStatusCode::isError, clientResponse ->
                                Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                        )
                        .toBodilessEntity().block()
        );
    }

    /**
     * Uses the same path as verifyRecoveryCode but with PUT, and sends the Token form serialized
     * as the JSON request body.
     */
    public ResponseEntity<Void> updatePasswordWithCode(Properties properties, String code, Token passwordUpdateForm) {

        return ExecuteRequest.sendRequest(() ->
              WebClient.builder()
                      .clientConnector(ClientHttpConnectorFactory.create())
                      .build()
                      .put()
                      .uri(System.getenv(BASE_URL) + "/organization/account/password/{code}", code)
                      .header(ACCEPT, APPLICATION_JSON)
                      .header(CONTENT_TYPE, CHARSET)
                      .body(BodyInserters.fromValue(passwordUpdateForm))
                      .retrieve()
                      .onStatus(HttpStatusCode::isError, clientResponse ->
                               Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                      )
                      .toBodilessEntity().block()
        );
    }

    /**
     * Issues a DELETE whose only input is the email query parameter. No body is sent and the
     * response body is discarded.
     */
    public ResponseEntity<Void> resetPassword(Properties properties, String email) {

        return ExecuteRequest.sendRequest(() ->
                WebClient.builder()
                        .clientConnector(ClientHttpConnectorFactory.create())
                        .build()
                        .delete()
                        .uri(System.getenv(BASE_URL) + "/organization/account/password", uri -> uri.queryParam(EMAIL, email).build())
                        .header(ACCEPT, APPLICATION_JSON)
                        .header(CONTENT_TYPE, CHARSET)
                        .retrieve()
                        .onStatus(HttpStatusCode::isError, clientResponse ->
                                Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                        )
                        .toBodilessEntity().block()
        );
    }
}
