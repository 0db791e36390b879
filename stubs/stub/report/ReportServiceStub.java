/*
 * STAND-IN, not part of the product: a small working replacement of the remote report service, for
 * runs and tests on this machine. It serves, on 127.0.0.1 only, the routes that the clients in
 * ai.torlavio.solutions.scanner.report.service call (accounts, resources, tasks, reports, hits,
 * actions, dictionary), keeps everything it is sent in memory and answers from that.
 * The caller is the "sub" of the bearer JWT (its signature is not checked). What the real service's
 * own side does (organization users, dispatching tasks and actions, dictionary entries) is done by
 * the methods below. Start: new ReportServiceStub().start(), or its main; point BASE_URL at url().
 */
package stub.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class ReportServiceStub implements AutoCloseable {

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;

    private final Map<String, ObjectNode> users = new LinkedHashMap<>();         // id -> user
    private final Map<String, String> passwords = new LinkedHashMap<>();         // email -> password
    private final Map<String, String> recoveryCodes = new LinkedHashMap<>();     // code -> email
    private final Map<String, ObjectNode> resources = new LinkedHashMap<>();     // id -> resource
    private final Map<String, ObjectNode> tasks = new LinkedHashMap<>();         // id -> task
    private final Map<String, ObjectNode> actions = new LinkedHashMap<>();       // id -> action
    private final Map<String, ArrayNode> hits = new LinkedHashMap<>();           // task id -> hits
    private final List<ObjectNode> dictionary = new ArrayList<>();

    public ReportServiceStub() throws IOException {
        this(0);
    }

    public ReportServiceStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public ReportServiceStub start() {
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReportServiceStub stub = new ReportServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("BASE_URL=" + stub.url());
    }

    // ---- the service's own side ----

    public synchronized void addUser(String id, String email, String firstName, String lastName, String... roles) {
        ObjectNode user = json.createObjectNode().put("id", id).put("email", email)
                .put("firstName", firstName).put("lastName", lastName).put("enabled", true);
        user.set("roles", json.valueToTree(roles));
        users.put(id, user);
    }

    public synchronized String recoveryCodeOf(String email) {
        return recoveryCodes.entrySet().stream().filter(e -> e.getValue().equals(email))
                .map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public synchronized String passwordOf(String email) {
        return passwords.get(email);
    }

    /** A resource of the user's, as the service's web side records one. */
    public synchronized UUID addResource(String userId, String name, String type) {
        UUID id = UUID.randomUUID();
        resources.put(id.toString(), json.createObjectNode().put("id", id.toString()).put("userId", userId)
                .put("name", name).put("type", type));
        return id;
    }

    /** A task of the given job type (SCAN, SEARCH) for one of the resources. */
    public synchronized UUID dispatchTask(UUID resourceId, String jobType) {
        ObjectNode resource = resources.get(resourceId.toString());
        if (resource == null) {
            throw new IllegalArgumentException("unknown resource " + resourceId);
        }
        UUID id = UUID.randomUUID();
        ObjectNode task = json.createObjectNode().put("id", id.toString()).put("status", "DISPATCHED")
                .put("jobId", UUID.randomUUID().toString()).put("type", jobType);
        task.set("resource", resource.deepCopy());
        tasks.put(id.toString(), task);
        return id;
    }

    /** An action (DELETE, HOLD) on one file found by a task. */
    public synchronized UUID dispatchAction(UUID taskId, String actionType, String path, String dispatcherNote) {
        UUID id = UUID.randomUUID();
        ObjectNode action = json.createObjectNode().put("id", id.toString()).put("dispatchedAt", now())
                .put("type", actionType).put("status", "DISPATCHED").put("dispatcherNote", dispatcherNote);
        action.set("task", taskView(tasks.get(taskId.toString())));
        action.set("file", json.createObjectNode().put("path", path));
        actions.put(id.toString(), action);
        return id;
    }

    public synchronized void addDictionaryEntry(String type, String value) {
        dictionary.add(json.createObjectNode().put("id", UUID.randomUUID().toString()).put("type", type).put("value", value));
    }

    public synchronized JsonNode task(UUID id) {
        return taskView(tasks.get(id.toString()));
    }

    public synchronized JsonNode hitsOf(UUID taskId) {
        return hits.get(taskId.toString());
    }

    // ---- HTTP ----

    private record Reply(int status, JsonNode body) {
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (IOException | RuntimeException e) {
            reply = new Reply(400, json.createObjectNode().put("error", String.valueOf(e.getMessage())));
        }
        byte[] body = reply.body() == null ? new byte[0] : json.writeValueAsBytes(reply.body());
        if (body.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(reply.status(), body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] p = segments(exchange.getRequestURI());
        Map<String, List<String>> query = query(exchange.getRequestURI());

        // password recovery goes without a token
        if (is(p, "organization", "account", "password")) {
            return method.equals("DELETE") ? resetPassword(first(query, "email")) : notAllowed();
        }
        if (is(p, "organization", "account", "password", "*")) {
            return switch (method) {
                case "GET" -> recoveryCodes.containsKey(p[3]) ? new Reply(200, null) : notFound();
                case "PUT" -> updatePassword(p[3], read(exchange));
                default -> notAllowed();
            };
        }
        String caller = caller(exchange);
        if (caller == null) {
            return new Reply(401, null);
        }
        if (is(p, "organization", "account") && method.equals("GET")) {
            ObjectNode user = users.get(caller);
            return user == null ? notFound() : new Reply(200, json.createObjectNode().set("user", user));
        }
        if (is(p, "jobs", "resources")) {
            return switch (method) {
                case "POST" -> createResource(caller, read(exchange));
                case "GET" -> listResources(first(query, "userId"));
                default -> notAllowed();
            };
        }
        if (is(p, "jobs", "tasks", "instructions") && method.equals("GET")) {
            return activeTasks(caller);
        }
        if (is(p, "jobs", "tasks", "*") && method.equals("DELETE")) {
            JsonNode form = read(exchange);
            return updateTask(p[2], task -> task.put("status", "CANCELLED").put("details", form.path("details").asText(null)), false);
        }
        if (is(p, "jobs", "tasks", "*", "start") && method.equals("POST")) {
            return updateTask(p[2], task -> task.put("status", "STARTED").put("startedAt", now()), true);
        }
        if (is(p, "jobs", "tasks", "*", "progress") && method.equals("POST")) {
            JsonNode form = read(exchange);
            return updateTask(p[2], task -> {
                task.set("processed", form.get("processed"));
                task.set("total", form.get("total"));
            }, true);
        }
        if (is(p, "jobs", "reports", "task", "*") && method.equals("POST")) {
            ObjectNode report = (ObjectNode) read(exchange);
            report.put("id", UUID.randomUUID().toString());
            return updateTask(p[3], task -> task.put("status", "COMPLETED").set("report", report), false);
        }
        if (is(p, "reports", "*", "*") && method.equals("POST")) {
            return receiveHits(p[1], read(exchange));
        }
        if (is(p, "jobs", "actions") && method.equals("GET")) {
            return requestedActions(query.getOrDefault("resource", List.of()));
        }
        if (is(p, "jobs", "actions", "*") && method.equals("POST")) {
            return updateAction(p[2], action -> action.put("status",
                    Boolean.parseBoolean(first(query, "executed")) ? "EXECUTED" : "REJECTED"), false);
        }
        if (is(p, "jobs", "actions", "*", "owner-note") && method.equals("PUT")) {
            JsonNode form = read(exchange);
            return updateAction(p[2], action -> action.put("ownerNote", form.path("note").asText(null)), true);
        }
        if (is(p, "jobs", "dictionary") && method.equals("GET")) {
            return dictionaryPage(query);
        }
        return notFound();
    }

    private Reply resetPassword(String email) {
        boolean known = users.values().stream().anyMatch(u -> u.path("email").asText().equals(email));
        if (!known) {
            return notFound();
        }
        // the real service mails the code; here it is kept for recoveryCodeOf
        recoveryCodes.put(UUID.randomUUID().toString(), email);
        return new Reply(204, null);
    }

    private Reply updatePassword(String code, JsonNode form) {
        String email = recoveryCodes.remove(code);
        if (email == null) {
            return notFound();
        }
        passwords.put(email, form.path("token").asText());
        return new Reply(204, null);
    }

    private Reply createResource(String caller, JsonNode form) {
        ObjectNode resource = json.createObjectNode().put("id", UUID.randomUUID().toString()).put("userId", caller);
        for (String field : List.of("name", "type", "machine", "os", "host")) {
            resource.set(field, form.get(field));
        }
        resources.put(resource.get("id").asText(), resource);
        return new Reply(201, json.createObjectNode().set("content", resource));
    }

    private Reply listResources(String userId) {
        ArrayNode list = json.createArrayNode();
        resources.values().stream().filter(r -> r.path("userId").asText().equals(userId)).forEach(list::add);
        return new Reply(200, json.createObjectNode().set("resources", list));
    }

    private Reply activeTasks(String caller) {
        ArrayNode content = json.createArrayNode();
        for (ObjectNode task : tasks.values()) {
            String status = task.path("status").asText();
            if (task.path("resource").path("userId").asText().equals(caller)
                    && (status.equals("DISPATCHED") || status.equals("STARTED"))) {
                ObjectNode instructions = json.createObjectNode();
                for (String field : List.of("id", "resource", "type", "status")) {
                    instructions.set(field, task.get(field));
                }
                content.add(instructions);
            }
        }
        return new Reply(200, json.createObjectNode().set("content", content));
    }

    private Reply updateTask(String id, Consumer<ObjectNode> change, boolean answerTask) {
        ObjectNode task = tasks.get(id);
        if (task == null) {
            return notFound();
        }
        change.accept(task);
        task.put("updatedAt", now());
        return answerTask ? new Reply(200, taskView(task)) : new Reply(204, null);
    }

    private Reply receiveHits(String taskId, JsonNode items) {
        if (!tasks.containsKey(taskId)) {
            return notFound();
        }
        if (!items.isArray()) {
            return new Reply(400, null);
        }
        hits.computeIfAbsent(taskId, k -> json.createArrayNode()).addAll((ArrayNode) items);
        return new Reply(204, null);
    }

    private Reply requestedActions(List<String> resourceIds) {
        ArrayNode content = json.createArrayNode();
        actions.values().stream()
                .filter(a -> resourceIds.isEmpty() || resourceIds.contains(a.path("task").path("resource").path("id").asText()))
                .forEach(content::add);
        return new Reply(200, json.createObjectNode().set("content", content));
    }

    private Reply updateAction(String id, Consumer<ObjectNode> change, boolean answerAction) {
        ObjectNode action = actions.get(id);
        if (action == null) {
            return notFound();
        }
        change.accept(action);
        return answerAction ? new Reply(200, action) : new Reply(204, null);
    }

    private Reply dictionaryPage(Map<String, List<String>> query) {
        int page = Integer.parseInt(firstOr(query, "page", "0"));
        int size = Integer.parseInt(firstOr(query, "size", "20"));
        String[] sort = firstOr(query, "sort", "").split(",");
        List<ObjectNode> entries = new ArrayList<>(dictionary);
        if (!sort[0].isBlank()) {
            Comparator<ObjectNode> order = Comparator.comparing(e -> e.path(sort[0]).asText());
            boolean descending = sort.length > 1 && sort[1].equalsIgnoreCase("desc");
            entries.sort(descending ? order.reversed() : order);
        }
        int from = Math.min(page * size, entries.size());
        int to = Math.min(from + size, entries.size());
        int totalPages = (entries.size() + size - 1) / size;
        ObjectNode body = json.createObjectNode();
        body.set("content", json.valueToTree(entries.subList(from, to)));
        body.put("pageSize", size).put("pageNumber", page).put("numberOfElements", to - from)
                .put("first", page == 0).put("last", page >= totalPages - 1).put("empty", to == from)
                .put("totalElements", (long) entries.size()).put("totalPages", totalPages);
        ArrayNode sortOrders = body.putArray("sort");
        if (!sort[0].isBlank()) {
            sortOrders.addObject().put("property", sort[0])
                    .put("direction", sort.length > 1 && sort[1].equalsIgnoreCase("desc") ? "DESC" : "ASC");
        }
        body.putArray("filters");
        return new Reply(200, body);
    }

    // ---- helpers ----

    /** A task as ScanTask carries it; the job type stays in the instructions. */
    private ObjectNode taskView(ObjectNode task) {
        ObjectNode view = task.deepCopy();
        view.remove("type");
        return view;
    }

    private String caller(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String[] parts = header.substring("Bearer ".length()).split("\\.");
        try {
            return parts.length < 2 ? null : json.readTree(Base64.getUrlDecoder().decode(parts[1])).path("sub").asText(null);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private JsonNode read(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        return body.length == 0 ? json.createObjectNode() : json.readTree(body);
    }

    private static boolean is(String[] path, String... pattern) {
        if (path.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    private static String[] segments(URI uri) {
        return Arrays.stream(uri.getRawPath().split("/")).filter(s -> !s.isEmpty())
                .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8)).toArray(String[]::new);
    }

    private static Map<String, List<String>> query(URI uri) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (uri.getRawQuery() != null) {
            for (String pair : uri.getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> query, String name) {
        return firstOr(query, name, null);
    }

    private static String firstOr(Map<String, List<String>> query, String name, String otherwise) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? otherwise : values.get(0);
    }

    private static String now() {
        return OffsetDateTime.now(ZoneOffset.UTC).toString();
    }

    private static Reply notFound() {
        return new Reply(404, null);
    }

    private static Reply notAllowed() {
        return new Reply(405, null);
    }
}
