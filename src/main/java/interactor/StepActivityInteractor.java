package interactor;

import java.util.List;

import app.model.FlowStep;
import com.belrazo.meetsdk.ApiCallback;
import model.FeedActivity;

/** The activities of one flow step, fetched once and then watched. */
public interface StepActivityInteractor {
    void init(FlowStep step, StepActivitiesListener listener);

    void fetchActivities(ApiCallback<List<FeedActivity>> callback);

    void cleanup();
}
