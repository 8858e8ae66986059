package app.binders;

import java.util.Collection;
import java.util.List;

import app.api.ApiClient;
import app.core.BinderCollectionListener;
import app.core.UserBinderManager;
import app.data.CollectionChangeListener;
import app.model.UserBinder;

/**
 * The signed-in user's conversations (of the client the app signed in with), kept current from
 * the service's pushes and told to one listener as they are loaded, added, changed or removed.
 */
public class UserBinderLoader implements BinderCollectionListener<UserBinder> {
    private final ApiClient client;
    private final UserBinderManager binders = new UserBinderManager(false);
    private CollectionChangeListener<UserBinder> listener;

    public UserBinderLoader(ApiClient client) {
        this.client = client;
    }

    public void setListener(CollectionChangeListener<UserBinder> listener) {
        this.listener = listener;
        if (listener != null && client != null) binders.addListener(this);
        else binders.removeListener(this);
    }

    public List<UserBinder> getBinders() {
        return binders.getBinders();
    }

    @Override
    public void onLoaded(Collection<UserBinder> items) {
        if (listener != null) listener.onItemsAdded(items);
    }

    @Override
    public void onAdded(Collection<UserBinder> items) {
        if (listener != null) listener.onItemsAdded(items);
    }

    @Override
    public void onChanged(Collection<UserBinder> items) {
        if (listener != null) listener.onItemsUpdated(items);
    }

    @Override
    public void onRemoved(Collection<UserBinder> items) {
        if (listener != null) listener.onItemsRemoved(items);
    }
}
