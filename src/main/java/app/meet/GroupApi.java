/*
 * Asynchronous group, account, room, message and member operations. Every method returns void and
 * reports its outcome only through the ResultCallback passed last. That callback's type parameter
 * is the payload: Void where there is none, or String, List<String>, BinderUpdate, SsoOption or
 * ResponseData.
 */
package app.meet;

import app.protocol.ResponseData;
import app.model.SsoOption;
import app.model.BinderUpdate;

import java.util.List;

public interface GroupApi {

    /**
     * Delivers a list of id strings and takes the same system channel id, access token and
     * lastSeen as fetchAdmins.
     */
    void fetchMemberIds(String systemChannelId, String accessToken, String lastSeen,
                        ResultCallback<List<String>> callback);

    void fetchAdmins(String systemChannelId, String accessToken, String lastSeen,
                     ResultCallback<List<String>> callback);

    /**
     * fetchGroupInfo, fetchGroup and fetchInfo all deliver a BinderUpdate, looked up respectively
     * by system channel id, user id or link URL, each with an access token.
     */
    void fetchGroupInfo(String systemChannelId, String accessToken, ResultCallback<BinderUpdate> callback);

    void fetchGroup(String userId, String accessToken, ResultCallback<BinderUpdate> callback);

    void fetchInfo(String accessToken, String linkUrl, ResultCallback<BinderUpdate> callback);

    /**
     * The only call here whose payload is the raw ResponseData rather than a model type.
     */
    void fetchStatus(String firstName, ResultCallback<ResponseData> callback);

    /**
     * enableAccount and disableAccount take only a user name and report bare completion.
     */
    void enableAccount(String userName, ResultCallback<Void> callback);

    void disableAccount(String userName, ResultCallback<Void> callback);

    /**
     * Delivers an SsoOption, the same payload type as fetchProfile.
     */
    void getAllUsers(ResultCallback<SsoOption> callback);

    /**
     * createGroup and updateGroup deliver the resulting BinderUpdate, while deleteGroup only
     * reports completion.
     */
    void createGroup(String groupName, String userId, String userName,
                     String name,
                     ResultCallback<BinderUpdate> callback);

    void deleteGroup(String userId, String userName, String token,
                     ResultCallback<Void> resultCallback);

    void updateGroup(String userId,
                     String userName,
                     String groupId,
                     String linkUrl,
                     ResultCallback<BinderUpdate> callback);

    void updateGroupSettings(String groupId, String policy, boolean flag, String token,
                             String name, ResultCallback<Void> resultCallback);

    /**
     * Keyed by user id alone; completion only, with no payload.
     */
    void deleteAccount(String userId, ResultCallback<Void> resultCallback);

    /**
     * Takes the level as an int and reports completion only.
     */
    void setPermission(String groupId,
                     String userId,
                     String name,
                     String type,
                     int level,
                     ResultCallback<Void> callback);

    /**
     * Takes an appid, a token and a group id; completion only.
     */
    void sendInvite(String appid, String token, String groupId, ResultCallback<Void> callback);

    /**
     * Delivers a String result, as do updateRoom, joinRoom, searchRoom, inviteUser and
     * createTopic.
     */
    void createRoom(String userId, String token, String name, String groupId, String linkUrl,
                    String name2, String viewId, String userId2, String name3, String description,
                    ResultCallback<String> resultCallback);

    void updateRoom(String memberId, String accessToken, boolean flag, String groupId,
                    String binderId, String groupId2, String linkUrl, String email,
                    String phone, ResultCallback<String> resultCallback);

    /**
     * count is passed as an int alongside the message text txt.
     */
    void sendMessage(String activityId,
                     String token,
                     String txt,
                     String name,
                     int count,
                     ResultCallback<Void> callback);

    void updateMessage(String memberId, String accessToken, String binderId, String messageId, String groupId,
                     boolean core, String txt, String parentId, ResultCallback<Void> callback);

    /**
     * Takes only a group id and reports bare completion.
     */
    void removeUser(String groupId, ResultCallback<Void> resultCallback);

    /**
     * nextId and limit are strings here, as in searchRoom, not numbers.
     */
    void listMembers(String groupId, String token, String accessToken, String nextId, String limit,
                     ResultCallback<List<String>> callback);

    void joinRoom(String id, boolean flag, String key, String code, String action,
                  String name,
                  String groupId,
                  String deviceId,
                  String name1, ResultCallback<String> callback);

    void searchRoom(String memberId, boolean flag, String groupId, String binderId,
                    String groupId2, String linkUrl, String email,
                    String type, String id, String type2,
                    String nextId, String limit,
                    ResultCallback<String> resultCallback);

    /**
     * Takes nothing but an access token.
     */
    void fetchProfile(String accessToken,
                      ResultCallback<SsoOption> callback);

    void inviteUser(String chatId, String addFlag, boolean lastId, String token,
                    String groupId,
                    String email, String limit, String accessToken,
                    String name, String description,
                    ResultCallback<String> callback);

    void leaveRoom(String token,
                   String id,
                   String username,
                   String accessToken,
                   ResultCallback<Void> callback);

    /**
     * removeMember and setRole each take three strings and report completion only.
     */
    void removeMember(String startId, String groupId, String name,
                      ResultCallback<Void> callback);

    void setRole(String hostId, String userId, String name,
                 ResultCallback<Void> callback);

    void createTopic(String chatId,
                     boolean flag,
                     String token,
                     String hostId,
                     String hostName,
                     String chaId,
                     String groupId,
                     String linkUrl,
                     String linkUrl2,
                     ResultCallback<String> callback);

    /** Sends a message to the org's support: the portal's domain, the sender and the text. */
    void contactUs(String domain, String email, String name, String message, ResultCallback<Void> callback);
}
