package interactor;

import java.util.List;

import app.model.BinderFlow;
import com.belrazo.meetsdk.ApiCallback;
import model.FeedActivity;

/** One flow of a binder: loads it, its activities, and reports changes while subscribed. */
public interface FlowInteractor {

    interface OnFlowCallback {
        void onBinderFlowUpdated();

        void onFlowTodoUpdated();
    }

    interface OnActivityCallback {
        void onActivitiesCreated(List<FeedActivity> list);

        void onActivitiesUpdated(List<FeedActivity> list);

        void onActivitiesDeleted(List<FeedActivity> list);
    }

    void init(BinderFlow flow, OnFlowCallback flowCallback, OnActivityCallback activityCallback);

    void load(ApiCallback<Void> callback);

    void fetchActivities(ApiCallback<List<FeedActivity>> callback);

    void cleanup();
}
