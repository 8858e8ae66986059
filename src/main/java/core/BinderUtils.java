package core;

import app.core.AppContext;
import app.core.ChannelManager;
import app.meet.ResultCallback;
import app.model.BinderMember;
import app.model.Room;
import app.model.SessionParticipant;
import app.model.UserBinder;
import app.model.UserRelation;
import app.model.Workflow;
import app.util.BinderUtil;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;


/**
 * A workflow of a board, read from the board's stored workflow item.
 */
public class BinderUtils extends Workflow {

    public BinderUtils() {
    }

    /** The participant list's row that stands for no one (its section break). */
    public static final SessionParticipant PLACEHOLDER = new SessionParticipant(null, null, null);

    /** A board nobody may change any more (see BinderUtil.isReadOnly). */
    public static boolean isReadOnly(Room room) {
        return BinderUtil.isReadOnly(room);
    }

    public BinderUtils(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** A one-to-one conversation: a channel with one other member. */
    /** The user's current entry of that conversation (as the binder list has it now), else the one given. */
    public static UserBinder resolveBinder(UserBinder binder) {
        UserBinder current = AppContext.getInstance().getBinderManager().findBinderById(binder.getBoardId());
        return current != null ? current : binder;
    }

    /** The relation behind a one-to-one conversation with a client. */
    public UserRelation getUserRelation(UserBinder binder) {
        return AppContext.getInstance().getRelationDirectory().getBinderRelation(binder);
    }

    /** Told when a watched one-to-one membership changes. */
    public interface MembershipListener {
        default void onMembershipUpdated(UserRelation membership) {
        }

        default void onMembershipChanged(UserRelation membership) {
        }

        default void onRelationUpdated(UserRelation relation) {
        }

        default void onRelationDeleted(UserRelation relation) {
        }
    }

    private final Map<UserRelation, Set<MembershipListener>> membershipListeners = new HashMap<>();

    public UserRelation getMembership(UserBinder binder) {
        return getUserRelation(binder);
    }

    public void subscribe(UserRelation membership, MembershipListener listener) {
        membershipListeners.computeIfAbsent(membership, k -> new LinkedHashSet<>()).add(listener);
    }

    public void unsubscribe(UserRelation membership, MembershipListener listener) {
        Set<MembershipListener> set = membershipListeners.get(membership);
        if (set != null && set.remove(listener) && set.isEmpty()) membershipListeners.remove(membership);
    }

    /** The user's entry of the board, as the service has it. */
    public static void fetchUserBinder(String boardId, ResultCallback<UserBinder> callback) {
        UserBinder binder = boardId == null ? null : new Room(boardId).getUserBoard();
        if (binder == null) {
            callback.onError3(404, "no such binder: " + boardId);
        } else {
            callback.onSuccess(binder);
        }
    }

    public static boolean isPeerBinder(UserBinder binder) {
        return ChannelManager.isChannelBinder(binder);
    }

    public static boolean isPeerRoom(Room room) {
        return ChannelManager.isChannelRoom(room);
    }

    /** The other member of a one-to-one conversation, or null. */
    public static BinderMember getPeer(UserBinder binder) {
        return ChannelManager.findPeerMember(binder);
    }

    /** The signed-in user's member entry of the conversation. */
    public static BinderMember getMember(UserBinder binder) {
        return ChannelManager.getMyMember(binder);
    }

    public static boolean isMember(Room room) {
        return room.getSelfMember() != null;
    }

    public boolean isFeatureEnabled() {
        return getBoolean("is_feature_enabled");
    }

    /** The workflow's status (for example 20 when completed). */
    public long getUpdateTime() {
        return getLong("updated_time");
    }

    /** 0 while the workflow has never been active. */
    public long getActiveTime() {
        return getLong("active_time");
    }

    public long getCreatedTime() {
        return getLong("created_time");
    }

    public int getStatus() {
        return getInt("status");
    }


    /** A shared space is a workspace with more than one owner-visible member. */
    public static boolean isSharedSpace(UserBinder binder) {
        return binder.isWorkspace() && !binder.isSocial();
    }
}
