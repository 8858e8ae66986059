package app.core;

import android.text.TextUtils;

import app.api.ApiClient;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.Room;
import app.model.User;
import app.model.UserBinder;
import app.model.UserContact;
import app.model.UserRelation;

/**
 * The signed-in user's relations (the people they have a direct conversation with) and contacts,
 * found by user id among the items the user's object lists.
 */
public class RelationDirectory {

    private static String find(String list, String userId) {
        ApiClient api = ClientFactory.getApiClient();
        String me = api.getUserId();
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(me)) return null;
        for (String itemId : api.getStringListProperty(me, "", list)) {
            if (userId.equals(api.getStringProperty(me, itemId, "user_id"))) return itemId;
        }
        return null;
    }

    public UserRelation getRelation(String userId) {
        String itemId = find("relations", userId);
        return itemId == null ? null : new UserRelation(ClientFactory.getApiClient().getUserId(), itemId);
    }

    public UserRelation findRelation(String userId) {
        return getRelation(userId);
    }

    /** The relation with userId, or null when they are not a contact. */
    public UserRelation findContact(String userId) {
        return getRelation(userId);
    }

    /** Whether user is a member of the signed-in user's org. */
    public boolean isCollaborator(User user) {
        ApiClient api = ClientFactory.getApiClient();
        String orgId = SessionManager.getInstance().getOrgId();
        if (user == null || TextUtils.isEmpty(orgId) || TextUtils.isEmpty(user.getUserId())) return false;
        for (String itemId : api.getStringListProperty(orgId, "", "group_users")) {
            if (user.getUserId().equals(api.getStringProperty(orgId, itemId, "user_id"))) return true;
        }
        return false;
    }

    public UserContact getContact(String userId) {
        String itemId = find("contacts", userId);
        return itemId == null ? null : new UserContact(ClientFactory.getApiClient().getUserId(), itemId);
    }

    /** The relation with the other member of a one-to-one room, or null. */
    public UserRelation getRoomRelation(Room room) {
        BinderMember peer = ChannelManager.getPeerMember(room);
        return peer == null ? null : getRelation(peer.getUserId());
    }

    public UserRelation getBinderRelation(UserBinder binder) {
        return binder == null ? null : getRoomRelation(binder.getBoard());
    }
}
