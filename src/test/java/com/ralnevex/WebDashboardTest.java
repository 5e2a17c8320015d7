/*
 * Exercises the dashboard's HTTP API against one plugin server shared by the ordered tests. start
 * picks a free port, enables the web server with explicit credentials and a rate limit, and seeds
 * four entries: Steve's two chats and one command, and Alex's chat. The order matters because the
 * rate-limit test uses up the shared request budget, so it runs after the other tests that use
 * this server. The default-credentials test starts its own server in a separate folder.
 */
package com.ralnevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnevex.api.TestingAPI;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dashboard over HTTP against the plugin's own server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WebDashboardTest {

    /**
     * refusesPastTheRateLimit sends up to RATE_LIMIT + 1, that is 26, requests.
     */
    private static final int RATE_LIMIT = 25;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * The folder is static because the server it holds is shared by the whole class.
     */
    @TempDir
    static Path root;

    private static PluginServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        int port;
        // Binding port 0 gives a free port. The socket is closed so the plugin can bind the same
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        base = "http://127.0.0.1:" + port;
        String config = """
                web:
                  enabled: true
                  host: 127.0.0.1
                  port: %d
                  auth: {username: staff, password: s3cret, jwt-secret: 0123456789abcdef0123456789abcdef}
                  security: {rate-limit: %d}
                """.formatted(port, RATE_LIMIT);
        server = PluginServer.start(root, config);
        // The test waits for the startup line before seeding entries or sending HTTP requests.
        server.await("Web dashboard started on 127.0.0.1:" + port);
        TestingAPI api = server.plugin.getTestingAPI();
        api.logChatEvent("Steve", "hello world");
        api.logCommandEvent("Steve", "/spawn");
        api.logChatEvent("Alex", "hello");
        api.logChatEvent("Steve", "bye");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    @Order(1)
    void loginGivesTokenOrRefuses() throws Exception {
        HttpResponse<String> ok = post("/api/login", "{\"username\":\"staff\",\"password\":\"s3cret\"}");
        assertEquals(200, ok.statusCode(), ok.body());
        JsonObject body = json(ok);
        // The token has three dot-separated parts, the layout of a JWT.
        assertTrue(body.get("token").getAsString().split("\\.").length == 3);
        assertTrue(body.has("expiresAt"));

        assertEquals(200, post("/api/auth/token", "{\"username\":\"staff\",\"password\":\"s3cret\"}").statusCode());
        assertEquals(401, post("/api/login", "{\"username\":\"staff\",\"password\":\"nope\"}").statusCode());
        // A missing password or a non-JSON body gives 400, which is kept apart from the 401 for a
        // wrong password.
        assertEquals(400, post("/api/login", "{\"username\":\"staff\"}").statusCode());
        assertEquals(400, post("/api/login", "not json").statusCode());
    }

    @Test
    @Order(2)
    void queriesNeedTokenAndAnswerPagesAndStats() throws Exception {
        String token = token();
        // Steve has 3 entries, but the limit is 2, so total is 3 and hasMore is true.
        JsonObject page = json(get("/api/logs?player=Steve&limit=2", token));
        assertEquals(3, page.get("total").getAsLong());
        assertTrue(page.get("hasMore").getAsBoolean());
        assertEquals(2, page.getAsJsonArray("entries").size());
        JsonObject newest = page.getAsJsonArray("entries").get(0).getAsJsonObject();
        // Newest first: "bye" was the last entry seeded.
        assertEquals("bye", newest.get("content").getAsString());
        assertEquals("CHAT", newest.get("type").getAsString());
        assertTrue(newest.get("timestamp").getAsString().endsWith("Z"));

        assertEquals(3, json(get("/api/logs/player/Steve", token)).getAsJsonArray("entries").size());
        // The three chats are Steve's two and Alex's one.
        assertEquals(3, json(get("/api/logs/type/CHAT", token)).get("total").getAsLong());
        assertEquals(400, get("/api/logs/type/NOPE", token).statusCode());
        // "hello" matches "hello world" and "hello".
        assertEquals(2, json(get("/api/logs/search?q=hello", token)).getAsJsonArray("entries").size());
        assertEquals(400, get("/api/logs/search", token).statusCode());

        JsonObject stats = json(get("/api/stats", token));
        assertEquals(4, stats.get("totalLogs").getAsLong());
        assertEquals(1, stats.getAsJsonObject("logsByType").get("COMMAND").getAsLong());
        // The config sets no storage section, so the default FILE backend is in use.
        assertEquals("FILE", stats.get("storageType").getAsString());

        assertEquals(401, get("/api/logs", null).statusCode());
        // Appending a character breaks the token, and it is refused like a missing one.
        assertEquals(401, get("/api/stats", token + "x").statusCode());
    }

    @Test
    @Order(3)
    void servesThePage() throws Exception {
        HttpResponse<String> page = get("/", null);
        assertEquals(200, page.statusCode());
        // startsWith allows a charset parameter after the media type.
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(page.body().contains("RalneVex Dashboard") && page.body().contains("/api/login"));

        // The cast only works on Unix JVMs. The plugin runs in this process, so its open file
        // handles are counted too.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long before = os.getOpenFileDescriptorCount();
        for (int i = 0; i < 50; i++) {
            assertEquals(200, get("/", null).statusCode());
        }
        // A handle left open on each of the 50 loads would push the count well past 25.
        assertTrue(os.getOpenFileDescriptorCount() - before < 25, "each page load closes the page's resource");
    }

    @Test
    void refusesToStartWithDefaultCredentials(@TempDir Path other) throws Exception {
        // Port 0 and no username or password, so the default credentials apply.
        try (PluginServer defaults = PluginServer.start(other, """
                web:
                  enabled: true
                  host: 127.0.0.1
                  port: 0
                  auth: {jwt-secret: 0123456789abcdef0123456789abcdef}
                """)) {
            defaults.await("RalneVex v1.0.0 has been enabled!");
            // The plugin still enables, but it refuses to start the web server.
            defaults.await("Web dashboard not started: default admin/admin credentials!");
            assertFalse(defaults.server.output().stream().anyMatch(line -> line.contains("Web dashboard started")));
        }
    }

    @Test
    @Order(4)
    void refusesPastTheRateLimit() throws Exception {
        String token = token();
        int status = 200;
        // The loop stops at the first 429 or after 26 requests. Requests from earlier tests may
        // already count toward the limit.
        for (int i = 0; i <= RATE_LIMIT && status != 429; i++) {
            status = get("/api/stats", token).statusCode();
        }
        assertEquals(429, status);
        // Once limited, login is refused as well. Only a non-200 status is checked.
        assertFalse(post("/api/login", "{\"username\":\"staff\",\"password\":\"s3cret\"}").statusCode() == 200);
    }

    private static String token() throws Exception {
        // Logs in again on every call, so each call adds a request toward the rate limit.
        return json(post("/api/login", "{\"username\":\"staff\",\"password\":\"s3cret\"}")).get("token").getAsString();
    }

    private static HttpResponse<String> post(String path, String body) throws Exception {
        return CLIENT.send(HttpRequest.newBuilder(URI.create(base + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String path, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).GET();
        // With a null token, no Authorization header is sent.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonObject json(HttpResponse<String> response) {
        // Fails if the body is not a JSON object, for example on a plain error page.
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
