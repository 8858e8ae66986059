/*
 * Contract for fetching shared binders: initialize with a client and user, fetch, then release;
 * fetchSharedBinders is an alias for fetchSharedBinders2.
 */
package app.meet;

import app.model.User;
import app.model.UserBinder;

import app.api.ApiClient;

import java.util.List;

public interface SharedBinderService {
    void fetchSharedBinders2(final ResultCallback<List<UserBinder>> callback);

    default void fetchSharedBinders(ResultCallback<List<UserBinder>> callback) {
        fetchSharedBinders2(callback);
    }

    void initialize(ApiClient apiClient, User currentUser);

    void release();
}
