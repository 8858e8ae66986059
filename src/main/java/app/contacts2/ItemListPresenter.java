/*
 * Keeps the contacts shown by a contact picker in a map keyed by user id. Relations come from the
 * contact directory listener and stay only while their status is zero and they are not removed. On
 * add and load, users who already have a non-hidden binder in the channel manager are dropped. The
 * presenter also listens to the channel manager, so a newly added binder removes its peer from the
 * map. Every change to the map ends in refreshView, and both listeners are registered in
 * attachView and removed in detachView.
 */
package app.contacts2;

import app.model.BinderMember;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;

import app.meet.ResultCallback;

import board.LocalBoardManager;

import app.core.AppContext;
import app.core.BinderCollectionListener;
import core.BinderUtils;
import app.core.ChannelManager;
import app.core.ContactDirectory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.util.BinderUtil;

public class ItemListPresenter implements ContactPickerPresenter, BinderCollectionListener<UserBinder> {
    private ContactPickerView view;
    private final ChannelManager store = AppContext.getInstance().getChannelManager();
    private final ContactDirectory settings = AppContext.getInstance().getContactDirectory();
    /**
     * Current contacts keyed by user id; onItemsLoaded swaps in a new map instead of clearing this
     * one.
     */
    private Map<String, UserRelation> items = new HashMap<>();
    private PositionListener listener;

    /**
     * Builds a fresh list from the map's values on each call, so callers only mutate items and
     * then call this; the position listener gets the count even when no view is attached.
     */
    private void refreshView() {
        if (listener != null) {
            listener.onIndexSelected(items.size());
        }
        if (view != null) {
            List<UserRelation> users = new ArrayList<>(items.values());
            Collections.sort(users, byCountComparator);
            view.showContacts(users);
        }
    }

    /**
     * Receives relation changes from the contact directory; every callback applies the same
     * status/removed rule, and add and load also apply the visible-binder exclusion.
     */
    private final BinderCollectionListener<UserRelation> storeListener = new BinderCollectionListener<UserRelation>() {

        // Filters the caller's collection in place, dropping any relation whose status is non-zero
        // or that is flagged removed.
        private void removeInvalidItems(Collection<UserRelation> list) {
            for (Iterator<UserRelation> iterator = list.iterator(); iterator.hasNext(); ) {
                UserRelation item = iterator.next();
                if (item.getStatus() != 0) {
                    iterator.remove();
                } else if (item.isRemoved()) {
                    iterator.remove();
                }
            }
        }

        // Strips hidden binders in place from a collection returned by getBindersByUserIds, so
        // only visible binders decide whether a user is excluded.
        private void removeHiddenItems(Collection<UserBinder> list) {
            for (Iterator<UserBinder> iterator = list.iterator(); iterator.hasNext(); ) {
                UserBinder item = iterator.next();
                if (item.isHidden()) {
                    iterator.remove();
                }
            }
        }

        @Override
        public void onItemsDeleted(Collection<UserRelation> list) {
            // Counts hits so the view refreshes only when at least one deleted relation was
            // actually in the map; deleting two unknown users changes nothing and skips the
            // refresh.
            int count = 0;
            for (UserRelation userRelation : list) {
                User user = userRelation;
                UserRelation existEntity = items.remove(user.getUserId());
                if (existEntity != null) {
                    count++;
                }
            }
            if (count > 0) {
                refreshView();
            }
        }

        // Each updated relation is dropped or upserted by the same rule removeInvalidItems uses;
        // no binder lookup is made here, and the view is refreshed even if nothing changed.
        @Override
        public void onItemsUpdated(Collection<UserRelation> list) {
            for (UserRelation userRelation : list) {
                User user = userRelation;
                if (userRelation.getStatus() != 0) {
                    items.remove(user.getUserId());
                } else {
                    if (userRelation.isRemoved()) {
                        items.remove(user.getUserId());
                    } else {
                        items.put(user.getUserId(), userRelation);
                    }
                }
            }
            refreshView();
        }

        @Override
        public void onItemsAdded(Collection<UserRelation> users) {
            // Returning early after filtering avoids a store lookup and a refresh when nothing
            // valid was added.
            removeInvalidItems(users);
            if (users.isEmpty()) {
                return;
            }
            // The temp map dedupes by user id (a later duplicate wins) and lets binder owners be
            // removed before anything reaches items.
            Map<String, UserRelation> temp = new HashMap<>(users.size());
            for (UserRelation user : users) {
                temp.put(user.getUserId(), user);
            }
            // Users that already share a visible binder are left out
            Map<String, Collection<UserBinder>> boards = store.getBindersByUserIds(temp.keySet());
            for (String uid : boards.keySet()) {
                Collection<UserBinder> binders = boards.get(uid);
                removeHiddenItems(binders);
                if (!binders.isEmpty()) {
                    temp.remove(uid);
                }
            }
            // putAll overwrites any existing entry with the same user id.
            items.putAll(temp);
            refreshView();
        }

        @Override
        public void onItemsLoaded(Collection<UserRelation> users) {
            removeInvalidItems(users);
            Map<String, UserRelation> temp = new HashMap<>(users.size());
            for (UserRelation user : users) {
                temp.put(user.getUserId(), user);
            }
            if (!temp.isEmpty()) {
                Map<String, Collection<UserBinder>> boards = store.getBindersByUserIds(temp.keySet());
                for (String uid : boards.keySet()) {
                    Collection<UserBinder> binders = boards.get(uid);
                    removeHiddenItems(binders);
                    if (!binders.isEmpty()) {
                        temp.remove(uid);
                    }
                }
            }
            // The loaded set replaces items entirely, so earlier entries vanish; with an empty
            // input the view is still refreshed and shows an empty list.
            items = temp;
            refreshView();
        }
    };

