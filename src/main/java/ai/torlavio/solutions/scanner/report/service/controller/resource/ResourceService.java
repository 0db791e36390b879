/*
 * Calls the remote resources endpoint under the BASE_URL environment variable with a bearer token:
 * createResource posts a form, and getRequestedActions lists resources for one user. Each call
 * builds a new WebClient, sends JSON Accept and Content-type headers, maps error statuses to
 * ClientException with that HttpStatus, and blocks for a typed ResponseEntity inside
 * ExecuteRequest.sendRequest.
 */
package ai.torlavio.solutions.scanner.report.service.controller.resource;

import ai.torlavio.solutions.commons.scanner.resource.dto.ResourceCreateForm;
import ai.torlavio.solutions.commons.scanner.resource.dto2.ResourceContentDTO;
import ai.torlavio.solutions.commons.scanner.resource.dto2.ResourceDTOList;
import ai.torlavio.solutions.scanner.report.service.ExecuteRequest;
import ai.torlavio.solutions.scanner.report.service.exceptions.ClientException;
import ai.torlavio.solutions.scanner.report.service.factory.ClientHttpConnectorFactory;
import ai.torlavio.solutions.scanner.report.service.factory.ExchangeStrategiesFactory;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class ResourceService {

    private static final Logger log = LoggerFactory.getLogger(ResourceService.class);
    private static final String ACCEPT = "Accept";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Full media type with charset, used as the Content-type header value rather than as a charset
     * name.
     */
    private static final String CHARSET = APPLICATION_JSON + ";charset=UTF-8";
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";
    /**
     * HTTP header names are case-insensitive, so this spelling is the same header as Content-Type.
     */
    private static final String CONTENT_TYPE = "Content-type";
    private static final String BASE_URL = "BASE_URL";

    public ResponseEntity<ResourceContentDTO> createResource(Properties config, ResourceCreateForm resourceCreateForm, String token) {
        // Unlike getRequestedActions, this client keeps WebClient's default exchange strategies;
        // the form is encoded as the JSON request body and the response body is decoded into
        // ResourceContentDTO.
        return ExecuteRequest.sendRequest(() -> WebClient.builder()
                .clientConnector(ClientHttpConnectorFactory.create())
                .build()
                .post()
                .uri(System.getenv(BASE_URL) + "/jobs/" + "resources")
                .header(ACCEPT, APPLICATION_JSON)
                .header(AUTHORIZATION, BEARER + token)
                .header(CONTENT_TYPE, CHARSET)
                .body(BodyInserters.fromValue(resourceCreateForm))
                .retrieve()
                .onStatus(HttpStatusCode::isError, clientResponse -> Mono
                        .error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                ).toEntity(ResourceContentDTO.class).block());
    }

    public ResponseEntity<ResourceDTOList> getRequestedActions(Properties config, String userId, String token) {
        // The UriBuilder function starts from B/jobs/resources and adds userId as a query
        // parameter, so userId u1 yields B/jobs/resources?userId=u1; the response body is decoded
        // into ResourceDTOList.
        return ExecuteRequest.sendRequest(() -> WebClient.builder()
                .exchangeStrategies(ExchangeStrategiesFactory.create())
                .clientConnector(ClientHttpConnectorFactory.create())
                .build()
                .get()
                .uri(System.getenv(BASE_URL) + "/jobs/" + "resources",
                        uri -> uri.queryParam("userId", userId)
                                .build())
                .header(ACCEPT, APPLICATION_JSON)
                .header(AUTHORIZATION, BEARER + token)
                .header(CONTENT_TYPE, CHARSET)
                .retrieve()
                .onStatus(HttpStatusCode::isError, clientResponse ->  Mono
                        .error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                ).toEntity(ResourceDTOList.class).block());
    }
}
