/*
 * Drives a contact list screen: it loads contacts page by page from the contact directory, runs
 * keyword searches, keeps presence and relation or collaborator change events in step with an
 * attached TeamView, and loads team lists for subclasses to apply. Paging is shared state.
 * nextSequence, lastRequestedSequence and hasMore are reset by each fresh load or search and read
 * by the next-page methods, which refuse to ask for the same sequence twice. onCreate must run
 * first, because it creates the loaders and looks up the directory and presence manager that most
 * methods check or use; release undoes that work. Results that arrive after the presenter has
 * moved into or out of search mode, or has changed keyword or scope, are dropped.
 */
package app.contacts;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.util.AppExecutors;
import com.belrazo.util.Log;

import app.meet.BinderListInteractor;
import app.meet.ContactManager;
import app.meet.ContactManagerApi;
import app.meet.UserTeamsInteractor;
import app.meet.OrgMemberManager;
import app.meet.PresenceApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.UserService;
import app.model.BinderUpdate;
import app.model.Collaborator;
import app.model.Team;
import app.model.User;
import app.model.UserRelation;

import app.util.StringUtils;
import app.core.ClientFactory;
import app.core.AppContext;
import app.core.CapabilityState;
import app.core.ContactDirectory;
import app.meet.PresenceManager;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import event.BusEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ContactListPresenter implements TeamPresenter, ContactManagerApi.Listener, PresenceManager.PresenceListener, BinderCollectionListener<UserRelation>, UserService.SessionListener {
    /**
     * Shared with SearchCallback, which logs under the same tag.
     */
    protected static final String TAG;

    static {
        TAG = "e";
    }

    /**
     * Holds users from the latest non-empty cache page or first page, and later pages are appended
     * to it. onPresenceUpdated walks this list together with contactsById to apply display
     * sequences. After an assignment it refers to the page list itself, not a copy.
     */
    private List<User> cachedUsers = new ArrayList<>();
    /**
     * Holds contacts from client loads and from the relation and collaborator events, keyed by
     * getId. It stays null until reloadRelationContacts creates it. loadClientsBySequence writes
     * into it without a null check, so that path relies on the map already existing.
     */
    private Map<String, User> contactsById;

    protected TeamView view;

    protected BinderListInteractor userTeamLoader;
    private ContactManagerApi relationLoader;
    protected PresenceManager presenceManager;
    protected ContactDirectory contactRepository;

    /**
     * Scope of the current list or search. Only ALL makes includeRelations true, and EXTERNAL
     * sends loading and search through the client paths.
     */
    protected ContactScope contactType;

    /**
     * Set by setEditable. While it is true, the non-search page callbacks throw away their results
     * and presence updates go straight to the view.
     */
    protected boolean searchMode;
    String keyword;

    /**
     * Paging cursor. nextSequence is where the next page starts, as reported by the last page, and
     * lastRequestedSequence is the start already asked for. A next-page call is skipped when
     * hasMore is false or when lastRequestedSequence already equals nextSequence. Load errors
     * reset lastRequestedSequence to 0 so the guard stops blocking that page.
     */
    private long nextSequence = 0;
    private long lastRequestedSequence = 0;
    private boolean hasMore = true;
    protected boolean includeHidden = false;
    private boolean showInactive = false;
    private boolean availableClients = false;

    /**
     * Service-account user ids that RelationFilter admits when relations are included. When this
     * is null or empty, every service account passes.
     */
    private List<String> allowedIds;

    /**
     * Replaces the allowed service-account id list that RelationFilter uses. The list is stored as
     * given, not copied, so later changes by the caller affect filtering. Nothing is removed from
     * the current list here.
     */
    @Override
    public void removeUsers(List<String> serviceAccounts) {
        allowedIds = serviceAccounts;
    }

    /**
     * Switches search mode, which gates the page callbacks in this class and in SearchCallback.
     */
    @Override
    public void setEditable(boolean isEditable) {
        searchMode = isEditable;
    }

    /**
     * Used for external searches. It passes enabled users, and disabled users as well once
     * showInactive is set.
     */
    private class ClientFilter implements ContactDirectory.Filter {
        @Override
        public boolean accept(User client) {
            return !client.isDisabled() || showInactive;
        }
    }

    /**
     * Runs its checks in order. Disabled users need showInactive, users for which isMyself2 is
     * true need includeHidden, and then includeRelations picks the last rule. Example: with
     * includeRelations true and allowedIds [u7], service account u9 is rejected while a
     * non-service user passes; with includeRelations false, only standard users pass. The flags
     * are read each time a user is tested, not when the filter is built.
     */
    private class RelationFilter implements ContactDirectory.Filter {
        final boolean includeRelations;

        RelationFilter(boolean includeRelations) {
            this.includeRelations = includeRelations;
        }

        @Override
        public boolean accept(User user) {
            if (user.isDisabled() && !showInactive) {
                return false;
            }
            if (user.isMyself2() && !includeHidden) {
                return false;
            }
            if (includeRelations) {
                if (user.isServiceAccount() && allowedIds != null && !allowedIds.isEmpty()) {
                    return allowedIds.contains(user.getUserId());
                }
                return true;
            } else {
                return user.isStandardUser();
            }
        }
    }

    /**
     * Does a case-insensitive substring match over nine name, id, email, title and phone fields,
     * and returns true at the first field that contains the keyword. SearchCallback uses it to
     * decide whether the current user belongs in external results.
     */
    protected static boolean matchesKeyword(String keyword, User user) {
        if (StringUtils.containsIgnoreCase(user.getFirstName(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getLastName(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getDisplayName(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getDisplayId(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getEmail(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getTitle(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getExtensionPhoneNumber(), keyword)) {
            return true;
        }
        if (StringUtils.containsIgnoreCase(user.getWorkPhoneNumber(), keyword)) {
            return true;
        }
        return false;
    }

    /**
     * Drops contacts that the directory reports as members and keeps the rest. Contacts are
     * indexed by userId, so those with an empty userId are dropped, and among duplicate ids only
     * the last one survives. The result follows HashMap order, not input order. Example: A(u1),
     * B(u2) and C(no id), with u1 reported as a member, yield [B]. If needRelation is false or the
     * lookup fails, the original list is passed through unchanged.
     */
    private <T extends User> void filterByRelation(final List<T> contacts, boolean needRelation, final ResultCallback<List<T>> callback) {
        if (!needRelation) {
            if (callback != null) {
                callback.onSuccess(contacts);
            }
            return;
        }

        final Map<String, T> byUserId = new HashMap<>();
        for (T contact : contacts) {
            String uid = contact.getUserId();
            if (!TextUtils.isEmpty(uid)) {
                byUserId.put(uid, contact);
            }
        }

        ArrayList<String> userIds = new ArrayList<>(byUserId.keySet());
        contactRepository.fetchItems(userIds, new ResultCallback<List<BinderUpdate>>() {
            @Override
            public void onSuccess(List<BinderUpdate> userTeams) {
                for (BinderUpdate item : userTeams) {
                    if (item.isMember()) {
                        byUserId.remove(item.getUserId());
                    }
                }
                if (callback != null) {
                    callback.onSuccess(new ArrayList<T>(byUserId.values()));
                }
            }

            @Override
            public void onError3(int i, String s) {
                if (callback != null) {
                    callback.onSuccess(contacts);
                }
            }
        });
    }

    /**
     * Starts a fresh client load from sequence 0. The contact map is created or emptied, and
     * lastRequestedSequence is reset so the next-page guard does not treat page 0 as already
     * requested. It returns without calling back when there is no directory.
     */
    public void reloadRelationContacts(final boolean needRelation, final ResultCallback<List<User>> callback) {
        Log.d(TAG, "fetchRelationContacts2()");

        if (contactRepository == null) {
            return;
        }

        if (view != null) {
            view.showLoading();
        }
        if (contactsById == null) {
            contactsById = new HashMap<>();
        }
        contactsById.clear();
        lastRequestedSequence = 0;

        loadClientsBySequence(0, needRelation, callback);
    }

    /**
     * Switches the scope to EXTERNAL and loads clients, either through the subclass's
     * searchClients with no keyword or through reloadRelationContacts. On the second path the
     * result is applied only if the scope is still EXTERNAL when it arrives. A service-account
     * current user is added when includeHidden is set, and for such a user the list is sorted by
     * sort name before setListItems. An error shows an empty list.
     */
    @Override
    public void showProgress(final boolean needRelation, final boolean needCheckCache, boolean isAvailableClients) {
        Log.d(TAG, "fetchRelationContacts availableClients = {}", isAvailableClients);

        if (contactRepository == null) {
            return;
        }

        contactType = ContactScope.EXTERNAL;
        availableClients = isAvailableClients;

        if (view != null) {
            view.showLoading();
        }

        if (availableClients) {
            searchClients(null, needCheckCache);
        } else {
            reloadRelationContacts(needRelation, new ResultCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> contacts) {
                    if (contactType == ContactScope.EXTERNAL) {
                        User owner = SessionManager.getInstance().getCurrentUser();
                        if (includeHidden && owner.isServiceAccount()) {
                            contacts.add(owner);
                        }
                        if (owner.isServiceAccount()) {
                            contacts = sortAndUnwrap(contacts);
                        }
                        setListItems(contacts, needCheckCache);
                    }
                }

                @Override
                public void onError3(int errCode, String errMsg) {
                    if (view != null) {
                        view.hideLoading();
                        view.setListItems(new ArrayList<User>());
                    }
                }
            });
        }
    }

    /**
     * In search mode the presences go straight to the view. Otherwise each presence copies its
     * displaySequence onto matching users from both contactsById and cachedUsers. A matched user
     * is removed from the working list, so when two presences name the same user only the first
     * one is applied. The view is then refreshed with showChatMembers(null).
     */
    @Override
    public void onPresenceUpdated(Collection<PresenceApi.PresenceStatus> presences) {
        Log.i(TAG, "PresenceData: " + presences);
        if (searchMode) {
            if (view != null) {
                view.updatePresence(presences);
            }
        } else {
            List<User> users = new ArrayList<>();
            if (contactsById != null) {
                users.addAll(contactsById.values());
            }
            if (cachedUsers != null ) {
                users.addAll(cachedUsers);
            }
            for (PresenceApi.PresenceStatus data : presences) {
                Iterator<User> iter = users.iterator();
                while (iter.hasNext()) {
                    User user = iter.next();
                    if (data.userId.equals(user.getUserId())) {
                        user.setDisplaySequence(data.displaySequence);
                        iter.remove();
                    }
                }
            }
            if (view != null) {
                view.showChatMembers(null);
            }
        }
    }

    /**
     * When needCheckCache is true, the items go straight to the view. When it is false, the
     * session's binder list is first appended to items, which modifies the caller's list, and the
     * method then calls itself with true. If loading the binders fails, the items are still shown,
     * just without binders.
     */
    protected void setListItems(final List<User> items, final boolean needCheckCache) {
        Log.d(TAG, "setListItems: {}", items);
        if (needCheckCache) {
            if (view != null) {
                view.hideLoading();
                view.setListItems(items);
            }
        } else {
            SessionManager.getInstance().loadBinders(new ResultCallback<List<BinderUpdate>>() {
                @Override
                public void onSuccess(List<BinderUpdate> binderUpdates) {
                    items.addAll(binderUpdates);
                    setListItems(items, true);
                }

                @Override
                public void onError3(int errorCode, String message) {
                    setListItems(items, true);
                }
            });
        }
    }

    /**
     * Compares the update with contactsById. A relation that became disabled and is in the map is
     * removed from the map and passed to view.showMembers; this is skipped when showInactive is
     * set. An enabled relation not yet in the map is added to it and passed to view.showListItems.
     * Relations that are already known and still enabled cause no change in the view. The view is
     * only touched for the external, non-search, non-client list, but the map is updated in every
     * case.
     */
    @Override
    public void onUserRelationUpdated(Collection<UserRelation> items) {
        Log.d(TAG, "UserRelation onUpdated: {}", items);
        List<User> updatedContacts = new ArrayList<>();
        List<User> deletedContacts = new ArrayList<>();
        if (items != null && contactsById != null) {
            for (UserRelation item : items) {
                if (item.isDisabled()) {
                    if (!showInactive && contactsById.containsKey(item.getId())) {
                        updatedContacts.add(item);
                        contactsById.remove(item.getId());
                    }
                } else {
                    if (!contactsById.containsKey(item.getId())) {
                        deletedContacts.add(item);
                        contactsById.put(item.getId(), item);
                    }
                }
            }
        }
        if (view != null && contactType == ContactScope.EXTERNAL && !searchMode && !availableClients) {
            view.showMembers(updatedContacts);
            view.showListItems(deletedContacts, true);
        }
    }

    /**
     * Collaborators are included only when the account is not restricted and the scope is ALL.
     */
    private boolean shouldIncludeCollaborators() {
        if (AppContext.getInstance().getSession().getAccount().isRestricted()) {
            return false;
        }

        return includeRelations();
    }

    /**
     * Adds each enabled relation to the map and to the view's list. Disabled relations are ignored
     * completely, even if they are already in the map.
     */
    @Override
    public void onUserRelationCreated(Collection<UserRelation> items) {
        Log.d(TAG, "UserRelation onCreated: {}", items);
        List<User> addedUsers = new ArrayList<>();
        if (items != null) {
            for(UserRelation item : items) {
                if (item.isDisabled()) {
                    continue;
                }
                addedUsers.add(item);
                if (contactsById != null) {
                    contactsById.put(item.getId(), item);
                }
            }
        }
        if (view != null && contactType == ContactScope.EXTERNAL && !searchMode && !availableClients) {
            view.showListItems(addedUsers, true);
        }
    }

    /**
     * Removes the relations from the map and passes them to view.showMembers. Unlike creation and
     * update, this depends only on client mode being off, not on the scope or on search mode.
     */
    @Override
    public void onUserRelationDeleted(Collection<UserRelation> items) {
        Log.d(TAG, "UserRelation onDeleted: {}", items);
        if (items != null) {
            for (UserRelation item : items) {
                if (contactsById != null) {
                    contactsById.remove(item.getId());
                }
            }
        }
        if (view != null && !availableClients) {
            List<User> deletedContacts = new ArrayList<User>(items);
            view.showMembers(deletedContacts);
        }
    }


    @Override
    public void onRelationsReset(Collection<UserRelation> items) {

    }
    /**
     * Handles collaborators the same way the relation callbacks handle relations, and shares the
     * contactsById map with them. Creation is re-posted to the main handler before it touches the
     * map and the view. Update and deletion run on whichever thread calls them.
     */
    BinderCollectionListener<Collaborator> collaboratorListener = new BinderCollectionListener<Collaborator>() {

        @Override
        public void onUserRelationUpdated(Collection<Collaborator> items) {
            Log.d(TAG, "Collaborators onUpdated: {}", items);
            List<Collaborator> updatedContacts = new ArrayList<>();
            List<Collaborator> deletedContacts = new ArrayList<>();
            if (items != null && contactsById != null) {
                for (Collaborator item : items) {
                    if (item.isDisabled()) {
                        if (!showInactive && contactsById.containsKey(item.getId())) {
                            updatedContacts.add(item);
                            contactsById.remove(item.getId());
                        }
                    } else {
                        if (!contactsById.containsKey(item.getId())) {
                            deletedContacts.add(item);
                            contactsById.put(item.getId(), item);
                        }
                    }
                }
            }
            if (view != null && contactType == ContactScope.EXTERNAL && !searchMode && !availableClients) {
                view.showMembers(updatedContacts);
                view.showListItems(deletedContacts, true);
            }
        }

        @Override
        public void onRelationsReset(Collection<Collaborator> items) {

        }

        @Override
        public void onUserRelationCreated(final Collection<Collaborator> items) {
            Log.d(TAG, "Collaborators onCreated: {}", items);
            AppExecutors.mainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Collaborators 2 onCreated: {}", items);
                    List<Collaborator> addedUsers = new ArrayList<>();
                    if (items != null) {
                        for(Collaborator item : items) {
                            if (item.isDisabled()) {
                                continue;
                            }
                            addedUsers.add(item);
                            if (contactsById != null) {
                                contactsById.put(item.getId(), item);
                            }
                        }
                    }
                    if (view != null && contactType == ContactScope.EXTERNAL && !searchMode && !availableClients) {
                        view.showListItems(addedUsers, true);
                    }

                }
            });
        }

        @Override
        public void onUserRelationDeleted(Collection<Collaborator> items) {
            Log.d(TAG, "Collaborators onDeleted: {}", items);
            if (items != null) {
                for (Collaborator item : items) {
                    if (contactsById != null) {
                        contactsById.remove(item.getId());
                    }
                }
            }
            if (view != null && !availableClients) {
                List<Collaborator> deletedContacts = new ArrayList<>(items);
                view.showMembers(deletedContacts);
            }
        }

    };

    /**
     * Pairs a contact with its sort key. The key is computed once at construction, so the
     * comparator does not rebuild it on every comparison.
     */
    public static class SortableContact<T extends User> {
        String sortName;
        T contact;

        SortableContact(T contact) {
            this.contact = contact;
            sortName = buildSortName(contact);
        }

        /**
         * Builds the key through a chain of fallbacks: "first last", or the first name alone when
         * the last name is empty; otherwise getName(); otherwise the email; otherwise the empty
         * string. Example: first name "Ana" with an empty last name gives "Ana", and no first name
         * with name "Ops Desk" gives "Ops Desk".
         */
        public static String buildSortName(User contact) {
            String first = contact.getFirstName();

            if (!TextUtils.isEmpty(first)) {
                String last = contact.getLastName();

                return TextUtils.isEmpty(last) ? first : (first + " " + last);
            }

            String name = contact.getName();

            if (!TextUtils.isEmpty(name)) {
                return name;
            }

            String email = contact.getEmail();

            return TextUtils.isEmpty(email) ? "" : email;
        }
    }

    /**
     * Orders contacts by their precomputed sort keys, ignoring case.
     */
    private static int compareNames(SortableContact a, SortableContact b) {
        return a.sortName.compareToIgnoreCase(b.sortName);
    }

    /**
     * Returns a new list sorted by sort key and leaves the input collection unchanged.
     * Collections.sort is stable, so contacts with equal keys keep their input order.
     */
    protected static <T extends User> List<T> sortAndUnwrap(Collection<T> items) {
        List<SortableContact<T>> sortable = new ArrayList<>(items.size());
        for (T contact : items) {
            sortable.add(new SortableContact<T>(contact));
        }
        Collections.sort(sortable, (a, b) -> compareNames(a, b));
        List<T> sorted = new ArrayList<>(items.size());
        for (SortableContact<T> contact : sortable) {
            sorted.add(contact.contact);
        }
        return sorted;
    }

    /**
     * Registers for EventBus events, which release unregisters. It then creates the relation
     * loader with this presenter as its listener and the collaborator service, and fetches the
     * contact directory and the presence manager. Methods that check contactRepository for null
     * return early until this has run.
     */
    @Override
    public void onCreate(Void vidIn) {
        EventBus.getDefault().register(this);
        relationLoader = new ContactManager();
        relationLoader.initialize(ClientFactory.getClient(), this);
        collaboratorLoader = new OrgMemberManager();
        contactRepository = AppContext.getInstance().getContactDirectory();
        presenceManager = AppContext.getInstance().getPresenceManager();
    }

    /**
     * Loads the first page for a scope with two requests issued together: a cache load and a
     * loadPage from sequence 0. Each cache page is shown and its users are collected in
     * resultContacts. A first page equal to those collected users is dropped, which avoids
     * redrawing the same list twice. Both callbacks move the paging cursor, and results that
     * arrive in search mode are thrown away. needListItemViewType reaches setListItems as
     * needCheckCache, so when it is false, session binders are merged into both pages.
     */
    @Override
    public void openTeam(ContactScope contactType, boolean needCheckCache, final boolean needListItemViewType) {
        Log.d(TAG, "fetchContacts ContactType = {}", contactType);

        if (contactRepository == null) {
            view.setListItems(null);
            return;
        }

        this.contactType = contactType;
        nextSequence = 0;
        lastRequestedSequence = 0;

        boolean includeRelation = includeRelations();
        boolean includeCollaborator = shouldIncludeCollaborators();
        Log.d(TAG, "fetchContacts: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
        if (view != null) {
            view.showLoading();
        }
        Log.d(TAG, "fetchAllContacts: start");
        List<User> resultContacts = new ArrayList<>();
        contactRepository.loadCache(new RelationFilter(includeRelation), new ContactDirectory.PageCallback() {

            @Override
            public void onError(int code, String message) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onPage(List<User> users, boolean hasMore, long nextStartSequence) {
                Log.d(TAG, "retrieveCache: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);

                if (searchMode) {
                    Log.d(TAG, "retrieveCache : mIsSearchModel" + searchMode);
                    if (view != null) {
                        view.hideLoading();
                    }
                    return;
                }
                if (!users.isEmpty()) {
                    resultContacts.addAll(users);
                    Log.d(TAG, "retrieveCache: users = " + users.size());
                    cachedUsers = users;
                }

                nextSequence = nextStartSequence;
                ContactListPresenter.this.hasMore = hasMore;
                if (view != null) {
                    view.setLoading(ContactListPresenter.this.hasMore);
                }

                setListItems(users, needListItemViewType);
            }
        });

        contactRepository.loadPage(new RelationFilter(includeRelation), 0, includeRelation, includeCollaborator, new ContactDirectory.PageCallback() {
            @Override
            public void onError(int code, String message) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onPage(List<User> users, boolean hasMore, long nextStartSequence) {

                Log.d(TAG, "loadFirstPage: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);

                if (view != null) {
                    view.hideLoading();
                }

                if (searchMode) {
                    Log.d(TAG, "loadFirstPage : mIsSearchModel" + searchMode);
                    return;
                }

                // This check only works when the cache callback has already run. Otherwise
                // resultContacts is still empty and the page is applied.
                if (resultContacts != null && !resultContacts.isEmpty() && resultContacts.size() == users.size() && users.equals(resultContacts)) {
                    Log.d(TAG, "loadFirstPage : cacheUsers is same with user, return");
                    return;
                }
                if (!users.isEmpty()) {
                    cachedUsers = users;
                }

                nextSequence = nextStartSequence;
                ContactListPresenter.this.hasMore = hasMore;
                if (view != null) {
                    view.setLoading(ContactListPresenter.this.hasMore);
                }

                setListItems(users, needListItemViewType);
            }
        });
    }

    /**
     * Tears down what onCreate and the loaders set up. It empties the map, releases both loaders
     * and clears their fields, detaches this presenter and the collaborator listener from the
     * directory, releases the team loader if one was created, and unregisters from EventBus.
     */
    @Override
    public void release() {
        if (null != this.contactsById) {
            contactsById.clear();
        }

        if (relationLoader != null) {
            relationLoader.release();
            relationLoader = null;
        }
        if (collaboratorLoader != null) {
            collaboratorLoader.close();
            collaboratorLoader = null;
        }
        if (contactRepository != null) {
            contactRepository.removePresenceListener(this);
            contactRepository.removeCollectionListener(collaboratorListener);
        }
        if (userTeamLoader != null) {
            userTeamLoader.release();
        }

        EventBus.getDefault().unregister(this);
    }

    /**
     * Callbacks check view for null, so dropping the view stops all UI updates. Presence listening
     * is removed to match attachView.
     */
    @Override
    public void detachView() {
        view = null;
        if (presenceManager != null) {
            presenceManager.removeListener(this);
        }
    }

    /**
     * Loads the directory page that starts at nextSequence, using the same relation and
     * collaborator flags as openTeam. Example: after a first page reports nextStartSequence 40
     * with more pages to come, the first call asks from 40 and sets lastRequestedSequence to 40. A
     * second call before the reply sees 40 == 40 and only stops the loading indicator. New users
     * are appended to cachedUsers and to the view without a full reset.
     */
    @Override
    public void showEmpty(boolean needRelation) {
        if (!hasMore || lastRequestedSequence == nextSequence) {

            if (view != null) {
                view.setLoading(false);
            }
            return;
        }

        Log.d(TAG, "loadNextPage: start");

        // Marked before the request so that overlapping calls are refused by the guard above.
        lastRequestedSequence = nextSequence;

        boolean includeRelation = includeRelations();
        boolean includeCollaborator = shouldIncludeCollaborators();
        Log.d(TAG, "loadNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);

        RelationFilter filter = new RelationFilter(includeRelation);
        contactRepository.loadPage(filter, nextSequence, includeRelation, includeCollaborator, new ContactDirectory.PageCallback() {
            @Override
            public void onError(int code, String message) {
                lastRequestedSequence = 0;
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onPage(List<User> users, boolean hasMore, long nextStartSequence) {

                Log.d(TAG, "loadNextPage: users = " + users.size() + " hasNext = " + hasMore + " nextStartSequence = " + nextStartSequence);

                if (searchMode) {
                    Log.d(TAG, "loadNextPage : mIsSearchModel" + searchMode);
                    return;
                }

                List<User> addedUsers = new ArrayList<>();
                if (!users.isEmpty()) {
                    cachedUsers.addAll(users);
                    if (view != null) {
                        Log.i(TAG, "loadNextPage notifyContactsAdded");
                        view.showListItems(users, false);
                    }

                    addedUsers.addAll(users);
                }

                nextSequence = nextStartSequence;
                ContactListPresenter.this.hasMore = hasMore;
                if (view != null) {
                    view.setLoading(ContactListPresenter.this.hasMore);
                }
            }
        });
    }

    /**
     * Loads the next page of a keyword search. For EXTERNAL, the search runs on external contacts
     * with no filter, relations always on, and collaborators on unless the account is restricted.
     * Other scopes search internally with a RelationFilter and the flags derived from the scope.
     * The reply is applied only while search mode is on and the presenter's keyword and scope
     * still equal the entry's teamId and owner; otherwise the loading indicator is just hidden.
     */
    @Override
    public void showError(final String keyword, boolean includeHidden) {
        if (!hasMore || lastRequestedSequence == nextSequence) {
            if (view != null) {
                view.setLoading(false);
            }
            return;
        }

        Log.d(TAG, "loadSearchNextPage: start keyword = " + keyword);

        lastRequestedSequence = nextSequence;
        // Storing the keyword here means that replies from earlier searches with a different
        // keyword fail their own keyword checks and are dropped.
        this.keyword = keyword;

        RelationFilter filter = null;
        boolean includeRelation = false;
        boolean includeCollaborator = false;
        boolean searchExternal = false;
        boolean searchInternal = false;
        if (contactType == ContactScope.EXTERNAL) {
            searchExternal = true;
            searchInternal = false;
            includeRelation = true;
            boolean restricted = AppContext.getInstance().getSession().getAccount().isRestricted();
            includeCollaborator = !restricted;
        } else {
            includeRelation = includeRelations();
            includeCollaborator = shouldIncludeCollaborators();
            filter = new RelationFilter(includeRelation);
            searchExternal = false;
            searchInternal = true;
        }

        Log.d(TAG, "loadSearchNextPage: includeRelation={}, includeCollaborator={}", includeRelation, includeCollaborator);
        contactRepository.search(keyword, filter, nextSequence, searchExternal, searchInternal, includeRelation, includeCollaborator, new AbstractTeamEntry(this.keyword, contactType) {
            @Override
            public void onError(int code, String message) {
                lastRequestedSequence = 0;
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onPage(List<User> users, boolean hasMore, long nextStartSequence) {

                Log.d(TAG, "loadSearchNextPage: users = " + users.size() +" hasNext = " + hasMore +" nextStartSequence = " + nextStartSequence);

                if (searchMode) {
                    if (TextUtils.equals(ContactListPresenter.this.keyword, teamId)
                            && ContactListPresenter.this.contactType == owner) {
                        if (!users.isEmpty()) {
                            if (view != null) {
                                view.showListItems(users, contactType == ContactScope.EXTERNAL && ContactListPresenter.this.includeHidden);
                            }
                        }
                        nextSequence = nextStartSequence;
                        ContactListPresenter.this.hasMore = hasMore;
                        if (view != null) {
                            view.setLoading(ContactListPresenter.this.hasMore);
                        }
                    } else {
                        Log.d(TAG, "loadSearchNextPage : mKeyword + " + ContactListPresenter.this.keyword + " mCurrentType = " + ContactListPresenter.this.contactType);
                        if (view != null) {
                            view.hideLoading();
                        }
                    }
                } else  {
                    Log.d(TAG, "loadSearchNextPage : mIsSearchModel" + searchMode);
                    if (view != null) {
                        view.hideLoading();
                    }
                }

            }
        });
    }

    /**
     * Queries presence in chunks of at most 500 contacts and sends every request without waiting
     * for the previous one. Example: 1203 contacts give the ranges 0-500, 500-1000 and 1000-1203.
     * Each successful chunk refreshes the view with the whole list, so the view can update once
     * per chunk. Failures are only logged.
     */
    @Override
    public <T extends User> void showTeams(final List<T> contacts) {
        if (contacts == null || contacts.isEmpty()){
            return;
        }
        int total = contacts.size();
        final int maxPageSize = 500;
        int pageStart = 0;
        while (pageStart < total) {
            final int pageEnd = Math.min(total, pageStart + maxPageSize);
            List<T> subRevokeList = contacts.subList(pageStart, pageEnd);
            Log.d(TAG, "query presence pagination, {} - {}...", pageStart, pageEnd);
            final int finalPageStart = pageStart;
            presenceManager.queryPresence(subRevokeList, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "query presence pagination, {} - {} success", finalPageStart, pageEnd);
                    if (view != null) {
                        view.showChatMembers(contacts);
                    }
                }

                @Override
                public void onError3(int i, String s) {
                    Log.d(TAG, "query presence pagination, {} - {} failed, errorCode={}, message={}", finalPageStart, pageEnd, i, s);
                }
            });
            pageStart = pageEnd;
        }
    }

    /**
     * Starts a new search from sequence 0. The keyword and scope are stored before the directory
     * check, so replies to older searches stop matching even if this search cannot run. For
     * EXTERNAL scope it either hands off to the subclass's searchClients or searches externally
     * with ClientFilter, relations on and collaborators on unless the account is restricted. Other
     * scopes search internally with a RelationFilter.
     */
    @Override
    public void updateTeam(String keyword, boolean includeHidden, boolean needCheckCache, ContactScope contactType, boolean isAvailableClients) {
        Log.d(TAG, "search: start keyword =" + keyword +" type = " + contactType + " availableClients = " + isAvailableClients);

        this.contactType = contactType;
        this.keyword = keyword;

        if (contactRepository == null) {
            return;
        }

        nextSequence = 0;
        lastRequestedSequence = 0;
        if (contactType == ContactScope.EXTERNAL) {
            availableClients = isAvailableClients;
            if (view != null) {
                view.showLoading();
            }
            if (availableClients) {
                searchClients(keyword, needCheckCache);
            } else {
                boolean includeCollaborator = !AppContext.getInstance().getSession().getAccount().isRestricted();
                ClientFilter filter = new ClientFilter();
                runSearch(contactType, keyword, filter, true, false, true, includeCollaborator, includeHidden, needCheckCache);
            }
        } else {
            boolean includeRelation = includeRelations();
            boolean includeCollaborator = shouldIncludeCollaborators();
            RelationFilter filter = new RelationFilter(includeRelation);
            runSearch(contactType, keyword, filter, false, true, includeRelation, includeCollaborator, includeHidden, needCheckCache);
        }
    }

    /**
     * Implemented by subclasses for the available-clients mode. The keyword is null when the call
     * comes from showProgress.
     */
    abstract void searchClients(String keyword, boolean needCheckCache);

    /**
     * Gives SearchCallback the presenter's current keyword and scope for its staleness check, and
     * the requested scope and keyword for building the result. needCheckCache becomes the
     * callback's skipLookup flag, and includeHidden is stored in its showInactive field, which is
     * later handed to updateList.
     */
    private void runSearch(ContactScope searchType, final String keyword, ContactDirectory.Filter filter, boolean searchExternal, boolean searchInternal, boolean includeRelation, boolean includeCollaborator, boolean includeHidden, final boolean needCheckCache) {
        if (view != null) {
            view.showLoading();
        }
        contactRepository.search(keyword, filter, nextSequence, searchExternal, searchInternal, includeRelation, includeCollaborator, new SearchCallback(this, this.keyword, contactType, searchType, keyword, needCheckCache, includeHidden));
    }

    /**
     * Receives the final search results. It replaces the whole list in the view and stores the
     * paging cursor from the reply, so later next-page calls continue the same search.
     */
    final void updateList(List<User> users, long startSequence, boolean hasMore, String keyword, boolean includeHidden) {

        if (view != null) {
            view.hideLoading();
            view.setListItems(users);
        }

        nextSequence = startSequence;
        this.hasMore = hasMore;
        if (view != null) {
            view.setLoading(ContactListPresenter.this.hasMore);
        }
    }

    /**
     * Receives from applyTeams the visible teams with type codes 10 and 20 as two separate lists.
     * Teams of any other type are not passed on.
     */
    abstract void applyTeamChanges(List<Team> addedTeams, List<Team> deletedTeams);

    /**
     * Handles only event type 205. The bundle's email flag chooses lookupUser for an email address
     * or fetchUser otherwise. A found result is shown with view.showTeamInfo, and failures are
     * only logged.
     */
    @Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getType()) {
            // request to look up a contact and show it
            case 205:
                Bundle bundle = (Bundle) event.getData();
                if (bundle != null) {
                    String userInfo = bundle.getString("extra_arg_contacts_key");
                    if (collaboratorLoader != null) {
                        ResultCallback<BinderUpdate> callback = new ResultCallback<BinderUpdate>() {
                            @Override
                            public void onSuccess(BinderUpdate binderUpdate) {
                                if (view != null) {
                                    view.showTeamInfo(binderUpdate);
                                }
                            }

                            @Override
                            public void onError3(int errorCode, String errorMsg) {
                                Log.d(TAG, "errorCode=" + errorCode + ",message=" + errorMsg);
                            }
                        };
                        if (bundle.getBoolean("extra_arg_is_email")) {
                            collaboratorLoader.lookupUser(userInfo, callback);
                        } else {
                            collaboratorLoader.fetchUser(userInfo, callback);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the next page of the client list started by reloadRelationContacts, with the same
     * duplicate-request guard as showEmpty. Results are appended to the view. Errors are not
     * reported here, but a directory error resets lastRequestedSequence inside
     * loadClientsBySequence.
     */
    @Override
    public void showNoData(final boolean needRelation) {
        if (!hasMore || lastRequestedSequence == nextSequence) {
            if (view != null) {
                view.setLoading(false);
            }
            return;
        }

        Log.d(TAG, "loadClientsNextPage: start");
        lastRequestedSequence = nextSequence;
        { // Load clients by sequence
            loadClientsBySequence(nextSequence, needRelation, new ResultCallback<List<User>>() {
                @Override
                public void onSuccess(List<User> orgClients) {
                    if (view != null) {
                        Log.i(TAG, "loadClientsNextPage notifyContactsAdded");
                        view.showListItems(orgClients, includeHidden);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {

                }
            });
        }
    }

    /**
     * Loads one directory page starting at startSequence and runs it through filterByRelation. The
     * surviving users are pruned in place: disabled users go unless showInactive is set, and users
     * for which isMyself2 is true go unless includeHidden is set. The rest are stored in
     * contactsById. The cursor is then updated and the pruned list is handed to callback. Replies
     * that arrive in search mode are dropped before the cursor changes, and the callback is not
     * called for them.
     */
    private void loadClientsBySequence(long startSequence, boolean needRelation, final ResultCallback<List<User>> callback) {
        boolean loadHidden = !AppContext.getInstance().getSession().getAccount().isRestricted();
        contactRepository.loadBySequence(startSequence, true, loadHidden, new ContactDirectory.PageCallback() {
            @Override
            public void onError(int code, String message) {
                lastRequestedSequence = 0;
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onPage(List<User> users, boolean hasMore, long nextStartSequence) {
                filterByRelation(users, needRelation, new ResultCallback<List<User>>() {
                    @Override
                    public void onSuccess(List<User> contacts) {
                        if (view != null) {
                            view.hideLoading();
                        }
                        if (searchMode) {
                            Log.d(TAG, "retrieveAllClientsBySequence : mIsSearchModel" + searchMode);
                            return;
                        }
                        Iterator<User> iter = contacts.iterator();
                        while(iter.hasNext()) {
                            User user = iter.next();
                            if (!showInactive && user.isDisabled()) {
                                iter.remove();
                            } else if (!includeHidden && user.isMyself2()) {
                                iter.remove();
                            } else {
                                contactsById.put(user.getId(), user);
                            }
                        }
                        nextSequence = nextStartSequence;
                        ContactListPresenter.this.hasMore = hasMore;
                        if (view != null) {
                            view.setLoading(ContactListPresenter.this.hasMore);
                        }
                        if (callback != null) {
                            callback.onSuccess(contacts);
                        }
                    }

                    @Override
                    public void onError3(int errCode, String errMsg) {
                        if (view != null) {
                            view.hideLoading();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onAdded(Collection<Team> teams) {
        Log.d(TAG, "onTeamsCreated teams = {}", teams);
    }

    /**
     * Marks every team in the change set as deleted. applyTeams skips teams marked deleted when
     * these same objects pass through it.
     */
    @Override
    public void onChanged(Collection<Team> teams) {
        Log.d(TAG, "onTeamsDeleted teams = {}", teams);
        for (Team team : teams) {
            team.setDeleted(true);
        }
    }

    @Override
    public void onRemoved(Collection<Team> teams) {
        Log.d(TAG, "onTeamsUpdated teams = {}", teams);
    }

    /**
     * Set in onCreate, then closed and cleared in release. The team-list and contact-lookup paths
     * skip their work while it is null.
     */
    private UserService collaboratorLoader;

    /**
     * Presence updates are listened to only while a view is attached.
     */
    @Override
    public void attachView(TeamView view) {
        this.view = view;
        if (presenceManager != null) {
            presenceManager.addListener(this);
        }
    }

    /**
     * Chooses where teams come from. Standard users who are not org admins and do not have the
     * capability enabled get their own teams through the user loader. Everyone else gets the org
     * list through collaboratorLoader.
     */
    @Override
    public void closeView() {
        User user = SessionManager.getInstance().getCurrentUser();
        CapabilityState capabilityState = AppContext.getInstance().getCapabilities();
        if (user.isStandardUser() && !user.isOrgAdmin() && !capabilityState.isEnabled()) {
            fetchTeamListFromUser();
        } else {
            fetchTeamListFromOrg();
        }
    }

    /**
     * Registers this presenter as the session listener before listing, then applies the teams.
     * Errors are ignored.
     */
    private void fetchTeamListFromOrg() {
        Log.d(TAG, "fetchTeamListFormOrg");
        if (collaboratorLoader != null) {
            collaboratorLoader.setListener(this);
            collaboratorLoader.listSessions(new ResultCallback<Collection<Team>>() {
                @Override
                public void onSuccess(Collection<Team> teams) {
                    Log.d(TAG, "subscribePublicTeam teams = {}", teams);
                    applyTeams(teams);
                }

                @Override
                public void onError3(int i, String s) {

                }
            });
        }
    }

    /**
     * Creates the loader on first use and keeps it so that release can free it. Errors are
     * ignored.
     */
    private void fetchTeamListFromUser() {
        Log.d(TAG, "fetchTeamListFormUser");
            if (userTeamLoader == null) {
                userTeamLoader = new UserTeamsInteractor();
                userTeamLoader.addChangeListener(null);
            }

            userTeamLoader.loadBinders(new ResultCallback<Collection<Team>>() {
                @Override
                public void onSuccess(Collection<Team> teams) {
                Log.d(TAG, "fetchTeamListFormUser teams = {}", teams);
                applyTeams(teams);
                }

                @Override
                public void onError3(int i, String s) {

                }
            });
    }

    /**
     * Removes deleted and hidden teams from the given collection itself, so that collection must
     * support Iterator.remove. The remaining teams are passed on to applyTeamChanges.
     */
    private void applyTeams(Collection<Team> teams) {
        List<Team> addedTeams = new ArrayList<>();
        List<Team> deletedTeams = new ArrayList<>();
        Iterator<Team> iterator = teams.iterator();
        while (iterator.hasNext()) {
            Team team = iterator.next();
            if (team.isDeleted() || team.isHidden()) {
                iterator.remove();
                continue;
            }
            // split the remaining teams by their type code
            if (team.getType() == 10) {
                addedTeams.add(team);
            } else if (team.getType() == 20) {
                deletedTeams.add(team);
            }
        }
        applyTeamChanges(addedTeams, deletedTeams);
    }

    /**
     * Decides whether disabled users pass the filters and stay in lists.
     */
    @Override
    public void setRefreshing(boolean showInactive) {
        this.showInactive = showInactive;
    }

    /**
     * Decides whether users for which isMyself2 is true, and a service-account current user, are
     * kept in lists.
     */
    @Override
    public void setFavorite(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    /**
     * Relations are included only in the ALL scope. This value also decides which rule
     * RelationFilter applies.
     */
    private boolean includeRelations() {
        return contactType == ContactScope.ALL;
    }
}
