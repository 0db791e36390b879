/*
 * Runs the scanner's token, resource, task, report and dictionary clients end to end against a
 * token-server stub and a report-service stub that are started once for the whole class. Each test
 * passes a case name and an optional id to run. Calls.main signs in, makes that case's client
 * calls and prints each answer. The test then checks the parsed answers and, for reports, what the
 * report stub recorded. Resources and tasks added to the stub stay there for later tests, so
 * checks pick out their own user or task id.
 */
package ai.torlavio.solutions.scanner.report.service;

import ai.torlavio.solutions.commons.report.ReportItem;
import ai.torlavio.solutions.commons.report.ScanReportCreateForm;
import ai.torlavio.solutions.commons.report.file.FileSystemHitReportItem;
import ai.torlavio.solutions.commons.scanner.encryption.SecureSettingsStore;
import ai.torlavio.solutions.commons.scanner.resource.ResourceType;
import ai.torlavio.solutions.commons.scanner.resource.details.HostInformation;
import ai.torlavio.solutions.commons.scanner.resource.dto.ResourceCreateForm;
import ai.torlavio.solutions.commons.scanner.settings.user.PrivilegesSettings;
import ai.torlavio.solutions.commons.scanner.settings.user.UserSettings;
import ai.torlavio.solutions.commons.task.TaskUpdateProgressForm;
import ai.torlavio.solutions.scanner.report.service.controller.organization.OrganizationDictionaryService;
import ai.torlavio.solutions.scanner.report.service.controller.report.ReportService;
import ai.torlavio.solutions.scanner.report.service.controller.resource.ResourceService;
import ai.torlavio.solutions.scanner.report.service.controller.task.TaskService;
import ai.torlavio.solutions.scanner.report.service.exceptions.CredentialsException;
import ai.torlavio.solutions.scanner.report.service.token.TokenService;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.keycloak.admin.client.token.TokenManager;
import org.springframework.http.ResponseEntity;

import stub.keycloak.KeycloakTokenStub;
import stub.report.ReportServiceStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The clients read BASE_URL, SERVER_URL and CLIENT_ID only from the process environment
 * (System.getenv), so each case runs the client calls in a child JVM whose environment points them
 * at the stand-ins started here; the child prints every answer as one "RESULT name json" line.
 */
class ReportServiceClientTest {

    /**
     * Realm, login and password are passed to every child as its first three arguments.
     */
    private static final String REALM = "acme";
    private static final String LOGIN = "anna@acme.test";
    private static final String PASSWORD = "s3cret";
    /**
     * Parses the children's RESULT lines and the decoded access-token payload.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The stubs and the user id are shared by all tests; the user id is what the token stub
     * assigned, and it is expected both as the token subject and as the owner of created
     * resources.
     */
    private static KeycloakTokenStub keycloak;
    private static ReportServiceStub reportService;
    private static String userId;

    /**
     * Static, so one folder serves every test and is handed to each child as LOCALAPPDATA.
     */
    @TempDir
    static Path appData;

    @BeforeAll
    static void startStandIns() throws Exception {
        keycloak = new KeycloakTokenStub().start();
        // Two known privilege names and one unknown, so the sign-in case can show the unknown one
        // is dropped.
        userId = keycloak.addUser(REALM, LOGIN, PASSWORD, "SCANNER_USER", "SEND_REPORT", "NOT_A_PRIVILEGE");
        reportService = new ReportServiceStub().start();
        Files.createDirectories(appData.resolve("Example Vendor"));
    }

    @AfterAll
    static void stopStandIns() {
        keycloak.close();
        reportService.close();
    }

    @Test
    void signInReadsRolesFromTokenAndStoresRefreshedTokens() throws Exception {
        Map<String, JsonNode> result = run("signin");

        // unknown role names are skipped, the known ones enabled
        assertEquals(Set.of("SCANNER_USER", "SEND_REPORT"), names(result.get("roles")));
        JsonNode stored = result.get("stored");
        // The access token is a JWT: its second dot-separated segment is base64url-encoded JSON,
        // and its sub claim must equal the user id, which shows the stored token belongs to the
        // signed-in user.
        String payload = stored.get("accessToken").asText().split("\\.")[1];
        assertEquals(userId, JSON.readTree(Base64.getUrlDecoder().decode(payload)).get("sub").asText());
        assertTrue(stored.hasNonNull("refreshToken"));
    }

    @Test
    void wrongPasswordIsRefusedAtSignInAndOnTokenUpdate() throws Exception {
        Map<String, JsonNode> result = run("wrong-password");

        // The child prints the CredentialsException message from the first, refused sign-in.
        assertEquals("Credentials not correct", result.get("refused").asText());
        // The flag is printed only after updateToken returns, so true shows that a wrong password
        // there did not throw.
        assertTrue(result.get("updated").asBoolean());
    }

