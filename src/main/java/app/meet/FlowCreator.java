package app.meet;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.Item;
import app.model.Room;
import app.model.Task;
import app.model.Transaction;
import app.model.User;
import app.model.Workflow;
import app.model.WorkflowStep;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;

/**
 * Makes a flow conversation from a template: a new board (or the given blank workspace) gets a
 * copy of the template's workflow, each role in a step's assignees replaced by the person picked
 * for it, and the role holders and viewers are invited. Answers the board id.
 */
public class FlowCreator {

    public void createFlow(FlowCreationParams m, ResultCallback<String> callback) {
        ApiClient client = ClientFactory.getApiClient();
        String boardId = m.getDestBinderId();
        if (TextUtils.isEmpty(boardId)) {
            ApiRequest create = new ApiRequest("CREATE_BOARD");
            create.addParam("name", m.getTopic());
            create.addParam("description", m.getDescription());
            create.addParam("type", 100L);
            create.addParam("is_restricted", m.isPrivate());
            ApiResponse created = client.send(create, null);
            if (!created.isSuccess()) {
                callback.onError3(created.getErrorCode(), created.getErrorMessage());
                return;
            }
            boardId = created.getData().getString("board_id");
        }
        // the template board's own workflow, which its "workflow" names
        String templateId = TextUtils.isEmpty(m.getBinderId()) ? null : new Room(m.getBinderId()).getString("workflow");
        Workflow template = TextUtils.isEmpty(templateId) ? null : new Workflow(m.getBinderId(), templateId);
        ApiRequest workflow = new ApiRequest("CREATE_WORKFLOW");
        workflow.setBinderId(boardId);
        workflow.addParam("title", template != null && !TextUtils.isEmpty(template.getTitle()) ? template.getTitle() : m.getTopic());
        workflow.addParam("template_key", m.getTemplateKey());
        workflow.addParam("welcome_message", m.getWelcomeMessage() != null ? m.getWelcomeMessage()
                : template != null ? template.getWelcomeMessage() : null);
        if (m.getDueDate() > 0) workflow.addParam("due_date", m.getDueDate());
        JSONArray fields = new JSONArray();
        for (WorkflowField f : m.getFields()) {
            fields.put(new JSONObject(Map.of("type", f.getType(), "label", f.getLabel(), "value", String.valueOf(f.getValue()))));
        }
        workflow.addParam("fields", fields.toString());
        List<String> steps = new ArrayList<>();
        if (template != null) {
            for (WorkflowStep step : template.getSteps()) {
                ApiRequest add = new ApiRequest("ADD_WORKFLOW_STEP");
                add.setBinderId(boardId);
                add.addParam("name", step.getStepName());
                add.addParam("title", step.getTitle());
                add.addParam("type", (long) step.getType());
                add.addParam("client_uuid", step.getClientUuid());
                add.addParam("order_number", step.getOrderNumber());
                add.addParam("is_parallel_with_prev_step", step.isParallelWithPrev());
                List<String> assignees = assignees(step, m.getRoleMembers());
                add.addParam("assignees", assignees);
                // an action step gets its own copy of the template's to-do or transaction, for the step's assignees
                if (step.getBaseObject() instanceof Task) {
                    Task todo = (Task) step.getBaseObject();
                    add.addParam("todo", new JSONObject(Map.of("name", todo.getName(), "note", todo.getNote(), "due_date", todo.getDueDate(),
                            "assignee_user_id", assignees.isEmpty() ? "" : assignees.get(0))).toString());
                } else if (step.getBaseObject() instanceof Transaction) {
                    Transaction action = (Transaction) step.getBaseObject();
                    JSONArray actionSteps = new JSONArray();
                    for (Transaction.TransactionStep s : action.getSteps()) {
                        actionSteps.put(new JSONObject(Map.of("order_number", s.getOrderNumber(), "actions", s.getString("actions"),
                                "assignee_user_id", assignees.size() > actionSteps.length() ? assignees.get(actionSteps.length()) : "")));
                    }
                    add.addParam("transaction", new JSONObject(Map.of("title", action.getTitle(), "sub_title", action.getSubtitle(),
                            "steps", actionSteps)).toString());
                }
                ApiResponse added = client.send(add, null);
                if (!added.isSuccess()) {
                    callback.onError3(added.getErrorCode(), added.getErrorMessage());
                    return;
                }
                steps.add(added.getData().getString("step_id"));
            }
        }
        workflow.addParam("steps", steps);
        ApiResponse made = client.send(workflow, null);
        if (!made.isSuccess()) {
            callback.onError3(made.getErrorCode(), made.getErrorMessage());
            return;
        }
        List<String> users = new ArrayList<>();
        for (User u : m.getRoleMembers().values()) users.add(u.getUserId());
        for (Item i : m.getInvitees()) if (i instanceof User) users.add(((User) i).getUserId());
        users = new ArrayList<>(new LinkedHashSet<>(users));
        users.remove(client.getUserId());
        if (!users.isEmpty()) {
            ApiRequest invite = new ApiRequest("BOARD_INVITE");
            invite.setBinderId(boardId);
            invite.addParam("user_ids", users);
            ApiResponse invited = client.send(invite, null);
            if (!invited.isSuccess()) {
                callback.onError3(invited.getErrorCode(), invited.getErrorMessage());
                return;
            }
        }
        callback.onSuccess(boardId);
    }

    /** The step's assignees, a role ("${name}") turned into the user picked for it when there is one. */
    private static List<String> assignees(WorkflowStep step, Map<String, User> roles) {
        List<String> out = new ArrayList<>();
        for (String id : step.getPropertyStringArray("assignees")) {
            String role = id.startsWith("${") && id.endsWith("}") ? id.substring(2, id.length() - 1) : null;
            User holder = role != null ? roles.get(role) : null;
            out.add(holder != null ? holder.getUserId() : id);
        }
        return out;
    }
}
