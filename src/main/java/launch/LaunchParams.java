package launch;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a "launch web app" step fills into its app's link: the board, the workflow step, the
 * assignee and the transaction's revision, by placeholder name.
 */
public class LaunchParams {
    private final Map<String, String> values = new LinkedHashMap<>();

    public LaunchParams(String binderId, String binderClientUuid, String binderEmail, String stepSequence,
                        String assigneeUniqueId, String assigneeFirstName, String assigneeLastName,
                        String assigneeEmail, String assigneePhone, String assigneeJobTitle, String revision) {
        values.put("binder_id", binderId);
        values.put("binder_client_uuid", binderClientUuid);
        values.put("binder_email", binderEmail);
        values.put("step_sequence", stepSequence);
        values.put("assignee_unique_id", assigneeUniqueId);
        values.put("assignee_first_name", assigneeFirstName);
        values.put("assignee_last_name", assigneeLastName);
        values.put("assignee_email", assigneeEmail);
        values.put("assignee_phone", assigneePhone);
        values.put("assignee_job_title", assigneeJobTitle);
        values.put("revision", revision);
    }

    /** The value of a placeholder ("binder_id" ...), "" when not known. */
    public String get(String name) {
        String v = values.get(name);
        return v == null ? "" : v;
    }

    public Map<String, String> asMap() {
        return values;
    }
}
