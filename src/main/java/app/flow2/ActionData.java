package app.flow2;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import df.AssigneeOption;
import df.AssigneeOrder;

/** What an action being created or edited holds before it is sent: texts, dates and steps. */
public class ActionData {
    public int type;
    public int actionType;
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
    /** How many days from its creation a new action is due by default. */
    public int dueDays;
    /** The most files the action may carry (0: the default). */
    public int limit;
    /** How many steps (assignees) the action may have. */
    public int maxSteps = 1;
    /** The icon the action is shown with (220: a milestone). */
    public int iconRes;

    /** The action's name: its title. */
    public String getName() {
        return title;
    }

    public void setName(String name) {
        title = name;
    }

    public int getOptionalStepMax() {
        return maxSteps;
    }

    public void setOptionalStepMax(int max) {
        maxSteps = max;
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
