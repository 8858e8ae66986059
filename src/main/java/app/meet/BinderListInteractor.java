/*
 * Declares how a user's binders, typed as Team, are loaded, watched and edited. Loads and
 * retrieval report back through ResultCallback. ChangeListener receives whole collections of
 * added, updated or removed items, and release is the teardown call.
 */
package app.meet;

import app.model.BinderEntity;
import app.model.BinderUpdate;
import app.model.Team;
import app.model.User;

import java.util.Collection;
import java.util.List;

public interface BinderListInteractor {

    /**
     * Each callback gets a whole batch of items of one kind, not a single item, so one change
     * message can report many binders at once.
     */
    public interface ChangeListener<T> {
        public void onAdd(Collection<T> teams);
        public void onUpdate(Collection<T> teams);
        public void onRemove(Collection<T> teams);
    }

    void release();

    void loadBinders(ResultCallback<Collection<Team>> callback);
    void loadAllBinders(ResultCallback<Collection<Team>> callback);
    void loadBinderItems(final Team binder, final ResultCallback<List<BinderUpdate>> callback, boolean onlyLoadNetwork);
    void removeMembers(List<String> emails, Team binder, ResultCallback<Void> callback);
    void updateName(String name, BinderEntity.DownloadCallback callback);
    void addMember(User user, Team binder, ResultCallback<Void> callback);
    User findBinder(String id);
    User getBinder(String id);

    Collection<Team> getBinders();
    Collection<Team> getBindersAndListen(ChangeListener listener);

    void retrieveBinders(final ResultCallback<Collection<Team>> callback);
    void addChangeListener(ChangeListener listener);
}
