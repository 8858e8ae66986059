// Stand-in for the service's web form page (/web/form/ at the service's domain, a local HTTP server).
package app.api;

import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the service's web form page (https://&lt;domain&gt;/web/form/, which FormFragment
 * opens in its WebView with the user's c_user cookie), that can't be had here: a small HTTP server
 * on the machine the domain setting names (a free port) over the stand-in service's store.
 * GET /web/form/?boardId=..&amp;transactionSeq=..&amp;requestType=FILL_FORM answers a plain form of
 * the form's fields (its card's "fields": name and label); its POST stores the answers on the
 * signed-in user's waiting step, marks that step done (20, its result the fill button) and the form
 * finished (30) once every step is, and answers a page that calls the app's bridge
 * (moxo.postMessage("closeWindow")). Any other requestType (VIEW_FORM) shows the answers given.
 */
public final class FormPageServer {
    private final HttpServer server;
    private final LocalService service;

    private FormPageServer(HttpServer server, LocalService service) {
        this.server = server;
        this.service = service;
    }

    /** Starts a server on a free port of the host the domain names, over that store. */
    public static FormPageServer start(LocalService service, String domain) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(domain, 0), 0);
        FormPageServer s = new FormPageServer(http, service);
        http.createContext("/web/form/", s::handle);
        http.start();
        return s;
    }

    /** Where the service's https://&lt;domain&gt; is answered here. */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> q = parse(post ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) : ex.getRequestURI().getRawQuery());
        String user = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).replaceAll(".*c_user=([^;]*).*", "$1");
        int code = 200;
        StringBuilder page = new StringBuilder("<html><body>");
        try {
            synchronized (service) {
                String board = q.get("boardId");
                Map<String, Object> tx = null;
                for (Map<String, Object> t : service.items(board, "transactions")) {
                    if (String.valueOf(t.get("sequence")).equals(q.get("transactionSeq"))) tx = t;
                }
                // the user's step, the one still waiting when there is one
                Map<String, Object> step = null;
                for (String stepId : tx == null ? new ArrayList<String>() : LocalService.asStringList(tx.get("steps"))) {
                    Map<String, Object> s = service.item(board, stepId);
                    if (s != null && user.equals(s.get("assignee")) && (step == null || Integer.valueOf(10).equals(s.get("status")))) step = s;
                }
                JSONArray fields = tx == null || tx.get("card") == null ? new JSONArray() : new JSONObject(String.valueOf(tx.get("card"))).optJSONArray("fields");
                if (tx == null || !service.hasSession(user)) {
                    code = 404;
                    page.append("<p>No such form</p>");
                } else if (!"FILL_FORM".equals(q.get("requestType"))) {
                    JSONObject answers = new JSONObject();
                    for (String stepId : LocalService.asStringList(tx.get("steps"))) {
                        Object given = service.item(board, stepId).get("answers");
                        if (given != null) answers = new JSONObject(String.valueOf(given));
                    }
                    for (int i = 0; fields != null && i < fields.length(); i++) {
                        page.append("<p>").append(esc(fields.getJSONObject(i).optString("label"))).append(": ")
                                .append(esc(answers.optString(fields.getJSONObject(i).optString("name")))).append("</p>");
                    }
                } else if (step == null || !Integer.valueOf(10).equals(step.get("status"))) {
                    code = 403;
                    page.append("<p>Nothing to fill</p>");
                } else if (!post) {
                    page.append("<form method=\"post\" action=\"/web/form/\">");
                    for (String k : new String[]{"boardId", "transactionSeq", "requestType"}) {
                        page.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(q.get(k))).append("\"/>");
                    }
                    for (int i = 0; fields != null && i < fields.length(); i++) {
                        String name = esc(fields.getJSONObject(i).optString("name"));
                        page.append("<p><label for=\"").append(name).append("\">").append(esc(fields.getJSONObject(i).optString("label")))
                                .append("</label><input id=\"").append(name).append("\" name=\"").append(name).append("\"/></p>");
                    }
                    page.append("<button type=\"submit\">Submit</button></form>");
                } else {
                    JSONObject answers = new JSONObject();
                    for (int i = 0; fields != null && i < fields.length(); i++) {
                        String name = fields.getJSONObject(i).optString("name");
                        answers.put(name, q.getOrDefault(name, ""));
                    }
                    String stepId = String.valueOf(step.get("id"));
                    JSONObject button = new JSONArray(String.valueOf(step.getOrDefault("actions", "[]"))).optJSONObject(0);
                    String result = button == null ? "" : button.optString("id");
                    String txId = String.valueOf(tx.get("id"));
                    // the change reaches the app on its main thread, where the core client hands on what the service pushes
                    new Handler(Looper.getMainLooper()).post(() -> submit(board, txId, stepId, result, answers.toString()));
                    page.append("<p>Submitted</p><script>moxo.postMessage(\"closeWindow\")</script>");
                }
            }
        } catch (JSONException e) {
            code = 400;
            page.append("<p>Malformed form</p>");
        }
        byte[] b = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** Stores the answers on the step, marks it done and the form finished once every step is. */
    private void submit(String board, String txId, String stepId, String result, String answers) {
        synchronized (service) {
            Map<String, Object> done = new LinkedHashMap<>();
            done.put("status", 20);
            done.put("result", result);
            done.put("answers", answers);
            service.updateItem(board, "transaction_steps", stepId, done);
            boolean all = true;
            for (String id : LocalService.asStringList(service.item(board, txId).get("steps"))) {
                all &= Integer.valueOf(20).equals(service.item(board, id).get("status"));
            }
            Map<String, Object> txv = new LinkedHashMap<>();
            txv.put("is_completed", all);
            txv.put("is_open", !all);
            txv.put("status", all ? 30 : 10);
            service.updateItem(board, "transactions", txId, txv);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
