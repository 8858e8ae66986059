// Stand-in for the service's server (part of LocalService): a user's relations (invited contacts).
package app.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): relations
 * (a user's invited contacts). A relation lives under its owner in "relations": status
 * 100 while the invitee has not joined, 200 once the invitee has an account; CONFIRM_RELATION
 * resends the invitation and opens the owner's relation conversation with the invitee.
 */
final class LocalRelationHandlers {
    private LocalRelationHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("CREATE_RELATION", LocalRelationHandlers::createRelation);
        s.register("CONFIRM_RELATION", LocalRelationHandlers::confirmRelation);
        s.register("UPDATE_RELATION", (svc, c) -> {
            String relationId = c.str("relation_id");
            if (svc.item(c.userId, relationId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such relation");
            Map<String, Object> v = new LinkedHashMap<>();
            if (!c.str("email").isEmpty()) v.put("email", c.str("email"));
            if (!c.str("phone_number").isEmpty()) v.put("phone_number", c.str("phone_number"));
            svc.updateItem(c.userId, "relations", relationId, v);
            return ApiResponse.success(new ResponseData().put("relation_id", relationId));
        });
        s.register("CREATE_SOCIAL_CONNECTION", (svc, c) -> {
            ApiResponse r = createRelation(svc, c);
            if (!r.isSuccess()) return r;
            String relationId = r.getData().getString("relation_id");
            svc.updateItem(c.userId, "relations", relationId, single("social_type", c.request.getParam("type")));
            return relationBoard(svc, c, relationId);
        });
    }

    private static ApiResponse createRelation(LocalService svc, LocalService.Call c) {
        String email = c.str("email");
        String phone = c.str("phone_number").isEmpty() ? c.str("phone_num") : c.str("phone_number");
        if (email.isEmpty() && phone.isEmpty()) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "email or phone number is required");
        }
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "not an email address");
        }
        for (Map<String, Object> r : svc.items(c.userId, "relations")) {
            if (!email.isEmpty() && email.equalsIgnoreCase(String.valueOf(r.get("email")))) {
                return ApiResponse.success(new ResponseData().put("relation_id", r.get("id")));
            }
        }
        String invitee = email.isEmpty() ? null : svc.userIdForLogin(email);
        Map<String, Object> v = new LinkedHashMap<>();
        for (String key : new String[]{"name", "first_name", "last_name", "display_id", "unique_id", "welcome_message"}) {
            if (!c.str(key).isEmpty()) v.put(key, c.str(key));
        }
        // a contact who has an account reads by that account's name
        for (String key : new String[]{"name", "first_name", "last_name"}) {
            if (invitee != null && !v.containsKey(key) && svc.readProperty(invitee, "", key) != null) {
                v.put(key, svc.readProperty(invitee, "", key));
            }
        }
        v.put("email", email);
        v.put("phone_number", phone);
        v.put("user_id", invitee != null ? invitee : "pending:" + (email.isEmpty() ? phone : email.toLowerCase()));
        v.put("relation_status", invitee != null ? 200 : 100);
        v.put("invited_time", svc.now());
        v.put("invite_count", c.request.getBooleanParam("email_off") ? 0 : 1);
        String id = LocalService.newId();
        svc.addItem(c.userId, "relations", id, v);
        ResponseData d = new ResponseData().put("relation_id", id);
        if (c.request.hasParam("no_relation_board") && !c.request.getBooleanParam("no_relation_board")) {
            d.put("board_id", relationBoard(svc, c, id).getData().getString("board_id"));
        }
        return ApiResponse.success(d);
    }

    private static ApiResponse confirmRelation(LocalService svc, LocalService.Call c) {
        String relationId = c.str("relation_id");
        Map<String, Object> r = svc.item(c.userId, relationId);
        if (r == null || !"relations".equals(svc.collectionOf(c.userId, relationId))) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such relation");
        }
        Map<String, Object> v = new LinkedHashMap<>();
        int resent = (c.request.getBooleanParam("resend_email") ? 1 : 0) + (c.request.getBooleanParam("resend_sms") ? 1 : 0);
        if (resent > 0) {
            v.put("invite_count", ((Number) r.getOrDefault("invite_count", 0)).intValue() + 1);
            v.put("invited_time", svc.now());
        }
        if (!c.str("welcome_message").isEmpty()) v.put("welcome_message", c.str("welcome_message"));
        if (!v.isEmpty()) {
            svc.updateItem(c.userId, "relations", relationId, v);
        }
        if (c.request.getBooleanParam("no_relation_board")) {
            return ApiResponse.success(new ResponseData().put("relation_id", relationId));
        }
        return relationBoard(svc, c, relationId);
    }

    /** The owner's conversation with the relation's user, made on first use. */
    private static ApiResponse relationBoard(LocalService svc, LocalService.Call c, String relationId) {
        Map<String, Object> r = svc.item(c.userId, relationId);
        Object board = r.get("board_id");
        if (board == null || svc.obj(String.valueOf(board)) == null) {
            // the owner's direct chat with them (two members, no name of its own) is that conversation once there is one
            for (Map<String, Object> ub : svc.items(c.userId, "boards")) {
                LocalService.Obj b = svc.obj(String.valueOf(ub.get("board_id")));
                if (b != null && "".equals(b.props.get("name")) && b.coll("users").size() == 2
                        && b.coll("users").containsKey(String.valueOf(r.get("user_id")))) {
                    svc.updateItem(c.userId, "relations", relationId, single("board_id", b.id));
                    return ApiResponse.success(new ResponseData().put("relation_id", relationId).put("board_id", b.id));
                }
            }
            Object name = r.containsKey("name") ? r.get("name") : r.get("email");
            String invitee = String.valueOf(r.get("user_id"));
            // with someone who has an account it is the direct chat with them (a conversation, no name of its own)
            ApiResponse created = svc.execute(c.userId, invitee.startsWith("pending:") ? new ApiRequest("CREATE_BOARD")
                    .addParam("name", String.valueOf(name)) : new ApiRequest("CREATE_CONVERSATION"), null);
            if (!created.isSuccess()) return created;
            board = created.getData().getString("board_id");
            if (!invitee.startsWith("pending:")) {
                ApiRequest invite = new ApiRequest("BOARD_INVITE");
                invite.setBinderId(String.valueOf(board));
                invite.addParam("user_ids", Collections.singletonList(invitee));
                svc.execute(c.userId, invite, null);
            }
            svc.updateItem(c.userId, "relations", relationId, single("board_id", board));
        }
        return ApiResponse.success(new ResponseData().put("relation_id", relationId).put("board_id", board));
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put(key, value);
        return v;
    }
}