    @Test
    void createdResourceIsListedForItsUser() throws Exception {
        // A resource owned by some other random user is added first, so the distinct-owner check
        // below fails if the listing is not limited to the signed-in user.
        reportService.addResource(UUID.randomUUID().toString(), "E:\\", "FILE_SYSTEM");

        Map<String, JsonNode> result = run("resources", userId);

        JsonNode created = result.get("created").get("body").get("content");
        assertEquals(userId, created.get("userId").asText());
        JsonNode listed = result.get("listed").get("body").get("resources");
        assertTrue(listed.findValues("id").contains(created.get("id")));
        assertEquals(List.of(userId), listed.findValuesAsText("userId").stream().distinct().toList());
        assertEquals("C:\\", created.get("name").asText());
    }

    @Test
    void progressPostedIsReadBackAsTheTasksState() throws Exception {
        // The stub dispatches a task on a resource owned by the test user; the child then marks it
        // started before it posts progress.
        UUID taskId = reportService.dispatchTask(newResource(), "SCAN");

        Map<String, JsonNode> result = run("progress", taskId.toString());

        JsonNode task = result.get("progress").get("body");
        assertEquals("STARTED", task.get("status").asText());
        // The child posts 3 processed of 10 total, and the answer echoes these counts.
        assertEquals(3, task.get("processed").asInt());
        assertEquals(10, task.get("total").asInt());
        JsonNode active = result.get("active").get("body").get("content");
        // Every active task returned must be in the STARTED state.
        assertEquals(List.of("STARTED"), active.findValuesAsText("status").stream().distinct().toList());
        assertEquals(taskId.toString(), active.get(0).get("id").asText());
    }

    @Test
    void reportAndHitsReachTheService() throws Exception {
        UUID taskId = reportService.dispatchTask(newResource(), "SCAN");

        Map<String, JsonNode> result = run("report", taskId.toString());

        // Both posts come back as 204 with no body, so only the status is printed.
        assertEquals(204, result.get("report").get("status").asInt());
        assertEquals(204, result.get("hits").get("status").asInt());
        // Read from what the stub recorded, not from the client's answers.
        JsonNode task = reportService.task(taskId);
        assertEquals("COMPLETED", task.get("status").asText());
        assertEquals(0.75, task.get("report").get("score").asDouble());
        JsonNode hits = reportService.hitsOf(taskId);
        assertEquals(1, hits.size());
        assertEquals("C:\\docs\\umowa.pdf", hits.get(0).get("path").asText());
        // The zoned time built in Calls reaches the service with both its offset and its region
        // id.
        assertEquals("2024-01-31T13:05:09+01:00[Europe/Warsaw]", hits.get(0).get("createdAt").asText());
    }

    @Test
    void dictionaryEntriesAreReadAcrossPages() throws Exception {
        // The test expects exactly 1500 entries in order, so entry i must have the value name-i.
        // Index 1000 would show a gap, a duplicate or a reordering when pages are joined.
        for (int i = 0; i < 1500; i++) {
            reportService.addDictionaryEntry("SURNAME", "name-" + i);
        }

        JsonNode entries = run("dictionary").get("entries");

        assertEquals(1500, entries.size());
        assertEquals("name-1000", entries.get(1000).get("value").asText());
    }

    @Test
    void unknownTaskComesBackAsStatusWithoutBody() throws Exception {
        // A random task id the stub does not know; print drops the body key when the body is null.
        JsonNode answer = run("progress-unknown").get("progress");

        assertEquals(404, answer.get("status").asInt());
        assertNull(answer.get("body"));
    }

    private static UUID newResource() {
        return reportService.addResource(userId, "D:\\", "FILE_SYSTEM");
    }

    /**
     * Collects the printed privilege names into a set, so their order does not matter.
     */
    private static Set<String> names(JsonNode privileges) {
        Set<String> names = new HashSet<>();
        privileges.forEach(p -> names.add(p.asText()));
        return names;
    }

