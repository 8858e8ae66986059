package app.model;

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
    public java.util.Map<String, String> getFieldValues() {
        return getRoleLabels();
    }

    /** The template fields (JSON array of {type, label, value}) filled in when a flow is made. */
    public java.util.List<app.meet.WorkflowField> getFields() {
        java.util.List<app.meet.WorkflowField> out = new java.util.ArrayList<>();
        try {
            String raw = getString("fields");
            org.json.JSONArray arr = new org.json.JSONArray(raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                out.add(new app.meet.WorkflowField(o.optString("type"), o.optString("label"), o.optString("value", null)));
            }
        } catch (org.json.JSONException e) {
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
    public java.util.List<Item> getBinderItems() {
        java.util.List<Item> out = new java.util.ArrayList<>();
        for (String id : getStringList("binder_items")) out.add(new Item(binderId, id));
        return out;
    }

    /** The workflow's milestones, in order. */
    public java.util.List<WorkflowMilestone> getMilestones() {
        java.util.List<WorkflowMilestone> out = new java.util.ArrayList<>();
        for (String id : getStringList("milestones")) out.add(new WorkflowMilestone(binderId, id));
        return out;
    }

    /** Each role's name to its label. */
    public java.util.Map<String, String> getRoleLabels() {
        java.util.Map<String, String> labels = new java.util.LinkedHashMap<>();
        for (WorkflowRole role : getRoles()) labels.put(role.getRoleName(), role.getRoleLabel());
        return labels;
    }

    /** The workflow's roles, kept as a JSON array of {name, label, value}. */
    public java.util.List<WorkflowRole> getRoles() {
        java.util.List<WorkflowRole> out = new java.util.ArrayList<>();
        try {
            String raw = getString("roles");
            org.json.JSONArray arr = new org.json.JSONArray(raw.isEmpty() ? "[]" : raw);
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                WorkflowRole role = new WorkflowRole(o.optString("name"), o.optString("label"), o.optString("value", null));
                role.setRoleType(o.optString("type", null));
                out.add(role);
            }
        } catch (org.json.JSONException e) {
            // unreadable roles: none
        }
        return out;
    }

    /** Who fills each role: role name to the user id assigned to it (roles not filled are left out). */
    public java.util.Map<String, String> getUserMap() {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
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
    public java.util.List<WorkflowStep> getSteps() {
        java.util.List<WorkflowStep> out = new java.util.ArrayList<>();
        for (String id : getStringList("steps")) out.add(new WorkflowStep(binderId, id));
        return out;
    }

    /** The workflows nested under this one. */
    public java.util.List<Workflow> getChildren() {
        java.util.List<Workflow> out = new java.util.ArrayList<>();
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
    public java.util.Map<String, String> getVariables() {
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        Object v = getValue("variables");
        if (v == null) return out;
        try {
            if (v instanceof java.util.Map) {
                for (java.util.Map.Entry<?, ?> e : ((java.util.Map<?, ?>) v).entrySet()) {
                    out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            } else if (v instanceof java.util.List) {
                for (Object o : (java.util.List<?>) v) {
                    org.json.JSONObject item = o instanceof java.util.Map
                            ? new org.json.JSONObject((java.util.Map<?, ?>) o) : new org.json.JSONObject(String.valueOf(o));
                    out.put(item.optString("variable_name"), item.optString("variable_value"));
                }
            } else {
                String text = String.valueOf(v).trim();
                if (text.startsWith("[")) {
                    org.json.JSONArray array = new org.json.JSONArray(text);
                    for (int i = 0; i < array.length(); i++) {
                        org.json.JSONObject item = array.getJSONObject(i);
                        out.put(item.optString("variable_name"), item.optString("variable_value"));
                    }
                } else if (text.startsWith("{")) {
                    org.json.JSONObject object = new org.json.JSONObject(text);
                    for (java.util.Iterator<String> it = object.keys(); it.hasNext(); ) {
                        String key = it.next();
                        out.put(key, object.optString(key));
                    }
                }
            }
        } catch (org.json.JSONException e) {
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
