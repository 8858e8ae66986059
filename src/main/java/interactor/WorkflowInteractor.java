package interactor;

import java.util.List;

import app.model.FlowStep;
import app.model.WorkflowStep;
import com.belrazo.meetsdk.ApiCallback;

/** The steps of one workflow: watched for changes, and removed one at a time. */
public interface WorkflowInteractor {
    /** loaded (may be null) gets the steps the workflow has when subscribe first answers. */
    void init(String workflowId, WorkflowStepsListener listener, ApiCallback<List<FlowStep>> loaded);

    /** Starts watching the steps; callback (may be null) is told whether that worked. */
    void subscribe(ApiCallback<Void> callback);

    void removeStep(FlowStep step, ApiCallback<Void> callback);

    /** Starts a step that has not started yet (status 0 to 10). */
    void submitStep(WorkflowStep step, ApiCallback<Void> callback);

    void cleanup();

    /** Stops telling the listener about step changes. */
    void removeItemsListener(Object listener);

    void setCallback(WorkflowStepsListener listener);

    /** The user id of the workflow's owner, "" before init. */
    String getOwner();
}
