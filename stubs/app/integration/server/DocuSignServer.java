// Stand-in for the integration server's DocuSign service (a local HTTP server).
package app.integration.server;

import android.os.Handler;
import android.os.Looper;
import app.api.LocalService;
import app.protocol.ApiRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the integration server's DocuSign service (which fronts DocuSign itself), that
 * can't be had here: a small HTTP server on this machine (127.0.0.1) serving the paths of
 * app.integration.api.DocuSignApi from memory. It starts empty. An account exists once a user
 * links it (the first accounts call with a new auth id); templates exist once added to the
 * account library with addTemplate (what a DocuSign user does on DocuSign's own site), where a
 * user also makes one theirs, is shared one or stars one (templateUser); the templates list's
 * category picks those of the signed-in user, "all" the whole library; envelopes are made from
 * templates, and their recipients, title, documents and pages are kept and served. A start event
 * (events/start) sends the envelope of the chat's action to its assignees; only a signer of a
 * sent envelope gets its signing view: a one-use address of a page where the signer types a name and signs; the envelope then records the signer completed,
 * the signer's step of the action is done, and the page goes on to the request's return_url.
 * Requests need the "Integration access_token=..., auth_id=..." header of a signed-in user: the
 * access token a session of the stand-in service (app.api.LocalService), the auth id one that user
 * linked; another user reads or signs through it only the envelopes that user signs.
 */
public final class DocuSignServer {
    private static final Pattern HEADER_FIELD = Pattern.compile("(\\w+)=([^,]*)");

    private final HttpServer server;
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();      // by auth id
    private final Map<String, JSONObject> templates = new LinkedHashMap<>();     // by template id
    private final Map<String, JSONObject> envelopes = new LinkedHashMap<>();     // by envelope id
    private final Map<String, String> owners = new LinkedHashMap<>();            // user who linked, by auth id
    private final Map<String, JSONObject> views = new LinkedHashMap<>();         // signing pages, by their key
    private final List<JSONObject> startEvents = new ArrayList<>();
    private final Map<String, List<String>> templateUsers = new LinkedHashMap<>(); // emails, by template id and category

    private DocuSignServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on a free port of this machine; its base URL is baseUrl(). */
    public static DocuSignServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        DocuSignServer s = new DocuSignServer(http);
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

    /** Adds a template with one document of the given pages and signer roles; returns its id. */
    public synchronized String addTemplate(String name, String documentName, int pages, String... roles) {
        try {
            String id = UUID.randomUUID().toString();
            JSONArray signers = new JSONArray();
            for (int i = 0; i < roles.length; i++) {
                signers.put(new JSONObject().put("recipient_id", String.valueOf(i + 1))
                        .put("name", roles[i]).put("display_name", roles[i]).put("routing_order", i + 1).put("recipient_type", "signers"));
            }
            JSONArray docs = new JSONArray().put(new JSONObject().put("document_id", "1")
                    .put("name", documentName).put("pages", pages));
            templates.put(id, new JSONObject().put("template_id", id).put("name", name)
                    .put("documents", docs).put("recipients", new JSONObject().put("signers", signers)
                            .put("carbon_copies", new JSONArray())));
            return id;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What a user does with a template on DocuSign's own site, by the user's email: "my" (makes it
     * theirs), "shared" (is shared it) or "favorite" (stars it); that category then lists it for them.
     */
    public synchronized void templateUser(String templateId, String category, String email) {
        templateUsers.computeIfAbsent(templateId + " " + category, k -> new ArrayList<>()).add(email);
    }

    /** The start events the app sent (board and transaction of each DocuSign action started). */
    public synchronized List<JSONObject> startEvents() {
        return new ArrayList<>(startEvents);
    }

    /** The envelope of that id as kept, or null. */
    public synchronized JSONObject envelope(String id) {
        return envelopes.get(id);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            Reply r = route(ex);
            byte[] body = r.body;
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
            ex.sendResponseHeaders(r.code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        } catch (JSONException e) {
            byte[] b = ("{\"status\":\"RESPONSE_ERROR\",\"message\":" + JSONObject.quote(e.getMessage()) + "}")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(400, b.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b);
            }
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex) throws IOException, JSONException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
        Map<String, String> auth = authOf(ex.getRequestHeaders().getFirst("Authorization"));
        String[] p = path.split("/");
        // the signer's page, opened in a browser (no Authorization header): its address is its key
        if (p.length == 3 && "views".equals(p[0]) && "recipient".equals(p[1])) return signingPage(ex, method, p[2]);
        String user = LocalService.getInstance().userOfSession(auth.get("access_token"));
        if (user == null || auth.getOrDefault("auth_id", "").isEmpty()) {
            return json(401, status("RESPONSE_ERROR_CENTRAL_OAUTH2", "ERROR_CLIENT_TOKEN_INACTIVE", "not signed in"));
        }
        String authId = auth.get("auth_id");
        if (owners.containsKey(authId) && !user.equals(owners.get(authId)) && !(p.length > 4 && "accounts".equals(p[2]))) {
            return json(403, status("RESPONSE_ERROR", null, "not the user's link"));
        }
        // integration/docusign/...
        if (p.length < 3 || !"integration".equals(p[0]) || !"docusign".equals(p[1])) {
            return json(404, status("RESPONSE_ERROR", null, "no such path"));
        }
        if (p.length == 3 && "accounts".equals(p[2]) && "GET".equals(method)) {
            owners.putIfAbsent(authId, user);
            return json(200, accountOf(authId));
        }
        if (p.length == 4 && "events".equals(p[2]) && "start".equals(p[3])) {
            JSONObject event = new JSONObject(read(ex));
            startEvents.add(event);
            // the chat's action of that sequence: its envelope is sent
            Map<String, Object> tx = LocalService.getInstance().startedTransaction(auth.get("access_token"),
                    event.optString("board_id"), event.optLong("transaction_sequence"));
            if (tx != null) sendEnvelope(event.optString("board_id"), tx);
            return tx != null ? json(200, status("RESPONSE_OK", null, null)) : json(404, status("RESPONSE_ERROR", null, "no such transaction"));
        }
        if (p.length == 3 && "tokens".equals(p[2]) && "DELETE".equals(method)) {
            // the link's tokens are revoked: the account must be linked again before use
            accounts.remove(authId);
            return json(200, status("RESPONSE_OK", null, null));
        }
        if (p.length < 4 || !"accounts".equals(p[2])) {
            return json(404, status("RESPONSE_ERROR", null, "no such path"));
        }
        JSONObject account = accounts.get(authId);
        String rest = String.join("/", Arrays.copyOfRange(p, 4, p.length));
        if (account == null || !p[3].equals(account.getString("account_id"))) {
            // the auth check answers its verdict in the body; the other paths fail with 403
            return json("auth".equals(rest) ? 200 : 403,
                    status("RESPONSE_ERROR_CENTRAL_OAUTH2", "ERROR_REFRESH_TOKEN_EXPIRED", "account not linked"));
        }
        if ("auth".equals(rest)) {
            return json(200, status("RESPONSE_OK", null, null));
        }
        // another user than the one who linked reads only the envelopes they sign and their documents, and signs them
        JSONObject named = p.length >= 6 && "envelopes".equals(p[4]) ? envelopes.get(p[5]) : null;
        if (!user.equals(owners.get(authId)) && (named == null || signer(named, user) == null
                || !"GET".equals(method) && !(p.length > 6 && ("views".equals(p[6]) || "documents".equals(p[6]))))) {
            return json(403, status("RESPONSE_ERROR", null, "not the user's link"));
        }
        if ("templates".equals(rest)) {
            return listTemplates(ex.getRequestURI().getRawQuery(), user);
        }
        if (p.length >= 6 && "templates".equals(p[4])) {
            JSONObject t = templates.get(p[5]);
            if (t == null) return json(404, status("RESPONSE_ERROR", null, "no such template"));
            if (p.length == 6) return json(200, new JSONObject().put("status", "RESPONSE_OK").put("data", t));
            return document(t.getJSONArray("documents"), p, 6);
        }
        if ("envelopes".equals(rest) && "POST".equals(method)) {
            return createEnvelope(new JSONObject(read(ex)), auth);
        }
        if (p.length >= 6 && "envelopes".equals(p[4])) {
            JSONObject e = envelopes.get(p[5]);
            if (e == null) return json(404, status("RESPONSE_ERROR", null, "no such envelope"));
            return envelope(ex, method, e, p, auth);
        }
        return json(404, status("RESPONSE_ERROR", null, "no such path"));
    }

    private JSONObject accountOf(String authId) throws JSONException {
        JSONObject a = accounts.get(authId);
        if (a == null) {
            String id = UUID.randomUUID().toString();
            a = new JSONObject().put("account_id", id).put("account_name", "DocuSign account " + (accounts.size() + 1))
                    .put("account", new JSONObject().put("base_uri", baseUrl() + "docusign/" + id));
            accounts.put(authId, a);
        }
        return a;
    }

    private Reply listTemplates(String rawQuery, String user) throws JSONException {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String kv : rawQuery.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String text = q.getOrDefault("search_text", "").toLowerCase(Locale.ROOT);
        int start = Integer.parseInt(q.getOrDefault("start_position", "0"));
        int count = Integer.parseInt(q.getOrDefault("count", "20"));
        String category = q.getOrDefault("category", "all");
        Object email = LocalService.getInstance().readProperty(user, "", "email");
        JSONArray out = new JSONArray();
        int seen = 0;
        for (JSONObject t : templates.values()) {
            if (!t.getString("name").toLowerCase(Locale.ROOT).contains(text)) continue;
            if (!"all".equals(category) && !templateUsers.getOrDefault(t.getString("template_id") + " " + category, List.of()).contains(email)) continue;
            if (seen++ < start) continue;
            if (out.length() == count) break;
            out.put(new JSONObject().put("template_id", t.getString("template_id")).put("name", t.getString("name")));
        }
        return json(200, new JSONObject().put("status", "RESPONSE_OK").put("templates", out));
    }

    private Reply createEnvelope(JSONObject body, Map<String, String> auth) throws JSONException {
        JSONObject t = templates.get(body.optString("template_id"));
        if (t == null) return json(200, status("RESPONSE_ERROR", null, "no such template"));
        String id = UUID.randomUUID().toString();
        JSONArray signers = body.optJSONArray("signers");
        if (signers == null || signers.length() == 0) {
            signers = new JSONArray(t.getJSONObject("recipients").getJSONArray("signers").toString());
        }
        JSONObject e = new JSONObject().put("envelope_id", id).put("template_id", t.getString("template_id"))
                .put("title", body.optString("title", t.getString("name")))
                .put("description", body.optString("description"))
                .put("board_id", body.optString("board_id")).put("status", "created")
                .put("creator_user_id", auth.getOrDefault("creator_user_id", ""))
                .put("documents", new JSONArray(t.getJSONArray("documents").toString()))
                .put("signers", signers).put("carbon_copies", new JSONArray());
        envelopes.put(id, e);
        return json(200, new JSONObject().put("status", "RESPONSE_OK").put("envelope_id", id)
                .put("data", new JSONObject().put("envelope_id", id))
                .put("sender_view", new JSONObject().put("url", baseUrl() + "views/sender/" + id)));
    }

    /**
     * Sends the draft envelope of a started action: titled as the action, each signer role to the
     * assignee of the step whose Sign action names its recipient id; the action's data is then no
     * draft.
     */
    private void sendEnvelope(String boardId, Map<String, Object> tx) throws JSONException {
        LocalService svc = LocalService.getInstance();
        JSONObject data = new JSONObject(String.valueOf(tx.getOrDefault("custom_data", "{}")));
        JSONObject ds = data.optJSONObject("docusign");
        JSONObject e = ds == null ? null : envelopes.get(ds.optString("envelope_id"));
        if (e == null) return;
        for (Object step : (List<?>) tx.get("steps")) {
            String user = String.valueOf(svc.readProperty(boardId, String.valueOf(step), "assignee"));
            JSONArray actions = new JSONArray(String.valueOf(svc.readProperty(boardId, String.valueOf(step), "actions")));
            for (int i = 0; i < actions.length(); i++) {
                String role = new JSONObject(actions.getJSONObject(i).optString("payload", "{}")).optString("recipient_id");
                JSONArray signers = e.getJSONArray("signers");
                for (int j = 0; j < signers.length(); j++) {
                    if (!role.equals(signers.getJSONObject(j).optString("recipient_id"))) continue;
                    signers.getJSONObject(j).put("user_id", user).put("email", svc.readProperty(user, "", "email"))
                            .put("step_id", String.valueOf(step)).put("action_id", actions.getJSONObject(i).optString("id"))
                            .put("name", svc.readProperty(user, "", "first_name") + " " + svc.readProperty(user, "", "last_name"));
                }
            }
        }
        e.put("title", tx.get("title")).put("status", "sent").put("board_id", boardId).put("transaction_id", String.valueOf(tx.get("id")));
        ds.put("draft", false);
        svc.updateTransaction(boardId, String.valueOf(tx.get("id")), Map.of("custom_data", data.toString()));
    }

    private Reply envelope(HttpExchange ex, String method, JSONObject e, String[] p, Map<String, String> auth) throws IOException, JSONException {
        String id = e.getString("envelope_id");
        if (p.length == 6) {
            if ("DELETE".equals(method)) {
                envelopes.remove(id);
            } else if ("PUT".equals(method)) {
                JSONObject b = new JSONObject(read(ex));
                e.put("title", b.optString("title", e.optString("title")));
                if (b.has("description")) e.put("description", b.optString("description"));
                e.put("status", "sent");
            }
            return json(200, status("RESPONSE_OK", null, null));
        }
        switch (p[6]) {
            case "recipients":
                if ("GET".equals(method)) {
                    JSONArray all = new JSONArray();
                    for (String k : new String[] {"signers", "carbon_copies"}) {
                        JSONArray a = e.getJSONArray(k);
                        for (int i = 0; i < a.length(); i++) {
                            all.put(new JSONObject(a.getJSONObject(i).toString()).put("recipient_type", k));
                        }
                    }
                    return json(200, new JSONObject().put("status", "RESPONSE_OK")
                            .put("data", new JSONObject().put("recipients", all)));
                }
                JSONObject b = new JSONObject(read(ex));
                for (String k : new String[] {"signers", "carbon_copies"}) {
                    JSONArray given = b.optJSONArray(k);
                    if (given == null) continue;
                    for (int i = 0; i < given.length(); i++) {
                        JSONObject r = given.getJSONObject(i);
                        removeRecipient(e.getJSONArray(k), r.optString("recipient_id"));
                        if ("PUT".equals(method)) e.getJSONArray(k).put(r);
                    }
                }
                return json(200, status("RESPONSE_OK", null, null));
            case "documents":
                if (p.length == 7) {
                    return json(200, new JSONObject().put("status", "RESPONSE_OK").put("data", e.getJSONArray("documents")));
                }
                return document(e.getJSONArray("documents"), p, 6);
            case "views":
                // a signing view is only for a signer of the sent envelope
                String viewer = LocalService.getInstance().userOfSession(auth.get("access_token"));
                if (!"sent".equals(e.optString("status")) || !e.getJSONArray("signers").toString().contains("\"user_id\":\"" + viewer + "\"")) {
                    return json(403, status("RESPONSE_ERROR", null, "not a signer of a sent envelope"));
                }
                String key = UUID.randomUUID().toString();
                String given = read(ex);
                views.put(key, new JSONObject().put("envelope_id", id).put("user_id", viewer)
                        .put("return_url", new JSONObject(given.isEmpty() ? "{}" : given).optString("return_url", "about:blank")));
                return json(200, new JSONObject().put("url", baseUrl() + "views/recipient/" + key));
            default:
                return json(404, status("RESPONSE_ERROR", null, "no such path"));
        }
    }

    /**
     * The signing page of a view's key: the envelope's title and documents and a form where the
     * signer types a name and signs. Its post (once: the key is then spent) records the signer
     * completed, the envelope completed once every signer is, has the service mark the signer's
     * step of the action done, and goes on to the view's return_url.
     */
    private Reply signingPage(HttpExchange ex, String method, String key) throws IOException, JSONException {
        JSONObject view = views.get(key);
        JSONObject e = view == null ? null : envelopes.get(view.getString("envelope_id"));
        JSONObject signer = e == null ? null : signer(e, view.getString("user_id"));
        if (signer == null || "completed".equals(signer.optString("status"))) return page(404, "Signing", "<p>This signing link is no longer valid.</p>");
        if (!"POST".equals(method)) {
            StringBuilder docs = new StringBuilder();
            JSONArray d = e.getJSONArray("documents");
            for (int i = 0; i < d.length(); i++) {
                docs.append("<li>").append(esc(d.getJSONObject(i).optString("name"))).append(" (")
                        .append(d.getJSONObject(i).optInt("pages")).append(" pages)</li>");
            }
            return page(200, e.optString("title"), "<p>For " + esc(signer.optString("name")) + "</p><ul>" + docs
                    + "</ul><form method=\"post\"><p><label>Type your name to sign <input name=\"signature\" required/></label></p>"
                    + "<button type=\"submit\">Sign</button></form>");
        }
        String typed = "";
        for (String kv : read(ex).split("&")) {
            if (kv.startsWith("signature=")) typed = URLDecoder.decode(kv.substring(10), StandardCharsets.UTF_8).trim();
        }
        if (typed.isEmpty()) return page(400, e.optString("title"), "<p>Type your name to sign.</p>");
        views.remove(key);
        signer.put("status", "completed").put("signature", typed).put("signed_date_time", Instant.now().toString());
        boolean all = true;
        for (int i = 0; i < e.getJSONArray("signers").length(); i++) {
            all &= "completed".equals(e.getJSONArray("signers").getJSONObject(i).optString("status"));
        }
        if (all) e.put("status", "completed");
        ApiRequest done = new ApiRequest("SUBMIT_TRANSCATION_STEP").setBoardId(e.optString("board_id"))
                .setItemId(e.optString("transaction_id")).addParam("step_id", signer.optString("step_id"))
                .addParam("btn_id", signer.optString("action_id"));
        // the change reaches the app on its main thread, where the core client hands on what the service pushes
        new Handler(Looper.getMainLooper()).post(() ->
                LocalService.getInstance().execute(signer.optString("user_id"), done, null));
        return new Reply(303, "text/html", new byte[0], view.getString("return_url"));
    }

    private static JSONObject signer(JSONObject e, String user) throws JSONException {
        JSONArray signers = e.getJSONArray("signers");
        for (int i = 0; i < signers.length(); i++) {
            if (user != null && user.equals(signers.getJSONObject(i).optString("user_id"))) return signers.getJSONObject(i);
        }
        return null;
    }

    private static Reply page(int code, String title, String body) {
        String html = "<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(code, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** p[from] is "documents", p[from+1] the document id, then optionally "pages", the page. */
    private Reply document(JSONArray docs, String[] p, int from) throws JSONException, IOException {
        if (p.length < from + 2) return json(404, status("RESPONSE_ERROR", null, "no such document"));
        for (int i = 0; i < docs.length(); i++) {
            JSONObject d = docs.getJSONObject(i);
            if (!d.getString("document_id").equals(p[from + 1])) continue;
            if (p.length == from + 4 && "pages".equals(p[from + 2])) {
                int page = Integer.parseInt(p[from + 3]);
                if (page < 1 || page > d.getInt("pages")) break;
                return new Reply(200, "image/png", pagePng());
            }
            return new Reply(200, "application/pdf", pdf(d.getInt("pages")));
        }
        return json(404, status("RESPONSE_ERROR", null, "no such document"));
    }

    private static void removeRecipient(JSONArray list, String recipientId) throws JSONException {
        for (int i = list.length() - 1; i >= 0; i--) {
            if (recipientId.equals(list.getJSONObject(i).optString("recipient_id"))) list.remove(i);
        }
    }

    private static Map<String, String> authOf(String header) {
        Map<String, String> m = new LinkedHashMap<>();
        if (header == null) return m;
        Matcher x = HEADER_FIELD.matcher(header);
        while (x.find()) m.put(x.group(1), x.group(2).trim());
        return m;
    }

    private static String read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject status(String status, String error, String message) throws JSONException {
        return new JSONObject().put("status", status).put("error", error).put("message", message);
    }

    private static Reply json(int code, JSONObject o) {
        return new Reply(code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A blank PDF of that many pages. */
    static byte[] pdf(int pages) {
        StringBuilder kids = new StringBuilder();
        List<String> objs = new ArrayList<>();
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        for (int i = 0; i < pages; i++) kids.append(3 + i).append(" 0 R ");
        objs.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        for (int i = 0; i < pages; i++) objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] >>");
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) out.append(String.format(Locale.ROOT, "%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A blank page image. */
    private static byte[] pagePng() throws IOException {
        BufferedImage img = new BufferedImage(85, 110, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, 0xFFFFFF);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final String location;

        Reply(int code, String type, byte[] body) {
            this(code, type, body, null);
        }

        Reply(int code, String type, byte[] body, String location) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.location = location;
        }
    }
}
