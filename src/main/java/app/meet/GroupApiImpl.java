package app.meet;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import app.api.ApiClient;
import app.board.BoardUtils;
import app.core.ClientFactory;
import app.model.BinderUpdate;
import app.model.SsoOption;
import app.model.UserBinder;
import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

/**
 * GroupApi through the core client: the org ("group") of the signed-in user, its members and
 * admins, its channels (boards) and their members and messages, and contact-us messages.
 */
public class GroupApiImpl implements GroupApi {
    private final ApiClient client;

    public GroupApiImpl() {
        this(ClientFactory.getApiClient());
    }

    public GroupApiImpl(ApiClient client) {
        this.client = client;
    }

    private String orgId() {
        return client.getOrgId();
    }

    private ApiRequest request(String type, String objectId) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(objectId)) req.setObjectId(objectId);
        return req;
    }

    private static void answer(ApiResponse resp, ResultCallback<Void> callback) {
        if (callback == null) return;
        if (resp.isSuccess()) callback.onSuccess(null);
        else callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
    }

    private static <T> boolean failed(ApiResponse resp, ResultCallback<T> callback) {
        if (resp.isSuccess()) return false;
        if (callback != null) callback.onError3(resp.getErrorCode(), resp.getErrorMessage());
        return true;
    }

    /** Ids of a list of an object (members of a board or of the org), optionally by role. */
    private void listIds(String objectId, String property, boolean adminsOnly, ResultCallback<List<String>> callback) {
        ApiRequest req = request("RETRIEVE_LIST", objectId);
        req.addParam("property", property);
        ApiResponse resp = client.send(req, null);
        if (failed(resp, callback)) return;
        List<String> ids = new ArrayList<>();
        for (ResponseData d : resp.getData().getList(property)) {
            String role = d.getString("role");
            if (!adminsOnly || "owner".equals(role) || "admin".equals(role)) ids.add(d.getString("id"));
        }
        callback.onSuccess(ids);
    }

    private String membersOf(String objectId) {
        return TextUtils.equals(objectId, orgId()) ? "group_users" : "users";
    }

    @Override
    public void fetchMemberIds(String channelId, String accessToken, String lastSeen, ResultCallback<List<String>> callback) {
        listIds(channelId, membersOf(channelId), false, callback);
    }

    @Override
    public void fetchAdmins(String channelId, String accessToken, String lastSeen, ResultCallback<List<String>> callback) {
        listIds(channelId, membersOf(channelId), true, callback);
    }

    @Override
    public void fetchGroupInfo(String channelId, String accessToken, ResultCallback<BinderUpdate> callback) {
        callback.onSuccess(new BinderUpdate(channelId, null));
    }

    /** The org entry of the user. */
    @Override
    public void fetchGroup(String userId, String accessToken, ResultCallback<BinderUpdate> callback) {
        String user = TextUtils.isEmpty(userId) ? client.getUserId() : userId;
        String org = client.getStringProperty(user, "", "org_id");
        if (TextUtils.isEmpty(org)) {
            callback.onError3(ApiResponse.ERROR_NOT_FOUND, "no org for " + user);
        } else {
            callback.onSuccess(new BinderUpdate(org, user));
        }
    }

    @Override
    public void fetchInfo(String accessToken, String linkUrl, ResultCallback<BinderUpdate> callback) {
        fetchGroup(client.getUserId(), accessToken, callback);
    }

    /** The org's stored properties. */
    @Override
    public void fetchStatus(String key, ResultCallback<ResponseData> callback) {
        ApiRequest req = request("RETRIEVE_PROPERTY", orgId());
        req.addParam("properties", Arrays.asList("name", "settings", "status", TextUtils.isEmpty(key) ? "name" : key));
        ApiResponse resp = client.send(req, null);
        if (failed(resp, callback)) return;
        callback.onSuccess(resp.getData());
    }

    private void setMemberFlag(String userId, String key, Object value, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_GROUP_MEMBER", orgId());
        req.setItemId(userId);
        req.addParam(key, value);
        answer(client.send(req, null), callback);
    }

    @Override
    public void enableAccount(String userId, ResultCallback<Void> callback) {
        setMemberFlag(userId, "is_disabled", false, callback);
    }

    @Override
    public void disableAccount(String userId, ResultCallback<Void> callback) {
        setMemberFlag(userId, "is_disabled", true, callback);
    }

    /** The org's sign-in option (its identity provider), from the org's settings. */
    @Override
    public void getAllUsers(ResultCallback<SsoOption> callback) {
        String org = orgId();
        callback.onSuccess(new SsoOption(client.getStringProperty(org, "", "idp_name"),
                client.getStringProperty(org, "", "idp_id"), client.getStringProperty(org, "", "client_idp_name"),
                client.getStringProperty(org, "", "client_idp_id"), client.getLongProperty(org, "", "updated_time")));
    }

    @Override
    public void fetchProfile(String accessToken, ResultCallback<SsoOption> callback) {
        getAllUsers(callback);
    }

    /** Creates a channel (board) named groupName with the user as a member. */
    @Override
    public void createGroup(String groupName, String userId, String userName, String name, ResultCallback<BinderUpdate> callback) {
        ApiRequest req = request("CREATE_BOARD", null);
        req.addParam("name", TextUtils.isEmpty(groupName) ? name : groupName);
        ApiResponse resp = client.send(req, null);
        if (failed(resp, callback)) return;
        String boardId = resp.getData().getString("board_id");
        if (!TextUtils.isEmpty(userId) && !userId.equals(client.getUserId())) {
            ApiRequest invite = request("BOARD_INVITE", null);
            invite.setBinderId(boardId);
            invite.addParam("user_ids", Arrays.asList(userId));
            if (failed(client.send(invite, null), callback)) return;
        }
        callback.onSuccess(new BinderUpdate(boardId, null));
    }

    @Override
    public void deleteGroup(String groupId, String userName, String token, ResultCallback<Void> callback) {
        ApiRequest req = request("DELETE_BOARD", null);
        req.addParam("object_id", groupId);
        answer(client.send(req, null), callback);
    }

    @Override
    public void updateGroup(String userId, String userName, String groupId, String linkUrl, ResultCallback<BinderUpdate> callback) {
        ApiRequest req = request("UPDATE_BOARD", null);
        req.setBinderId(groupId);
        req.addParam("link_url", linkUrl);
        ApiResponse resp = client.send(req, null);
        if (failed(resp, callback)) return;
        callback.onSuccess(new BinderUpdate(groupId, null));
    }

    @Override
    public void updateGroupSettings(String groupId, String policy, boolean flag, String token, String name, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_BOARD", null);
        req.setBinderId(groupId);
        req.addParam("policy", policy);
        req.addParam("is_policy_enabled", flag);
        if (!TextUtils.isEmpty(name)) req.addParam("name", name);
        answer(client.send(req, null), callback);
    }

    /** Deletes the user's own account. */
    @Override
    public void deleteAccount(String userId, ResultCallback<Void> callback) {
        answer(client.send(request("DELETE_ACCOUNT", null), null), callback);
    }

    @Override
    public void setPermission(String groupId, String userId, String name, String type, int level, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_BOARD_USER", null);
        req.setBinderId(groupId);
        req.setItemId(userId);
        req.addParam("role", type);
        req.addParam("access_type", level);
        answer(client.send(req, null), callback);
    }

    @Override
    public void sendInvite(String userId, String token, String groupId, ResultCallback<Void> callback) {
        ApiRequest req = request("BOARD_INVITE", null);
        req.setBinderId(groupId);
        req.addParam("user_ids", Arrays.asList(userId));
        answer(client.send(req, null), callback);
    }

    /** Creates a channel named name with the description; answers its id. */
    @Override
    public void createRoom(String userId, String token, String name, String groupId, String linkUrl, String name2,
                           String viewId, String userId2, String name3, String description, ResultCallback<String> callback) {
        ApiRequest req = request("CREATE_BOARD", null);
        req.addParam("name", name);
        req.addParam("description", description);
        ApiResponse resp = client.send(req, null);
        if (failed(resp, callback)) return;
        callback.onSuccess(resp.getData().getString("board_id"));
    }

    /** Invites a member to a channel by email or phone; answers the channel id. */
    @Override
    public void updateRoom(String memberId, String accessToken, boolean flag, String groupId, String binderId,
                           String groupId2, String linkUrl, String email, String phone, ResultCallback<String> callback) {
        ApiRequest req = request("BOARD_INVITE", null);
        req.setBinderId(binderId);
        if (!TextUtils.isEmpty(email)) req.addParam("emails", Arrays.asList(email));
        if (!TextUtils.isEmpty(phone)) req.addParam("phone_numbers", Arrays.asList(phone));
        if (!TextUtils.isEmpty(memberId)) req.addParam("user_ids", Arrays.asList(memberId));
        ApiResponse resp = client.send(req, null);
        if (failed(resp, callback)) return;
        callback.onSuccess(binderId);
    }

    /** Posts a message to a channel. */
    @Override
    public void sendMessage(String channelId, String token, String text, String name, int count, ResultCallback<Void> callback) {
        ApiRequest req = request("CREATE_COMMENT", null);
        req.setBinderId(channelId);
        req.addParam("text", text);
        answer(client.send(req, null), callback);
    }

    @Override
    public void updateMessage(String memberId, String accessToken, String binderId, String messageId, String groupId,
                              boolean core, String text, String parentId, ResultCallback<Void> callback) {
        ApiRequest req = request("UPDATE_COMMENT", null);
        req.setBinderId(binderId);
        req.setItemId(messageId);
        req.addParam("text", text);
        answer(client.send(req, null), callback);
    }

    /** Leaves a channel. */
    @Override
    public void removeUser(String groupId, ResultCallback<Void> callback) {
        ApiRequest req = request("BOARD_EXPEL_USER", null);
        req.setBinderId(groupId);
        req.addParam("user_id", client.getUserId());
        answer(client.send(req, null), callback);
    }

    @Override
    public void listMembers(String groupId, String token, String accessToken, String nextId, String limit,
                            ResultCallback<List<String>> callback) {
        listIds(groupId, membersOf(groupId), false, callback);
    }

    /** Joins a channel; answers the user's entry of it. */
    @Override
    public void joinRoom(String id, boolean flag, String key, String code, String action, String name, String groupId,
                         String deviceId, String name1, ResultCallback<String> callback) {
        ApiRequest req = request("ACCEPT_BOARD", null);
        req.addParam("id", id);
        ApiResponse resp = client.send(req, null);
        if (failed(resp, callback)) return;
        callback.onSuccess(resp.getData().getString("id"));
    }

    /** Finds the user's entry of a channel; answers its id. */
    @Override
    public void searchRoom(String memberId, boolean flag, String groupId, String binderId, String groupId2, String linkUrl,
                           String email, String type, String id, String type2, String nextId, String limit,
                           ResultCallback<String> callback) {
        BoardUtils.fetchBinder(binderId, client, new ResultCallback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                callback.onSuccess(binder.getId());
            }

            @Override
            public void onError3(int code, String message) {
                callback.onError3(code, message);
            }
        });
    }

    /** Invites by email to a channel; answers the channel id. */
    @Override
    public void inviteUser(String chatId, String addFlag, boolean lastId, String token, String groupId, String email,
                           String limit, String accessToken, String name, String description, ResultCallback<String> callback) {
        updateRoom(null, accessToken, lastId, groupId, chatId, groupId, null, email, null, callback);
    }

    @Override
    public void leaveRoom(String token, String id, String username, String accessToken, ResultCallback<Void> callback) {
        removeUser(id, callback);
    }

    @Override
    public void removeMember(String userId, String groupId, String name, ResultCallback<Void> callback) {
        ApiRequest req = request("BOARD_EXPEL_USER", null);
        req.setBinderId(groupId);
        req.addParam("user_id", userId);
        answer(client.send(req, null), callback);
    }

    /** Makes a member the owner of a channel. */
    @Override
    public void setRole(String boardId, String userId, String name, ResultCallback<Void> callback) {
        ApiRequest req = request("BOARD_SET_OWNER", null);
        req.setBinderId(boardId);
        req.addParam("user_id", userId);
        answer(client.send(req, null), callback);
    }

    /** Creates a to-do (topic) on a channel; answers its id. */
    @Override
    public void createTopic(String chatId, boolean flag, String token, String hostId, String hostName, String title,
                            String groupId, String linkUrl, String linkUrl2, ResultCallback<String> callback) {
        ApiRequest req = request("CREATE_TODO", null);
        req.setTargetId(chatId);
        req.addParam("name", title);
        ApiResponse resp = client.send(req, null);
        if (failed(resp, callback)) return;
        callback.onSuccess(resp.getData().getString("id"));
    }

    @Override
    public void contactUs(String domain, String email, String name, String message, ResultCallback<Void> callback) {
        ApiRequest req = request("CONTACT_US", null);
        req.addParam("domain", domain);
        req.addParam("email", email);
        req.addParam("name", name);
        req.addParam("message", message);
        answer(client.send(req, null), callback);
    }
}
