package app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the signed-in user's notification list (kept in the user object's
 * "notifications"): what happened (type, such as "TASM" a to-do assigned, "TREM" an action due
 * today, "MBM" a mention; subType), where (binder, board, team), about which item (the
 * to-do / signature / transaction / relation sequence), its text parameters (params: actor,
 * binder name ...) and its times. Values are read from the store on each call.
 */
public class UserNotification extends BinderEntity {

    public UserNotification(String userId, String notificationId) {
        super(userId, notificationId);
    }

    /** Kept once read: a notification's kind never changes, and one just removed still has it. */
    private String type;

    public String getType() {
        if (type == null || type.isEmpty()) {
            type = nonNull(getString("type"));
        }
        return type;
    }

    /** Same as getType; some callers name it so. */
    public String getNotificationType() {
        return getType();
    }

    public String getSubType() {
        return nonNull(getString("sub_type"));
    }

    /** Text parameters of the message, in order (for most types 0 is the actor, 1 the binder name). */
    public List<String> getParams() {
        List<String> params = getStringList("params");
        List<String> padded = params == null ? new ArrayList<>() : new ArrayList<>(params);
        // Callers index the first few parameters directly.
        while (padded.size() < 4) {
            padded.add("");
        }
        return padded;
    }

    @Override
    public String getBinderId() {
        String id = getString("binder_id");
        return TextUtils.isEmpty(id) ? getBoardID() : id;
    }

    public String getBoardID() {
        return nonNull(getString("board_id"));
    }

    public String getTeamID() {
        return nonNull(getString("team_id"));
    }

    public String getBoardType() {
        return nonNull(getString("board_type"));
    }

    public String getTransactionType() {
        return nonNull(getString("transaction_type"));
    }

    public String getTransactionSubType() {
        return nonNull(getString("transaction_sub_type"));
    }

    public long getTodoSequence() {
        return getLong("todo_sequence");
    }

    public long getSignatureSequence() {
        return getLong("signature_sequence");
    }

    public long getTransactionSequence() {
        return getLong("transaction_sequence");
    }

    public long getRelationSequence() {
        return getLong("relation_sequence");
    }

    public long getTodoId() {
        return getTodoSequence();
    }

    public long getSignatureId() {
        return getSignatureSequence();
    }

    public long getTransactionId() {
        return getTransactionSequence();
    }

    /**
     * The id of the binder item the notification is about, for one of its sequences: the stored
     * item id when the notification names one, otherwise the sequence itself.
     */
    public String getItemId(long sequence) {
        String itemId = getString("item_id");
        return TextUtils.isEmpty(itemId) ? String.valueOf(sequence) : itemId;
    }

    public boolean isFlow() {
        return getBoolean("is_flow") || "BOARD_TYPE_WORKFLOW".equals(getBoardType());
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }

    public boolean hasComment() {
        return getBoolean("has_comment");
    }

    public boolean isDismissed() {
        return getBoolean("is_dismissed");
    }

    public boolean isHidden() {
        return getBoolean("is_hidden");
    }

    public long getCreatedTime() {
        return getLong("created_time");
    }

    /** When it happened: the stored timestamp, or the creation time. */
    public long getTimestamp() {
        long t = getLong("timestamp");
        return t > 0 ? t : getCreatedTime();
    }

    public long getDueTime() {
        return getLong("due_time");
    }

    /** The due time of the item the notification is about. */
    public long getTime() {
        return getDueTime();
    }

    public long getDate() {
        return getDueTime();
    }

    public long getTodoDueDate() {
        long t = getLong("todo_due_date");
        return t > 0 ? t : getDueTime();
    }

    public long getSignatureDueDate() {
        long t = getLong("signature_due_date");
        return t > 0 ? t : getDueTime();
    }

    public long getTransactionDueDate() {
        long t = getLong("transaction_due_date");
        return t > 0 ? t : getDueTime();
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    @Override
    public String toString() {
        return "UserNotification{id=" + getId() + ", type=" + getType() + "}";
    }
}
