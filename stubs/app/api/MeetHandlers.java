// Stand-in for the service's server (part of LocalService): the meeting requests.
package app.api;

import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import app.util.DateTimeUtils;

import com.belrazo.binder.ui.vo.RepeatEntity;

import core.ICalFactory;

/**
 * STAND-IN, part of the in-memory service (LocalService): the meeting requests. A scheduled meet
 * is a board with is_meet set and its schedule in the meet_* / scheduled_* properties, listed in
 * the members' "boards" like any board; its members' meet lists hear when it changes, starts or
 * ends. It has a nine-digit session key people join with. Guests
 * who join a meet with a waiting room wait in its "waiting_users" until the host admits (or
 * blocks) them. A meet scheduled from a meeting request (transaction_board_id, transaction_sequence)
 * books that request. People called into a running meet find the call ringing in their "call_logs":
 * still ringing after the ring time it is logged no answer, and the meet's end cancels it; the status
 * a callee logs is copied into the caller's "call_logs".
 */
final class MeetHandlers {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** waiting_user_status values, as status.WaitingStatus numbers them. */
    static final long WAITING_PENDING = 10;
    static final long WAITING_APPROVED = 20;

    /** How long a call rings unanswered before the service logs it no answer. */
    static final long RING_TIME_MS = 60_000;

