package app.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.RelationDirectory;
import app.meet.SessionManager;

/** The signed-in user's settings for new one-to-one (relation) conversations, and those relations. */
public class MembershipManager {

    /** Told when a watched relation changes or goes. */
    public interface MembershipListener {
        void onRelationUpdated(UserRelation relation);

        void onRelationRemoved(UserRelation relation);
    }

    private final Map<String, List<MembershipListener>> listeners = new ConcurrentHashMap<>();

    /** The welcome message a relation conversation opens with; empty when the user set none. */
    public static String getMembershipId() {
        return SessionManager.getInstance().getCurrentUser().getString("relation_welcome_message");
    }

    public static String getCurrentMode() {
        return getMembershipId();
    }

    /** The other member of a one-to-one conversation, or null. */
    public static BinderMember getPeer(UserBinder binder) {
        return binder == null ? null : binder.getPeer();
    }

    /** The user's relation with the other member of the conversation, or null. */
    public UserRelation getRelation(UserBinder binder) {
        BinderMember peer = getPeer(binder);
        return peer == null ? null : new RelationDirectory().getRelation(peer.getUserId());
    }

    public void addListener(UserRelation relation, MembershipListener listener) {
        listeners.computeIfAbsent(relation.getId(), k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public void removeListener(UserRelation relation, MembershipListener listener) {
        List<MembershipListener> l = listeners.get(relation.getId());
        if (l != null) l.remove(listener);
    }
}
