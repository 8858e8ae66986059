/*
 * Represents one transaction of a user's binder entry. Its display values come from the JSON array
 * stored with it, and submitStep sends the action the user picked for a step to the server.
 * Identity and unread count come from the UserBinder it was created with, so equals, hashCode and
 * getId all depend on that binder's board id. Instances come only from the two create factories,
 * because the constructor is private.
 */
package app.model;

import android.text.TextUtils;

import com.belrazo.util.Log;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.api.ApiClient;
import app.meet.ResultCallback;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Transaction2 extends BinderTransaction {
    private final String logTag = Transaction2.class.getSimpleName();
    /**
     * Keys left out of getValues; they are matched without regard to case, so "ID" is skipped too.
     */
    private static final String[] excludedKeys = {"id", "amount_color"};

    private final UserBinder userBinder;
    /**
     * Filled by the first getValues call that parses without error, and kept for later calls.
     */
    private String[] values;

    private Transaction2(String b, String i, UserBinder ub) {
        super(b, i);
        userBinder = ub;
    }

    /**
     * Flattens every object of the stored JSON array into its values, in the object's key order,
     * and skips the excluded keys. For example, [{"id":7,"name":"Fee","amount":12}] gives
     * ["Fee","12"]. The values field is assigned only after the whole array parses, so on
     * malformed data nothing is kept, null is returned and the next call tries again.
     */
    public String[] getValues() {
        if (values == null) {
            try {
                LinkedList<String> result = new LinkedList<>();

                JSONArray ja = new JSONArray(getJsonData());
                for (int i = 0, count = ja.length(); i< count; i++) {
                    JSONObject jo = ja.getJSONObject(i);

                    for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
                        String key = it.next();

                        boolean skip = false;
                        for (String s : excludedKeys) {
                            if (s.equalsIgnoreCase(key)) {
                                skip = true;
                                break;
                            }
                        }
                        if (!skip) {
                            result.add(jo.get(key).toString());
                        }
                    }
                }
                values = result.toArray(new String[0]);
            } catch (Exception e) {
                Log.w(logTag, "Malformed listview, {}", getJsonData());
            }
        }
        return values;
    }

    public void submitStep(final TransactionStep step, final ResultCallback<Void> callback) {
        String buttonId = null;

        // The first selected action wins. With none selected, buttonId stays null and the step is
        // rejected below.
        for (ApprovalAction action : step.getActions()) {
            if (action.selected) {
                buttonId = action.id;
                break;
            }
        }

        // Fails locally with code -1 and sends nothing. The callback may be null here and in the
        // response handler.
        if (TextUtils.isEmpty(buttonId)) {
            Log.w(logTag, "Malformed step, {}", step);
            if (callback != null) {
                callback.onError3(-1, "Empty button ID");
            }
            return;
        }

        ApiRequest req = new ApiRequest("SUBMIT_TRANSCATION_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        // The transaction is addressed by the binder id and item id given to it at creation.
        req.setBoardId(binderId);
        req.setItemId(itemId);
        req.addParam("step_id", step.getId());
        req.addParam("btn_id", buttonId);

        Log.d(logTag, "submit step, req={}", req);

        apiClient.send(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String cmdRequestId) {
                Log.d(logTag, "submit step, resp={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Requires the exact class, the inherited equality and the same board id on both binders.
     * hashCode combines the same two parts, so equal transactions hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && Transaction2.class == obj.getClass()) {
            if (!super.equals(obj)) {
                return false;
            }
            Transaction2 other = (Transaction2) obj;
            String thatBoard = other.userBinder.getBoardId();
            return userBinder.getBoardId().equals(thatBoard);
        } else {
            return false;
        }
    }

    /**
     * Uses the binder's inner board id as this transaction's binder id.
     */
    static Transaction2 create(UserBinder board, String transactionId) {
        return new Transaction2(board.getInnerBoardId(), transactionId, board);
    }

    /** An action of the board kept on an object of its own (a running flow's step's), read there. */
    public static Transaction2 create(UserBinder board, String objectId, String itemId) {
        return new Transaction2(objectId, itemId, board);
    }

    @Override
    public int getType() {
        return 300;
    }

    public int getUnreadCount() {
        return userBinder.getFeedUnreadCount();
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    /**
     * Returns the binder's board id, not the transaction's item id, so every transaction of one
     * binder reports the same id.
     */
    @Override
    public final String getId() {
        return userBinder.getBoardId();
    }

    /**
     * True when the binder was last accessed at or before the transaction's creation. Accessed
     * 1000 and created 1000 gives true; accessed 1001 gives false.
     */
    public boolean isStale() {
        return userBinder.getAccessedTime() <= getCreatedTime();
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), userBinder.getBoardId());
    }

    /** When the transaction was created; transactions list in this order. */
    public long getTimestamp() {
        return getLong("created_time");
    }
}
