/*
 * Keeps a local copy of the presence statuses from the PresenceManager and serves them to a
 * StatusListView, prefixed with the default statuses. The constructor registers a listener that
 * refreshes the copy and notifies the view, and cleanup removes it, so each presenter needs
 * cleanup once it is done. Selecting sends one status to the manager; deleting removes it from the
 * copy and writes the whole remaining list back.
 */
package app.editor;

import com.belrazo.util.Log;

import app.model.Account2;

import app.meet.ResultCallback;

import clientgroup.CachePresenter;

import app.core.AppContext;
import app.meet.PresenceManager;
import app.meet.PresenceManager.PresenceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

class StatusListPresenter implements StatusListContract {
    private static final String TAG = "u";
    private final CachePresenter cachePresenter;
    private final PresenceManager statusService;
    /**
     * Replaces the cached list on each update and tells an attached view to reload.
     */
    private final PresenceManager.PresenceListener loadListener = new PresenceManager.PresenceListener() {
        @Override
        public void onStatusesUpdated(List<PresenceInfo> statuses) {
            StatusListPresenter.this.statuses.clear();
            StatusListPresenter.this.statuses.addAll(statuses);
            if (view != null) {
                view.onStatusesChanged();
            }
        }
    };
    private StatusListView view;
    private List<PresenceInfo> statuses = new ArrayList<>();
    private PresenceStatus[] defaultStatuses;

    StatusListPresenter(Account2 session) {
        cachePresenter = new CachePresenter(session);
        statusService = AppContext.getInstance().getPresenceManager();
        statusService.addListener(loadListener);
        // Seeds the cache so getStatuses has data before the first listener callback.
        statuses.addAll(statusService.getStatuses());
        defaultStatuses = PresenceStatus.defaults();// Keep default statuses
    }

    @Override
    public void attachView(StatusListView view) {
        this.view = view;

        // The view is filled immediately from the cache on attach.
        view.onStatusesChanged();
        cachePresenter.attachView(view);
    }

    @Override
    public List<PresenceStatus> getStatuses() {
        // Defaults come first in their fixed order, then every non-built-in status from the cache,
        // so built-in entries never appear twice.
        List<PresenceStatus> items = new ArrayList<>(defaultStatuses.length + statuses.size());
        items.addAll(Arrays.asList(defaultStatuses));
        for (PresenceInfo status : statuses) {
            if (status.isBuiltIn()) continue;// Skip the built-in status
            items.add(PresenceStatus.from(status));
        }
        return items;
    }

    @Override
    public void deleteStatus(final PresenceStatus status) {
        Iterator<PresenceInfo> iterator = statuses.iterator();
        while (iterator.hasNext()) {
            PresenceInfo presenceInfo = iterator.next();
            // Only the first matching entry is removed.
            if (status.matches(presenceInfo)) {
                iterator.remove();
                break;
            }
        }

        if (view != null) {
            view.showProgress();
        }
        // The full remaining list is sent, not just the deleted entry.
        statusService.updateStatuses(statuses, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideProgress();
                }
            }


            @Override
            public void onError(int errCode, String msg) {
                Log.e(TAG, "delete status(status={}, title={}, content={}) failed, code={}, msg={}",
                        status.status, status.title, status.content, errCode, msg);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errCode);
                }
            }
        });
    }

    @Override
    public void detachView() {
        view = null;
        cachePresenter.detachView();
    }

    @Override
    public void selectStatus(final PresenceStatus source) {
        final boolean isDefaultStatus = source.isDefault();
        final boolean isAutoAway = "away".equals(source.key);
        // A default status sends no title unless its key is away, and never sends content; e.g.
        // the default away status sends its title with empty content, while a custom status sends
        // both title and content.
        final boolean needsTitle = !isDefaultStatus || isAutoAway;
        if (view != null) {
            view.showProgress();
        }
        statusService.setStatus(source.status, needsTitle ? source.title : "", isDefaultStatus ? "" : source.content, source.key, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Success only logs; the progress shown above is not hidden in this callback.
                Log.d(TAG, "setStatus() onCompleted");
            }

            @Override
            public void onError(int errCode, String msg) {
                Log.e(TAG, "set status(status={}) failed, code={}, msg={}",
                        source, errCode, msg);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errCode);
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Removing the listener stops the presence manager from calling back into this presenter.
        statusService.removeListener(loadListener);
        cachePresenter.cleanup();
    }
}
