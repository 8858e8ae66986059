package interactor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.FlowStep;
import app.model.Workflow;
import app.model.WorkflowStep;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import com.belrazo.meetsdk.ApiCallback;

/** The steps of a workflow, through the core client: the workflow's "steps" collection. */
public class WorkflowInteractorImpl implements WorkflowInteractor {
    private final ApiClient client;
    private final ListWatch watch;
    private String workflowId;
    private WorkflowStepsListener listener;
    private ApiCallback<List<FlowStep>> loaded;

    public WorkflowInteractorImpl() {
        this(ClientFactory.getApiClient());
    }

    public WorkflowInteractorImpl(ApiClient client) {
        this.client = client;
        this.watch = new ListWatch(client, "steps");
    }

    @Override
    public void init(String workflowId, WorkflowStepsListener listener, ApiCallback<List<FlowStep>> loaded) {
        this.workflowId = workflowId;
        this.listener = listener;
        this.loaded = loaded;
    }

    @Override
    public void removeItemsListener(Object listener) {
        if (this.listener == listener) this.listener = null;
    }

    @Override
    public void setCallback(WorkflowStepsListener listener) {
        this.listener = listener;
    }

    @Override
    public void subscribe(ApiCallback<Void> callback) {
        if (workflowId == null || workflowId.isEmpty()) {
            if (callback != null) callback.onError(ApiResponse.ERROR_BAD_REQUEST, "no workflow");
            return;
        }
        ApiResponse resp = watch.open(workflowId, null, (added, updated, deleted) -> {
            WorkflowStepsListener l = listener;
            if (l == null) return;
            if (!added.isEmpty()) l.onStepsCreated(steps(added));
            if (!updated.isEmpty()) l.onStepsUpdated(steps(updated));
            if (!deleted.isEmpty()) l.onStepsDeleted(steps(deleted));
        });
        if (!resp.isSuccess()) {
            if (callback != null) callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }
        if (loaded != null) loaded.onCompleted(steps(watch.ids(resp)));
        if (callback != null) callback.onCompleted(null);
    }

    @Override
    public void removeStep(FlowStep step, ApiCallback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(workflowId);
        req.setItemId(step.getId());
        req.addParam("step_id", step.getId());
        client.send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onCompleted(null);
            else callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    @Override
    public void submitStep(WorkflowStep step, ApiCallback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_WORKFLOW_STEP");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(workflowId);
        req.setItemId(step.getId());
        req.addParam("step_id", step.getId());
        req.addParam("status", 10);
        client.send(req, (resp, id) -> {
            if (callback == null) return;
            if (resp.isSuccess()) callback.onCompleted(null);
            else callback.onError(resp.getErrorCode(), resp.getErrorMessage());
        });
    }

    @Override
    public void cleanup() {
        watch.close();
        listener = null;
    }

    @Override
    public String getOwner() {
        return workflowId == null ? "" : new Workflow(workflowId, null).getString("owner");
    }

    private List<FlowStep> steps(List<String> ids) {
        List<FlowStep> out = new ArrayList<>();
        for (String id : ids) out.add(new FlowStep(workflowId, id));
        return out;
    }
}
