/*
 * Reads the actions requested for a set of resources, records whether an action was executed, and
 * updates an action's owner note, all through blocking WebClient calls to paths under
 * /jobs/actions. Each call builds a new client with the exchange strategies and connector from the
 * factories, adds a bearer token, and runs inside ExecuteRequest.sendRequest. An upstream error
 * status becomes a ClientException and then a bodiless response with that status. Failures raised
 * while the request is being built, such as a null list being dereferenced, become 500.
 */
package ai.torlavio.solutions.scanner.report.service.controller.action;

import ai.torlavio.solutions.commons.action.ActionDTO;
import ai.torlavio.solutions.commons.action.Action;
import ai.torlavio.solutions.commons.action.NoteUpdateDto;
import ai.torlavio.solutions.scanner.report.service.ExecuteRequest;
import ai.torlavio.solutions.scanner.report.service.exceptions.ClientException;
import ai.torlavio.solutions.scanner.report.service.factory.ClientHttpConnectorFactory;
import ai.torlavio.solutions.scanner.report.service.factory.ExchangeStrategiesFactory;

import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class ActionService {

    private static final Logger log = LoggerFactory.getLogger(ActionService.class);

    private static final String ACCEPT = "Accept";
    private static final String APPLICATION_JSON = "application/json";
    private static final String CONTENT_TYPE = "Content-type";
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";
    /**
     * Content-type value sent by the GET and POST calls; updateOwnerNote sends plain
     * application/json instead.
     */
    private static final String CHARSET = "application/json;charset=UTF-8";
    /**
     * Query parameter name, repeated once for each requested resource id.
     */
    private static final String RESOURCE_ID = "resource";
    private static final String BASE_URL = "BASE_URL";

    /**
     * toArray spreads the list into the varargs of queryParam, so two ids produce
     * resource=<first>&resource=<second>. A null list throws inside the callable and ends as a
     * 500.
     */
    public ResponseEntity<ActionDTO> getRequestedActions(Properties properties, List<UUID> resourceIds, String jwtToken) {

        return ExecuteRequest.sendRequest(() ->
                WebClient.builder()
                        .exchangeStrategies(ExchangeStrategiesFactory.create())
                        .clientConnector(ClientHttpConnectorFactory.create())
                        .build()
                        .get()
                        .uri(System.getenv(BASE_URL) + "/jobs/actions", uri -> uri.queryParam(RESOURCE_ID, resourceIds.toArray()).build())
                        .header(ACCEPT, APPLICATION_JSON)
                        .header(AUTHORIZATION, BEARER + jwtToken)
                        .header(CONTENT_TYPE, CHARSET)
                        .retrieve()
                        .onStatus(HttpStatusCode::isError, clientResponse ->
                                Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                        )
                        .toEntity(ActionDTO.class).block()
        );
    }

    /**
     * actionId and executed fill the two template placeholders in order, giving for example
     * /jobs/actions/<id>?executed=true. It posts no body and returns only the status.
     */
    public ResponseEntity<Void> resolveAction(Properties properties, UUID actionId, boolean executed, String jwtToken) {

        return ExecuteRequest.sendRequest(() ->
                WebClient.builder()
                        .exchangeStrategies(ExchangeStrategiesFactory.create())
                        .clientConnector(ClientHttpConnectorFactory.create())
                        .build()
                        .post()
                        .uri(System.getenv(BASE_URL) + "/jobs/actions/{actionId}?executed={executed}", actionId, executed)
                        .header(ACCEPT, APPLICATION_JSON)
                        .header(AUTHORIZATION, BEARER + jwtToken)
                        .header(CONTENT_TYPE, CHARSET)
                        .retrieve()
                        .onStatus(HttpStatusCode::isError, clientResponse -> Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value()))))
                        .toBodilessEntity().block()
        );
    }

    /**
     * Sends the note wrapped in a NoteUpdateDto as the JSON body and returns the updated Action.
     * Unlike the other calls, it sets no Accept header.
     */
    public ResponseEntity<Action> updateOwnerNote(UUID actionId, String ownerNote, String jwtToken) {
        // The fully qualified ClientException is the same class as the import, so errors are
        // mapped as in the other calls. On success the Action is parsed from the response body.
        return ExecuteRequest.sendRequest(() ->
                WebClient.builder()
                .clientConnector(ClientHttpConnectorFactory.create())
                .exchangeStrategies(ExchangeStrategiesFactory.create())
                .build()
                .put()
                .uri(System.getenv(BASE_URL) + "/jobs/actions/{actionId}/owner-note", actionId)
                .header(AUTHORIZATION, BEARER + jwtToken)
                .header(CONTENT_TYPE, APPLICATION_JSON)
                .bodyValue(new NoteUpdateDto(ownerNote))
                .retrieve()
                .onStatus(HttpStatusCode::isError, clientResponse ->
                        Mono.error(new ai.torlavio.solutions.scanner.report.service.exceptions.ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                )
                .toEntity(Action.class).block()
        );
    }
}
