/*
 * Reads the organization dictionary from the remote /jobs/dictionary endpoint, either one page at
 * a time or with all pages gathered into one list. fetchAllDictionaryEntries walks page indexes
 * from zero through retryableFetchPage, which calls fetchPageEntries, which calls readEntries with
 * the fixed PAGE_SIZE. Paging stops at the first empty or short page, and a run that reaches
 * MAX_PAGES full pages ends in PaginationOverflowException. Failures caught as ClientException or
 * ConnectionException are retried with doubling delays before RetryFailedException is thrown.
 */
package ai.torlavio.solutions.scanner.report.service.controller.organization;

import ai.torlavio.solutions.commons.organization.DictionaryEntry;
import ai.torlavio.solutions.scanner.report.service.ExecuteRequest;
import ai.torlavio.solutions.scanner.report.service.exceptions.ClientException;
import ai.torlavio.solutions.scanner.report.service.exceptions.ConnectionException;
import ai.torlavio.solutions.scanner.report.service.exceptions.PaginationOverflowException;
import ai.torlavio.solutions.scanner.report.service.exceptions.RetryFailedException;
import ai.torlavio.solutions.scanner.report.service.factory.ClientHttpConnectorFactory;
import ai.torlavio.solutions.scanner.report.service.factory.ExchangeStrategiesFactory;
import ai.fenvavio.api.commons.response.PageResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

public class OrganizationDictionaryService {

    private static final Logger log = LoggerFactory.getLogger(OrganizationDictionaryService.class);

    private static final String HEADER_ACCEPT = "Accept";
    private static final String HEADER_AUTH = "Authorization";
    private static final String HEADER_CONTENT_TYPE = "Content-type";

    private static final String APPLICATION_JSON = "application/json";
    private static final String CHARSET_JSON = "application/json;charset=UTF-8";
    private static final String BEARER_PREFIX = "Bearer ";
    private static final String BASE_URL = "BASE_URL";

    // Pagination
    private static final int PAGE_SIZE = 1_000;
    /**
     * With PAGE_SIZE at 1,000, this caps a full read at ten million entries.
     */
    private static final int MAX_PAGES = 10_000;

    // Retry
    private static final int MAX_RETRIES = 3;
    /**
     * First backoff delay. It doubles after each failed attempt, so the waits across MAX_RETRIES
     * attempts are 500 ms and then 1,000 ms.
     */
    private static final long INITIAL_RETRY_DELAY_MS = 500;

    /**
     * Reads one page of dictionary entries; optional parameters are sent only when present.
     */
    public ResponseEntity<PageResponse<DictionaryEntry>> readEntries(
            Properties properties,
            String jwtToken,
            Integer page,
            Integer size,
            String sort
    ) {

        return ExecuteRequest.sendRequest(() ->
                WebClient.builder()
                        .exchangeStrategies(ExchangeStrategiesFactory.create())
                        .clientConnector(ClientHttpConnectorFactory.create())
                        .build()
                        .get()
                        .uri(System.getenv(BASE_URL) + "/jobs/dictionary", uriBuilder -> {
                            // Each parameter is added only when supplied, so page 2, size 1000 and
                            // a null sort give ?page=2&size=1000. A blank sort is treated as
                            // absent.
                            if (page != null) uriBuilder = uriBuilder.queryParam("page", page);
                            if (size != null) uriBuilder = uriBuilder.queryParam("size", size);
                            if (sort != null && !sort.isBlank())
                                uriBuilder = uriBuilder.queryParam("sort", sort);
                            return uriBuilder.build();
                        })
                        .header(HEADER_ACCEPT, APPLICATION_JSON)
                        .header(HEADER_AUTH, BEARER_PREFIX + jwtToken)
                        .header(HEADER_CONTENT_TYPE, CHARSET_JSON)
                        .retrieve()
                        .onStatus(HttpStatusCode::isError,
                                clientResponse -> Mono.error(
                                        new ClientException(HttpStatus.valueOf(clientResponse.statusCode().value()))
                                ))
                        .toEntity(new ParameterizedTypeReference<PageResponse<DictionaryEntry>>() {})
                        .block()
        );
    }

