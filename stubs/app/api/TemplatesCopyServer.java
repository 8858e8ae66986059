// Stand-in for the integration server's template copy (a local HTTP server).
package app.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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

/**
 * STAND-IN for the integration server's template copy (app.integration.api.TemplatesCopyService),
 * that can't be had here: a small HTTP server on this machine (127.0.0.1, a free port; the app
 * reaches it through AccessTokenProvider's base URL setting) over the stand-in service's store.
 * POST integration/templates/copy with {target_org, source_org} and "Authorization: Integration
 * access_token=<key>" (a live session of a user of target_org) adds a copy of each workflow
 * template of source_org to target_org.
 */
public final class TemplatesCopyServer {
    private final HttpServer server;
    private final LocalService service;
    private final List<JSONObject> copies = new ArrayList<>();

    private TemplatesCopyServer(HttpServer server, LocalService service) {
        this.server = server;
        this.service = service;
    }

    /** Starts a server on a free port of this machine over that store; its base URL is baseUrl(). */
    public static TemplatesCopyServer start(LocalService service) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        TemplatesCopyServer s = new TemplatesCopyServer(http, service);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The copy requests so far (target_org, source_org, status, count), oldest first. */
    public synchronized List<JSONObject> copies() {
        return new ArrayList<>(copies);
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            String token = auth.startsWith("Integration access_token=") ? auth.substring(25) : null;
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String user;
            synchronized (service) {
                user = service.userOfSession(token);
            }
            if (user == null) {
                code = 401;
                reply = status("RESPONSE_ERROR_INVALID_TOKEN");
            } else if (!"integration/templates/copy".equals(path)) {
                code = 404;
                reply = status("RESPONSE_ERROR_NOT_FOUND");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                reply = status("RESPONSE_ERROR_METHOD_NOT_ALLOWED");
            } else {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = copy(user, body.optString("target_org"), body.optString("source_org"));
                synchronized (this) {
                    copies.add(new JSONObject().put("target_org", body.optString("target_org"))
                            .put("source_org", body.optString("source_org")).put("status", reply.getString("status"))
                            .put("count", reply.has("data") ? reply.getJSONObject("data").getInt("count") : 0));
                }
                if (!"RESPONSE_OK".equals(reply.getString("status"))) code = 404;
            }
        } catch (JSONException | RuntimeException e) {
            code = 400;
            reply = new JSONObject();
            try {
                reply.put("status", "RESPONSE_ERROR_INVALID_REQUEST").put("message", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
            }
        }
        byte[] b = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        } finally {
            ex.close();
        }
    }

    /** Copies into the user's own org only; the source must be an org of the store. */
    private JSONObject copy(String user, String target, String source) throws JSONException {
        int count = 0;
        synchronized (service) {
            if (!target.equals(service.readProperty(user, "", "org_id"))) {
                return status("RESPONSE_ERROR_PERMISSION_DENIED");
            }
            if (service.obj(source) == null) {
                return status("RESPONSE_ERROR_NOT_FOUND").put("message", "no such org: " + source);
            }
            for (Map<String, Object> template : service.items(source, "workflow_templates")) {
                Map<String, Object> copy = new LinkedHashMap<>(template);
                String id = LocalService.newId();
                copy.put("id", id);
                copy.put("copied_from", template.get("id"));
                service.addItem(target, "workflow_templates", id, copy);
                count++;
            }
        }
        return status("RESPONSE_OK").put("data", new JSONObject().put("count", count));
    }

    private static JSONObject status(String s) throws JSONException {
        return new JSONObject().put("status", s);
    }
}
