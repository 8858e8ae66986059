// Stand-in for the integration server's meeting-request service (a local HTTP server).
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * STAND-IN for the integration server's meeting-request service, that can't be had here: a small
 * HTTP server on this machine (127.0.0.1) serving the paths of app.integration.api.MeetingRequestApi
 * from memory. It starts empty. query-timeslots works the host's availability (weekly hours,
 * special days, zone, buffer between meetings; sent in the body as the app keeps it) into the free
 * start times of each asked day, leaving out the meetings already booked with the host; meetings
 * books one (refused when the time is taken). Requests need an Authorization
 * header.
 */
public final class MeetingRequestServer {
    private final HttpServer server;
    private final List<JSONObject> meetings = new ArrayList<>();

    private MeetingRequestServer(HttpServer server) {
        this.server = server;
    }

    /** Starts a server on a free port of this machine; its base URL is baseUrl(). */
    public static MeetingRequestServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        MeetingRequestServer s = new MeetingRequestServer(http);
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

    /** The meetings booked so far (host, start, end in ms, topic, email), oldest first. */
    public synchronized List<JSONObject> meetings() {
        return new ArrayList<>(meetings);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JSONObject reply;
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (auth == null || auth.trim().isEmpty()) {
                code = 401;
                reply = status("RESPONSE_ERROR_INVALID_TOKEN");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                reply = status("RESPONSE_ERROR_METHOD_NOT_ALLOWED");
            } else if ("integration/meeting-request/query-timeslots".equals(path)) {
                reply = status("RESPONSE_OK").put("data", new JSONObject().put("timeslots",
                        timeslots(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))));
            } else if ("integration/meeting-request/meetings".equals(path)) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = book(body);
                if (!"RESPONSE_OK".equals(reply.getString("status"))) code = 409;
            } else {
                code = 404;
                reply = status("RESPONSE_ERROR_NOT_FOUND");
            }
        } catch (JSONException | ParseException | RuntimeException e) {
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

    private static JSONObject status(String s) throws JSONException {
        return new JSONObject().put("status", s);
    }

    /**
     * Body: host (user id), availability, from ("yyyy-MM-dd"), days, duration (minutes). Each day
     * answers its free starts ("HHmmss"): in the day's ranges, every duration plus buffer, the
     * meeting ending inside the range and not running into a booked one.
     */
    private JSONArray timeslots(JSONObject body) throws JSONException, ParseException {
        JSONObject availability = body.getJSONObject("availability");
        TimeZone zone = TimeZone.getTimeZone(availability.optString("timezone", "UTC"));
        long duration = body.optLong("duration", 30) * 60_000L;
        long step = duration + availability.optLong("buffer", 0) * 60_000L;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(zone);
        Calendar cal = Calendar.getInstance(zone);
        cal.setTime(day.parse(body.getString("from")));
        JSONArray out = new JSONArray();
        for (int i = 0; i < body.optInt("days", 1); i++) {
            String date = day.format(cal.getTime());
            JSONArray slots = new JSONArray();
            for (long[] range : ranges(availability, date, cal.get(Calendar.DAY_OF_WEEK) - 1)) {
                long dayStart = cal.getTimeInMillis();
                for (long start = dayStart + range[0]; start + duration <= dayStart + range[1]; start += step) {
                    if (!booked(body.optString("host"), start, start + duration)) {
                        slots.put(compact(start - dayStart));
                    }
                }
            }
            out.put(new JSONObject().put("date", date).put("slots", slots));
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return out;
    }

    /** The open ranges of the date (ms from midnight): a special day covering it wins over its weekday. */
    private static List<long[]> ranges(JSONObject availability, String date, int dayOfWeek) throws JSONException {
        JSONObject rule = null;
        JSONArray special = availability.optJSONArray("special");
        for (int i = 0; special != null && i < special.length(); i++) {
            JSONObject s = special.getJSONObject(i);
            String end = s.optString("end", s.getString("start"));
            if (date.compareTo(s.getString("start")) >= 0 && date.compareTo(end.isEmpty() ? s.getString("start") : end) <= 0) {
                rule = s;
            }
        }
        JSONArray week = availability.optJSONArray("week");
        for (int i = 0; rule == null && week != null && i < week.length(); i++) {
            if (week.getJSONObject(i).getInt("day") == dayOfWeek) rule = week.getJSONObject(i);
        }
        List<long[]> out = new ArrayList<>();
        if (rule == null || rule.optBoolean("closed")) return out;
        JSONArray slots = rule.optJSONArray("slots");
        for (int i = 0; slots != null && i < slots.length(); i++) {
            out.add(new long[]{millis(slots.getJSONObject(i).getString("start")), millis(slots.getJSONObject(i).getString("end"))});
        }
        return out;
    }

    private static long millis(String hhmmss) {
        return (Integer.parseInt(hhmmss.substring(0, 2)) * 3600L + Integer.parseInt(hhmmss.substring(2, 4)) * 60L
                + Integer.parseInt(hhmmss.substring(4, 6))) * 1000L;
    }

    private static String compact(long millisOfDay) {
        long s = millisOfDay / 1000;
        return String.format(Locale.US, "%02d%02d%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private boolean booked(String host, long start, long end) throws JSONException {
        for (JSONObject m : meetings) {
            if (m.optString("host").equals(host) && m.getLong("start") < end && start < m.getLong("end")) return true;
        }
        return false;
    }

    /** Body: host, start, end (ms), topic, email of who asked. */
    private JSONObject book(JSONObject body) throws JSONException {
        long start = body.getLong("start");
        long end = body.getLong("end");
        if (end <= start || booked(body.optString("host"), start, end)) {
            return status("RESPONSE_ERROR_TIME_NOT_AVAILABLE");
        }
        String id = UUID.randomUUID().toString();
        meetings.add(new JSONObject().put("id", id).put("host", body.optString("host")).put("start", start)
                .put("end", end).put("topic", body.optString("topic")).put("email", body.optString("email")));
        return status("RESPONSE_OK").put("data", new JSONObject().put("id", id));
    }
}
