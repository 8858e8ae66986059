package app.core;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.model.BinderMember;
import app.model.Room;
import app.model.UserBinder;

/**
 * One-to-one conversations ("channels") of the signed-in user: a board with exactly two members and no name of its own.
 * Finds the channel with a given person, and the other member of a channel.
 */
public class ChannelManager {
    private final ApiClient client;

    /** Works with whatever client ClientFactory hands out at the time of each call. */
    public ChannelManager() {
        this(null);
    }

    public ChannelManager(ApiClient client) {
        this.client = client;
    }

    private static ApiClient api() {
        return ClientFactory.getApiClient();
    }

    private static List<String> members(String boardId) {
        return members(api(), boardId);
    }

    private static List<String> members(ApiClient c, String boardId) {
        return c.getStringListProperty(boardId, "", "users");
    }

    private static boolean isChannel(String boardId) {
        return isChannel(api(), boardId);
    }

    private static boolean isChannel(ApiClient c, String boardId) {
        // a flow conversation (board type 100) or a chat given a name keeps its own name, whoever its two members are
        return !TextUtils.isEmpty(boardId) && members(c, boardId).size() == 2 && c.getLongProperty(boardId, "", "board_type") != 100
                && c.getStringProperty(boardId, "", "name").isEmpty();
    }

    public static boolean isChannelBinder(UserBinder binder) {
        return binder != null && isChannel(binder.getBoardId());
    }

    public static boolean isChannelRoom(Room room) {
        return room != null && isChannel(room.getBinderId());
    }

    /** Whether a client (user type 100) is among the conversation's members. */
    public static boolean hasChannel(UserBinder binder, boolean serviceAccount) {
        for (BinderMember member : binder.getBoard().getMemberList()) {
            if (member.isClientUser()) return true;
        }
        return false;
    }


    public static boolean hasChannel(Room room, boolean serviceAccount) {
        return isChannelRoom(room);
    }
    private static BinderMember peer(String boardId) {
        if (!isChannel(boardId)) return null;
        String me = api().getUserId();
        for (String userId : members(boardId)) {
            if (!userId.equals(me)) return new BinderMember(boardId, userId);
        }
        return null;
    }

    /** The other member of a channel, or null when it is not a channel. */
    public static BinderMember getPeerMember(Room room) {
        return room == null ? null : peer(room.getBinderId());
    }

    public static BinderMember findPeerMember(UserBinder binder) {
        return binder == null ? null : peer(binder.getBoardId());
    }

    public static BinderMember findPeerMember(Room room) {
        return getPeerMember(room);
    }

    /** The signed-in user as a member of the conversation. */
    public static BinderMember getMyMember(Room room) {
        return room.getMyMember();
    }

    public static BinderMember getMyMember(UserBinder binder) {
        return new BinderMember(binder.getBoardId(), api().getUserId());
    }

    private ApiClient apiClient() {
        return client != null ? client : api();
    }

    private List<UserBinder> entries() {
        List<UserBinder> out = new ArrayList<>();
        ApiClient c = client != null ? client : api();
        String me = c.getUserId();
        for (String entryId : c.getStringListProperty(me, "", "boards")) {
            UserBinder binder = new UserBinder();
            binder.setIdentifier(me);
            binder.setId(entryId);
            out.add(binder);
        }
        return out;
    }

    /** Every conversation the user has an entry of. */
    public List<UserBinder> getBinders() {
        return entries();
    }

    public List<UserBinder> getAllChannels() {
        List<UserBinder> out = new ArrayList<>();
        for (UserBinder binder : entries()) {
            if (isChannel(apiClient(), binder.getBoardId()) && !binder.getBoolean("is_temp")) out.add(binder);
        }
        return out;
    }

    /** The channels that are still active (not archived). */
    public List<UserBinder> getMyChannels() {
        List<UserBinder> out = new ArrayList<>();
        for (UserBinder binder : getAllChannels()) {
            if (!binder.isArchived()) out.add(binder);
        }
        return out;
    }

    /** Told as the user's list of conversations loads and changes. */
    public void addListener(BinderCollectionListener<UserBinder> listener) {
        AppContext.getInstance().getBinderManager().addListener(listener);
    }

    public void removeListener(BinderCollectionListener<UserBinder> listener) {
        AppContext.getInstance().getBinderManager().removeListener(listener);
    }

    public UserBinder getUserBinder(String boardId) {
        return getBinderById(boardId);
    }

    public UserBinder getBinderById(String boardId) {
        for (UserBinder binder : entries()) {
            if (TextUtils.equals(boardId, binder.getBoardId())) return binder;
        }
        return null;
    }

    /** The channel with that person, or null. */
    public UserBinder getBinderByUserId(String userId) {
        for (UserBinder binder : getAllChannels()) {
            if (members(apiClient(), binder.getBoardId()).contains(userId)) return binder;
        }
        return null;
    }

    /** For each of the user ids, the user's conversations that person is in; ids with none are left out. */
    public Map<String, Collection<UserBinder>> getBindersByUserIds(Collection<String> userIds) {
        Map<String, Collection<UserBinder>> out = new HashMap<>();
        for (UserBinder binder : entries()) {
            List<String> people = members(apiClient(), binder.getBoardId());
            for (String id : userIds) {
                if (people.contains(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(binder);
            }
        }
        return out;
    }

    /** The relation conversation (a one-to-one chat) with that person, or null. */
    public UserBinder getBinderByPeerId(String peerId) {
        for (UserBinder binder : getAllChannels()) {
            if (binder.isRelation() && members(apiClient(), binder.getBoardId()).contains(peerId)) return binder;
        }
        return null;
    }

    /** The user's channels. */
    public List<UserBinder> getBinderList() {
        return getAllChannels();
    }

    public UserBinder findDirectBinder(String userId) {
        return getBinderByUserId(userId);
    }

    public UserBinder getDirectBinder(String userId) {
        return getBinderByUserId(userId);
    }

    /** Whether the binder is a channel its user can still call in. */
    public static boolean isActiveBinderChannel(UserBinder binder) {
        return isChannelBinder(binder) && !binder.isInactive();
    }
}
