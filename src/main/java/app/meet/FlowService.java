/*
 * Lets a caller attach to one Flow with a listener for flow events and one for activity lists,
 * subscribe to each stream, set the bookmark and release with clear. init, setBookmark and cleanup
 * are aliases for attach, setBookmarked and clear.
 */
package app.meet;

import app.model.Feed;
import app.model.Flow;

import java.util.List;

public interface FlowService {

    void attach(Flow flow, FlowEventListener listener, ActivityListener activityListener);

    void setBookmarked(boolean bookmarked, ResultCallback<Void> callback);

    void subscribe(ResultCallback<Void> callback);

    void subscribeActivities(ResultCallback<List<Feed>> callback);

    void clear();

    default void init(Flow flow, FlowEventListener listener, ActivityListener activityListener) {
        attach(flow, listener, activityListener);
    }

    default void setBookmark(boolean bookmarked, ResultCallback<Void> callback) {
        setBookmarked(bookmarked, callback);
    }

    default void cleanup() {
        clear();
    }

    interface FlowEventListener {
        void onFlowUpdated();

        void onFlowDeleted();

        /**
         * Default no-op, so listeners that ignore to-do changes need not implement it.
         */
        default void onTodoUpdated() {
        }
    }

    interface ActivityListener {
        void onActivitiesAdded(List<Feed> list);

        void onActivitiesUpdated(List<Feed> list);

        void onActivitiesDeleted(List<Feed> list);
    }
}
