package app.flow2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.model.Transaction;
import app.model.User;

/** One step of an action being set up: who acts (assignee, or user), its type, order and buttons. */
public class ApprovalStepData {
    public User user;
    public User assignee;
    public int type;
    public int order;
    public int orderNumber;
    public int stepNumber;
    /** How many of the step's assignees must act (100 for all). */
    public int approvalCount;
    /** The signer's role in an e-sign step (100: receives a copy). */
    public int role;
    /** The step's progress (20: done). */
    public int status;
    /** 100 for an in-person signer of an e-sign step, else 0. */
    public int flag;
    /** What the step's kind keeps beside its buttons. */
    public String extra;
    /** The parallel step group the step belongs to, if any. */
    public String stepGroupId;
    public final List<Transaction.ApprovalAction> actions = new ArrayList<>();

    /** The assignee under the name the form's step builder gives it (an assignee row's id). */
    public User getAssigneeId() {
        return assignee;
    }

    public void setAssigneeId(User who) {
        assignee = who;
    }

    /** The step as the service takes it: assignee user id, type, order and the buttons. */
    public JSONObject toJson() {
        User who = assignee != null ? assignee : user;
        JSONArray buttons = new JSONArray();
        for (Transaction.ApprovalAction a : actions) {
            buttons.put(a.toJson());
        }
        try {
            JSONObject o = new JSONObject().put("assignee", who == null ? "" : who.getUserId()).put("type", type)
                    .put("order_number", Math.max(Math.max(order, orderNumber), stepNumber + 1)).put("actions", buttons);
            if (approvalCount > 0) o.put("approval_count", approvalCount);
            if (stepGroupId != null) o.put("step_group_id", stepGroupId);
            if (flag != 0) o.put("flag", flag);
            if (extra != null) o.put("extra", extra);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
