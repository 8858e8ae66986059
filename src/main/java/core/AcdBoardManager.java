package core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.AppContext;
import app.core.BinderCollectionListener;
import app.data.CollectionChangeListener;
import app.model.UserBinder;

/** The signed-in user's live chat (ACD) conversations, and who is told when they change. */
public class AcdBoardManager implements BinderCollectionListener<UserBinder> {
    private final List<CollectionChangeListener<UserBinder>> listeners = new CopyOnWriteArrayList<>();

    public List<UserBinder> getBoards() {
        return acdOnly(AppContext.getInstance().getBinderManager().getBinders());
    }

    public void addListener(CollectionChangeListener<UserBinder> listener) {
        if (listeners.isEmpty()) {
            AppContext.getInstance().getBinderManager().addListener(this);
        }
        listeners.add(listener);
    }

    public void removeListener(CollectionChangeListener<UserBinder> listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            AppContext.getInstance().getBinderManager().removeListener(this);
        }
    }

    private static List<UserBinder> acdOnly(Collection<UserBinder> binders) {
        List<UserBinder> out = new ArrayList<>();
        for (UserBinder binder : binders) {
            if (binder.isAcd()) out.add(binder);
        }
        return out;
    }

    @Override
    public void onAdded(Collection<UserBinder> items) {
        List<UserBinder> acd = acdOnly(items);
        if (!acd.isEmpty()) for (CollectionChangeListener<UserBinder> l : listeners) l.onAdded(acd);
    }

    @Override
    public void onChanged(Collection<UserBinder> items) {
        List<UserBinder> acd = acdOnly(items);
        if (!acd.isEmpty()) for (CollectionChangeListener<UserBinder> l : listeners) l.onChanged(acd);
    }

    @Override
    public void onRemoved(Collection<UserBinder> items) {
        List<UserBinder> acd = acdOnly(items);
        if (!acd.isEmpty()) for (CollectionChangeListener<UserBinder> l : listeners) l.onRemoved(acd);
    }
}
