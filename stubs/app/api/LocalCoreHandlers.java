// Stand-in for the service's server (part of LocalService): request types of the core client's own
// services.
package app.api;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): request types
 * of the core client's own services. GET_DEFAULT_AVATAR draws an initials avatar (a PNG file);
 * QUERY_ALL_CONTACTS_PRESENCE and SUBSCRIBE_USER_PRESENCE answer the presence of the people the
 * user shares a board with or added as contacts (ADD_CONTACT); RESET_PASSWORD accepts an address
 * that has an account; CANCEL_UPLOAD_FILE drops files still being uploaded; GET_ORG_GROUP_CAP reads
 * an org's group_cap; INVITE_INTERNAL_USER lists an invited member in the inviter's org.
 */
final class LocalCoreHandlers {
    private LocalCoreHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("GET_DEFAULT_AVATAR", LocalCoreHandlers::defaultAvatar);
        s.register("QUERY_ALL_CONTACTS_PRESENCE", LocalCoreHandlers::contactsPresence);
        s.register("SUBSCRIBE_USER_PRESENCE", (svc, c) -> {
            ApiResponse r = contactsPresence(svc, c);
            svc.openSubscription(c, c.userId, "contacts");
            return r;
        });
        s.register("ADD_CONTACT", (svc, c) -> {
            String other = c.str("contact_user_id");
            if (svc.obj(other) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such user");
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("user_id", other);
            svc.addItem(c.userId, "contacts", other, v);
            return ApiResponse.success(new ResponseData().put("id", other));
        });
        s.register("GET_USER_CAP", (svc, c) -> ApiResponse.success(new ResponseData().put("user_cap", caps(svc, c.userId))));
        s.register("GET_MEET_OWNER_USER_CAP", (svc, c) -> {
            Object host = svc.readProperty(LocalHandlers.boardIdOf(svc, c, c.str("session_key")), "", "meet_host");
            return host == null ? ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such meeting")
                    : ApiResponse.success(new ResponseData().put("user_cap", caps(svc, String.valueOf(host))));
        });
        s.register("GET_ORG_GROUP_CAP", (svc, c) -> {
            if (svc.obj(c.str("group_id")) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such group");
            Object cap = svc.readProperty(c.str("group_id"), "", "group_cap");
            return ApiResponse.success(new ResponseData().put("group_cap", cap instanceof Map ? cap : new LinkedHashMap<>()));
        });
        s.register("INVITE_INTERNAL_USER", (svc, c) -> {
            // an invited member of the inviter's org, listed until the person signs up
            String orgId = String.valueOf(svc.readProperty(c.userId, "", "org_id"));
            String email = c.str("email"), phone = c.str("phone_number");
            for (Map<String, Object> m : svc.items(orgId, "group_users")) {
                if ((!email.isEmpty() && email.equalsIgnoreCase(String.valueOf(m.get("email"))))
                        || (!phone.isEmpty() && phone.equals(m.get("phone_number")))) {
                    return ApiResponse.error(ApiResponse.ERROR_CONFLICT, "already a member");
                }
            }
            Map<String, Object> member = new LinkedHashMap<>();
            for (String k : new String[]{"name", "first_name", "last_name", "email", "phone_number", "display_id"}) {
                if (!c.str(k).isEmpty()) member.put(k, c.str(k));
            }
            member.put("role", "member");
            member.put("status", "invited");
            member.put("invited_by", c.userId);
            String id = LocalService.newId();
            svc.addItem(orgId, "group_users", id, member);
            return ApiResponse.success(new ResponseData().put("id", id));
        });
        s.register("RESET_PASSWORD", (svc, c) -> svc.userIdForLogin(c.str("email")) == null
                ? ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such account")
                : ApiResponse.success(new ResponseData().put("email", c.str("email"))));
        s.register("CANCEL_UPLOAD_FILE", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            List<String> removed = new ArrayList<>();
            for (String id : c.list("files")) {
                if (svc.removeItem(boardId, "files", id)) removed.add(id);
            }
            return removed.isEmpty() ? ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such file")
                    : ApiResponse.success(new ResponseData().put("files", removed));
        });
    }

