package interactor;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.BinderFlow;
import app.protocol.ApiResponse;
import com.belrazo.meetsdk.ApiCallback;
import model.FeedActivity;

/** A flow through the core client: the flow item itself, and its "activities" collection. */
public class FlowInteractorImpl implements FlowInteractor {

    private final ListWatch watch;
    private BinderFlow flow;
    private OnFlowCallback flowCallback;
    private OnActivityCallback activityCallback;

    public FlowInteractorImpl() {
        this(ClientFactory.getApiClient());
    }

    public FlowInteractorImpl(ApiClient client) {
        this.watch = new ListWatch(client, "activities");
    }

    @Override
    public void init(BinderFlow flow, OnFlowCallback flowCallback, OnActivityCallback activityCallback) {
        this.flow = flow;
        this.flowCallback = flowCallback;
        this.activityCallback = activityCallback;
    }

    @Override
    public void load(ApiCallback<Void> callback) {
        if (flow == null || flow.getObjectId() == null) {
            callback.onError(ApiResponse.ERROR_BAD_REQUEST, "no flow");
            return;
        }
        CoreRequests.send(CoreRequests.request("GET_FLOW", flow.getObjectId(), null).addParam("flow_id",
                flow.getId()), new ApiCallback<ApiResponse>() {
            @Override
            public void onCompleted(ApiResponse result) {
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    /** Answers with the current activities, then reports their changes to the activity callback. */
    @Override
    public void fetchActivities(ApiCallback<List<FeedActivity>> callback) {
        ApiResponse resp = watch.open(flow.getObjectId(), flow.getId(), (added, updated, deleted) -> {
            OnActivityCallback c = activityCallback;
            if (c == null) return;
            if (!added.isEmpty()) c.onActivitiesCreated(feeds(added));
            if (!updated.isEmpty()) c.onActivitiesUpdated(feeds(updated));
            if (!deleted.isEmpty()) c.onActivitiesDeleted(feeds(deleted));
            if (flowCallback != null) flowCallback.onBinderFlowUpdated();
        });
        if (!resp.isSuccess()) {
            callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            return;
        }
        callback.onCompleted(feeds(watch.ids(resp)));
    }

    @Override
    public void cleanup() {
        watch.close();
        flowCallback = null;
        activityCallback = null;
    }

    private List<FeedActivity> feeds(List<String> ids) {
        List<FeedActivity> out = new ArrayList<>();
        for (String id : ids) out.add(new FeedActivity(flow.getObjectId(), id));
        return out;
    }
}
