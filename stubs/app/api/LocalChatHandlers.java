// Stand-in for the service's server (part of LocalService): chat request types.
package app.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): chat request
 * types. FEED_GET_READ_STATUS lists the members who have read a feed: its actor, and every
 * member whose board entry was last opened (accessed_time) at or after the feed was posted.
 * BOARD_SEND_TYPING_INDICATION tells the board's other subscribers that the sender is typing;
 * SET_FEED_UNREAD marks the sender's board unread from a feed on; RESET_INVITE_CODE gives the board
 * a new invite code; RESEND_INVITATION_EMAIL_SMS counts one more invitation sent to an invited member.
 * ACD_SR_CREATE_REQUEST opens a service request (a board, new or given, whose members' entries
 * carry acd_sr_status 10); ACD_SR_UPDATE_REQUEST renames it and moves its status on for everyone.
 * Where the owner's org has board owner delegates (LocalOrgConsole.setBoardOwnerDelegate), a
 * member's BOARD_INVITE asks the owner instead (requestInvite), and BOARD_UPDATE_REQUESTING_USER
 * is the owner's answer.
 */
final class LocalChatHandlers {
    private LocalChatHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("FEED_GET_READ_STATUS", LocalChatHandlers::feedReadStatus);
        s.register("BOARD_UPDATE_REQUESTING_USER", LocalChatHandlers::answerJoinRequest);
        s.register("BOARD_SEND_TYPING_INDICATION", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            if (svc.obj(boardId) == null || !LocalHandlers.isMember(svc, boardId, c.userId)) {
                return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
            }
            Map<String, Object> event = new LinkedHashMap<>();
            event.put("name", "BOARD_USER_IS_TYPING");
            event.put("boarduser_id", c.userId);
            event.put("timestamp", svc.now());
            svc.pushEvent(boardId, c.userId, event);
            return ApiResponse.success(new ResponseData());
        });
        s.register("SET_FEED_UNREAD", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            String ub = svc.obj(boardId) == null ? null : LocalHandlers.userBoardOf(svc, c.userId, boardId);
            if (ub == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "not a member");
            long from = c.request.getLongParam("feed_sequence", 0), unread = 0, since = Long.MAX_VALUE;
            for (Map<String, Object> f : svc.items(boardId, "feeds")) {
                if (asLong(f.get("feed_sequence")) < from) continue;
                unread++;
                since = Math.min(since, asLong(f.get("created_time")));
            }
            if (unread == 0) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such feed");
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("feed_unread_count", unread);
            v.put("accessed_time", since - 1);
            svc.updateItem(c.userId, "boards", ub, v);
            return ApiResponse.success(new ResponseData());
        });
        s.register("RESET_INVITE_CODE", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            if (svc.obj(boardId) == null || !LocalHandlers.isMember(svc, boardId, c.userId)) {
                return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
            }
            String code = LocalService.newId().substring(0, 8);
            svc.obj(boardId).props.put("invite_code", code);
            return ApiResponse.success(new ResponseData().put("invite_code", code));
        });
        s.register("RENEW_WORKSPACE_ID", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            if (svc.obj(boardId) == null || !LocalHandlers.isMember(svc, boardId, c.userId)) {
                return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
            }
            String id = LocalService.newId().substring(0, 8);
            svc.obj(boardId).props.put("workspace_id", id);
            return ApiResponse.success(new ResponseData().put("workspace_id", id));
        });
        s.register("ACD_SR_CREATE_REQUEST", (svc, c) -> {
            String boardId = c.str("board_id");
            if (boardId.isEmpty()) {
                ApiResponse made = svc.execute(c.userId, new ApiRequest("CREATE_BOARD").addParam("name", c.str("name"))
                        .addParam("description", c.str("description")), null);
                if (!made.isSuccess()) return made;
                boardId = made.getData().getString("board_id");
            } else if (svc.obj(boardId) == null || !LocalHandlers.isMember(svc, boardId, c.userId)) {
                return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
            }
            LocalService.Obj board = svc.obj(boardId);
            board.props.put("is_acd", c.request.getBooleanParam("is_acd"));
            board.props.put("is_sr", c.request.getBooleanParam("is_sr"));
            board.props.put("routing_channel", c.request.getParam("routing_channel"));
            srStatus(svc, boardId, 10L);
            return ApiResponse.success(new ResponseData().put("id", LocalHandlers.userBoardOf(svc, c.userId, boardId)).put("board_id", boardId));
        });
        s.register("ACD_SR_UPDATE_REQUEST", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, c.str("board_id"));
            LocalService.Obj board = svc.obj(boardId);
            if (board == null || !LocalHandlers.isMember(svc, boardId, c.userId)) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such request");
            if (!c.str("name").isEmpty()) board.props.put("name", c.str("name"));
            if (!c.str("description").isEmpty()) board.props.put("description", c.str("description"));
            srStatus(svc, boardId, c.request.getLongParam("status", 10L));
            LocalHandlers.boardChanged(svc, boardId);
            return ApiResponse.success(new ResponseData());
        });
        s.register("RESEND_INVITATION_EMAIL_SMS", (svc, c) -> {
            String boardId = LocalHandlers.boardIdOf(svc, c, null);
            Map<String, Object> m = svc.obj(boardId) == null ? null : svc.item(boardId, c.str("user_id"));
            if (m == null || !"invited".equals(m.get("status"))) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such invitee");
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("invitations_sent", asLong(m.get("invitations_sent")) + 1);
            v.put("invited_time", svc.now());
            svc.updateItem(boardId, "users", c.str("user_id"), v);
            return ApiResponse.success(new ResponseData());
        });
    }

    /** Whether an invitation by this user waits for approval: the board's owner's org has board owner delegates (its group_cap) and the user is not the owner. */
    static boolean invitesNeedApproval(LocalService svc, String boardId, String userId) {
        Object owner = svc.obj(boardId).props.get("owner");
        if (owner == null || userId.equals(String.valueOf(owner))) return false;
        Object cap = svc.readProperty(String.valueOf(svc.readProperty(String.valueOf(owner), "", "org_id")), "", "group_cap");
        return cap instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) cap).get("has_board_owner_delegate"));
    }

    /** A member's invitation waiting for the owner: the invitee as a requesting user, and a feed (1100, status 10) that names both. */
    static void requestInvite(LocalService svc, String boardId, String actor, String userId) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("user_id", userId);
        for (String p : new String[]{"name", "first_name", "last_name", "email"}) {
            if (svc.readProperty(userId, "", p) != null) r.put(p, svc.readProperty(userId, "", p));
        }
        r.put("requesting_user_status", 10L);
        svc.addItem(boardId, "requesting_users", userId, r);
        pendingCount(svc, boardId, 1);
        String feedId = LocalHandlers.addFeed(svc, boardId, actor, "INVITE_REQUEST", userId);
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("effected_users", Collections.singletonList(userId));
        v.put("requesting_user", userId);
        v.put("status", 10L);
        v.put("action", 10L);
        svc.updateItem(boardId, "feeds", feedId, v);
    }

    private static void pendingCount(LocalService svc, String boardId, long delta) {
        LocalService.Obj board = svc.obj(boardId);
        board.props.put("pending_feed_count", asLong(board.props.get("pending_feed_count")) + delta);
        LocalHandlers.boardChanged(svc, boardId);
    }

    /** The board's owner lets a requester in (status 20) or turns the request down (30). */
    private static ApiResponse answerJoinRequest(LocalService svc, LocalService.Call c) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null);
        Map<String, Object> feed = svc.item(boardId, c.request.getItemId());
        if (feed == null || feed.get("requesting_user") == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such request");
        }
        if (!c.userId.equals(String.valueOf(svc.obj(boardId).props.get("owner")))) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "only the owner answers requests");
        }
        long status = c.request.getLongParam("status", 0);
        String requester = String.valueOf(feed.get("requesting_user"));
        boolean asked = svc.obj(boardId).coll("requesting_users").containsKey(requester);
        // an approved invitee becomes a member; a declined one stays named by the request
        if (asked && status == 20) svc.removeItem(boardId, "requesting_users", requester);
        if (status == 20) {
            ApiRequest invite = new ApiRequest("BOARD_INVITE");
            invite.setBinderId(boardId);
            invite.addParam("user_ids", Collections.singletonList(String.valueOf(feed.get("requesting_user"))));
            ApiResponse r = svc.execute(c.userId, invite, null);
            if (!r.isSuccess()) return r;
        }
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("status", status);
        v.put("action", status);
        v.put("owner_delegate", c.userId);
        v.put("requesting_user_status", status);
        if (asked) {
            if (status != 20) svc.updateItem(boardId, "requesting_users", requester, Collections.singletonMap("requesting_user_status", status));
            pendingCount(svc, boardId, -1);
        }
        svc.updateItem(boardId, "feeds", c.request.getItemId(), v);
        return ApiResponse.success(new ResponseData());
    }

    private static ApiResponse feedReadStatus(LocalService svc, LocalService.Call c) {
        String boardId = c.request.getBinderId();
        if (boardId == null || svc.obj(boardId) == null) {
            boardId = c.scope();
        }
        if (svc.obj(boardId) == null) {
            Map<String, Object> ub = svc.item(c.userId, boardId);
            boardId = ub != null ? String.valueOf(ub.get("board_id")) : boardId;
        }
        if (svc.obj(boardId) == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        }
        if (!LocalHandlers.isMember(svc, boardId, c.userId)) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        }
        Map<String, Object> feed = svc.item(boardId, c.request.getItemId());
        if (feed == null) {
            return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such feed");
        }
        long posted = asLong(feed.get("created_time"));
        List<Object> readers = new ArrayList<>();
        for (Map<String, Object> m : svc.items(boardId, "users")) {
            String userId = String.valueOf(m.get("id"));
            if (!LocalHandlers.isMember(svc, boardId, userId)) {
                continue;
            }
            boolean read = userId.equals(feed.get("actor"));
            String ub = LocalHandlers.userBoardOf(svc, userId, boardId);
            if (!read && ub != null) {
                read = asLong(svc.readProperty(userId, ub, "accessed_time")) >= posted;
            }
            if (read) {
                Map<String, Object> status = new LinkedHashMap<>();
                status.put("boarduser_id", userId);
                long at = userId.equals(feed.get("actor")) ? posted : asLong(svc.readProperty(userId, ub, "accessed_time"));
                status.put("timestamp", String.valueOf(at));
                status.put("is_exact_time", true);
                readers.add(status);
            }
        }
        return ApiResponse.success(new ResponseData().put("members", readers));
    }

    /** The request's status, on the board and on every member's entry of it. */
    static void srStatus(LocalService svc, String boardId, long status) {
        svc.obj(boardId).props.put("acd_sr_status", status);
        for (Map<String, Object> m : svc.items(boardId, "users")) {
            String userId = String.valueOf(m.get("id"));
            String ub = LocalHandlers.userBoardOf(svc, userId, boardId);
            if (ub == null) continue;
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("acd_sr_status", status);
            svc.updateItem(userId, "boards", ub, v);
        }
    }

    private static long asLong(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }
}