    public List<DictionaryEntry> fetchAllDictionaryEntries(
            Properties properties,
            String jwtToken
    ) {

        log.info("Fetching all dictionary entries with provided access token...");

        List<DictionaryEntry> allEntries = new ArrayList<>();
        // Zero-based page index. After the loop it also shows whether the loop ended by break or
        // by reaching MAX_PAGES.
        int pageIndex = 0;

        while (pageIndex < MAX_PAGES) {

            List<DictionaryEntry> pageEntries =
                    retryableFetchPage(properties, jwtToken, pageIndex);

            // An empty page is also shorter than PAGE_SIZE, but it is checked first so it stops
            // the loop before appending and is logged on its own.
            boolean isEmpty = pageEntries.isEmpty();
            // A page with fewer than PAGE_SIZE entries is taken as the last. For example, 437
            // entries on page 3 are kept and page 4 is never requested.
            boolean isLastPage = pageEntries.size() < PAGE_SIZE;

            // 1. Handle empty page explicitly
            if (isEmpty) {
                log.info("No entries on page {}. Stopping pagination.", pageIndex);
                break;
            }

            // 2. Append entries
            allEntries.addAll(pageEntries);

            // 3. Check last page
            if (isLastPage) {
                log.debug("Page {} returned less than page size. Last page reached.", pageIndex);
                break;
            }

            pageIndex++;
        }

        // 4. Safety guard against infinite loops
        if (pageIndex >= MAX_PAGES) {
            // Reached only when every page up to MAX_PAGES was full, because each break leaves
            // pageIndex below MAX_PAGES. For example, a break on page 3 leaves 3 and skips the
            // throw.
            throw new PaginationOverflowException(MAX_PAGES);
        }

        log.info("Fetched {} dictionary entries in total.", allEntries.size());
        return allEntries;
    }

    private List<DictionaryEntry> retryableFetchPage(
            Properties properties,
            String jwtToken,
            int page
    ) {

        long delay = INITIAL_RETRY_DELAY_MS;

        // Attempts are numbered from 1, so the third failure is final and is rethrown without a
        // sleep.
        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {
            try {
                return fetchPageEntries(properties, jwtToken, page);
            } catch (ClientException | ConnectionException e) {

                if (attempt == MAX_RETRIES) {
                    log.error("Page {} failed after {} retries", page, MAX_RETRIES, e);
                    // Wraps the last cause so callers can see why the page failed.
                    throw new RetryFailedException(
                            "Failed to fetch page " + page + " after " + MAX_RETRIES + " retries",
                            e
                    );
                }

                log.warn(
                        "Transient error on page {} (attempt {} of {}). Retrying in {} ms... Cause: {}",
                        page,
                        attempt,
                        MAX_RETRIES,
                        delay,
                        e.getMessage()
                );

                safeSleep(delay);
                delay *= 2; // exponential backoff
            }
        }

        // Should never happen, but keeps compiler happy
        throw new RetryFailedException("Unexpected retry loop exit for page " + page, null);
    }

    private List<DictionaryEntry> fetchPageEntries(
            Properties properties,
            String jwtToken,
            int page
    ) {

        ResponseEntity<PageResponse<DictionaryEntry>> response =
                readEntries(properties, jwtToken, page, PAGE_SIZE, null);

        // The response is null when block() completes empty. Returning an empty list makes
        // fetchAllDictionaryEntries stop paging.
        if (response == null) {
            log.warn("Null response for page {}", page);
            return List.of();
        }

        PageResponse<DictionaryEntry> body = response.getBody();
        // An upstream error status arrives here as the bodiless response built by
        // ExecuteRequest.sendRequest, so it also yields an empty list and ends paging.
        if (body == null || body.content() == null) {
            log.warn("Empty body or missing content for page {}", page);
            return List.of();
        }

        // Null elements are dropped, so the returned list can be shorter than the page the server
        // sent.
        return body.content().stream()
                .filter(Objects::nonNull)
                .toList();
    }

    private void safeSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restoring the interrupt flag lets callers see the interruption. Because Thread.sleep
            // throws at once while the flag is set, any remaining backoff wait is skipped and the
            // retry runs immediately.
            Thread.currentThread().interrupt();
            log.error("Thread interrupted during backoff delay", ex);
        }
    }
}
