// Stand-in for the integration server's identity-verification (Jumio) service (a local HTTP
// server).
package app.integration.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the integration server's identity-verification (Jumio) service, that can't be had
 * here: a small HTTP server on this machine (127.0.0.1) serving the path
 * verification.IdentityVerificationService posts to. For a verification step's button (board,
 * transaction, step, button, the action's inputs) auth_tokens opens an ID-check session and
 * answers the page the assignee opens (verification/<id> here, standing in for Jumio's web
 * flow); the sessions are kept in memory.
 */
public final class IdentityVerificationServer {
    private final HttpServer server;
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();

    private IdentityVerificationServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on a free port of this machine; its base URL is baseUrl(). */
    public static IdentityVerificationServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        IdentityVerificationServer s = new IdentityVerificationServer(http);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    /** The base URL, without a trailing slash (the service adds its own path). */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The ID-check sessions opened so far (board_id, transaction_sequence, step_id, button_id, inputs, url). */
    public synchronized List<JSONObject> sessions() {
        return new ArrayList<>(sessions.values());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json";
        String reply;
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if ("integration/v1/verification/auth_tokens".equals(path) && "POST".equals(ex.getRequestMethod())) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (body.optString("board_id").isEmpty() || body.optString("step_id").isEmpty()) {
                    code = 400;
                    reply = new JSONObject().put("status", "RESPONSE_ERROR_INVALID_REQUEST").toString();
                } else {
                    String id = UUID.randomUUID().toString();
                    String url = baseUrl() + "/verification/" + id;
                    sessions.put(id, body.put("url", url));
                    reply = new JSONObject().put("status", "RESPONSE_OK")
                            .put("data", new JSONArray().put(new JSONObject().put("url", url))).toString();
                }
            } else if (path.startsWith("verification/") && sessions.containsKey(path.substring("verification/".length()))) {
                type = "text/html";
                reply = "<html><body><h1>Identity check</h1><p>Show your ID document to the camera.</p></body></html>";
            } else {
                code = 404;
                reply = new JSONObject().put("status", "RESPONSE_ERROR_NOT_FOUND").toString();
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
            reply = "{\"status\":\"RESPONSE_ERROR_INVALID_REQUEST\"}";
        }
        byte[] b = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        } finally {
            ex.close();
        }
    }
}
