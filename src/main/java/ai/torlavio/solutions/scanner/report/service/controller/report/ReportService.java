/*
 * Sends scan reports and hit lists to a remote HTTP service, and stores report details as
 * encrypted files on local disk. Both send methods build a new WebClient, post with a bearer
 * token, turn error statuses into ClientException and block, all inside
 * ExecuteRequest.sendRequest. saveReport and loadReport name files the same way: task id, user id
 * and resource id joined by hyphens. This pairs a key file under REPORT_KEY_PREFIX with a .aes
 * data file under REPORTS_DIR.
 */
package ai.torlavio.solutions.scanner.report.service.controller.report;

import ai.torlavio.solutions.commons.archive.JsonConverter;
import ai.torlavio.solutions.commons.report.ReportItem;
import ai.torlavio.solutions.commons.report.ScanReportCreateForm;
import ai.torlavio.solutions.commons.scanner.ScannerPaths;
import ai.torlavio.solutions.commons.scanner.encryption.CipherFactory;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.scanner.report.service.ExecuteRequest;
import ai.torlavio.solutions.scanner.report.service.controller.report.dto.ReportDetailsDTO;
import ai.torlavio.solutions.scanner.report.service.exceptions.ClientException;
import ai.torlavio.solutions.scanner.report.service.factory.ClientHttpConnectorFactory;
import ai.torlavio.solutions.scanner.report.service.factory.ExchangeStrategiesFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SealedObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class ReportService {

    private static final Logger log = LoggerFactory.getLogger(ReportService.class);

    /**
     * BASE_URL is the name of the environment variable read on each request, not the address
     * itself.
     */
    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER = "Bearer ";
    private static final String BASE_URL = "BASE_URL";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";

    /**
     * One CipherFactory per service, shared by key creation, cipher loading and writing sealed
     * reports.
     */
    private final CipherFactory hashService = new CipherFactory();

    public ResponseEntity<Void> sendReport(Properties config, ScanReportCreateForm report, UUID taskId, String token) {
        // The template fills {taskId}, so a base B gives B/jobs/reports/task/<taskId>; block()
        // makes the call synchronous, and an error status surfaces as a ClientException carrying
        // the same HttpStatus.
        return ExecuteRequest.sendRequest(() -> WebClient.builder()
                .clientConnector(ClientHttpConnectorFactory.create())
                .exchangeStrategies(ExchangeStrategiesFactory.create())
                .build()
                .post()
                .uri(System.getenv(BASE_URL) + "/jobs" + "/reports/" + "task/{taskId}", taskId)
                .header(AUTHORIZATION, BEARER + token)
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(report)
                .retrieve()
                .onStatus(HttpStatusCode::isError, clientResponse ->  Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                ).toBodilessEntity().block());
    }

    public ResponseEntity<Void> sendHits(Properties config, List<ReportItem> hits, ResourceType resourceType, UUID taskId, String token) {
        // Hits become a JSON string once, before the request supplier is built, and are posted as
        // that string with an explicit JSON Content-Type header; the URI becomes
        // B/reports/<taskId>/<resourceType>.
        String report = new JsonConverter().toJson(hits);
        return ExecuteRequest.sendRequest(() ->  WebClient.builder()
                .clientConnector(ClientHttpConnectorFactory.create())
                .exchangeStrategies(ExchangeStrategiesFactory.create())
                .build()
                .post()
                .uri(System.getenv(BASE_URL) + "/reports/" + "{taskId}/{resourceType}",  taskId, resourceType)
                .header(AUTHORIZATION, BEARER + token)
                .header(CONTENT_TYPE, APPLICATION_JSON)
                .bodyValue(report)
                .retrieve()
                .onStatus(HttpStatusCode::isError, clientResponse ->  Mono.error(new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value())))
                ).toBodilessEntity().block());
    }

    public void saveReport(ReportDetailsDTO reportDetailsDTO) {
        try {
            // create the key first when no report file exists under this name
            if (!Files.exists(Paths.get(ScannerPaths.REPORTS_DIR + reportDetailsDTO.getInstructions().getId() + "-" + reportDetailsDTO.getInstructions().getResource().getUserId() + "-" + reportDetailsDTO.getInstructions().getResource().getId()))) {
                hashService.createEncryptCipher(ScannerPaths.REPORT_KEY_PREFIX + reportDetailsDTO.getInstructions().getId() + "-" + reportDetailsDTO.getInstructions().getResource().getUserId() + "-" + reportDetailsDTO.getInstructions().getResource().getId());
            }
            // The cipher is always read back from the key file, whether it was just created or
            // already existed.
            Cipher cipher = hashService.createCipherFromFile(Cipher.ENCRYPT_MODE, ScannerPaths.REPORT_KEY_PREFIX + reportDetailsDTO.getInstructions().getId() + "-" + reportDetailsDTO.getInstructions().getResource().getUserId() + "-" + reportDetailsDTO.getInstructions().getResource().getId());
            // SealedObject serializes and encrypts the whole DTO graph here, so any
            // non-serializable field value fails at this step.
            SealedObject sealedObject = new SealedObject(reportDetailsDTO, cipher);
            hashService.writeEncryptedObject(sealedObject, cipher, ScannerPaths.REPORTS_DIR + reportDetailsDTO.getInstructions().getId() + "-" + reportDetailsDTO.getInstructions().getResource().getUserId() + "-" + reportDetailsDTO.getInstructions().getResource().getId() + ".aes");
        } catch (Exception | OutOfMemoryError e) {
            // Every failure, OutOfMemoryError included, is logged and swallowed, so callers get no
            // signal that nothing was saved.
            log.error("Couldn't save serialized query ", e);
        }
    }

    public Optional<ReportDetailsDTO> loadReport(UUID taskId, String userId, UUID resourceId) {
        try {
            // Names mirror saveReport: taskId t, userId u1 and resourceId r give key
            // REPORT_KEY_PREFIX + "t-u1-r" and data file REPORTS_DIR + "t-u1-r.aes".
            Cipher cipher = hashService.createCipherFromFile(Cipher.DECRYPT_MODE, ScannerPaths.REPORT_KEY_PREFIX + taskId + "-" + userId + "-" + resourceId);
            // The file is read through a CipherInputStream with the decrypt cipher;
            // try-with-resources closes the object stream, then the cipher stream and the file
            // below it.
            try (CipherInputStream cipherInputStream = new CipherInputStream(new BufferedInputStream(new FileInputStream(ScannerPaths.REPORTS_DIR + taskId + "-" + userId + "-" + resourceId + ".aes")), cipher); ObjectInputStream inputStream = new ObjectInputStream(cipherInputStream)) {
                SealedObject sealedObject = (SealedObject) inputStream.readObject();
                // The SealedObject is opened with that same cipher, so a key that does not match
                // the saved report ends in the exception branch below.
                return Optional.ofNullable((ReportDetailsDTO) sealedObject.getObject(cipher));
            }
        } catch (FileNotFoundException e) {
            // A FileNotFoundException anywhere in the try, such as no data file for these ids,
            // counts as absent and is not logged.
            return Optional.empty();
        } catch (Exception | OutOfMemoryError e) {
            log.error("Load report failed", e);
            return Optional.empty();
        }
    }
}
