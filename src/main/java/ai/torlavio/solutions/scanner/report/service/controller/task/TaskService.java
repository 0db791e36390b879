package ai.torlavio.solutions.scanner.report.service.controller.task;

import ai.torlavio.solutions.commons.task.ScanTaskInstructionsDTO;
import ai.torlavio.solutions.commons.task.TaskCancelForm;
import ai.torlavio.solutions.commons.task.ScanTask;
import ai.torlavio.solutions.commons.task.TaskUpdateProgressForm;
import ai.torlavio.solutions.scanner.report.service.ExecuteRequest;
import ai.torlavio.solutions.scanner.report.service.exceptions.ClientException;
import ai.torlavio.solutions.scanner.report.service.factory.ClientHttpConnectorFactory;
import ai.torlavio.solutions.scanner.report.service.factory.ExchangeStrategiesFactory;

import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

// Provides task management functionalities like fetching active tasks, canceling, starting, and updating task progress
public class TaskService {

    /**
     * Only referenced as a logger field; no method in this class writes to it.
     */
    private static final Logger log = LoggerFactory.getLogger(TaskService.class);
    private static final String ACCEPT = "Accept";
    private static final String APPLICATION_JSON = "application/json";
    private static final String CHARSET = "application/json;charset=UTF-8";
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";
    private static final String CONTENT_TYPE = "Content-type";
    /**
     * Name of the environment variable holding the backend root URL, read on every call; if it is
     * unset, the request URI starts with the text "null".
     */
    private static final String BASE_URL = "BASE_URL";

    /**
     * Retrieves active scan task instructions.
     * Uses WebClient to query the active tasks web service endpoint.
     *
     * @param config Properties containing configuration
     * @param token  Access token for authentication
     * @return ResponseEntity containing the scan task instructions
     */
    public ResponseEntity<ScanTaskInstructionsDTO> getActiveTasks(Properties config, String token) {
        // The request runs inside a supplier so ExecuteRequest decides when, and how often, it is
        // built and sent.
        return ExecuteRequest.sendRequest(
                () -> WebClient.builder()
                        .exchangeStrategies(ExchangeStrategiesFactory.create())
                        .clientConnector(ClientHttpConnectorFactory.create())
                        .build()
                        .get()
                        .uri(System.getenv(BASE_URL) + "/jobs/tasks/instructions")
                        .header(ACCEPT, APPLICATION_JSON)
                        .header(AUTHORIZATION, BEARER + token)
                        .header(CONTENT_TYPE, CHARSET) // Specify charset in media type
                        .retrieve()
                        .onStatus(HttpStatusCode::isError, clientResponse -> {
                            // Any 4xx or 5xx status becomes a ClientException carrying that
                            // status, raised from block() instead of returning an error entity.
                            return Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())));
                        })
                        .toEntity(ScanTaskInstructionsDTO.class)
                        .block()
        );
    }

    /**
     * Cancels a task.
     * Sends a DELETE request with cancellation details to the backend.
     *
     * @param config         Properties containing configuration
     * @param taskId         UUID of the task to cancel
     * @param taskCancelForm TaskCancelForm sent as the request body
     * @param token          Access token for authentication
     * @return ResponseEntity with no content
     */
    public ResponseEntity<Void> cancelTask(Properties config, UUID taskId, TaskCancelForm taskCancelForm, String token) {
        // Only getActiveTasks sets the larger codec buffer; the other calls keep the WebClient
        // default in-memory limit.
        return ExecuteRequest.sendRequest(
                () -> WebClient.builder()
                        .clientConnector(ClientHttpConnectorFactory.create())
                        .build()
                        .method(HttpMethod.DELETE)
                        .uri(System.getenv(BASE_URL) + "/jobs/tasks/" + taskId)
                        .header(AUTHORIZATION, BEARER + token)
                        .header(CONTENT_TYPE, CHARSET)
                        .bodyValue(taskCancelForm)
                        .retrieve()
                        .onStatus(HttpStatusCode::isError, clientResponse ->
                                Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                        )
                        .toBodilessEntity()
                        .block()
        );
    }

    /**
     * Marks a task as started.
     * Sends a POST request to update the task status.
     *
     * @param config Properties containing configuration
     * @param taskId UUID of the task to start
     * @param token  Access token for authentication
     * @return ResponseEntity containing the updated ScanTask
     */
    public ResponseEntity<ScanTask> markTaskAsStarted(Properties config, UUID taskId, String token) {
        // The task id is filled into the URI template here, while cancelTask concatenates it into
        // the path directly.
        return ExecuteRequest.sendRequest(
                () -> WebClient.builder()
                        .clientConnector(ClientHttpConnectorFactory.create())
                        .build()
                        .post()
                        .uri(System.getenv(BASE_URL) + "/jobs/tasks/{taskId}/start", taskId)
                        .header(ACCEPT, APPLICATION_JSON)
                        .header(AUTHORIZATION, BEARER + token)
                        .header(CONTENT_TYPE, CHARSET)
                        .retrieve()
                        .onStatus(org.springframework.http.HttpStatusCode::isError, clientResponse ->
                                Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                        )
                        .toEntity(ScanTask.class)
                        .block()
        );
    }

    /**
     * Updates the progress of a task.
     * Sends a POST request with the progress update details to the backend.
     *
     * @param config                   Properties containing configuration
     * @param taskId                   UUID of the task to update
     * @param taskUpdateProgressForm   TaskUpdateProgressForm containing the latest progress information
     * @param token                    Access token for authentication
     * @return ResponseEntity containing the updated ScanTask
     */
    public ResponseEntity<ScanTask> updateTaskProgress(Properties config, UUID taskId, TaskUpdateProgressForm taskUpdateProgressForm, String token) {
        // Progress updates send the form as a JSON body and expect the updated ScanTask back, so
        // the Accept header is kept.
        return ExecuteRequest.sendRequest(
                () -> WebClient.builder()
                        .clientConnector(ClientHttpConnectorFactory.create())
                        .build()
                        .post()
                        .uri(System.getenv(BASE_URL) + "/jobs/tasks/{taskId}/progress", taskId)
                        .header(ACCEPT, APPLICATION_JSON)
                        .header(AUTHORIZATION, BEARER + token)
                        .header(CONTENT_TYPE, CHARSET)
                        .bodyValue(taskUpdateProgressForm)
                        .retrieve()
                        .onStatus(HttpStatusCode::isError, clientResponse ->
                                Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                        )
                        .toEntity(ScanTask.class)
                        .block()
        );
    }
}