    @Override
    public void onItemsDeleted(Collection<UserBinder> userBinders) {

    }

    @Override
    public void onItemsUpdated(Collection<UserBinder> userBinders) {

    }

    /**
     * Each binder with a peer removes that peer from the contacts, matching the exclusion applied
     * on add and load; binders rejected by BinderUtil.hasBinderType or without a peer are skipped.
     */
    @Override
    public void onItemsAdded(Collection<UserBinder> userBinders) {
        int count = 0;
        for (UserBinder userBinder : userBinders) {
            if (!BinderUtil.hasBinderType(userBinder)) {
                continue;
            }
            User user = BinderUtil.getBinderPeer(userBinder);
            if (user != null) {
                UserRelation existEntity = items.remove(user.getUserId());
                if (existEntity != null) {
                    count++;
                }
            }
        }
        if (count > 0) {
            refreshView();
        }
    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> userBinders) {

    }


    @Override
    public void setPositionListener(PositionListener listener) {
        this.listener = listener;
    }

    @Override
    public void cleanup() {

    }


    @Override
    public void detachView() {
        // The view is nulled before the listeners are removed, so a createChat result that arrives
        // later finds no view to update.
        view = null;
        settings.removeListener(storeListener);
        store.removeListener(this);
    }

    @Override
    public void attachView(ContactPickerView view) {
        this.view = view;
        settings.addListener(storeListener);
        store.addListener(this);
    }

    /**
     * Reuses the binder the channel manager already has for this contact, or else asks
     * LocalBoardManager to create a chat and opens the id passed to onSuccess; both paths check
     * view because the result may arrive after detachView.
     */
    @Override
    public void onContactSelected(UserRelation contact) {
        UserBinder binder = AppContext.getInstance().getChannelManager().getBinderByUserId(contact.getUserId());

        if (binder == null) {
            LocalBoardManager.createChat(contact, new ResultCallback<String>() {

                @Override
                public void onSuccess(String result) {
                    if (view != null) {
                        view.openChat(result);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    //Propagate the errorMsg
                    if (view != null) {
                        view.showError(errorMsg);
                    }
                }
            });
        } else {
            if (view != null) {
                view.openChat(binder.getBoardId());
            }
        }
    }

    Comparator<UserBinder> byTimeComparator = (o1, o2) -> {
        return compareByStartTime(o1, o2);
    };

    Comparator<UserRelation> byCountComparator = (o1, o2) -> {
        return compareByCount(o1, o2);
    };

    // Newest first
    private static int compareByCount(UserRelation o1, UserRelation o2) {
        if (o1.getCreatedTime() == o2.getCreatedTime()) {
            return 0;
        }
        return o1.getCreatedTime() < o2.getCreatedTime() ? 1 : -1;
    }

    /**
     * Orders by the start time of each binder's BinderUtils.getMember, later start first; if
     * either member is null the pair counts as equal.
     */
    private static int compareByStartTime(UserBinder o1, UserBinder o2) {
        BinderMember m1 = BinderUtils.getMember(o1);
        BinderMember m2 = BinderUtils.getMember(o2);
        if (m1 != null && m2 != null) {
            return m1.getStartTime() < m2.getStartTime() ? 1 : -1;
        }
        return 0;
    }
}
