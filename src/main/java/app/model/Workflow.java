package app.model;

import app.meet.WorkflowField;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Workflow extends Item {

    public Workflow() {
    }

    public Workflow(String objectId, String itemId) {
        super(objectId, itemId);
    }

    public int getCurrentStep() {
        return getInt("current_step");
    }

    public String getTitle() {
        return getString("title");
    }

    /** The workflow's name as the flow library lists and searches templates by it: its title. */
    public String getTransactionSubType() {
        return getTitle();
    }

    /** The template's role fields: each role's name to its label. */
    public Map<String, String> getFieldValues() {
        return getRoleLabels();
    }

    /** The template fields (JSON array of {type, label, value}) filled in when a flow is made. */
    public List<WorkflowField> getFields() {
        List<WorkflowField> out = new ArrayList<>();
        try {
            String raw = getString("fields");
            JSONArray arr = new JSONArray(raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                out.add(new WorkflowField(o.optString("type"), o.optString("label"), o.optString("value", null)));
            }
        } catch (JSONException e) {
            // unreadable fields: none
        }
        return out;
    }

    public String getName() {
        return getString("name");
    }

    public String getDescription() {
        return getString("description");
    }

    public String getTemplateKey() {
        return getString("template_key");
    }

    /** The board items (files, to-dos ...) attached to the workflow. */
    public List<Item> getBinderItems() {
        List<Item> out = new ArrayList<>();
        for (String id : getStringList("binder_items")) out.add(new Item(binderId, id));
        return out;
    }

    /** The workflow's milestones, in order. */
    public List<WorkflowMilestone> getMilestones() {
        List<WorkflowMilestone> out = new ArrayList<>();
        for (String id : getStringList("milestones")) out.add(new WorkflowMilestone(binderId, id));
        return out;
    }

    /** Each role's name to its label. */
    public Map<String, String> getRoleLabels() {
        Map<String, String> labels = new LinkedHashMap<>();
        for (WorkflowRole role : getRoles()) labels.put(role.getRoleName(), role.getRoleLabel());
        return labels;
    }

    /** The workflow's roles, kept as a JSON array of {name, label, value}. */
    public List<WorkflowRole> getRoles() {
        List<WorkflowRole> out = new ArrayList<>();
        try {
            String raw = getString("roles");
            JSONArray arr = new JSONArray(raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                WorkflowRole role = new WorkflowRole(o.optString("name"), o.optString("label"), o.optString("value", null));
                role.setRoleType(o.optString("type", null));
                out.add(role);
            }
        } catch (JSONException e) {
            // unreadable roles: none
        }
        return out;
    }

    /** Who fills each role: role name to the user id assigned to it (roles not filled are left out). */
    public Map<String, String> getUserMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (WorkflowRole role : getRoles()) {
            if (!role.isStringValueEmpty()) map.put(role.getRoleName(), role.getRoleStringValue());
        }
        return map;
    }

    public int getState() {
        return getInt("state");
    }

    public int getStatus() {
        return getInt("status");
    }

    /** The workflow has run to its end (status 20; 10 while it runs). */
    public boolean isCompleted() {
        return getStatus() == 20;
    }

    public int getStatusCode() {
        return getInt("status_code");
    }

    /** The workflow's steps, in order. */
    public List<WorkflowStep> getSteps() {
        List<WorkflowStep> out = new ArrayList<>();
        for (String id : getStringList("steps")) out.add(new WorkflowStep(binderId, id));
        return out;
    }

    /** The workflows nested under this one. */
    public List<Workflow> getChildren() {
        List<Workflow> out = new ArrayList<>();
        for (String id : getStringList("children")) out.add(new Workflow(binderId, id));
        return out;
    }

    public int getTotalSteps() {
        return getInt("total_steps");
    }

    public int getType() {
        return getInt("type");
    }

    /**
     * The flow's variables, name to value: stored as a JSON object, or as the list the flow was
     * started with ([{variable_name, variable_value}]). Empty when there are none.
     */
    public Map<String, String> getVariables() {
        Map<String, String> out = new LinkedHashMap<>();
        Object v = getValue("variables");
        if (v == null) return out;
        try {
            if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            } else if (v instanceof List) {
                for (Object o : (List<?>) v) {
                    JSONObject item = o instanceof Map
                            ? new JSONObject((Map<?, ?>) o) : new JSONObject(String.valueOf(o));
                    out.put(item.optString("variable_name"), item.optString("variable_value"));
                }
            } else {
                String text = String.valueOf(v).trim();
                if (text.startsWith("[")) {
                    JSONArray array = new JSONArray(text);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        out.put(item.optString("variable_name"), item.optString("variable_value"));
                    }
                } else if (text.startsWith("{")) {
                    JSONObject object = new JSONObject(text);
                    for (Iterator<String> it = object.keys(); it.hasNext(); ) {
                        String key = it.next();
                        out.put(key, object.optString(key));
                    }
                }
            }
        } catch (JSONException e) {
            out.clear();
        }
        return out;
    }

    public int getVersion() {
        return getInt("version");
    }

    /** A flow run as an approval: its steps are approved, so no to-do options are offered. */
    public boolean isApproval() {
        return getBoolean("is_approval");
    }

    /** Shown but not editable (steps and options can't be changed). */
    public boolean isReadOnly() {
        return getBoolean("read_only");
    }

    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }

    /** The text a new flow conversation greets its members with. */
    public String getWelcomeMessage() {
        return getString("welcome_message");
    }

    /** An optional workflow may be skipped (its steps need not all be done). */
    public boolean isOptional() {
        return getBoolean("is_optional");
    }
}
