// Stand-in for the service's server (part of LocalService): the items of a board's collections and
// the user's board entries.
package app.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): request
 * types that create, change or remove items of one of a board's collections (workflows and their
 * steps and milestones, transactions, signatures, tags, view tokens), and the user's own entries
 * of boards (unread, RSVP, active status, removal), done on the store the same way each time;
 * also leaving a waiting room, copying a transaction or dropping its references, bookmarking a
 * flow, handing a member's to-dos to another, recording a user activity, reading RSVPs,
 * reordering a workflow's steps, finding the step of a file or to-do, a flow's subscription and
 * removal, answering requests to join, app statistics and meet reminders, an item found by its
 * sequence number (every item gets one, counted per object), a template's use count, the board's
 * bots, the flow that holds an item, and a Zoom meet started from the app.
 */
final class LocalCollectionHandlers {
    private LocalCollectionHandlers() {
    }

    static void registerAll(LocalService s) {
        create(s, "CREATE_WORKFLOW", "workflows", "workflow_id", "WORKFLOW_CREATED");
        create(s, "ADD_WORKFLOW_STEP", "steps", "step_id", null);
        create(s, "ADD_WORKFLOW_MILESTONE", "milestones", "milestone_id", null);
        create(s, "CREATE_TRANSACTION", "transactions", "transaction_id", "TRANSACTION_CREATED");
        create(s, "CREATE_BOARD_SIGNATURE", "signatures", "signature_id", "SIGNATURE_CREATED");
        create(s, "BOARD_CREATE_TAG", "tags", "tag_id", null);
        create(s, "CREATE_BOARD_VIEW_TOKEN", "view_tokens", "token", null);
        create(s, "CREATE_PAGE_ELEMENT", "elements", "element_id", null);
        create(s, "CREATE_SIGNING_REQUEST", "signing_requests", "request_id", null);
        create(s, "CREATE_COMMENT_POSITION", "positions", "position_id", null);
        update(s, "UPDATE_PAGE_ELEMENT", "elements", "element_id");
        update(s, "UPDATE_SIGNING_REQUEST", "signing_requests", "request_id");
        update(s, "UPDATE_PAGE", "pages", "page_id");
        remove(s, "DELETE_PAGE_ELEMENT", "elements", "element_id");
        remove(s, "DELETE_SIGNING_REQUEST", "signing_requests", "request_id");
        remove(s, "DELETE_COMMENT_POSITION", "positions", "position_id");
        remove(s, "DELETE_COMMENT", "comments", "comment_id");
        update(s, "UPDATE_WORKFLOW_MILESTONE", "milestones", "milestone_id");
        update(s, "UPDATE_WORKFLOW_STEP", "steps", "step_id");
        // the flow's roles (kept as a JSON array of name, label, value): ADD new ones, UPDATE a label or
        // who fills one (string_value, a user id), DELETE by name
        s.register("UPDATE_WORKFLOW_VARIABLE", (svc, c) -> {
            String boardId = c.scope();
            String id = itemId(c, "workflow_id");
            Map<String, Object> workflow = svc.item(boardId, id);
            if (workflow == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such item");
            try {
                JSONArray roles = new JSONArray(String.valueOf(workflow.getOrDefault("roles", "[]")));
                for (String op : new String[]{"ADD", "UPDATE", "DELETE"}) {
                    Object given = c.request.getParams().get(op);
                    JSONArray changes = new JSONArray(given == null ? "[]" : given.toString());
                    for (int i = 0; i < changes.length(); i++) {
                        JSONObject change = changes.getJSONObject(i);
                        int at = -1;
                        for (int j = 0; j < roles.length(); j++) {
                            if (change.optString("name").equals(roles.getJSONObject(j).optString("name"))) at = j;
                        }
                        if ("ADD".equals(op) && at < 0) {
                            roles.put(new JSONObject().put("name", change.optString("name")).put("label", change.optString("label")));
                        } else if ("DELETE".equals(op) && at >= 0) {
                            roles.remove(at);
                        } else if ("UPDATE".equals(op) && at >= 0) {
                            JSONObject role = roles.getJSONObject(at);
                            if (change.has("label")) role.put("label", change.getString("label"));
                            if (change.has("string_value")) role.put("value", change.getString("string_value"));
                        }
                    }
                }
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("roles", roles.toString());
                svc.updateItem(boardId, "workflows", id, v);
                return ApiResponse.success(new ResponseData());
            } catch (JSONException e) {
                return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "unreadable roles");
            }
        });
        update(s, "UPDATE_BOARD_SIGNATURE", "signatures", "signature_id");
        update(s, "UPDATE_BOARD_VIEW_TOKEN", "view_tokens", "token");
        update(s, "SUBMIT_TRANSCATION_STEP", "transactions", "transaction_id");
        remove(s, "DELETE_WORKFLOW_STEP", "steps", "step_id");
        remove(s, "DELETE_WORKFLOW_MILESTONE", "milestones", "milestone_id");
        remove(s, "DELETE_TRANSACTION", "transactions", "transaction_id");
        remove(s, "DELETE_BOARD_SIGNATURE", "signatures", "signature_id");

        s.register("UPDATE_WORKFLOW_STATUS", (svc, c) -> {
            String boardId = c.scope();
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("status", c.request.getParam("workflow_status"));
            return svc.updateItem(boardId, "workflows", c.str("workflow_id"), v)
                    ? ApiResponse.success(new ResponseData())
                    : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such workflow");
        });
        // tags (a list of key and value): the board's tag of that key takes the value, or one is added
        s.register("BOARD_CREATE_OR_UPDATE_TAG", (svc, c) -> {
            String boardId = c.scope();
            try {
                Object given = c.request.getParam("tags");
                JSONArray tags = new JSONArray(given == null ? "[]" : given.toString());
                for (int i = 0; i < tags.length(); i++) {
                    Map<String, Object> v = new LinkedHashMap<>();
                    v.put("key", tags.getJSONObject(i).getString("key"));
                    v.put("value", tags.getJSONObject(i).optString("value"));
                    String id = LocalService.newId();
                    for (Map<String, Object> tag : svc.items(boardId, "tags")) {
                        if (v.get("key").equals(tag.get("key"))) id = String.valueOf(tag.get("id"));
                    }
                    if (!svc.updateItem(boardId, "tags", id, v)) svc.addItem(boardId, "tags", id, v);
                }
                return ApiResponse.success(new ResponseData());
            } catch (JSONException e) {
                return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "unreadable tags");
            }
        });

