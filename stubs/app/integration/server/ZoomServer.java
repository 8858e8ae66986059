// Stand-in for the integration server's Zoom service (a local HTTP server).
package app.integration.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the integration server's Zoom service (which fronts Zoom itself), that can't be
 * had here: a small HTTP server on this machine (127.0.0.1) serving the paths of
 * app.integration.api.ZoomApi from memory. It starts empty. A Zoom user exists once authorize()
 * grants a token (what the user does on Zoom's consent page); each request needs
 * "Authorization: Bearer <token>". Meetings are created, updated and deleted per user and kept
 * with what the app sent; their join URL and password are made here.
 */
public final class ZoomServer {
    private final HttpServer server;
    private final Map<String, JSONObject> users = new LinkedHashMap<>();     // by access token
    private final Map<String, JSONObject> meetings = new LinkedHashMap<>();  // by meeting id
    private long nextMeetingId = 81_000_000_001L;

    private ZoomServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on a free port of this machine; its base URL is baseUrl(). */
    public static ZoomServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ZoomServer s = new ZoomServer(http);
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

    /**
     * The user with this email grants the app access; answers the access token. Recording: which
     * kinds the account allows and the one new meetings use ("local", "cloud", "none").
     */
    public synchronized String authorize(String email, boolean localRecording, boolean cloudRecording, String autoRecording) {
        try {
            String token = UUID.randomUUID().toString();
            users.put(token, new JSONObject().put("email", email)
                    .put("record_settings", new JSONObject().put("local_recording", localRecording)
                            .put("cloud_recording", cloudRecording).put("auto_recording", autoRecording)));
            return token;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The meeting of that id as kept (topic, start_time, duration, type, settings, host ...), or null. */
    public synchronized JSONObject meeting(String id) {
        return meetings.get(id);
    }

    /** The ids of the meetings now kept, oldest first. */
    public synchronized List<String> meetingIds() {
        return new ArrayList<>(meetings.keySet());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code;
        JSONObject reply;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            JSONObject user = users.get(token);
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = ex.getRequestMethod();
            if ("integration/zoom/oauth/token".equals(path) && "POST".equals(method)) {
                // the integration server redeems the consent the user gave on Zoom's page (the
                // app's OAuth sign-in) for the user's token, with recording off
                JSONObject body = new JSONObject(read(ex.getRequestBody()));
                code = 200;
                reply = new JSONObject().put("code", "RESPONSE_OK").put("data", new JSONObject().put("client_id", "zoom-client")
                        .put("access_token", authorize(body.getString("email"), false, false, "none")));
            } else if (user == null) {
                code = 401;
                reply = new JSONObject().put("code", "RESPONSE_ERROR_INVALID_TOKEN").put("status", "RESPONSE_ERROR_INVALID_TOKEN");
            } else if ("integration/zoom/me".equals(path) && "GET".equals(method)) {
                code = 200;
                reply = new JSONObject().put("code", "RESPONSE_OK").put("data", new JSONObject()
                        .put("email", user.getString("email")).put("record_settings", user.getJSONObject("record_settings")));
            } else if ("integration/zoom/meetings".equals(path) && "POST".equals(method)) {
                JSONObject body = new JSONObject(read(ex.getRequestBody()));
                String id = String.valueOf(nextMeetingId++);
                String password = Integer.toString(100000 + (int) (Math.abs(UUID.randomUUID().getLeastSignificantBits()) % 900000));
                body.put("id", id).put("host_email", user.getString("email")).put("password", password)
                        .put("join_url", "https://zoom.local/j/" + id + "?pwd=" + password);
                meetings.put(id, body);
                code = 201;
                reply = new JSONObject().put("code", "RESPONSE_OK").put("data", new JSONObject().put("id", id)
                        .put("join_url", body.getString("join_url")).put("password", password));
            } else if (path.startsWith("integration/zoom/meetings/")) {
                String id = path.substring("integration/zoom/meetings/".length());
                JSONObject meeting = meetings.get(id);
                if (meeting == null || !meeting.getString("host_email").equals(user.getString("email"))) {
                    code = 404;
                    reply = new JSONObject().put("status", "RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND");
                } else if ("PUT".equals(method)) {
                    JSONObject body = new JSONObject(read(ex.getRequestBody()));
                    for (Iterator<String> it = body.keys(); it.hasNext(); ) {
                        String k = it.next();
                        if (!"id".equals(k) && !"join_url".equals(k) && !"host_email".equals(k)) meeting.put(k, body.get(k));
                    }
                    code = 200;
                    reply = new JSONObject().put("status", "RESPONSE_OK");
                } else if ("DELETE".equals(method)) {
                    meetings.remove(id);
                    code = 200;
                    reply = new JSONObject().put("status", "RESPONSE_OK");
                } else {
                    code = 405;
                    reply = new JSONObject().put("status", "RESPONSE_ERROR_METHOD_NOT_ALLOWED");
                }
            } else {
                code = 404;
                reply = new JSONObject().put("code", "RESPONSE_ERROR_NOT_FOUND").put("status", "RESPONSE_ERROR_NOT_FOUND");
            }
        } catch (JSONException e) {
            code = 400;
            reply = new JSONObject();
            try {
                reply.put("code", "RESPONSE_ERROR_INVALID_REQUEST").put("status", "RESPONSE_ERROR_INVALID_REQUEST");
            } catch (JSONException ignored) {
            }
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        } finally {
            ex.close();
        }
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
