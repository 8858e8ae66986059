package partg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.meet.ServiceTestAccounts;
import app.model.FlowStep;
import app.protocol.ApiRequest;
import com.belrazo.meetsdk.ApiCallback;
import interactor.WorkflowInteractorImpl;
import interactor.WorkflowStepsListener;

/**
 * G2.1: a flow's steps - the flow screen's workflow interactor loads the steps, and a step removed
 * from the flow is reported back as deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowStepsWatchTest {

    @Test
    public void removedStepIsReportedDeleted() {
        ApiClient client = ServiceTestAccounts.freshService();
        assertTrue(ServiceTestAccounts.signUp(client, "ann@example.com", "pw", "Ann", "A").isSuccess());
        ApiRequest create = new ApiRequest("CREATE_BOARD");
        create.addParam("name", "Onboarding flow");
        String flow = client.send(create, null).getData().getString("board_id");
        List<String> stepIds = new ArrayList<>();
        for (String name : new String[]{"Sign the contract", "Upload ID"}) {
            ApiRequest add = new ApiRequest("ADD_WORKFLOW_STEP");
            add.setObjectId(flow);
            add.addParam("name", name);
            stepIds.add(client.send(add, null).getData().getString("step_id"));
        }

        List<FlowStep> loaded = new ArrayList<>();
        List<FlowStep> deleted = new ArrayList<>();
        WorkflowInteractorImpl interactor = new WorkflowInteractorImpl(client);
        interactor.init(flow, new WorkflowStepsListener() {
            @Override
            public void onStepsCreated(List<? extends FlowStep> steps) {
            }

            @Override
            public void onStepsUpdated(List<? extends FlowStep> steps) {
            }

            @Override
            public void onStepsDeleted(List<? extends FlowStep> steps) {
                deleted.addAll(steps);
            }
        }, new ApiCallback<List<FlowStep>>() {
            @Override
            public void onCompleted(List<FlowStep> steps) {
                loaded.addAll(steps);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        interactor.subscribe(null);
        assertEquals(2, loaded.size());
        assertEquals("Upload ID", loaded.get(1).getStepName());

        boolean[] removed = {false};
        interactor.removeStep(loaded.get(0), new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                removed[0] = true;
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        assertTrue(removed[0]);
        assertEquals(1, deleted.size());
        assertEquals(stepIds.get(0), deleted.get(0).getId());
        interactor.cleanup();
    }
}
