package app.board;

import java.util.UUID;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.meet.ResultCallback;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;

/**
 * Checks on a user's board entry (hidden, system, needs its default settings) and fetching the
 * entry of a board.
 */
public final class BoardUtils {
    /** Board type of boards the service keeps for itself (not shown as conversations). */
    private static final int SYSTEM_BOARD_TYPE = 500;

    private BoardUtils() {
    }

    public static boolean isHidden(UserBinder binder) {
        return binder.getBoolean("is_hidden");
    }

    public static boolean isHiddenBinder(UserBinder binder) {
        return isHidden(binder);
    }

    public static boolean isSystemBinder(UserBinder binder) {
        return binder.getInt("board_type") == SYSTEM_BOARD_TYPE;
    }

    /** Hidden, system and temporary boards are left out of lists. */
    public static boolean isExcluded(UserBinder binder) {
        return isHidden(binder) || isSystemBinder(binder) || binder.getBoolean("is_temp");
    }

    /** A board whose notification level the user has never set gets the default. */
    public static boolean shouldApplyDefaultNotification(UserBinder binder) {
        return !binder.hasPushNotificationLevel();
    }

    public static boolean shouldApplyDefaultNotifications(UserBinder binder) {
        return shouldApplyDefaultNotification(binder);
    }

    public static boolean needsDefaultNotifications(UserBinder binder) {
        return shouldApplyDefaultNotification(binder);
    }

    public static boolean needsDefaultSettings(UserBinder binder) {
        return shouldApplyDefaultNotification(binder);
    }

    public static boolean shouldApplyDefaults(UserBinder binder) {
        return shouldApplyDefaultNotification(binder);
    }

    /** The signed-in user's entry of the board, or an error when the user is not in it. */
    public static void fetchBinder(String boardId, ApiClient client, ResultCallback<UserBinder> callback) {
        ApiClient c = client != null ? client : ClientFactory.getApiClient();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(c.getUserId());
        req.addParam("property", "boards");
        c.send(req, (resp, id) -> {
            if (!resp.isSuccess()) {
                callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                return;
            }
            for (ResponseData d : resp.getData().getList("boards")) {
                if (boardId != null && boardId.equals(d.getString("board_id"))) {
                    UserBinder binder = new UserBinder();
                    binder.setIdentifier(c.getUserId());
                    binder.setId(d.getString("id"));
                    callback.onSuccess(binder);
                    return;
                }
            }
            callback.onError3(404, "not a member of " + boardId);
        });
    }
}
