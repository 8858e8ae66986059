package app.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.api.ApiClient;
import app.meet.PresenceApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.BinderUpdate;
import app.model.Collaborator;
import app.model.User;
import app.model.UserRelation;

/**
 * The people the signed-in user can reach: their relations (items of the user's object) and the
 * members of their org, listed in pages, searched by keyword.
 */
public class ContactDirectory {
    private static final int PAGE_SIZE = 50;

    /** Which people a listing keeps. */
    public interface Filter {
        boolean accept(User user);
    }

    public interface PageCallback {
        void onError(int code, String message);

        void onPage(List<User> users, boolean hasMore, long nextStartSequence);
    }

    public interface Callback extends PageCallback {
    }

    private final Set<PresenceApi.PresenceListener> presenceListeners = new CopyOnWriteArraySet<>();
    private final Set<app.contacts.BinderCollectionListener<Collaborator>> collectionListeners =
            new CopyOnWriteArraySet<>();

    private static ApiClient api() {
        return ClientFactory.getApiClient();
    }

    private static List<User> all(boolean includeRelation, boolean includeCollaborator) {
        List<User> users = new ArrayList<>();
        String me = api().getUserId();
        if (includeRelation && me != null) {
            for (String itemId : api().getStringListProperty(me, "", "relations")) {
                users.add(new UserRelation(me, itemId));
            }
        }
        String orgId = SessionManager.getInstance().getOrgId();
        if (includeCollaborator && orgId != null) {
            for (String itemId : api().getStringListProperty(orgId, "", "group_users")) {
                BinderUpdate member = new BinderUpdate(orgId, itemId);
                // a colleague who is also a contact is listed once, as the contact
                boolean listed = false;
                for (User user : users) listed |= TextUtils.equals(user.getUserId(), member.getUserId());
                if (!TextUtils.equals(me, member.getUserId()) && !listed) users.add(member);
            }
        }
        return users;
    }

    private static void page(List<User> users, Filter filter, long start, PageCallback callback) {
        List<User> kept = new ArrayList<>();
        for (User user : users) {
            if (filter == null || filter.accept(user)) kept.add(user);
        }
        int from = (int) Math.min(Math.max(start, 0), kept.size());
        int to = Math.min(kept.size(), from + PAGE_SIZE);
        callback.onPage(new ArrayList<>(kept.subList(from, to)), to < kept.size(), to);
    }

    public void loadPage(Filter filter, long start, boolean includeRelation, boolean includeCollaborator, PageCallback callback) {
        page(all(includeRelation, includeCollaborator), filter, start, callback);
    }

    /** The first page, from what is already at hand. */
    public void loadCache(Filter filter, PageCallback callback) {
        loadPage(filter, 0, true, true, callback);
    }

    /** The relations, from the given position. */
    public void loadBySequence(long start, boolean includeRelation, boolean includeCollaborator, PageCallback callback) {
        loadPage(null, start, includeRelation, includeCollaborator, callback);
    }

    /** People whose names, email or phone contain the keyword (case-insensitive). */
    public void search(String keyword, Filter filter, long start, boolean searchExternal, boolean searchInternal,
                       boolean includeRelation, boolean includeCollaborator, Callback callback) {
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        List<User> found = new ArrayList<>();
        for (User user : all(includeRelation || searchExternal, includeCollaborator || searchInternal)) {
            if (contains(user.getDisplayName(), key) || contains(user.getFirstName(), key)
                    || contains(user.getLastName(), key) || contains(user.getEmail(), key)
                    || contains(user.getPhoneNumber(), key)) {
                found.add(user);
            }
        }
        page(found, filter, start, callback);
    }

    private static boolean contains(String value, String key) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(key);
    }

    /**
     * The contact or org member with that email (case-insensitive) or user id (an out-of-office backup user is kept by
     * id); an error 404 when there is none.
     */
    public void lookupUser(String email, ResultCallback<BinderUpdate> callback) {
        for (User user : all(true, true)) {
            if (email != null && (email.equalsIgnoreCase(user.getEmail()) || email.equals(user.getUserId()))) {
                callback.onSuccess(user instanceof BinderUpdate ? (BinderUpdate) user
                        : new BinderUpdate(user.getObjectId(), user.getItemId()));
                return;
            }
        }
        callback.onError(404, "no user with that email");
    }

    public void fetchUsersByIds(List<String> userIds, ResultCallback<List<BinderUpdate>> callback) {
        fetchItems(userIds, callback);
    }

    public User getUser(String userId) {
        return findUserById(userId);
    }

    /** A contact or org member at hand with that user id, or null. */
    public User findUserById(String userId) {
        for (User user : all(true, true)) {
            if (userId != null && userId.equals(user.getUserId())) return user;
        }
        return null;
    }

    public User findUserByEmail(String email) {
        for (User user : all(true, true)) {
            if (email != null && email.equalsIgnoreCase(user.getEmail())) return user;
        }
        return null;
    }

    public User findUserByPhone(String phone) {
        for (User user : all(true, true)) {
            if (phone != null && !phone.isEmpty() && phone.equals(user.getPhoneNumber())) return user;
        }
        return null;
    }

    /** Each user's org membership entry (is_member tells whether they are in the org). */
    public void fetchItems(List<String> userIds, ResultCallback<List<BinderUpdate>> callback) {
        List<BinderUpdate> items = new ArrayList<>();
        String orgId = SessionManager.getInstance().getOrgId();
        if (orgId != null) {
            for (String itemId : api().getStringListProperty(orgId, "", "group_users")) {
                BinderUpdate member = new BinderUpdate(orgId, itemId);
                if (userIds.contains(member.getUserId())) items.add(member);
            }
        }
        callback.onSuccess(items);
    }

    public void addPresenceListener(PresenceApi.PresenceListener listener) {
        presenceListeners.add(listener);
    }

    public void removePresenceListener(PresenceApi.PresenceListener listener) {
        presenceListeners.remove(listener);
    }

    private final Set<BinderCollectionListener<UserRelation>> relationListeners = new CopyOnWriteArraySet<>();

    /** Watches the user's relations, starting with all of them (onItemsLoaded). */
    public void addListener(BinderCollectionListener<UserRelation> listener) {
        subscribe(listener);
        List<UserRelation> relations = new ArrayList<>();
        for (User user : all(true, false)) {
            if (user instanceof UserRelation) relations.add((UserRelation) user);
        }
        listener.onItemsLoaded(relations);
    }

    /** The user's relations (one-to-one contacts). */
    public List<UserRelation> getRelations() {
        List<UserRelation> relations = new ArrayList<>();
        for (User user : all(true, false)) {
            if (user instanceof UserRelation) relations.add((UserRelation) user);
        }
        return relations;
    }

    public User getUserById(String userId) {
        return findUserById(userId);
    }

    public void removeListener(BinderCollectionListener<UserRelation> listener) {
        unsubscribe(listener);
    }

    /** Watches the user's relations (one-to-one contacts). */
    public void subscribe(BinderCollectionListener<UserRelation> listener) {
        relationListeners.add(listener);
    }

    public void unsubscribe(BinderCollectionListener<UserRelation> listener) {
        relationListeners.remove(listener);
    }

    public void addCollectionListener(app.contacts.BinderCollectionListener<Collaborator> listener) {
        collectionListeners.add(listener);
    }

    public void removeCollectionListener(app.contacts.BinderCollectionListener<Collaborator> listener) {
        collectionListeners.remove(listener);
    }
}
