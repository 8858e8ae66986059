package interactor;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;
import app.core.ClientFactory;
import app.model.FlowStep;
import app.protocol.ApiResponse;
import com.belrazo.meetsdk.ApiCallback;
import model.FeedActivity;

/**
 * The activities of a flow step, through the core client: the "activities" list the step holds in
 * its workflow, read once and then watched.
 */
public class StepActivityInteractorImpl implements StepActivityInteractor {
    private final ListWatch watch;
    private FlowStep step;
    private StepActivitiesListener listener;

    public StepActivityInteractorImpl() {
        this(ClientFactory.getApiClient());
    }

    public StepActivityInteractorImpl(ApiClient client) {
        this.watch = new ListWatch(client, "activities");
    }

    @Override
    public void init(FlowStep step, StepActivitiesListener listener) {
        this.step = step;
        this.listener = listener;
    }

    @Override
    public void fetchActivities(ApiCallback<List<FeedActivity>> callback) {
        if (step == null) {
            if (callback != null) callback.onError(ApiResponse.ERROR_BAD_REQUEST, "no step");
            return;
        }
        ApiResponse resp = watch.open(step.getObjectId(), step.getId(), (added, updated, deleted) -> {
            StepActivitiesListener l = listener;
            if (l == null) return;
            if (!added.isEmpty()) l.onActivitiesCreated(activities(added));
            if (!updated.isEmpty()) l.onActivitiesUpdated(activities(updated));
            if (!deleted.isEmpty()) l.onActivitiesDeleted(activities(deleted));
        });
        if (callback == null) return;
        if (resp.isSuccess()) callback.onCompleted(activities(watch.ids(resp)));
        else callback.onError(resp.getErrorCode(), resp.getErrorMessage());
    }

    @Override
    public void cleanup() {
        watch.close();
        listener = null;
    }

    private List<FeedActivity> activities(List<String> ids) {
        List<FeedActivity> out = new ArrayList<>();
        for (String id : ids) out.add(new FeedActivity(step.getObjectId(), id));
        return out;
    }
}