        // the user's own entry of a board
        entry(s, "UPDATE_RSVP_STATUS", (c, v) -> v.put("rsvp_status", c.request.getParam("rsvp_status")));
        entry(s, "SET_BOARD_ACTIVE_STATUS", (c, v) -> v.put("is_inactive", !c.request.getBooleanParam("is_active")));
        entry(s, "UPDATE_ACTION_ITEM", (c, v) -> v.putAll(LocalService.stripNulls(c.request.getParams())));
        s.register("DELETE_USERBOARD", (svc, c) -> {
            String entry = c.str("userboard_id");
            Map<String, Object> ub = svc.obj(c.userId).coll("boards").get(entry);
            if (ub == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such entry");
            // the user's meet list hears of the removal while the entry still reads, no longer listed
            ub.put("is_dismissed", true);
            svc.obj(c.userId).coll("meets").remove(entry);
            svc.push(c.userId, "meets", entry, "DELETE");
            svc.removeItem(c.userId, "boards", entry);
            // the owner's delete cancels the meet: its invitees' entries go too
            String boardId = String.valueOf(ub.get("board_id"));
            LocalService.Obj board = svc.obj(boardId);
            if (board != null && Boolean.TRUE.equals(board.props.get("is_meet"))
                    && c.userId.equals(board.props.get("owner"))) {
                for (Map<String, Object> m : svc.items(boardId, "users")) {
                    String userId = String.valueOf(m.get("id"));
                    String other = LocalHandlers.userBoardOf(svc, userId, boardId);
                    if (other == null) continue;
                    svc.obj(userId).coll("boards").get(other).put("is_dismissed", true);
                    svc.push(userId, "meets", other, "DELETE");
                    svc.removeItem(userId, "boards", other);
                }
            }
            return ApiResponse.success(new ResponseData());
        });
        s.register("DELETE_WAITING_USER", (svc, c) -> svc.removeItem(LocalHandlers.boardIdOf(svc, c, null), "waiting_users", c.userId)
                ? ApiResponse.success(new ResponseData())
                : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "not waiting"));
        s.register("COPY_TRANSACTION", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            Map<String, Object> t = svc.item(boardId, c.str("transaction_id"));
            if (t == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such transaction");
            Map<String, Object> copy = new LinkedHashMap<>(t);
            copy.put("creator", c.userId);
            String id = LocalService.newId();
            svc.addItem(boardId, "transactions", id, copy);
            LocalHandlers.addFeed(svc, boardId, c.userId, "TRANSACTION_CREATED", id);
            return ApiResponse.success(new ResponseData().put("id", id).put("transaction_id", id));
        });
        s.register("DELETE_TRANSACTION_REFERENCE", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            Map<String, Object> t = svc.item(boardId, c.request.getItemId());
            if (t == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such transaction");
            List<String> refs = new ArrayList<>(LocalService.asStringList(t.get("references")));
            refs.removeAll(c.list("references"));
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("references", refs);
            svc.updateItem(boardId, "transactions", c.request.getItemId(), v);
            return ApiResponse.success(new ResponseData());
        });
        s.register("FLOW_BOOKMARK", (svc, c) -> {
            String boardId = c.scope(), id = c.request.getItemId();
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("is_bookmarked", c.request.getBooleanParam("is_bookmarked"));
            String coll = svc.collectionOf(boardId, id);
            return coll != null && svc.updateItem(boardId, coll, id, v)
                    ? ApiResponse.success(new ResponseData())
                    : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such flow");
        });
        s.register("TRANSFER_ACTIONS", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            if (!LocalHandlers.isMember(svc, boardId, c.str("to_user"))) return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "not a member");
            long moved = 0;
            for (Map<String, Object> todo : svc.items(boardId, "todos")) {
                if (!c.str("from_user").equals(String.valueOf(todo.get("assignee")))) continue;
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("assignee", c.str("to_user"));
                svc.updateItem(boardId, "todos", String.valueOf(todo.get("id")), v);
                moved++;
            }
            return ApiResponse.success(new ResponseData().put("count", moved));
        });
        s.register("POST_USER_ACTIVITY", (svc, c) -> {
            svc.addItem(c.userId, "activities", LocalService.newId(), LocalService.stripNulls(c.request.getParams()));
            return ApiResponse.success(new ResponseData());
        });
        s.register("QUERY_RSVP_STATUS", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            List<Object> rsvps = new ArrayList<>();
            for (String u : c.list("user_ids")) {
                String entry = LocalHandlers.userBoardOf(svc, u, boardId);
                Object status = entry == null ? null : svc.readProperty(u, entry, "rsvp_status");
                if (status != null) rsvps.add(new ResponseData().put("user_id", u).put("rsvp_status", status));
            }
            return ApiResponse.success(new ResponseData().put("rsvps", rsvps));
        });
        s.register("BATCH_UPDATE_WORKFLOW_STEP", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            int changed = 0;
            for (Map<String, Object> step : maps(c.request.getParam("steps"))) {
                Map<String, Object> v = new LinkedHashMap<>();
                v.put("order_number", step.get("order_number"));
                if (svc.updateItem(boardId, "steps", String.valueOf(step.get("step_id")), v)) changed++;
            }
            return changed > 0 ? ApiResponse.success(new ResponseData()) : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such step");
        });
        s.register("GET_WORKFLOW_STEP_BY_BASE_OBJECT", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            for (Map<String, Object> step : svc.items(boardId, "steps")) {
                if (c.str("base_object_id").equals(step.get("base_object_id"))) {
                    return ApiResponse.success(new ResponseData().put("step_id", step.get("id")).put("workflow_id", step.get("workflow_id")));
                }
            }
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no step for that object");
        });
        s.register("SUBSCRIBE_BOARD_FLOW", (svc, c) -> {
            String boardId = c.scope();
            Map<String, Object> flow = svc.item(boardId, c.request.getItemId());
            if (flow == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such flow");
            svc.openSubscription(c, boardId, null);
            return ApiResponse.success(new ResponseData().put("flow", new LinkedHashMap<>(flow)));
        });
        s.register("UNSUBSCRIBE_BOARD_FLOW", (svc, c) -> svc.closeSubscription(c, "SUBSCRIBE_BOARD_FLOW"));
        s.register("PURE_FLOW_REQUEST_DELETE", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null), id = c.str("item_id");
            String coll = svc.collectionOf(boardId, id);
            return coll != null && svc.removeItem(boardId, coll, id)
                    ? ApiResponse.success(new ResponseData())
                    : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such flow");
        });
        s.register("UPDATE_REQUESTING_USER", (svc, c) -> requestingUser(svc, c, c.request.getLongParam("requesting_user_status", 0)));
        s.register("INVITE_REQUESTING_USER", (svc, c) -> requestingUser(svc, c, 20L));
        s.register("UPDATE_APP_STATISTICS", (svc, c) -> {
            svc.obj(c.userId).props.put("app_stats", c.request.getParam("app_stats"));
            return ApiResponse.success(new ResponseData());
        });
        s.register("UNSUBSCRIBE_USER_AUDIT_LOG", (svc, c) -> svc.closeSubscription(c, "SUBSCRIBE_USER_AUDIT_LOG"));
        entry(s, "CREATE_MEET_REMINDER", (c, v) -> {
            v.put("user_reminder_interval", c.request.getParam("reminder_interval"));
            v.put("has_user_reminder_interval", true);
        });
        s.register("QUERY_BOARD_BY_VIEW_TOKEN", (svc, c) -> {
            String token = c.str("token");
            for (LocalService.Obj o : svc.allObjects()) {
                LinkedHashMap<String, Map<String, Object>> tokens = o.collections.get("view_tokens");
                if (tokens != null && tokens.containsKey(token)) {
                    // a token made for one object of the board (e.g. a signature) names it as well
                    Object objectId = tokens.get(token).get("object_id");
                    ResponseData data = new ResponseData().put("board_id", o.id);
                    return ApiResponse.success(objectId == null ? data : data.put("object_id", objectId));
                }
            }
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such view token");
        });
        s.register("QUERY_OBJECT_BY_SEQUENCE", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            Map<String, Object> item = bySequence(svc, boardId, c.request.getLongParam("sequence", -1));
            return item == null ? ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such object")
                    : ApiResponse.success(new ResponseData().put("item_id", item.get("id")).put("type", c.request.getParam("type")));
        });
        s.register("INCREASE_CONTENT_LIBRARY_USED_COUNT", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            Map<String, Object> item = bySequence(svc, boardId, c.request.getLongParam("sequence", -1));
            if (item == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such template");
            Map<String, Object> v = new LinkedHashMap<>();
            Object used = item.get("used_count");
            v.put("used_count", (used instanceof Number ? ((Number) used).longValue() : 0L) + 1);
            String id = String.valueOf(item.get("id"));
            svc.updateItem(boardId, svc.collectionOf(boardId, id), id, v);
            return ApiResponse.success(new ResponseData().put("used_count", v.get("used_count")));
        });
        s.register("BOARD_GET_BOTS", (svc, c) -> {
            List<Object> bots = new ArrayList<>();
            for (Map<String, Object> b : svc.items(LocalHandlers.boardIdOf(svc, c, null), "bots")) bots.add(new LinkedHashMap<>(b));
            return ApiResponse.success(new ResponseData().put("bots", bots));
        });
        s.register("GET_FLOW_FROM_ITEMOBJECT", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            for (Map<String, Object> step : svc.items(boardId, "steps")) {
                if (c.str("item_id").equals(step.get("base_object_id")) && step.get("workflow_id") != null) {
                    return ApiResponse.success(new ResponseData().put("flow_id", step.get("workflow_id")));
                }
            }
            // an action (transaction) that no workflow step holds is a flow of its own
            for (Map<String, Object> tx : svc.items(boardId, "transactions")) {
                if (c.str("item_id").equals(String.valueOf(tx.get("id")))) {
                    return ApiResponse.success(new ResponseData().put("flow_id", tx.get("id")));
                }
            }
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no flow holds that item");
        });
        s.register("START_VENDOR_MEET", (svc, c) -> {
            for (Map<String, Object> entry : svc.items(c.userId, "meets")) {
                LocalService.Obj board = svc.obj(String.valueOf(entry.get("board_id")));
                if (board == null || !c.str("vendor_meet_id").equals(board.props.get("vendor_meet_id"))) continue;
                board.props.put("vendor_join_meet_url", c.str("vendor_join_url"));
                board.props.put("is_meet_in_progress", true);
                LocalHandlers.boardChanged(svc, board.id);
                return ApiResponse.success(new ResponseData().put("board_id", board.id));
            }
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such meet");
        });
        s.register("RETRIEVE_SHARED_BOARDS", (svc, c) -> {
            if (c.str("user_id").isEmpty()) return boards(svc, c.userId, false);
            // the boards of the user who asks that the user named (a profile's user) is also in
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> entry : svc.items(c.userId, "boards")) {
                String boardId = String.valueOf(entry.get("board_id"));
                if (LocalHandlers.isMember(svc, boardId, c.str("user_id"))) {
                    out.add(new ResponseData().put("id", boardId).put("board_id", boardId));
                }
            }
            return ApiResponse.success(new ResponseData().put("boards", out));
        });
        s.register("READ_AUTO_ARCHIVED_BOARDS", (svc, c) -> boards(svc, c.userId, true));
        s.register("GET_CONVERSATION", (svc, c) -> {
            // the one-to-one conversation of the user with the one person named, if there is one
            List<String> others = LocalHandlers.resolveUsers(svc, c);
            for (Map<String, Object> entry : svc.items(c.userId, "boards")) {
                String boardId = String.valueOf(entry.get("board_id"));
                List<Map<String, Object>> members = svc.items(boardId, "users");
                if (members.size() == others.size() + 1 && others.stream().allMatch(o -> LocalHandlers.isMember(svc, boardId, o))) {
                    return ApiResponse.success(new ResponseData().put("id", entry.get("id")).put("board_id", boardId));
                }
            }
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no conversation with them");
        });
        s.register("SUBSCRIBE_GROUP", (svc, c) -> {
            String orgId = c.scope();
            if (svc.obj(orgId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such group");
            svc.openSubscription(c, orgId, null);
            return ApiResponse.success(new ResponseData().put("group", new LinkedHashMap<>(svc.obj(orgId).props)));
        });
        s.register("UNSUBSCRIBE_GROUP", (svc, c) -> svc.closeSubscription(c, "SUBSCRIBE_GROUP"));
    }

    /** The board's item with that sequence number, of any collection. */
    private static Map<String, Object> bySequence(LocalService svc, String boardId, long sequence) {
        LocalService.Obj board = svc.obj(boardId);
        if (board == null) return null;
        for (Map<String, Map<String, Object>> coll : board.collections.values()) {
            for (Map<String, Object> item : coll.values()) {
                Object seq = item.get("sequence");
                if (seq instanceof Number && ((Number) seq).longValue() == sequence) return item;
            }
        }
        return null;
    }

    /** A list parameter of objects (a JSON array or a list of maps) as maps. */
    static List<Map<String, Object>> maps(Object v) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o == null) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                for (Iterator<String> k = o.keys(); k.hasNext(); ) {
                    String key = k.next();
                    m.put(key, o.opt(key));
                }
                out.add(m);
            }
        } else if (v instanceof List) {
            for (Object o : (List<?>) v) if (o instanceof Map) out.add(LocalService.stripNulls((Map<String, Object>) o));
        }
        return out;
    }

    /** The owner answers a request to join: status 20 lets the requester in as a member. */
    private static ApiResponse requestingUser(LocalService svc, LocalService.Call c, long status) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null), id = c.str("requesting_user_item_id");
        Map<String, Object> r = svc.obj(boardId) == null ? null : svc.item(boardId, id);
        if (r == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such request");
        if (!c.userId.equals(String.valueOf(svc.obj(boardId).props.get("owner")))) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "only the owner answers requests");
        }
        if (status == 20) {
            ApiRequest invite = new ApiRequest("BOARD_INVITE");
            invite.setBinderId(boardId);
            invite.addParam("user_ids", Collections.singletonList(String.valueOf(r.getOrDefault("user_id", id))));
            ApiResponse done = svc.execute(c.userId, invite, null);
            if (!done.isSuccess()) return done;
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("requesting_user_status", status);
        svc.updateItem(boardId, svc.collectionOf(boardId, id), id, v);
        return ApiResponse.success(new ResponseData());
    }

    interface EntryChange {
        void apply(LocalService.Call c, Map<String, Object> values);
    }

    private static void entry(LocalService s, String type, EntryChange change) {
        s.register(type, (svc, c) -> {
            String boardId = c.scope();
            String entry = svc.item(c.userId, boardId) != null ? boardId : LocalHandlers.userBoardOf(svc, c.userId, boardId);
            if (entry == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "not a member");
            Map<String, Object> v = new LinkedHashMap<>();
            change.apply(c, v);
            v.remove("id");
            svc.updateItem(c.userId, "boards", entry, v);
            // the user's meet list hears of their answer to a meet, as the invitee has no entry in "meets"
            if (v.containsKey("rsvp_status")) svc.push(c.userId, "meets", entry, "UPDATE");
            return ApiResponse.success(new ResponseData().put("id", entry));
        });
    }

    private static ApiResponse boards(LocalService svc, String userId, boolean archived) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> entry : svc.items(userId, "boards")) {
            if (Boolean.TRUE.equals(entry.get("is_archived")) == archived) out.add(new LinkedHashMap<>(entry));
        }
        return ApiResponse.success(new ResponseData().put("boards", out));
    }

    private static void create(LocalService s, String type, String collection, String idKey, String feedType) {
        s.register(type, (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            if (svc.obj(boardId) == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
            if (!LocalHandlers.isMember(svc, boardId, c.userId)) {
                return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
            }
            String id = LocalService.newId();
            Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
            v.put("creator", c.userId);
            // a template board's own workflow (the one flows are made from) is kept apart from its running flows
            boolean template = "workflows".equals(collection) && c.request.getBooleanParam("is_template");
            // a template's workflow goes by the template's (its board's) name unless it is given one
            if (template && !v.containsKey("name")) v.put("name", svc.obj(boardId).props.getOrDefault("name", ""));
            if ("steps".equals(collection) && c.request.hasParam("todo")) {
                v.put("base_object", action(svc, boardId, c.userId, id, 0, c.str("todo")));
            }
            // an approval's (acknowledgement's, form's) transaction is of the kind its step type names
            long kind = c.request.getLongParam("type", 0) == 40 ? 10 : c.request.getLongParam("type", 0) == 41 ? 20 : 50;
            if ("steps".equals(collection) && c.request.hasParam("transaction")) {
                v.put("base_object", action(svc, boardId, c.userId, id, kind, c.str("transaction")));
            }
            svc.addItem(boardId, template ? "workflow_templates" : collection, id, v);
            if (template) {
                svc.obj(boardId).props.put("workflow", id);
                // a template board is one of its maker's org's workflow templates, under the board's name
                svc.obj(boardId).props.put("workflow_template_name", svc.obj(boardId).props.get("name"));
                String org = String.valueOf(svc.readProperty(c.userId, "", "org_id"));
                if (svc.obj(org) != null) svc.addItem(org, "workflow_templates", boardId, Map.of());
            }
            // a request that suppresses its feed (a blank workspace's flow) posts none
            if (feedType != null && !c.request.getBooleanParam("supress_feed")) {
                LocalHandlers.addFeed(svc, boardId, c.userId, feedType, id);
            }
            return ApiResponse.success(new ResponseData().put("id", id).put(idKey, id));
        });
    }

    /**
     * A step's to-do, or its transaction of the given kind, (given as JSON) for the board, made by creator, is kept
     * on an object of its own (for the board) under the step's id, a transaction's steps as items beside it; answers
     * that object's id.
     */
    private static String action(LocalService svc, String boardId, String creator, String stepId, long kind, String json) {
        Map<String, Object> v = new LinkedHashMap<>();
        String holder = LocalService.newId();
        svc.createObj(holder).props.put("binder_id", boardId);
        try {
            JSONObject given = new JSONObject(json);
            for (Iterator<String> k = given.keys(); k.hasNext(); ) {
                String key = k.next();
                v.put(key, given.get(key));
            }
            JSONArray steps = given.optJSONArray("steps");
            List<String> ids = new ArrayList<>();
            for (int i = 0; steps != null && i < steps.length(); i++) {
                Map<String, Object> step = new LinkedHashMap<>();
                step.put("assignee", steps.getJSONObject(i).optString("assignee_user_id"));
                step.put("order_number", steps.getJSONObject(i).optDouble("order_number", i + 1));
                step.put("actions", steps.getJSONObject(i).optString("actions", "[]"));
                step.put("status", 10);
                ids.add(String.valueOf(svc.addItem(holder, "transaction_steps", LocalService.newId(), step).get("id")));
            }
            v.put("steps", steps == null ? null : ids);
        } catch (JSONException e) {
            return null;
        }
        v.put("assignee", v.remove("assignee_user_id"));
        v.put("binder_id", boardId);
        v.put("creator", creator);
        v.put("type", kind == 0 ? null : kind);
        svc.addItem(holder, kind == 0 ? "todos" : "transactions", stepId, v);
        return holder;
    }

    private static String itemId(LocalService.Call c, String idKey) {
        String id = c.request.getItemId();
        if (id == null || id.isEmpty()) id = c.str(idKey);
        if (id.isEmpty()) id = c.str("id");
        return id;
    }

    private static void update(LocalService s, String type, String collection, String idKey) {
        s.register(type, (svc, c) -> {
            String boardId = c.scope();
            Map<String, Object> v = new LinkedHashMap<>(LocalService.stripNulls(c.request.getParams()));
            v.remove("id");
            v.remove(idKey);
            return svc.updateItem(boardId, collection, itemId(c, idKey), v)
                    ? ApiResponse.success(new ResponseData())
                    : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such item");
        });
    }

    private static void remove(LocalService s, String type, String collection, String idKey) {
        s.register(type, (svc, c) -> svc.removeItem(c.scope(), collection, itemId(c, idKey))
                ? ApiResponse.success(new ResponseData())
                : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such item"));
    }
}
