package interactor;

import java.util.List;

import model.FeedActivity;

/** Told when activities of a watched flow step are created, changed or deleted. */
public interface StepActivitiesListener {
    void onActivitiesCreated(List<FeedActivity> list);

    void onActivitiesUpdated(List<FeedActivity> list);

    void onActivitiesDeleted(List<FeedActivity> list);
}
