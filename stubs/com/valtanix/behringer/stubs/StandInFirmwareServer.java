/*
 * Every request goes through serve, which is synchronized and counts the request before dispatch.
 * It splits the path after /api/v1/ into segments, and their count and first word pick the
 * handler. Any RuntimeException there, such as unparsable JSON, a missing clientProof or a
 * non-numeric file version, becomes a 400. A handshake id maps to its expected client proof until
 * its first answer removes it, so each id allows one try, while issued tokens stay valid for the
 * server's life. Listening on port 0 takes a free loopback port, which setReachable reuses.
 * Versions compare numerically part by part, with missing parts counted as zero, so 1.10.0 beats
 * 1.9.9 and 1.0 equals 1.0.0.
 */
package com.valtanix.behringer.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valtanix.behringer.networking.crypto.CryptoHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the vendor's firmware server, which cannot be had here: HTTP on a loopback port,
 * serving what the app's FirmwareUpdateCalls ask under /api/v1/.
 *
 * auth/tokens starts the handshake: fresh random salts, and the server's proof, the SHA-256 of
 * the client secret followed by the proof salt (hex, decoded to bytes). The response path takes
 * the client's proof, the SHA-256 of the secret followed by the other salt, and issues a token.
 * Every other call needs "Bearer token". Firmware files are FOLDER/brand/family/model/VERSION.dfu;
 * latest answers the highest VERSION, binary serves that file, notify records the report.
 */
public class StandInFirmwareServer {

    public final List<JsonObject> notifyReports = new ArrayList<>();
    public volatile int requestCount;

    private HttpServer server;
    private final File folder;
    private final String clientSecret;
    private final Map<String, String> expectedClientProofs = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    public StandInFirmwareServer(File folder, String clientSecret) throws IOException {
        this.folder = folder;
        this.clientSecret = clientSecret;
        listen(0);
    }

    private void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::serve);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** Takes the server off the network, or brings it back on the same port. */
    public void setReachable(boolean reachable) throws IOException {
        int port = server.getAddress().getPort();
        server.stop(0);
        if (reachable) {
            listen(port);
        }
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        requestCount++;
        String[] path = exchange.getRequestURI().getPath().substring("/api/v1/".length()).split("/");
        try {
            if (path[0].equals("auth") && path.length == 2) {
                beginAuthentication(exchange);
            } else if (path[0].equals("auth") && path.length == 3) {
                answerChallenge(exchange, path[2]);
            } else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
                respond(exchange, 401, "{}");
            } else if (path[0].equals("firmware") && path.length == 2 && path[1].equals("notify")) {
                JsonObject report = readJson(exchange);
                notifyReports.add(report);
                System.out.println("Firmware update report: " + report);
                respond(exchange, 200, "{}");
            } else if (path[0].equals("firmware") && path.length == 5 && path[4].equals("latest")) {
                String latest = latestVersion(new File(folder, path[1] + "/" + path[2] + "/" + path[3]));
                respond(exchange, latest == null ? 404 : 200, latest == null ? "{}" : "{\"version\":\"" + latest + "\"}");
            } else if (path[0].equals("firmware") && path.length == 6 && path[5].equals("binary")) {
                File file = new File(folder, path[1] + "/" + path[2] + "/" + path[3] + "/" + path[4] + ".dfu");
                respond(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
            } else {
                respond(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, "{}");
        }
    }

    private void beginAuthentication(HttpExchange exchange) throws IOException {
        readJson(exchange);
        String proofSalt = randomHex();
        String salt = randomHex();
        String id = randomHex();
        expectedClientProofs.put(id, sha256Hex(clientSecret + salt));
        JsonObject client = new JsonObject();
        client.addProperty("proof", sha256Hex(clientSecret + proofSalt));
        client.addProperty("proofSalt", proofSalt);
        client.addProperty("salt", salt);
        JsonObject body = new JsonObject();
        body.addProperty("responsePath", "auth/tokens/" + id);
        body.add("client", client);
        respond(exchange, 200, body.toString());
    }

    private void answerChallenge(HttpExchange exchange, String id) throws IOException {
        String clientProof = readJson(exchange).get("clientProof").getAsString();
        String expected = expectedClientProofs.remove(id);
        if (expected == null || !expected.equalsIgnoreCase(clientProof)) {
            respond(exchange, 401, "{}");
            return;
        }
        String token = randomHex();
        tokens.add(token);
        respond(exchange, 200, "{\"token\":\"" + token + "\"}");
    }

    private static String latestVersion(File modelFolder) {
        String latest = null;
        File[] files = modelFolder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String version = file.getName().replace(".dfu", "");
            if (file.getName().endsWith(".dfu") && (latest == null || compareVersions(version, latest) > 0)) {
                latest = version;
            }
        }
        return latest;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int difference = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private JsonObject readJson(HttpExchange exchange) {
        return gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String sha256Hex(String hex) {
        return HexFormat.of().formatHex(CryptoHelpers.hashOfBytes(HexFormat.of().parseHex(hex)));
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        respond(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
