package app.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): request
 * types that create, change or remove items of one of a board's collections (workflows and their
 * steps and milestones, transactions, signatures, tags, view tokens), and the user's own entries
 * of boards (unread, RSVP, active status, removal), done on the store the same way each time.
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
        update(s, "UPDATE_WORKFLOW_VARIABLE", "workflows", "workflow_id");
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
        s.register("BOARD_CREATE_OR_UPDATE_TAG", (svc, c) -> {
            String boardId = c.scope();
            String name = c.str("name");
            for (Map<String, Object> tag : svc.items(boardId, "tags")) {
                if (name.equals(tag.get("name"))) {
                    svc.updateItem(boardId, "tags", String.valueOf(tag.get("id")), LocalService.stripNulls(c.request.getParams()));
                    return ApiResponse.success(new ResponseData().put("id", tag.get("id")));
                }
            }
            String id = LocalService.newId();
            svc.addItem(boardId, "tags", id, LocalService.stripNulls(c.request.getParams()));
            return ApiResponse.success(new ResponseData().put("id", id));
        });

        // the user's own entry of a board
        entry(s, "SET_FEED_UNREAD", (c, v) -> {
            v.put("feed_unread_count", 1L);
            v.put("first_unread_feed_sequence", c.request.getParam("feed_sequence"));
        });
        entry(s, "UPDATE_RSVP_STATUS", (c, v) -> v.put("rsvp_status", c.request.getParam("rsvp_status")));
        entry(s, "SET_BOARD_ACTIVE_STATUS", (c, v) -> v.put("is_inactive", !c.request.getBooleanParam("is_active")));
        entry(s, "UPDATE_ACTION_ITEM", (c, v) -> v.putAll(LocalService.stripNulls(c.request.getParams())));
        s.register("DELETE_USERBOARD", (svc, c) -> {
            String entry = c.str("userboard_id");
            return svc.removeItem(c.userId, "boards", entry)
                    ? ApiResponse.success(new ResponseData())
                    : ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such entry");
        });
        s.register("RETRIEVE_SHARED_BOARDS", (svc, c) -> boards(svc, c.userId, false));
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
        s.register("UNSUBSCRIBE_GROUP", (svc, c) -> ApiResponse.success(new ResponseData()));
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
            svc.addItem(boardId, template ? "workflow_templates" : collection, id, v);
            if (template) svc.obj(boardId).props.put("workflow", id);
            if (feedType != null) LocalHandlers.addFeed(svc, boardId, c.userId, feedType, id);
            return ApiResponse.success(new ResponseData().put("id", id).put(idKey, id));
        });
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
