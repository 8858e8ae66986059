// Stand-in for an organization's SSO identity provider (a local HTTP server).
package sso;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for an organization's single sign-on identity provider (the SAML IdP the service's
 * /sp/startSSO hands the browser to), which can't be had here.
 *
 * A small HTTP server on this machine (localhost, a free port; start() gives its base URL, which
 * runs and tests set as the portal's SSO address). It knows the people registered with addUser,
 * per IdP id. GET /sp/startSSO?target=...&idpid=...&orgid=... answers a sign-in form; POST
 * /sp/login checks the email and password typed and redirects the browser to target with
 * "&token=..." added, a one-time token; a wrong password answers the form again with an error.
 * The service side redeems the token with redeem(token), which says whom it was issued to.
 * Starts with nobody registered; nothing is answered that was not asked and checked.
 */
public final class StandInIdentityProvider {

    /** Whom a token was issued to. */
    public static final class Assertion {
        public final String idpId;
        public final String orgId;
        public final String email;
        public final String name;

        Assertion(String idpId, String orgId, String email, String name) {
            this.idpId = idpId;
            this.orgId = orgId;
            this.email = email;
            this.name = name;
        }
    }

    private static final class Person {
        final String password;
        final String name;

        Person(String password, String name) {
            this.password = password;
            this.name = name;
        }
    }

    private static final Map<String, Person> PEOPLE = new ConcurrentHashMap<>();
    private static final Map<String, Assertion> TOKENS = new ConcurrentHashMap<>();
    private static HttpServer server;

    private StandInIdentityProvider() {
    }

    private static String key(String idpId, String email) {
        return idpId + "\n" + email.trim().toLowerCase();
    }

    public static void addUser(String idpId, String email, String password, String name) {
        PEOPLE.put(key(idpId, email), new Person(password, name));
    }

    /** Starts the server once; returns its base URL ("http://127.0.0.1:PORT"). */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/sp/startSSO", StandInIdentityProvider::startSso);
            server.createContext("/sp/login", StandInIdentityProvider::login);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Who the token was issued to, once: a token can't be redeemed twice. Null when unknown. */
    public static Assertion redeem(String token) {
        return token == null ? null : TOKENS.remove(token);
    }

    /** What a browser gets after submitting the form: the redirect location, or null when refused. */
    public static String signIn(String target, String idpId, String orgId, String email, String password) {
        Person p = email == null ? null : PEOPLE.get(key(idpId, email));
        if (p == null || !p.password.equals(password) || target == null) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        TOKENS.put(token, new Assertion(idpId, orgId, email.trim().toLowerCase(), p.name));
        return target + (target.contains("?") ? "&" : "?") + "token=" + enc(token);
    }

    private static void startSso(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        respond(ex, 200, form(q.get("target"), q.get("idpid"), q.get("orgid"), null));
    }

    private static void login(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            respond(ex, 405, "POST only");
            return;
        }
        Map<String, String> f = parse(readBody(ex.getRequestBody()));
        String location = signIn(f.get("target"), f.get("idpid"), f.get("orgid"), f.get("email"), f.get("password"));
        if (location == null) {
            respond(ex, 401, form(f.get("target"), f.get("idpid"), f.get("orgid"), "Incorrect email or password"));
            return;
        }
        ex.getResponseHeaders().add("Location", location);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static String form(String target, String idpId, String orgId, String error) {
        return "<html><body><h3>Sign in</h3>" + (error != null ? "<p>" + esc(error) + "</p>" : "")
                + "<form method=\"post\" action=\"/sp/login\">"
                + "<input type=\"hidden\" name=\"target\" value=\"" + esc(target) + "\"/>"
                + "<input type=\"hidden\" name=\"idpid\" value=\"" + esc(idpId) + "\"/>"
                + "<input type=\"hidden\" name=\"orgid\" value=\"" + esc(orgId) + "\"/>"
                + "<input name=\"email\"/><input type=\"password\" name=\"password\"/>"
                + "<button type=\"submit\">Sign in</button></form></body></html>";
    }

    private static void respond(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(dec(k), dec(v));
        }
        return map;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
