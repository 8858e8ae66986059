package tests.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.action.NewActionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.api.ApiClient;
import app.flow.WorkflowPreviewFragment;
import app.meet.ResultCallback;
import app.meet.ServiceTestAccounts;
import app.meet.TemplateRepository;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ResponseData;

/** A tapped to-do step of a flow's step list opens the to-do action screen. */
@RunWith(RobolectricTestRunner.class)
public class StepClickOpensScreenTest {

    @Test
    public void tappedTodoStepOpensItsActionScreen() {
        ApiClient client = ServiceTestAccounts.freshService();
        ResponseData ann = ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").getData();
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Onboarding");
        ResponseData board = client.send(create, null).getData();
        String boardId = board.getString("board_id");
        ApiRequest add = new ApiRequest("ADD_WORKFLOW_STEP");
        add.setBinderId(boardId);
        add.addParam("name", "Upload the ID");
        add.addParam("order_number", 1f);
        add.addParam("type", 60);
        add.addParam("base_object", boardId);
        add.addParam("assignees", Arrays.asList(ann.getString("user_id")));
        String stepId = client.send(add, null).getData().getString("step_id");
        ApiRequest workflow = new ApiRequest("CREATE_WORKFLOW");
        workflow.setBinderId(boardId);
        workflow.addParam("is_template", true);
        workflow.addParam("title", "Client onboarding");
        workflow.addParam("steps", Arrays.asList(stepId));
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

        Fragment steps = WorkflowPreviewFragment.factory.newInstance(templates.get(0));
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, steps).commitNow();
        RecyclerView list = (RecyclerView) steps.getView();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(NewActionActivity.class.getName(), started.getComponent().getClassName());
    }
}
