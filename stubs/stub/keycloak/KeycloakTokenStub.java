/*
 * STAND-IN, not part of the product: a plain replacement of Keycloak's token endpoint for runs and
 * tests on this machine. On 127.0.0.1 only it answers
 * POST /realms/{realm}/protocol/openid-connect/token with the password and refresh_token grants for
 * the users added here. The access token is a JWT (HS256 with a key made at start) that carries
 * sub, preferred_username, azp and realm_access.roles, the parts TokenService reads.
 * Start: new KeycloakTokenStub().start(), or its main (realm login password role...); point
 * SERVER_URL at url().
 */
package stub.keycloak;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeycloakTokenStub implements AutoCloseable {

    private static final int LIFESPAN_SECONDS = 300;

    private record Account(String id, String realm, String login, String password, List<String> roles) {
    }

    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer server;
    /**
     * Access tokens are signed with this random HMAC key, which no route serves; Keycloak signs
     * with RS256 by default and publishes its public keys for the realm, so a client that checks
     * signatures against those keys cannot verify these tokens.
     */
    private final byte[] key = new byte[32];
    private final Map<String, Account> accounts = new HashMap<>();        // realm/login -> account
    private final Map<String, Account> refreshTokens = new HashMap<>();   // refresh token -> account

    public KeycloakTokenStub() throws IOException {
        this(0);
    }

    public KeycloakTokenStub(int port) throws IOException {
        new SecureRandom().nextBytes(key);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/realms/", this::handle);
    }

    public KeycloakTokenStub start() {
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
        KeycloakTokenStub stub = new KeycloakTokenStub().start();
        if (args.length >= 3) {
            System.out.println("user id=" + stub.addUser(args[0], args[1], args[2], Arrays.copyOfRange(args, 3, args.length)));
        }
        System.out.println("SERVER_URL=" + stub.url());
    }

    /** Adds a user to the realm and returns its id, the "sub" of its tokens. */
    public synchronized String addUser(String realm, String login, String password, String... roles) {
        Account account = new Account(UUID.randomUUID().toString(), realm, login, password, List.of(roles));
        accounts.put(realm + "/" + login, account);
        return account.id();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        // "", "realms", realm, "protocol", "openid-connect", "token"
        int status;
        ObjectNode body;
        if (path.length != 6 || !String.join("/", Arrays.copyOfRange(path, 3, 6)).equals("protocol/openid-connect/token")) {
            status = 404;
            body = error("not_found");
        } else if (!exchange.getRequestMethod().equals("POST")) {
            status = 405;
            body = error("method_not_allowed");
        } else {
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Account account = switch (String.valueOf(form.get("grant_type"))) {
                case "password" -> {
                    // An unknown realm simply finds no account here and gives invalid_grant,
                    // whereas Keycloak answers 404 for a realm that does not exist.
                    Account known = accounts.get(path[2] + "/" + form.get("username"));
                    yield known != null && known.password().equals(form.get("password")) ? known : null;
                }
                case "refresh_token" -> {
                    Account known = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
                    yield known != null && known.realm().equals(path[2]) ? known : null;
                }
                // An unknown grant_type ends as 400 invalid_grant, where Keycloak answers
                // unsupported_grant_type.
                default -> null;
            };
            if (account == null) {
                status = "password".equals(form.get("grant_type")) ? 401 : 400;
                body = error("invalid_grant");
            } else {
                status = 200;
                // The client is never checked: any or no client_id is accepted, no secret is read,
                // and the id is only copied into azp, unlike Keycloak, which rejects an unknown
                // client.
                body = tokens(account, form.get("client_id"));
            }
        }
        byte[] bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private ObjectNode tokens(Account account, String clientId) throws IOException {
        long now = Instant.now().getEpochSecond();
        ObjectNode claims = json.createObjectNode()
                .put("exp", now + LIFESPAN_SECONDS).put("iat", now).put("jti", UUID.randomUUID().toString())
                .put("iss", url() + "/realms/" + account.realm()).put("sub", account.id()).put("typ", "Bearer")
                .put("azp", clientId).put("preferred_username", account.login());
        claims.putObject("realm_access").set("roles", json.valueToTree(account.roles()));

        String refreshToken = UUID.randomUUID().toString();
        // This refresh token is a random id that never expires, despite the refresh_expires_in
        // sent with it, while Keycloak's refresh tokens are signed JWTs that stop working once
        // they expire.
        refreshTokens.put(refreshToken, account);
        return json.createObjectNode()
                .put("access_token", jwt(claims)).put("expires_in", LIFESPAN_SECONDS)
                .put("refresh_expires_in", LIFESPAN_SECONDS * 6).put("refresh_token", refreshToken)
                .put("token_type", "Bearer").put("scope", "profile email");
    }

    private String jwt(ObjectNode claims) throws IOException {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = base64.encodeToString(json.writeValueAsBytes(json.createObjectNode().put("alg", "HS256").put("typ", "JWT")))
                + "." + base64.encodeToString(json.writeValueAsBytes(claims));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private ObjectNode error(String error) {
        return json.createObjectNode().put("error", error);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
