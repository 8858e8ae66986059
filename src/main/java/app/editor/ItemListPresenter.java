/*
 * Loads a list of UserBinder items for a view from one of two sources chosen by setSource: a User
 * drives a SharedBinderFetcher, and a Team drives an OrgMemberManager. attachView stores the view
 * and calls loadItems, which fetches from the user source if one is set, otherwise from the team
 * source. Results are sorted with sortOrder and passed to the view, or null on error. start
 * registers this presenter as a list listener on a UserBinderInteractorImpl, any added, removed or
 * changed notification reloads the whole list, and release closes all three services.
 */
package app.editor;

import com.belrazo.util.Log;

import app.meet.BoardService;
import app.meet.OrgMemberManager;
import app.meet.ResultCallback;
import app.meet.SharedBinderFetcher;
import app.meet.SharedBinderService;
import app.meet.UserBinderInteractorImpl;
import app.meet.UserService;
import app.model.Item;
import app.model.Team;
import app.model.User;
import app.model.UserBinder;

import app.core.ClientFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The presenter for item list.
 */
class ItemListPresenter implements ItemListContract, BoardService.ListListener {
    private static final String TAG = "j0";

    /**
     * Groups in order: conversations, then relations with a non-zero social type, then relations
     * with social type 0, then everything else. Within a group, the newer last-feed timestamp
     * comes first. For example, a conversation at 100 sorts before a relation at 900, and of two
     * conversations at 100 and 900, the one at 900 comes first.
     */
    Comparator<UserBinder> sortOrder = (b1, b2) -> {
        // First sort by type.
        // Then sort by last updated time.

        if (b1.isConversation() && b2.isConversation()) {
            // The arguments are swapped (b2 before b1) to give descending timestamp order.
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        }

        if (b1.isConversation()) {
            return -1; // b2 is checked above
        }

        if (b2.isConversation()) {
            return 1; // b1 is checked above
        }

        if (b1.isRelation() && b1.getSocialType() != 0 &&
                b2.isRelation() && b2.getSocialType() != 0) {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        }

        if (b1.isRelation() && b1.getSocialType() != 0) {
            return -1; // b2 is checked above
        }

        if (b2.isRelation() && b2.getSocialType() != 0) {
            return 1; // b1 is checked above
        }

        if (b1.isRelation() && b1.getSocialType() == 0 &&
                b2.isRelation() && b2.getSocialType() == 0) {
            return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
        }

        if (b1.isRelation() && b1.getSocialType() == 0) {
            return -1; // b2 is checked above
        }

        if (b2.isRelation() && b2.getSocialType() == 0) {
            return 1; // b1 is checked above
        }

        return Long.compare(b2.getLastFeedTimestamp(), b1.getLastFeedTimestamp());
    };

    /**
     * setSource fills one loader per call. loadItems prefers oooLoader whenever it is set.
     */
    private SharedBinderService oooLoader;
    private UserService presenceLoader;
    private ItemListView view;
    private Team presenceSource;
    private User oooSource;
    private BoardService syncTask;

    /**
     * Attach the view and load the items.
     *
     * @param v The view.
     */
    @Override
    public void attachView(ItemListView v) {
        this.view = v;
        loadItems();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Start the presenter.
     *
     * @param aVoid The parameter to the presenter.
     */
    @Override
    public void start(Void aVoid) {
        syncTask = new UserBinderInteractorImpl();
        // The listener is set before listActiveBinders, so notifications from that listing reach
        // onItemsAdded and the other callbacks.
        syncTask.setBinderListener(this);
        syncTask.listActiveBinders(true, null);
    }

    /**
     * Set the source of the data used for the list.
     *
     * @param source The source of the data.
     */
    @Override
    public void setSource(Item source) {
        if (source instanceof User) {
            oooSource = (User) source;
            oooLoader = new SharedBinderFetcher();
            // The fetcher is initialized with the client and user here, before loadItems calls
            // fetchSharedBinders.
            oooLoader.initialize(ClientFactory.getClient(), oooSource);

        } else if (source instanceof Team ) {
            presenceSource = (Team) source;
            // The team loader has no initialize step; the team is passed to listRooms on each
            // load.
            presenceLoader = new OrgMemberManager();
        }
    }

    /**
     * Load data to be displayed.
     */
    public void loadItems() {

        if (oooLoader != null) {
            // The shared-binder fetch runs, and the return below skips the team path.
            oooLoader.fetchSharedBinders(new ResultCallback<List<UserBinder>>() {
                @Override
                public void onSuccess(List<UserBinder> items) {
                    Log.i(TAG, "onCompleted()");

                    if (view != null){
                        // Collections.sort reorders the delivered list in place before it is
                        // shown.
                        Collections.sort(items, sortOrder);
                        view.showItems(items);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);

                    if (view != null){
                        // null tells the view the load failed.
                        view.showItems(null);
                    }
                }
            });
            return ;
        }

        if (presenceLoader != null && presenceSource != null) {
            presenceLoader.listRooms(presenceSource, new ResultCallback<List<UserBinder>>() {
                @Override
                public void onSuccess(List<UserBinder> items) {
                    Log.i(TAG, "onCompleted()");

                    // On this path the list is sorted before the view is checked, so sorting
                    // happens even when no view is attached.
                    Collections.sort(items, sortOrder);

                    if (view != null){
                        view.showItems(items);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);

                    if (view != null){
                        view.showItems(null);
                    }
                }
            });
        }
    }

    /**
     * Release the presenter.
     */
    @Override
    public void release() {
        // Each service is nulled after closing, so a second release call does nothing.
        if (oooLoader != null ) {
            oooLoader.release();
            oooLoader = null;
        }
        if (syncTask != null) {
            syncTask.disconnect();
            syncTask = null;
        }
        if (presenceLoader != null) {
            presenceLoader.close();
            presenceLoader = null;
        }
    }

    /**
     * The changed items are ignored, and the whole list is reloaded from the current source. The
     * same applies to removals and changes below.
     */
    @Override
    public void onItemsAdded(List<UserBinder> userBinders) {
        loadItems();
    }

    @Override
    public void onItemsRemoved(List<UserBinder> userBinders) {
        loadItems();

    }

    @Override
    public void onItemsChanged(List<UserBinder> userBinders) {
        loadItems();
    }
}