    private MeetHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("SCHEDULE_MEET", MeetHandlers::scheduleMeet);
        s.register("UPDATE_MEET", MeetHandlers::updateMeet);
        s.register("USER_LOAD_DURATION_MEETINGS", MeetHandlers::loadMeetings);
        s.register("DISMISS_MEET", MeetHandlers::dismissMeet);
        s.register("MEET_INVITE", MeetHandlers::inviteToMeet);
        s.register("USER_QUERY_USERBOARD_BY_MEET_KEY", MeetHandlers::userBoardByMeetKey);
        s.register("CREATE_WAITING_USER", MeetHandlers::createWaitingUser);
        s.register("UPDATE_WAITING_USER", MeetHandlers::updateWaitingUsers);
        s.register("USER_UPDATE_CALL_LOG", MeetHandlers::updateCallLog);
        s.register("START_MEET_SESSION", MeetHandlers::startSession);
        s.register("JOIN_MEET_SESSION", MeetHandlers::joinSession);
        s.register("JOIN_MEET_AS_GUEST", MeetHandlers::joinAsGuest);
        s.register("UPDATE_MEET_ROSTER", MeetHandlers::updateRoster);
        s.register("LEAVE_MEET_SESSION", MeetHandlers::leaveSession);
        s.register("END_MEET_SESSION", MeetHandlers::endSession);
        s.register("UPDATE_MEET_SESSION", MeetHandlers::updateSession);
    }

    // ---- live session ----
    // A started meet keeps its people in the board's "rosters" collection, one item per user
    // (keyed by the user id) with its audio and video state; is_meet_in_progress says it runs.

    /** The host starts a meet: on a scheduled meet board, or on a new instant meet board. */
    private static ApiResponse startSession(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        if (boardId == null) {
            String topic = c.str("topic").isEmpty() ? "Meeting" : c.str("topic");
            ApiResponse created = svc.execute(c.userId, new ApiRequest("CREATE_BOARD").put("name", topic), null);
            if (!created.isSuccess()) {
                return created;
            }
            boardId = created.getData().getString("board_id");
            LocalService.Obj b = svc.obj(boardId);
            String key = newSessionKey(svc);
            b.props.put("is_meet", true);
            b.props.put("meet_topic", topic);
            b.props.put("meet_session_key", key);
            b.props.put("meet_url", "http://localhost/meet/" + key);
        }
        LocalService.Obj board = svc.obj(boardId);
        board.props.put("is_meet_in_progress", true);
        board.props.put("is_meet_started", true);
        board.props.put("is_meet_ended", false);
        board.props.put("meet_host", c.userId);
        board.props.put("meet_start_time", svc.now());
        addToRoster(svc, boardId, c.userId, true);
        meetChanged(svc, boardId);
        return sessionData(svc, boardId);
    }

    /** Someone joins a running meet with its session key (or board id). */
    private static ApiResponse joinSession(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        LocalService.Obj board = boardId == null ? null : svc.obj(boardId);
        if (board == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such meet");
        }
        if (!Boolean.TRUE.equals(board.props.get("is_meet_in_progress"))) {
            return ApiResponse.error(ApiResponse.ERROR_CONFLICT, "the meet has not started");
        }
        addToRoster(svc, boardId, c.userId, false);
        return sessionData(svc, boardId);
    }

    /**
     * Someone without an account joins a running meet with its session key, under the name they
     * typed (and the password of a meet that has one); a subscribing request then hears the roster.
     */
    private static ApiResponse joinAsGuest(LocalService svc, LocalService.Call c) {
        LocalService.Obj board = boardByMeetKey(svc, c.str("meet_key"));
        if (board == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such meet");
        }
        if (!Boolean.TRUE.equals(board.props.get("is_meet_in_progress"))) {
            return ApiResponse.error(ApiResponse.ERROR_CONFLICT, "the meet has not started");
        }
        if (c.str("name").isEmpty()) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "a name is required");
        }
        if (Boolean.TRUE.equals(board.props.get("is_password_protected"))
                && !c.str("password").equals(String.valueOf(board.props.get("password")))) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "wrong password");
        }
        String guestId = "guest_" + LocalService.newId();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("user_id", guestId);
        r.put("name", c.str("name"));
        r.put("email", c.str("email"));
        r.put("is_host", false);
        r.put("is_presenter", false);
        r.put("isonline", true);
        r.put("is_voip_muted", Boolean.TRUE.equals(board.props.get("mute_participants_upon_entry")));
        r.put("roster_state", "JOINED");
        svc.addItem(board.id, "rosters", rosterIdOf(guestId), r);
        svc.openSubscription(c, board.id, "rosters");
        ApiResponse answer = sessionData(svc, board.id);
        answer.getData().put("user_id", guestId);
        return answer;
    }

    private static void addToRoster(LocalService svc, String boardId, String userId, boolean host) {
        LocalService.Obj user = svc.obj(userId);
        String name = "";
        if (user != null) {
            name = (String.valueOf(user.props.getOrDefault("first_name", "")) + " "
                    + user.props.getOrDefault("last_name", "")).trim();
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("user_id", userId);
        r.put("name", name);
        r.put("is_host", host);
        r.put("is_presenter", host);
        r.put("isonline", true);
        r.put("invite_response", 2);
        r.put("is_voip_muted", Boolean.TRUE.equals(svc.obj(boardId).props.get("mute_participants_upon_entry")) && !host);
        r.put("is_in_video_session", false);
        r.put("is_broadcast", false);
        r.put("roster_state", "JOINED");
        String rosterId = rosterIdOf(userId);
        if (svc.obj(boardId).coll("rosters").containsKey(rosterId)) {
            svc.updateItem(boardId, "rosters", rosterId, r);
        } else {
            svc.addItem(boardId, "rosters", rosterId, r);
        }
    }

    /** A user's roster entry id in a meet (apart from the id of their entry in "users"). */
    static String rosterIdOf(String userId) {
        return "roster_" + userId;
    }

    private static ApiResponse sessionData(LocalService svc, String boardId) {
        LocalService.Obj board = svc.obj(boardId);
        List<Object> roster = new ArrayList<>();
        for (Map<String, Object> r : svc.items(boardId, "rosters")) {
            if ("JOINED".equals(r.get("roster_state"))) roster.add(new LinkedHashMap<>(r));
        }
        return ApiResponse.success(new ResponseData().put("board_id", boardId)
                .put("session_key", board.props.get("meet_session_key"))
                .put("meet_url", board.props.get("meet_url"))
                .put("host", board.props.get("meet_host"))
                .put("rosters", roster));
    }

    /**
     * Changes roster entries' audio / video state. Anyone changes their own; the host may also mute
     * (never unmute) others, make one presenter, hand the host role over (make_host) or take one
     * out of the meet (remove).
     */
    private static ApiResponse updateRoster(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        LocalService.Obj board = boardId == null ? null : svc.obj(boardId);
        if (board == null || !Boolean.TRUE.equals(board.props.get("is_meet_in_progress"))) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no meet in progress");
        }
        boolean isHost = c.userId.equals(board.props.get("meet_host"));
        List<String> ids = c.list("rosters");
        if (ids.isEmpty()) ids = Collections.singletonList(rosterIdOf(c.userId));
        Map<String, Object> v = new LinkedHashMap<>();
        for (String key : new String[]{"is_voip_muted", "is_in_video_session", "is_broadcast", "is_presenter"}) {
            if (c.request.hasParam(key)) v.put(key, c.request.getBooleanParam(key));
        }
        boolean makeHost = c.request.getBooleanParam("make_host");
        boolean remove = c.request.getBooleanParam("remove");
        if ((makeHost || remove) && !isHost) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "only the host hands over or removes");
        }
        if (makeHost) {
            Map<String, Object> r = svc.item(boardId, ids.get(0));
            if (r == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such roster");
            board.props.put("meet_host", r.get("user_id"));
            svc.updateItem(boardId, "rosters", rosterIdOf(c.userId), Collections.singletonMap("is_host", false));
            v.put("is_host", true);
        }
        if (remove) {
            v.put("roster_state", "LEFT");
            v.put("isonline", false);
        v.put("invite_response", 3);
        }
        int changed = 0;
        for (String id : ids) {
            boolean own = id.equals(rosterIdOf(c.userId));
            boolean hostMutes = isHost && v.size() == 1 && Boolean.TRUE.equals(v.get("is_voip_muted"));
            boolean hostSets = isHost && (makeHost || remove || (v.size() == 1 && Boolean.TRUE.equals(v.get("is_presenter"))));
            if (!own && !hostMutes && !hostSets) {
                return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "only the host mutes others");
            }
            if (svc.updateItem(boardId, "rosters", id, v)) changed++;
        }
        if (changed == 0) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such roster");
        }
        return sessionData(svc, boardId);
    }

    /** The caller leaves; the meet goes on for the others (it ends when the last one leaves). */
    private static ApiResponse leaveSession(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        if (boardId == null || !svc.obj(boardId).coll("rosters").containsKey(rosterIdOf(c.userId))) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "not in this meet");
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("roster_state", "LEFT");
        v.put("isonline", false);
        v.put("invite_response", 3);
        svc.updateItem(boardId, "rosters", rosterIdOf(c.userId), v);
        boolean anyone = false;
        for (Map<String, Object> r : svc.items(boardId, "rosters")) {
            anyone |= "JOINED".equals(r.get("roster_state"));
        }
        if (!anyone) {
            svc.obj(boardId).props.put("is_meet_in_progress", false);
            svc.obj(boardId).props.put("is_meet_ended", true);
        }
        return sessionData(svc, boardId);
    }

    /**
     * The host changes the running meet: locks or unlocks it (is_locked), records it
     * (recording_state None / Started / Paused / Resumed) or sets what attendees may do.
     */
    private static ApiResponse updateSession(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        LocalService.Obj board = boardId == null ? null : svc.obj(boardId);
        if (board == null || !Boolean.TRUE.equals(board.props.get("is_meet_in_progress"))) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no meet in progress");
        }
        if (!c.userId.equals(board.props.get("meet_host"))) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "only the host changes the meet");
        }
        if (c.request.hasParam("is_locked")) {
            board.props.put("is_locked", c.request.getBooleanParam("is_locked"));
        }
        if (c.request.hasParam("recording_state")) {
            String state = c.str("recording_state");
            if (!Arrays.asList("None", "Started", "Paused", "Resumed").contains(state)) {
                return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "no such recording state");
            }
            board.props.put("recording_state", state);
        }
        if (c.request.hasParam("permissions")) {
            board.props.put("meet_permissions", c.str("permissions"));
        }
        meetChanged(svc, boardId);
        return sessionData(svc, boardId);
    }

    /** The host ends the meet for everyone. */
    private static ApiResponse endSession(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        LocalService.Obj board = boardId == null ? null : svc.obj(boardId);
        if (board == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such meet");
        }
        if (!c.userId.equals(board.props.get("meet_host"))) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "only the host ends the meet");
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("roster_state", "LEFT");
        v.put("isonline", false);
        v.put("invite_response", 3);
        for (Map<String, Object> r : svc.items(boardId, "rosters")) {
            svc.updateItem(boardId, "rosters", String.valueOf(r.get("id")), v);
        }
        // a call into the meet still ringing is canceled (the caller hung up)
        for (Map<String, Object> m : svc.items(boardId, "users")) {
            String userId = String.valueOf(m.get("id"));
            for (Map<String, Object> log : svc.items(userId, "call_logs")) {
                if (boardId.equals(log.get("board_id")) && toLong(log.get("call_status")) == 10) {
                    svc.updateItem(userId, "call_logs", String.valueOf(log.get("id")), Map.of("call_status", 50L));
                }
            }
        }
        board.props.put("is_meet_in_progress", false);
        board.props.put("is_meet_ended", true);
        meetChanged(svc, boardId);
        return sessionData(svc, boardId);
    }

    // ---- scheduling ----

    private static ApiResponse scheduleMeet(LocalService svc, LocalService.Call c) {
        String topic = c.str("topic");
        long start = c.request.getLongParam("scheduled_start_time", 0);
        long end = c.request.getLongParam("scheduled_end_time", 0);
        if (topic.isEmpty() || start <= 0 || end <= 0) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "topic, start and end are required");
        }
        if (end <= start) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "a meet must end after it starts");
        }
        ApiRequest create = new ApiRequest("CREATE_BOARD").put("name", topic);
        ApiResponse created = svc.execute(c.userId, create, null);
        if (!created.isSuccess()) {
            return created;
        }
        String boardId = created.getData().getString("board_id");
        String userBoardId = created.getData().getString("id");
        LocalService.Obj board = svc.obj(boardId);
        String sessionKey = newSessionKey(svc);
        board.props.put("is_meet", true);
        board.props.put("meet_topic", topic);
        board.props.put("meet_agenda", c.str("agenda"));
        board.props.put("scheduled_start_time", start);
        board.props.put("scheduled_end_time", end);
        board.props.put("meet_timezone", c.str("timezone"));
        board.props.put("meet_session_key", sessionKey);
        board.props.put("meet_url", "http://localhost/meet/" + sessionKey);
        board.props.put("meet_original_board_id", c.str("original_board_id"));
        board.props.put("rrule", c.str("rrule"));
        board.props.put("is_recurring_meet", !c.str("rrule").isEmpty());
        board.props.put("has_meet_reminder_interval", c.request.hasParam("reminder_interval"));
        board.props.put("meet_reminder_interval", c.request.getLongParam("reminder_interval", 0));
        board.props.put("auto_recording", "1".equals(c.str("auto_recording")));
        board.props.put("is_private", c.request.getBooleanParam("is_private"));
        board.props.put("is_password_protected", c.request.getBooleanParam("is_password_protected"));
        board.props.put("enable_waiting_room", c.request.getBooleanParam("enable_waiting_room"));
        if (!c.str("password").isEmpty()) {
            board.props.put("password", c.str("password"));
        }
        for (String vendor : new String[]{"vendor_join_meet_url", "vendor_start_meet_url", "vendor_meet_id"}) {
            if (!c.str(vendor).isEmpty()) {
                board.props.put(vendor, c.str(vendor));
            }
        }
        LocalHandlers.boardChanged(svc, boardId);
        Map<String, Object> meet = new LinkedHashMap<>();
        meet.put("board_id", boardId);
        meet.put("inner_board_id", boardId);
        meet.put("is_owner", true);
        svc.addItem(c.userId, "meets", userBoardId, meet);
        if (!c.str("transaction_board_id").isEmpty()) {
            LocalTransactionHandlers.book(svc, LocalHandlers.boardIdOf(svc, c, c.str("transaction_board_id")),
                    c.str("transaction_sequence"), boardId);
        }
        return ApiResponse.success(new ResponseData().put("id", userBoardId).put("board_id", boardId)
                .put("session_key", sessionKey));
    }

    private static String newSessionKey(LocalService svc) {
        while (true) {
            String key = String.valueOf(100000000 + RANDOM.nextInt(900000000));
            if (boardByMeetKey(svc, key) == null) {
                return key;
            }
        }
    }

    static LocalService.Obj boardByMeetKey(LocalService svc, String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        for (LocalService.Obj o : svc.allObjects()) {
            if (Boolean.TRUE.equals(o.props.get("is_meet")) && key.equals(o.props.get("meet_session_key"))) {
                return o;
            }
        }
        return null;
    }

    /** The meet board a request names: a board id, a user's entry of it, or its session key. */
    private static String meetBoardOf(LocalService svc, LocalService.Call c) {
        String[] ids = {c.request.getBoardId(), c.request.getBinderId(), c.str("board_id"), c.request.getObjectId()};
        for (String id : ids) {
            if (id == null || id.isEmpty()) continue;
            LocalService.Obj o = svc.obj(id);
            if (o != null && Boolean.TRUE.equals(o.props.get("is_meet"))) return id;
            Map<String, Object> ub = svc.item(c.userId, id);
            if (ub != null && ub.get("board_id") != null) return String.valueOf(ub.get("board_id"));
        }
        LocalService.Obj byKey = boardByMeetKey(svc, c.str("meet_key"));
        return byKey != null ? byKey.id : null;
    }

    /** Request field to meet property, for UPDATE_MEET. */
    private static final String[][] UPDATABLE = {
            {"topic", "meet_topic"}, {"agenda", "meet_agenda"}, {"timezone", "meet_timezone"},
            {"scheduled_start_time", "scheduled_start_time"}, {"scheduled_end_time", "scheduled_end_time"},
            {"rrule", "rrule"}, {"exdate", "exdate"}, {"reminder_interval", "meet_reminder_interval"},
            {"is_private", "is_private"}, {"is_password_protected", "is_password_protected"},
            {"enable_waiting_room", "enable_waiting_room"},
            {"mute_participants_upon_entry", "mute_participants_upon_entry"},
            {"host_video_on", "host_video_on"}, {"participant_video_on", "participant_video_on"}};

    private static ApiResponse updateMeet(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        LocalService.Obj board = boardId == null ? null : svc.obj(boardId);
        if (board == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such meet");
        }
        if (!LocalHandlers.isMember(svc, boardId, c.userId)) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member of the meet");
        }
        Map<String, Object> changes = new LinkedHashMap<>();
        for (String[] f : UPDATABLE) {
            if (c.request.hasParam(f[0]) && c.request.getParam(f[0]) != null) {
                changes.put(f[1], c.request.getParam(f[0]));
            }
        }
        if (c.request.hasParam("auto_recording")) {
            changes.put("auto_recording", "1".equals(c.str("auto_recording")));
        }
        if (changes.containsKey("meet_reminder_interval")) {
            changes.put("has_meet_reminder_interval", true);
        }
        long start = toLong(changes.getOrDefault("scheduled_start_time", board.props.get("scheduled_start_time")));
        long end = toLong(changes.getOrDefault("scheduled_end_time", board.props.get("scheduled_end_time")));
        if (end <= start) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "a meet must end after it starts");
        }
        board.props.putAll(changes);
        if (changes.containsKey("meet_topic")) {
            board.props.put("name", changes.get("meet_topic"));
        }
        if (changes.containsKey("rrule")) {
            board.props.put("is_recurring_meet", !String.valueOf(changes.get("rrule")).isEmpty());
        }
        board.props.put("updated_time", svc.now());
        LocalHandlers.boardChanged(svc, boardId);
        meetChanged(svc, boardId);
        return ApiResponse.success(new ResponseData().put("id", boardId));
    }

    /**
     * The user's meets, as their entries in "boards": those not dismissed, each occurrence
     * overlapping [from_timestamp, to_timestamp] when a range is given (a repeating meet's later
     * ones as entries of their own), and made from the given original board when one is given;
     * earliest first.
     */
    private static ApiResponse loadMeetings(LocalService svc, LocalService.Call c) {
        long from = c.request.getLongParam("from_timestamp", 0);
        long to = c.request.getLongParam("to_timestamp", 0);
        String original = c.str("original_board_id");
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> ub : svc.items(c.userId, "boards")) {
            LocalService.Obj board = svc.obj(String.valueOf(ub.get("board_id")));
            if (board == null || !Boolean.TRUE.equals(board.props.get("is_meet"))) continue;
            if (Boolean.TRUE.equals(ub.get("is_dismissed"))) continue;
            long start = toLong(board.props.get("scheduled_start_time"));
            long length = toLong(board.props.get("scheduled_end_time")) - start;
            if (!original.isEmpty() && !original.equals(board.props.get("meet_original_board_id"))) continue;
            // the series' entry (as the user's entry of that id is read) names itself; its other
            // occurrences are entries of their own
            svc.item(c.userId, String.valueOf(ub.get("id"))).put("original_recurrent_meet_userboard", ub.get("id"));
            List<Long> starts = new ArrayList<>(from > 0 && to > 0 ? occurrencesIn(board, from, to) : List.of(start));
            // a series whose session runs on a day in range is listed by its own entry too, as the one
            // that stands for its live occurrences
            long held = toLong(board.props.get("meet_start_time"));
            if (Boolean.TRUE.equals(board.props.get("is_meet_in_progress")) && !starts.contains(start)
                    && starts.stream().anyMatch(at -> DateTimeUtils.isSameDay(held, at))) {
                starts.add(0, start);
            }
            for (long at : starts) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", at == start ? ub.get("id") : occurrence(svc, c.userId, ub, at, at + length));
                m.put("board_id", board.id);
                m.put("scheduled_start_time", at);
                found.add(m);
            }
        }
        found.sort((a, b) -> Long.compare(toLong(a.get("scheduled_start_time")), toLong(b.get("scheduled_start_time"))));
        return ApiResponse.success(new ResponseData().put("meets", found).put("MEET_STATE_UPTODATE", true));
    }

    /**
     * When the meet's occurrences overlapping [from, to] start: its first start, then the days its
     * repeat rule (read by the app's converter) holds in its zone, but for those its exdate names.
     */
    private static List<Long> occurrencesIn(LocalService.Obj board, long from, long to) {
        List<Long> found = new ArrayList<>();
        long start = toLong(board.props.get("scheduled_start_time"));
        long length = toLong(board.props.get("scheduled_end_time")) - start;
        RepeatEntity rule = new ICalFactory().getParser()
                .fromRRule(String.valueOf(board.props.getOrDefault("rrule", "")));
        String exdate = String.valueOf(board.props.getOrDefault("exdate", ""));
        String zone = String.valueOf(board.props.get("meet_timezone"));
        ZonedDateTime first = Instant.ofEpochMilli(start)
                .atZone(ZoneId.getAvailableZoneIds().contains(zone) ? ZoneId.of(zone) : ZoneId.systemDefault());
        for (ZonedDateTime at = first; at.toInstant().toEpochMilli() <= to; at = at.plusDays(1)) {
            long s = at.toInstant().toEpochMilli();
            if (rule.getEndType() == RepeatEntity.END_ON_DATE && s > rule.getEndDate().getTime()) break;
            if (s + length > from && (s == start || repeatsOn(rule, first.toLocalDate(), at.toLocalDate()))
                    && !exdate.contains(at.format(DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")))) {
                found.add(s);
            }
        }
        return found;
    }

    /** Whether the rule of a meet first held on day a has it on day b too. */
    private static boolean repeatsOn(RepeatEntity rule, LocalDate a, LocalDate b) {
        List<String> days = rule.getSelectDays();
        switch (rule.getFreqType()) {
            case RepeatEntity.FREQ_DAILY:
                return ChronoUnit.DAYS.between(a, b) % rule.getInterval() == 0;
            case RepeatEntity.FREQ_WEEKLY:
                return ChronoUnit.WEEKS.between(a.with(DayOfWeek.MONDAY), b.with(DayOfWeek.MONDAY))
                        % rule.getInterval() == 0
                        && (days.isEmpty() ? a.getDayOfWeek() == b.getDayOfWeek()
                        : days.contains(b.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US)));
            case RepeatEntity.FREQ_MONTHLY:
                return ChronoUnit.MONTHS.between(a.withDayOfMonth(1), b.withDayOfMonth(1)) % rule.getInterval() == 0
                        && (days.isEmpty() ? a.getDayOfMonth() == b.getDayOfMonth()
                        : days.contains(String.valueOf(b.getDayOfMonth())));
            default:
                return false;
        }
    }

    /** The user's entry of a series' occurrence: a copy of the series' entry ub with its own id, start and end. */
    private static String occurrence(LocalService svc, String userId, Map<String, Object> ub, long start, long end) {
        Map<String, Object> entry = new LinkedHashMap<>(ub);
        String id = ub.get("id") + "-" + start;
        entry.put("id", id);
        entry.put("original_recurrent_meet_userboard", ub.get("id"));
        entry.put("scheduled_start_time", start);
        entry.put("scheduled_end_time", end);
        // a session the meet holds or held on another day is not this occurrence's: it is still to come
        long held = toLong(svc.obj(String.valueOf(ub.get("board_id"))).props.get("meet_start_time"));
        if (!DateTimeUtils.isSameDay(held, start)) {
            entry.put("is_meet_started", false);
            entry.put("is_meet_ended", false);
            entry.put("meet_start_time", 0L);
        }
        svc.obj(userId).coll("meet_occurrences").put(id, entry);
        return id;
    }

    /** Invites people to a meet: they become its members and it shows in their meet lists. */
    private static ApiResponse inviteToMeet(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        if (boardId == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such meet");
        }
        ApiResponse invited = svc.execute(c.userId, new ApiRequest("BOARD_INVITE").put("board_id", boardId)
                .put("user_ids", c.list("user_ids")).put("emails", c.list("emails"))
                .put("unique_ids", c.list("unique_ids")).put("phone_numbers", c.list("phone_nums")), null);
        if (invited.isSuccess()) {
            meetChanged(svc, boardId);
            if (Boolean.TRUE.equals(svc.obj(boardId).props.get("is_meet_in_progress"))) {
                ring(svc, c, boardId);
            }
        }
        return invited;
    }

    /**
     * Someone called into a running meet rings: the call is logged ringing in their call log (with
     * the caller and the meet), which their device hears and answers or declines.
     */
    private static void ring(LocalService svc, LocalService.Call c, String boardId) {
        LocalService.Obj caller = svc.obj(c.userId);
        String name = (caller.props.getOrDefault("first_name", "") + " " + caller.props.getOrDefault("last_name", "")).trim();
        for (String userId : c.list("user_ids")) {
            if (svc.obj(userId) == null || userId.equals(c.userId)) continue;
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("call_status", 10L);
            v.put("peer_user_id", c.userId);
            v.put("peer_name", name);
            v.put("board_id", boardId);
            v.put("session_key", svc.obj(boardId).props.get("meet_session_key"));
            String id = String.valueOf(1 + RANDOM.nextInt(Integer.MAX_VALUE));
            svc.addItem(userId, "call_logs", id, v);
            // still ringing after the ring time, the call is logged no answer (in the caller's log too)
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (toLong(svc.item(userId, id).get("call_status")) == 10) {
                    ApiRequest noAnswer = new ApiRequest("USER_UPDATE_CALL_LOG").put("call_status", 60L);
                    noAnswer.setItemId(id);
                    svc.execute(userId, noAnswer, null);
                }
            }, RING_TIME_MS);
        }
    }

    /** Hides a meet from the user's list (their entry of it is marked dismissed). */
    private static ApiResponse dismissMeet(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        String ub = boardId == null ? null : LocalHandlers.userBoardOf(svc, c.userId, boardId);
        if (ub == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such meet in the user's list");
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("is_dismissed", true);
        v.put("dismissed_time", svc.now());
        svc.updateItem(c.userId, "boards", ub, v);
        svc.removeItem(c.userId, "meets", ub);
        return ApiResponse.success(new ResponseData().put("id", ub));
    }

    /** Tells each member's meet list that the meet changed. */
    private static void meetChanged(LocalService svc, String boardId) {
        for (Map<String, Object> m : svc.items(boardId, "users")) {
            String userId = String.valueOf(m.get("id"));
            String ub = LocalHandlers.userBoardOf(svc, userId, boardId);
            if (ub == null) continue;
            // an invitee, with no entry in "meets", is told through the entry of their list
            svc.push(userId, "meets", ub, "UPDATE");
        }
    }

    /** The user's entry of the meet with the session key, if the user is in it. */
    private static ApiResponse userBoardByMeetKey(LocalService svc, LocalService.Call c) {
        String key = c.str("meet_key").isEmpty() ? c.str("session_key") : c.str("meet_key");
        LocalService.Obj board = boardByMeetKey(svc, key);
        if (board == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no meet with that key");
        }
        String ub = LocalHandlers.userBoardOf(svc, c.userId, board.id);
        ResponseData d = new ResponseData().put("board_id", board.id);
        if (ub != null) d.put("id", ub);
        return ApiResponse.success(d);
    }

    // ---- waiting room ----

    /**
     * A guest asks to join a meet (by its board or session key): they wait in its waiting room
     * when it has one, or are let in at once when it has none.
     */
    private static ApiResponse createWaitingUser(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        LocalService.Obj board = boardId == null ? null : svc.obj(boardId);
        if (board == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such meet");
        }
        // a guest is given an id, as JOIN_MEET_AS_GUEST does
        String id = c.userId.isEmpty() ? "guest_" + LocalService.newId() : c.userId;
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("user_id", id);
        w.put("name", c.str("name"));
        w.put("email", c.str("email"));
        boolean waits = Boolean.TRUE.equals(board.props.get("enable_waiting_room"));
        w.put("waiting_user_status", waits ? WAITING_PENDING : WAITING_APPROVED);
        if ("waiting_users".equals(svc.collectionOf(boardId, id))) {
            svc.updateItem(boardId, "waiting_users", id, w);
        } else {
            svc.addItem(boardId, "waiting_users", id, w);
        }
        return ApiResponse.success(new ResponseData().put("id", id).put("user_id", id).put("board_id", boardId)
                .put("waiting_user_status", w.get("waiting_user_status")));
    }

    /** The host admits or blocks waiting users: only the meet's owner may. */
    private static ApiResponse updateWaitingUsers(LocalService svc, LocalService.Call c) {
        String boardId = meetBoardOf(svc, c);
        LocalService.Obj board = boardId == null ? null : svc.obj(boardId);
        if (board == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such meet");
        }
        if (!c.userId.equals(board.props.get("owner"))) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "only the host admits waiting users");
        }
        long status = c.request.getLongParam("waiting_user_status", WAITING_PENDING);
        int changed = 0;
        for (String id : c.list("waiting_users")) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("waiting_user_status", status);
            if (svc.updateItem(boardId, "waiting_users", id, v)) changed++;
        }
        if (changed == 0) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such waiting user");
        }
        return ApiResponse.success(new ResponseData().put("count", (long) changed));
    }

    // ---- call log ----

    /**
     * Records a call's status in the user's call log (creating the entry on first report), and in
     * the call's peer's.
     */
    private static ApiResponse updateCallLog(LocalService svc, LocalService.Call c) {
        String owner = c.request.getObjectId() == null || c.request.getObjectId().isEmpty()
                ? c.userId : c.request.getObjectId();
        if (!owner.equals(c.userId)) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not the user's call log");
        }
        String id = c.request.getItemId();
        if (id == null || id.isEmpty()) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "no call log id");
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("call_status", c.request.getLongParam("call_status", 0));
        if (!c.str("board_id").isEmpty()) v.put("board_id", c.str("board_id"));
        if (!c.str("session_key").isEmpty()) v.put("session_key", c.str("session_key"));
        if (!svc.updateItem(owner, "call_logs", id, v)) {
            svc.addItem(owner, "call_logs", id, v);
        }
        // the other side logs the call alike (the caller hears the callee answer or decline)
        String peer = String.valueOf(svc.item(owner, id).get("peer_user_id"));
        if (svc.obj(peer) != null) {
            v.put("peer_user_id", owner);
            if (!svc.updateItem(peer, "call_logs", id, v)) {
                svc.addItem(peer, "call_logs", id, v);
            }
        }
        return ApiResponse.success(new ResponseData().put("id", id));
    }

    private static long toLong(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return v == null ? 0 : Long.parseLong(String.valueOf(v));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