    /** Runs Calls in a child JVM with the stand-ins in its environment and returns its RESULT lines. */
    private static Map<String, JsonNode> run(String... args) throws Exception {
        // Starts the running JVM's own java binary. Calls reads args[0..2] as realm, login and
        // password, args[3] as the case and args[4] as an optional id. Note that generateToken
        // takes them as login, password, realm.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath(),
                Calls.class.getName(), REALM, LOGIN, PASSWORD));
        command.addAll(List.of(args));
        // stderr is merged into stdout, so the exit-code failure message shows the child's full
        // output, stack traces included.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("BASE_URL", reportService.url());
        builder.environment().put("SERVER_URL", keycloak.url());
        builder.environment().put("CLIENT_ID", "scanner");
        builder.environment().put("LOCALAPPDATA", appData.toString());
        builder.environment().put("PREFIX", "");
        Process process = builder.start();
        // readAllBytes returns only when the child closes its output, which also keeps the child
        // from blocking on a full pipe. The timed wait below therefore mostly guards the exit
        // itself.
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        Map<String, JsonNode> results = new HashMap<>();
        // \R splits on any line break. The limit of 3 keeps spaces inside the JSON in the third
        // part. A later line with the same name replaces an earlier one.
        for (String line : output.split("\\R")) {
            if (line.startsWith("RESULT ")) {
                String[] parts = line.split(" ", 3);
                results.put(parts[1], JSON.readTree(parts[2]));
            }
        }
        return results;
    }

    private static String classPath() throws Exception {
        // java.class.path may not hold every entry when the test runner loads classes through
        // URLClassLoaders. The loader chain's URLs are added so the child can load the same
        // classes, Calls included.
        List<String> entries = new ArrayList<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
        for (ClassLoader loader = ReportServiceClientTest.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urls) {
                for (var url : urls.getURLs()) {
                    entries.add(Path.of(url.toURI()).toString());
                }
            }
        }
        return String.join(File.pathSeparator, entries);
    }

    /** The client calls, made as the program makes them: sign in first, then use the access token. */
    static final class Calls {

        /**
         * JavaTimeModule with timestamps disabled prints ZonedDateTime and other time values as
         * ISO text instead of numbers.
         */
        private static final ObjectMapper OUT = new ObjectMapper().registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

        public static void main(String[] args) throws Exception {
            // An empty Properties is passed to every service call.
            Properties config = new Properties();
            TokenService tokenService = new TokenService();
            // Every case signs in first; the access token below is used by all later calls.
            TokenManager tokenManager = tokenService.generateToken(args[1], args[2], args[0]);
            String token = tokenManager.getAccessTokenString();
            TaskService tasks = new TaskService();
            // An unknown case throws, so the child exits non-zero and run's exit-code check fails.
            switch (args[3]) {
                case "signin" -> {
                    print("roles", tokenService.readRolesFromToken(tokenManager).getPrivileges().stream()
                            .filter(PrivilegesSettings::isEnabled).map(PrivilegesSettings::getPrivilegesEnum).toList());
                    UserSettings userSettings = new UserSettings();
                    userSettings.setLogin(args[1]);
                    userSettings.setPassword(args[2]);
                    userSettings.setRealm(args[0]);
                    tokenService.updateToken(userSettings);
                    // Reads back the token storage written by updateToken through
                    // SecureSettingsStore.
                    print("stored", new SecureSettingsStore().load().getTokenStorage());
                }
                case "wrong-password" -> {
                    try {
                        tokenService.generateToken(args[1], "not-" + args[2], args[0]);
                    } catch (CredentialsException e) {
                        print("refused", e.getMessage());
                    }
                    UserSettings userSettings = new UserSettings();
                    userSettings.setLogin(args[1]);
                    userSettings.setPassword("not-" + args[2]);
                    userSettings.setRealm(args[0]);
                    tokenService.updateToken(userSettings);   // logs the refusal, throws nothing
                    print("updated", true);
                }
                case "resources" -> {
                    ResourceService resources = new ResourceService();
                    ResourceCreateForm form = ResourceCreateForm.builder().name("C:\\").type(ResourceType.FILE_SYSTEM)
                            .host(new HostInformation("ACME", "anna")).build();
                    print("created", resources.createResource(config, form, token));
                    // args[4] is the user id whose resources are listed.
                    print("listed", resources.getRequestedActions(config, args[4], token));
                }
                case "progress" -> {
                    UUID taskId = UUID.fromString(args[4]);
                    // The task is marked started before progress is posted, so the progress answer
                    // reports STARTED.
                    tasks.markTaskAsStarted(config, taskId, token);
                    print("progress", tasks.updateTaskProgress(config, taskId, new TaskUpdateProgressForm(3, 10), token));
                    print("active", tasks.getActiveTasks(config, token));
                }
                case "progress-unknown" ->
                        print("progress", tasks.updateTaskProgress(config, UUID.randomUUID(), new TaskUpdateProgressForm(1, 1), token));
                case "report" -> {
                    UUID taskId = UUID.fromString(args[4]);
                    ReportService reports = new ReportService();
                    ScanReportCreateForm report = ScanReportCreateForm.builder().score(0.75).size(1).build();
                    List<ReportItem> hits = List.of(FileSystemHitReportItem.builder().setPath("C:\\docs\\umowa.pdf")
                            .setCreatedAt(ZonedDateTime.parse("2024-01-31T13:05:09+01:00[Europe/Warsaw]")).build());
                    print("report", reports.sendReport(config, report, taskId, token));
                    print("hits", reports.sendHits(config, hits, ResourceType.FILE_SYSTEM, taskId, token));
                }
                case "dictionary" ->
                        print("entries", new OrganizationDictionaryService().fetchAllDictionaryEntries(config, token));
                default -> throw new IllegalArgumentException(args[3]);
            }
            // Ends the child even if client libraries leave non-daemon threads running.
            System.exit(0);
        }

        /**
         * A ResponseEntity is printed as its status plus its body, with the body key left out when
         * the body is null; any other value is printed as it is.
         */
        private static void print(String name, Object result) throws Exception {
            Object value = result;
            if (result instanceof ResponseEntity<?> response) {
                Map<String, Object> answer = new HashMap<>(Map.of("status", response.getStatusCode().value()));
                if (response.getBody() != null) {
                    answer.put("body", response.getBody());
                }
                value = answer;
            }
            System.out.println("RESULT " + name + " " + OUT.writeValueAsString(value));
        }
    }
}
