package app.flow2;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import df.AssigneeOption;
import df.AssigneeOrder;

/** What an action being created or edited holds before it is sent: texts, dates and steps. */
public class ActionData {
    /**
     * The kind of action (10 approval, 20 acknowledgement, 30 file request, 40 meeting request,
     * 50 form, 75 e-sign, 78 integration, 79 to-do); each editor sets it under a name of its own
     * (actionType, optionalStepMax, maxSteps, dueDays, limit).
     */
    public int type;
    public String subType;
    public String actionName;
    public String title = "";
    public String subTitle = "";
    public String description;
    public String customData;
    public String card;
    public long expirationDate;
    public long dueDate;
    public long reminderTime;
    public long timestamp;
    public int dueTimeFrame;
    /** One after another unless the editor says otherwise. */
    public AssigneeOrder signingOrder = AssigneeOrder.SEQUENTIAL;
    /** Needed by all unless the editor says otherwise. */
    public AssigneeOption assigneeOptions = AssigneeOption.ALL;
    public final List<ApprovalStepData> steps = new ArrayList<>();
    public JSONArray stepGroups;
    /** The board of the template the action is made from ("" for none). */
    public String binderId;
    /** The icon the action is shown with (220: a milestone). */
    public int iconRes;

    /** The action's name: its title. */
    public String getName() {
        return title;
    }

    public void setName(String name) {
        title = name;
    }

    public int getActionType() {
        return type;
    }

    public void setActionType(int kind) {
        type = kind;
    }

    public int getOptionalStepMax() {
        return type;
    }

    public void setOptionalStepMax(int kind) {
        type = kind;
    }

    public int getMaxSteps() {
        return type;
    }

    public void setMaxSteps(int kind) {
        type = kind;
    }

    public int getDueDays() {
        return type;
    }

    public void setDueDays(int kind) {
        type = kind;
    }

    public int getLimit() {
        return type;
    }

    public void setLimit(int kind) {
        type = kind;
    }

    /** The reminder time under the name the to-do options use. */
    public long getRemindDate() {
        return reminderTime;
    }

    public void setRemindDate(long time) {
        reminderTime = time;
    }

    /** The steps as the service takes them, in order. */
    public JSONArray getSteps() {
        JSONArray a = new JSONArray();
        for (ApprovalStepData s : steps) {
            a.put(s.toJson());
        }
        return a;
    }

    public JSONArray getStepGroups() {
        return stepGroups;
    }

    @Override
    public String toString() {
        return "ActionData{type=" + type + ", title=" + title + ", steps=" + steps.size() + "}";
    }
}
