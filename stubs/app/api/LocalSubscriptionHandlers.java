// Stand-in for the service's server (part of LocalService): posts of subscription channels.
package app.api;

import java.util.LinkedHashMap;
import java.util.Map;

import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * STAND-IN (part of LocalService, the in-memory replacement of the service's server): posts of
 * subscription channels (boards flagged is_subscription). "POST_GENERAL_FEED" publishes one into
 * a channel's feed with its title, summary, description, icon, label, detail and detail items;
 * members see it like any other activity of the board.
 */
final class LocalSubscriptionHandlers {

    private LocalSubscriptionHandlers() {
    }

    static void registerAll(LocalService s) {
        s.register("POST_GENERAL_FEED", LocalSubscriptionHandlers::post);
    }

    private static final String[] FIELDS = {"title", "subtitle", "summary", "description", "icon_url",
            "label", "detail", "detail_items"};

    private static ApiResponse post(LocalService svc, LocalService.Call c) {
        String boardId = LocalHandlers.boardIdOf(svc, c, null);
        LocalService.Obj board = svc.obj(boardId);
        if (board == null) return ApiResponse.error(ApiResponse.ERROR_NOT_FOUND, "no such board");
        if (!Boolean.TRUE.equals(board.props.get("is_subscription"))) {
            return ApiResponse.error(ApiResponse.ERROR_BAD_REQUEST, "not a subscription channel");
        }
        if (!LocalHandlers.isMember(svc, boardId, c.userId)) {
            return ApiResponse.error(ApiResponse.ERROR_FORBIDDEN, "not a member");
        }
        String feedId = LocalHandlers.addFeed(svc, boardId, c.userId, "GENERAL_FEED", null);
        Map<String, Object> v = new LinkedHashMap<>();
        for (String f : FIELDS) {
            Object value = c.request.getParam(f);
            if (value != null) v.put(f, value);
        }
        svc.updateItem(boardId, "feeds", feedId, v);
        return ApiResponse.success(new ResponseData().put("id", feedId));
    }
}