    private static ApiResponse defaultAvatar(LocalService svc, LocalService.Call c) {
        String initials = c.str("initials").replaceAll("[^\\p{L}\\p{N}]", "");
        if (initials.isEmpty()) return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "no initials");
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF7A8B99);
        canvas.drawCircle(48, 48, 48, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(36);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(initials.toUpperCase(), 48, 60, paint);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] content = png.toByteArray();
        File out = svc.writeFile("initials_" + initials.toLowerCase() + ".png", content);
        if (out == null) return ApiResponse.error(500, "cannot write the avatar");
        return ApiResponse.success(new ResponseData().put("path", out.getAbsolutePath()).put("size", (long) content.length));
    }

    /** One user's presence as the presence manager reads it. */
    static Map<String, Object> presence(LocalService svc, String id) {
        LocalService.Obj user = svc.obj(id);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("user_id", id);
        for (String key : new String[]{"presence_status", "presence_message", "ooo_message", "ooo_start_time",
                "ooo_end_time", "is_customized", "is_away", "updated_time", "accessed_time"}) {
            if (user.props.get(key) != null) p.put(key, user.props.get(key));
        }
        p.put("ooo_backup_user", user.props.get("ooo_backup_user_id"));
        // a signed-in user who set no status is online
        if (!p.containsKey("presence_status") && svc.hasSession(id)) p.put("presence_status", 100L);
        // an out-of-office period that has begun and not ended (0: no end) makes the user out of office
        long start = ((Number) user.props.getOrDefault("ooo_start_time", 0L)).longValue();
        long end = ((Number) user.props.getOrDefault("ooo_end_time", 0L)).longValue();
        long now = System.currentTimeMillis();
        if (start > 0 && start <= now && (end <= 0 || end > now)) p.put("presence_status", 400L);
        return p;
    }

    /**
     * A user's limits: the org's user_cap, then the user's own, and what the user uploaded this
     * month (the sizes of the files the user added to any board since the month began).
     */
    private static Map<String, Object> caps(LocalService svc, String userId) {
        Map<String, Object> caps = new LinkedHashMap<>();
        for (Object set : new Object[]{svc.readProperty(String.valueOf(svc.readProperty(userId, "", "org_id")), "", "user_cap"),
                svc.readProperty(userId, "", "user_cap")}) {
            if (set instanceof Map) ((Map<?, ?>) set).forEach((k, v) -> caps.put(String.valueOf(k), v));
        }
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        long uploaded = 0;
        for (Map<String, Object> entry : svc.items(userId, "boards")) {
            for (Map<String, Object> f : svc.items(String.valueOf(entry.get("board_id")), "files")) {
                Object size = f.get("size"), created = f.get("created_time");
                if (userId.equals(f.get("creator")) && size instanceof Number && created instanceof Number
                        && ((Number) created).longValue() >= month.getTimeInMillis()) {
                    uploaded += ((Number) size).longValue();
                }
            }
        }
        caps.put("monthly_upload_current", uploaded);
        return caps;
    }

    /** Pushes the user's presence to the presence subscriptions of everyone who has the user as a contact. */
    static void pushPresence(LocalService svc, String userId) {
        for (LocalService.Subscription s : svc.subscriptionsOn("contacts")) {
            if (!s.userId.equals(userId) && !contactsOf(svc, s.userId).contains(userId)) continue;
            List<Object> one = new ArrayList<>();
            one.add(presence(svc, userId));
            s.listener.onPush(s.id, ApiResponse.success(new ResponseData().put("contacts", one)));
        }
    }

    /** The people the user shares a board with, and the user's contacts. */
    private static Set<String> contactsOf(LocalService svc, String userId) {
        Set<String> out = new LinkedHashSet<>();
        for (Map<String, Object> entry : svc.items(userId, "boards")) {
            for (Map<String, Object> m : svc.items(String.valueOf(entry.get("board_id")), "users")) {
                out.add(String.valueOf(m.get("id")));
            }
        }
        for (Map<String, Object> m : svc.items(userId, "contacts")) out.add(String.valueOf(m.get("id")));
        out.remove(userId);
        return out;
    }

    private static ApiResponse contactsPresence(LocalService svc, LocalService.Call c) {
        List<Object> contacts = new ArrayList<>();
        for (String id : contactsOf(svc, c.userId)) {
            LocalService.Obj user = svc.obj(id);
            if (user == null) continue;
            Object status = user.props.getOrDefault("presence_status", 0L);
            if (c.request.getBooleanParam("filter_online") && !(status instanceof Number && ((Number) status).intValue() == 100)) continue;
            if (c.request.getBooleanParam("filter_client") && Long.valueOf(100).equals(user.props.get("user_type"))) continue;
            contacts.add(presence(svc, id));
        }
        return ApiResponse.success(new ResponseData().put("contacts", contacts));
    }
}
