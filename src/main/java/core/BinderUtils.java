package core;


/**
 * A workflow of a board, read from the board's stored workflow item.
 */
public class BinderUtils extends app.model.Workflow {

    public BinderUtils() {
    }

    /** The participant list's row that stands for no one (its section break). */
    public static final app.model.SessionParticipant PLACEHOLDER = new app.model.SessionParticipant(null, null, null);

    /** A board nobody may change any more (see BinderUtil.isReadOnly). */
    public static boolean isReadOnly(app.model.Room room) {
        return app.util.BinderUtil.isReadOnly(room);
    }

    public BinderUtils(String objectId, String itemId) {
        super(objectId, itemId);
    }

    /** A one-to-one conversation: a channel with one other member. */
    /** The user's current entry of that conversation (as the binder list has it now), else the one given. */
    public static app.model.UserBinder resolveBinder(app.model.UserBinder binder) {
        app.model.UserBinder current = app.core.AppContext.getInstance().getBinderManager().findBinderById(binder.getBoardId());
        return current != null ? current : binder;
    }

    /** The relation behind a one-to-one conversation with a client. */
    public app.model.UserRelation getUserRelation(app.model.UserBinder binder) {
        return app.core.AppContext.getInstance().getRelationDirectory().getBinderRelation(binder);
    }

    /** Told when a watched one-to-one membership changes. */
    public interface MembershipListener {
        default void onMembershipUpdated(app.model.UserRelation membership) {
        }

        default void onMembershipChanged(app.model.UserRelation membership) {
        }

        default void onRelationUpdated(app.model.UserRelation relation) {
        }

        default void onRelationDeleted(app.model.UserRelation relation) {
        }
    }

    private final java.util.Map<app.model.UserRelation, java.util.Set<MembershipListener>> membershipListeners = new java.util.HashMap<>();

    public app.model.UserRelation getMembership(app.model.UserBinder binder) {
        return getUserRelation(binder);
    }

    public void subscribe(app.model.UserRelation membership, MembershipListener listener) {
        membershipListeners.computeIfAbsent(membership, k -> new java.util.LinkedHashSet<>()).add(listener);
    }

    public void unsubscribe(app.model.UserRelation membership, MembershipListener listener) {
        java.util.Set<MembershipListener> set = membershipListeners.get(membership);
        if (set != null && set.remove(listener) && set.isEmpty()) membershipListeners.remove(membership);
    }

    /** The user's entry of the board, as the service has it. */
    public static void fetchUserBinder(String boardId, app.meet.ResultCallback<app.model.UserBinder> callback) {
        app.model.UserBinder binder = boardId == null ? null : new app.model.Room(boardId).getUserBoard();
        if (binder == null) {
            callback.onError3(404, "no such binder: " + boardId);
        } else {
            callback.onSuccess(binder);
        }
    }

    public static boolean isPeerBinder(app.model.UserBinder binder) {
        return app.core.ChannelManager.isChannelBinder(binder);
    }

    public static boolean isPeerRoom(app.model.Room room) {
        return app.core.ChannelManager.isChannelRoom(room);
    }

    /** The other member of a one-to-one conversation, or null. */
    public static app.model.BinderMember getPeer(app.model.UserBinder binder) {
        return app.core.ChannelManager.findPeerMember(binder);
    }

    /** The signed-in user's member entry of the conversation. */
    public static app.model.BinderMember getMember(app.model.UserBinder binder) {
        return app.core.ChannelManager.getMyMember(binder);
    }

    public static boolean isMember(app.model.Room room) {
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
    public static boolean isSharedSpace(app.model.UserBinder binder) {
        return binder.isWorkspace() && !binder.isSocial();
    }
}
