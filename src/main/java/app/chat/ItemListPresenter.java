/*
 * Sorts a user's binders into open and closed lists by status code and shows one of them on a
 * SrListView. init connects a UserBinderLoader to this presenter, and attachView rebuilds both
 * lists from the loader's current binders. The add, update and remove callbacks then patch the
 * lists in place. statusTag picks which list goes to the view, and every push also sends both
 * sizes, so the view can show a count for each side.
 */
package app.chat;

import androidx.annotation.NonNull;

import app.data.CollectionChangeListener;
import app.binders.UserBinderLoader;
import app.core.ClientFactory;
import app.model.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ItemListPresenter implements CollectionChangeListener<UserBinder>, TitleCallback {
    private SrListView view;
    
    /**
     * These lists are passed to the view as they are, not copied, and keep changing after each
     * push.
     */
    private List<UserBinder> openItems = new ArrayList<>();
    private List<UserBinder> closedItems = new ArrayList<>();
    private UserBinderLoader loader;
    
    // Statuses 10 and 20 go to the open list, 30 and 40 to the closed list; others are ignored.
    private boolean classify(@NonNull UserBinder item) {
        if (item.getAcdSrStatus() == 10L || item.getAcdSrStatus() == 20L) {
            return openItems.add(item);
        } else if (item.getAcdSrStatus() == 30L || item.getAcdSrStatus() == 40L) {
            return closedItems.add(item);
        }
        return false;
    }
    
    /**
     * Clears first so a repeated attach does not duplicate entries; does nothing before init, and
     * a null binder list leaves both lists empty. Example: statuses 10, 30, 40 and 50 give one
     * open and two closed items with the 50 dropped, and under the open tag the view gets the open
     * list with counts 1 and 2.
     */
    private void refresh() {
        if (loader != null) {
            List<UserBinder> binders = loader.getBinders();
            openItems.clear();
            closedItems.clear();
            if (binders != null) {
                for (UserBinder item : binders) {
                    classify(item);
                }
            }
            if (view != null) {
                view.showSrList(statusTag.equals("sr_status_open_tag") ? openItems : closedItems, openItems.size(), closedItems.size());
            }
        }
    }
    
    @Override
    public void onItemsAdded(Collection<UserBinder> collection) {
        // Items are appended without checking whether they are already listed.
        for (UserBinder item : collection) {
            classify(item);
        }
        if (view != null) {
            view.showSrList(statusTag.equals("sr_status_open_tag") ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }
    
    @Override
    public void onItemsUpdated(Collection<UserBinder> collection) {
        for (UserBinder item : collection) {
            // Removing before reclassifying moves an item whose status changed to the other list,
            // and drops it when the new status is in neither set; contains and remove match by
            // equals.
            if (openItems.contains(item)) {
                openItems.remove(item);
            } else if (closedItems.contains(item)) {
                closedItems.remove(item);
            }
            classify(item);
        }
        if (view != null) {
            view.showSrList(statusTag.equals("sr_status_open_tag") ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }
    
    @Override
    public void onItemsRemoved(Collection<UserBinder> collection) {
        for (UserBinder item : collection) {
            if (openItems.contains(item)) {
                openItems.remove(item);
            } else if (closedItems.contains(item)) {
                closedItems.remove(item);
            }
        }
        if (view != null) {
            view.showSrList(statusTag.equals("sr_status_open_tag") ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }
    
    /**
     * Starts on the open tag, so the open list shows until onTextSubmitted picks another; any
     * other value selects the closed list.
     */
    private String statusTag = "sr_status_open_tag";
    
    @Override
    public void onTextSubmitted(String newStatus) {
        // Stored first so later add, update and remove pushes keep showing the chosen list.
        statusTag = newStatus;
        if (view != null) {
            view.showSrList(newStatus.equals("sr_status_open_tag") ? openItems : closedItems, openItems.size(), closedItems.size());
        }
    }
    
    @Override
    public void init(Void args) {
        loader = new UserBinderLoader(ClientFactory.getClient());
        loader.setListener(this);
    }
    
    @Override
    public void destroy() {
    
    }
    
    @Override
    public void attachView(SrListView view) {
        this.view = view;
        refresh();
    }
    
    @Override
    public void detachView() {
        // The lists and the loader listener stay, so a later attachView refreshes from the loader
        // again.
        this.view = null;
    }
}
