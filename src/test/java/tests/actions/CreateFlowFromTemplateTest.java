package tests.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.flow.CreateFlowViewModel;
import app.flow.FlowState;
import app.flow.WorkflowPreviewFragment;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.TemplateRepository;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;
import app.model.Workflow;
import app.model.WorkflowStep;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;

/**
 * Using a flow template - the new flow conversation is named as typed, gets the template's
 * steps in order, the person picked for a role takes that role's steps and joins the conversation;
 * the template's preview lists its steps in order.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateFlowFromTemplateTest {

    private static String step(ApiClient client, String board, String name, float order, String assignee) {
        ApiRequest add = new ApiRequest("ADD_WORKFLOW_STEP");
        add.setBinderId(board);
        add.addParam("name", name);
        add.addParam("order_number", order);
        add.addParam("assignees", Arrays.asList(assignee));
        return client.send(add, null).getData().getString("step_id");
    }

    /** A template board (its own workflow: two steps, one for the Client role), as the library lists it. */
    private static UserBinder template(ApiClient client, String annId) {
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Onboarding");
        ResponseData board = client.send(create, null).getData();
        String templateBoard = board.getString("board_id");
        List<String> steps = new ArrayList<>();
        steps.add(step(client, templateBoard, "Sign the contract", 2f, "${Client}"));
        steps.add(step(client, templateBoard, "Send the contract", 1f, annId));
        ApiRequest workflow = new ApiRequest("CREATE_WORKFLOW");
        workflow.setBinderId(templateBoard);
        workflow.addParam("is_template", true);
        workflow.addParam("title", "Client onboarding");
        workflow.addParam("steps", steps);
        workflow.addParam("roles", "[{\"name\":\"Client\",\"label\":\"Client\"}]");
        workflow.addParam("fields", "[{\"type\":\"FlowConversationName\",\"label\":\"Name\"}]");
        assertTrue(client.send(workflow, null).isSuccess());
        ApiRequest mark = new ApiRequest("UPDATE_USER_BOARD");
        mark.setItemId(board.getString("id"));
        mark.addParam("workflow_template_name", "Client onboarding");
        assertTrue(client.send(mark, null).isSuccess());

        List<UserBinder> templates = new ArrayList<>();
        new TemplateRepository(client).retrieveTemplates(new ResultCallback<List<UserBinder>>() {
            @Override
            public void onSuccess(List<UserBinder> found) {
                templates.addAll(found);
            }
        });
        return templates.get(0);
    }

    @Test
    public void flowIsMadeFromTheTemplate() {
        ApiClient client = ServiceTestAccounts.freshService();
        ResponseData bob = ServiceTestAccounts.signUp(client, "bob@example.com", "pw", "Bob", "B").getData();
        ResponseData ann = ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").getData();

        CreateFlowViewModel model = new CreateFlowViewModel();
        model.setBinder(template(client, ann.getString("user_id")));
        assertEquals(1, model.getWorkflowFields().size());
        model.setTopic("Acme onboarding");
        model.getMembers().put("Client", new User(bob.getString("org_id"), bob.getString("user_id")));
        model.createFlowConversation();

        assertEquals(FlowState.COMMITTED, model.getFlowState().getValue());
        Room flow = new Room(model.getCreatedConversationId().getValue());
        assertEquals("Acme onboarding", flow.getName());
        Workflow made = flow.getLastWorkflow();
        assertEquals("Client onboarding", made.getTitle());
        assertEquals("Acme onboarding", made.getFields().get(0).getValue());
        List<WorkflowStep> madeSteps = made.getSteps();
        assertEquals(2, madeSteps.size());
        assertEquals("Sign the contract", madeSteps.get(0).getStepName());
        assertEquals(bob.getString("user_id"), madeSteps.get(0).getPropertyStringArray("assignees").get(0));
        assertTrue(flow.getMembers().stream().anyMatch(u -> bob.getString("user_id").equals(u.getUserId())));
    }

    @Test
    public void aBoardRunningAFlowGetsNoSecond() {
        ApiClient client = ServiceTestAccounts.freshService();
        ResponseData ann = ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").getData();
        UserBinder template = template(client, ann.getString("user_id"));
        ApiRequest running = new ApiRequest("CREATE_WORKFLOW");
        running.setBinderId(template.getBoardId());
        running.addParam("steps", Arrays.asList(step(client, template.getBoardId(), "Review", 1f, ann.getString("user_id"))));
        assertTrue(client.send(running, null).isSuccess());

        CreateFlowViewModel model = new CreateFlowViewModel();
        model.setBinder(template);
        model.setTopic("Second flow");
        model.createFlowConversation();

        assertEquals(FlowState.SWITCHING_TEMPLATE, model.getFlowState().getValue());
        assertNull(model.getCreatedConversationId().getValue());
    }

    @Test
    public void previewListsTheTemplateStepsInOrder() {
        ApiClient client = ServiceTestAccounts.freshService();
        ResponseData ann = ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").getData();
        Fragment preview = WorkflowPreviewFragment.factory.newInstance(template(client, ann.getString("user_id")));
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preview).commitNow();

        RecyclerView list = (RecyclerView) preview.getView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(row, i);
            rows.add(((TextView) row.itemView).getText().toString());
        }
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).startsWith("Send the contract"));
        assertTrue(rows.get(1).startsWith("Sign the contract"));
    }
}
