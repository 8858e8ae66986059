/*
 * Sends organization-member and team requests through the shared ApiClient and turns each reply's
 * list of id entries into model objects for a ResultCallback. Lookups by email, phone number,
 * keyword, team or id list all send SEARCH_ORG_MEMBER and read the "group_users" list. Rooms come
 * from RETRIEVE_SHARED_BOARDS, and QR tokens are resolved with QUERY_QR_TOKEN. listSessions opens
 * one subscription to the org's public teams: the first reply fills the team cache, later pushes
 * add, update or remove cached teams and notify the SessionListener. close, or the next
 * listSessions call, drops that subscription.
 */
package app.meet;

import android.text.TextUtils;

import app.util.StringUtils;

import com.belrazo.util.Log;

import app.core.ClientFactory;

import app.model.Team;
import app.model.BinderUpdate;
import app.model.OrderedBinder;
import app.model.UserBinder;

import app.board.BoardUtils;
import app.util.CollectionUtils;

import app.api.ApiClient;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps per-instance state shared by listSessions, the subscription callbacks and close: the team
 * cache, the listener and the current subscription id.
 */
public class OrgMemberManager implements UserService, OrgMemberInteractor {
    private static final String TAG = "b2";
    /**
     * Taken once when the object is built; listSessions refuses to run if it is null.
     */
    private ApiClient sdkClient = ClientFactory.getClient();
    private UserService.SessionListener listener;
    private Map<String, OrderedBinder> groupsById = new HashMap<String, OrderedBinder>();
    /**
     * Team cache keyed by team id: cleared at the start of each listSessions, filled by the first
     * subscription reply and then changed by pushed updates.
     */
    private Map<String, Team> teamsById = new HashMap<String, Team>();
    /**
     * Request id of the open subscription, which is also the id passed to unsubscribe; null or
     * empty means there is none.
     */
    private String pendingSubscriptionId;

    /**
     * Handles the first subscription reply: each listed id not yet cached gets a new Team tagged
     * with the current org id, and existing entries are kept. On success the callback receives the
     * map's live values view, so later pushed changes show through the same collection.
     */
    private void handleRetrieveTeamsResponse(ApiResponse teamsResp, final ResultCallback<Collection<Team>> resultCallback) {
        Log.d(TAG, "handleRetrieveTeamsResponse(), response={}", teamsResp);
        if (teamsResp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData respData = teamsResp.getData();
            if (respData != null) {
                List<ResponseData> list = respData.getList("org_public_teams");
                if (list != null) {
                    Iterator<ResponseData> iterator = list.iterator();

                    while (iterator.hasNext()) {
                        ResponseData respData2 = iterator.next();
                        String teamId = respData2.getString("id");
                        // A repeated id in the list keeps the first Team object and creates no
                        // duplicate.
                        Team oldItem = this.teamsById.get(teamId);
                        if (oldItem == null) {
                            Team userTeam = new Team();
                            userTeam.setObjectId(SessionManager.getCurrent().getOrgId());
                            userTeam.setId(teamId);
                            this.teamsById.put(teamId, userTeam);
                        }
                    }
                }
            }

            // Success with no data or no list still reports the cache, which is empty right after
            // listSessions cleared it.
            if (resultCallback != null) {
                resultCallback.onSuccess(this.teamsById.values());
            }
        } else if (resultCallback != null) {
            resultCallback.onError(teamsResp.getErrorCode(), teamsResp.getErrorMessage());
        }

    }

    /**
     * Builds one BinderUpdate per returned id under the current org id and leaves out members
     * flagged deleted, so the result can be shorter than the reply list. A success without data
     * yields an empty list, not an error.
     */
    private void handleSearchGroupMembersResponse(ApiResponse resp, final ResultCallback<List<BinderUpdate>> resultCallback) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderUpdate> users = new ArrayList<BinderUpdate>();
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> list = data.getList("group_users");
                BinderUpdate user;
                String userId;
                if (list != null) {
                    Iterator<ResponseData> iterator = list.iterator();

                    while (iterator.hasNext()) {
                        ResponseData user1 = iterator.next();
                        userId = user1.getString("id");
                        user = new BinderUpdate();
                        user.setObjectId(SessionManager.getCurrent().getOrgId());
                        user.setId(userId);

                        if (!user.isDeleted()) {
                            users.add(user);
                        }
                    }
                }
            }

            if (resultCallback != null) {
                resultCallback.onSuccess(users);
            }
        } else if (resultCallback != null) {
            resultCallback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }

    }

    /**
     * Unlike the org search, members here are tagged with the team's id, not the org id, so they
     * belong to that team. No entries are filtered out.
     */
    private void handleFetchTeamMembersResponse(Team usersTeam, ApiResponse resp, final ResultCallback<List<BinderUpdate>> resultCallback) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderUpdate> members = new ArrayList<BinderUpdate>();
            ResponseData respData = resp.getData();
            if (respData != null) {
                List<ResponseData> list = respData.getList("group_users");
                BinderUpdate gm;
                if (list != null) {
                    Iterator<ResponseData> iterator = list.iterator();

                    while (iterator.hasNext()) {
                        ResponseData respData2 = iterator.next();
                        String id = respData2.getString("id");
                        gm = new BinderUpdate();
                        gm.setObjectId(usersTeam.getTeamId());
                        gm.setId(id);
                        members.add(gm);
                    }
                }
            }

            if (resultCallback != null) {
                resultCallback.onSuccess(members);
            }
        } else if (resultCallback != null) {
            resultCallback.onError(resp.getErrorCode(), resp.getErrorMessage());
        }

    }

    /**
     * Applies one pushed change set to the cache. Each entry carries an id and an operation;
     * operations other than ADD, UPDATE and DELETE are ignored. Example: a push of [ADD t1, UPDATE
     * t9 (not cached), DELETE t2 (cached)] adds t1 to the cache, removes t2, and then calls
     * onAdded([t1]) and onRemoved([t2]) with no onChanged.
     */
    private void handleTeamsUpdate(ApiResponse updateInfo) {
        Log.d(TAG, "handleTeamsUpdate(), response={}", updateInfo);
        // Null or failed pushes are dropped silently, as there is no callback to report them to.
        if (updateInfo != null) {
            if (updateInfo.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                ResponseData respData = updateInfo.getData();
                if (respData != null) {
                    List<ResponseData> list = respData.getList("org_public_teams");
                    if (list != null) {
                        List<Team> teamsToAdd = null;
                        List<Team> teamsToUpdate = null;
                        List<Team> teamsToDelete = null;

                        Iterator<ResponseData> iterator = list.iterator();
                        while (iterator.hasNext()) {
                            ResponseData item = iterator.next();
                            String id = item.getString("id");
                            String operation = item.getString("operation");
                            Team change;
                            // ADD for an id already cached reuses that Team object and still
                            // reports it in onAdded.
                            if ("ADD".equals(operation)) {
                                change = this.teamsById.get(id);
                                if (change == null) {
                                    change = new Team(SessionManager.getCurrent().getOrgId(), id);
                                    this.teamsById.put(id, change);
                                }

                                if (teamsToAdd == null) {
                                    teamsToAdd = new ArrayList<>();
                                }

                                teamsToAdd.add(change);
                            } else if ("UPDATE".equals(operation)) {
                                change = this.teamsById.get(id);
                                if (change != null) {
                                    if (teamsToUpdate == null) {
                                        teamsToUpdate = new ArrayList<>();
                                    }

                                    teamsToUpdate.add(change);
                                }
                            } else if ("DELETE".equals(operation)) {
                                // remove returns the dropped Team, so deleting an id that was
                                // never cached gives no event.
                                change = this.teamsById.remove(id);
                                if (change != null) {
                                    if (teamsToDelete == null) {
                                        teamsToDelete = new ArrayList<>();
                                    }

                                    teamsToDelete.add(change);
                                }
                            }
                        }
                        // Listener calls go in add, change, remove order, at most once each per
                        // push and only for non-empty lists. Without a listener the cache is still
                        // updated.
                        if (this.listener != null) {
                            if (teamsToAdd != null && !teamsToAdd.isEmpty()) {
                                this.listener.onAdded(teamsToAdd);
                            }

                            if (teamsToUpdate != null && !teamsToUpdate.isEmpty()) {
                                this.listener.onChanged(teamsToUpdate);
                            }

                            if (teamsToDelete != null && !teamsToDelete.isEmpty()) {
                                this.listener.onRemoved(teamsToDelete);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Resetting the id to null makes repeated calls, for example close after close, do nothing.
     */
    private void clearSubscription() {
        if (!StringUtils.isEmpty(this.pendingSubscriptionId)) {
            this.sdkClient.unsubscribe(this.pendingSubscriptionId);
            this.pendingSubscriptionId = null;
        }
    }


    /**
     * 检查email地址是否注册；
     */
    @Override
    public void lookupUser(String email, final ResultCallback<BinderUpdate> callback) {
        // A null or empty email throws right away, before any request is sent.
        if (StringUtils.isEmpty(email)) {
            throw new IllegalArgumentException("Email should not be empty!");
        }

        // Asks for up to 200 matches by email, but only the first entry is used.
        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(SessionManager.getCurrent().getOrgId());
        req.addDataItem("start", 0);
        req.addDataItem("limit", 200);
        req.addDataItem("email", email);

        Log.i(TAG, "checkEmailRegistered(), req={}", req);
        sdkClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String inReplyTo) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    BinderUpdate orgMember = null;
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        List<ResponseData> orgMembers = respData.getList("group_users");
                        // No match still ends in onSuccess, with null, so callers must check the
                        // result for null.
                        if (orgMembers != null && orgMembers.size() > 0) {
                            ResponseData respData2 = orgMembers.get(0);
                            if (respData2 != null) {
                                String id = respData2.getString("id");

                                orgMember = new BinderUpdate();
                                orgMember.setObjectId(SessionManager.getCurrent().getOrgId());
                                orgMember.setId(id);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(orgMember);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }


    /**
     * 搜索组内的用户；
     *
     * @param binder 搜索的组
     */
    @Override
    public void searchUsers(OrderedBinder binder, String keyword, int from, int count, final ResultCallback<List<BinderUpdate>> callback) {
        // Without an org id nothing is sent, and the callback gets error 404 instead of an
        // exception.
        if (StringUtils.isEmpty(SessionManager.getCurrent().getOrgId())) {
            Log.w(TAG, "searchGroupMembers(), no org id!");
            if (callback != null) {
                callback.onError(404, "No org id");
            }
            return;
        }

        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(SessionManager.getCurrent().getOrgId());

        // With a binder the search is limited to that group by item id; without one it covers the
        // whole org recursively.
        if (binder != null) {
            req.setItemId(binder.getId());
        }
        // A null keyword is sent as an empty string.
        req.addDataItem("keyword", keyword == null ? "" : keyword);
        req.addDataItem("start", from);
        req.addDataItem("limit", count);
        // search recursively only when no group is given
        req.addDataItem("recursively", binder == null);

        Log.d(TAG, "searchGroupMembers(), req={}", req);
        sdkClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String inReplyTo) {
                handleSearchGroupMembersResponse(resp, callback);
            }

        });
    }


    /**
     * 根据电话号码 phoneNumber 返回用户信息 BinderUpdate
     */
    @Override
    public void fetchUser(String phoneNumber, final ResultCallback<BinderUpdate> callback) {
        // A null or empty phone number throws right away, before any request is sent.
        if (StringUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Phone number should not be empty!");
        }

        // Same flow as the email lookup, but the filter is phone_number; only the first of up to
        // 200 matches is returned.
        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(SessionManager.getCurrent().getOrgId());
        req.addDataItem("start", 0);
        req.addDataItem("limit", 200);
        req.addDataItem("phone_number", phoneNumber);

        Log.i(TAG, "checkPhoneNumberRegistered(), req={}", req);
        sdkClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String inReplyTo) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    BinderUpdate orgMember = null;
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        List<ResponseData> orgMembers = respData.getList("group_users");
                        // No match gives onSuccess(null), not an error.
                        if (orgMembers != null && orgMembers.size() > 0) {
                            ResponseData respData2 = orgMembers.get(0);
                            if (respData2 != null) {
                                String id = respData2.getString("id");

                                orgMember = new BinderUpdate();
                                orgMember.setObjectId(SessionManager.getCurrent().getOrgId());
                                orgMember.setId(id);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(orgMember);
                    }
                } else if (callback != null) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void listRooms(Team team, final ResultCallback<List<UserBinder>> callback) {

        // The request targets the current user and names the team in its data, so team must not be
        // null here.
        ApiRequest req = new ApiRequest("RETRIEVE_SHARED_BOARDS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdkClient.getUserId());
        req.addDataItem("team_id", team.getTeamId());

        Log.d(TAG, "fetchSharedBinders(), request={}", req);
        sdkClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "fetchSharedBinders(), response={}", response);
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    List<UserBinder> binders = new ArrayList<UserBinder>();
                    ResponseData respData = response.getData();
                    List<ResponseData> boards;
                    if (respData != null && (boards = respData.getList("boards")) != null) {
                        Iterator<ResponseData> iterator = boards.iterator();
                        while (iterator.hasNext()) {
                            ResponseData respData2 = iterator.next();
                            String id = respData2.getString("id");
                            UserBinder useBinder = new UserBinder();
                            useBinder.setId(id);
                            useBinder.setObjectId(sdkClient.getUserId());
                            // Keeps only boards that are not hidden, not system, not archived and
                            // not inactive; the rest are skipped without notice.
                            if (!BoardUtils.isHiddenBinder(useBinder) && !BoardUtils.isSystemBinder(useBinder) && !useBinder.isArchived() && !useBinder.isInactive()) {
                                binders.add(useBinder);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(binders);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * 显示组内成员信息；
     */
    @Override
    public void listMembers(Team team, final ResultCallback<List<BinderUpdate>> callback) {
        // A null team is reported as error 406 through the callback rather than thrown.
        if (team == null) {
            Log.w(TAG, "fetchTeamMembers(), userTeam is null!");
            if (callback != null) {
                callback.onError(406, "userTeam is null");
            }

            return;
        }

        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(team.getTeamId());   // 设置组id
        req.addDataItem("start", 0);
        // Integer.MAX_VALUE as the limit asks for every member in a single page.
        req.addDataItem("limit", Integer.MAX_VALUE);

        Log.d(TAG, "fetchTeamMembers(), req={}", req);
        sdkClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String inReplyTo) {
                handleFetchTeamMembersResponse(team, resp, callback);
            }
        });
    }

    @Override
    public void createUser(String appId, String token, final ResultCallback<BinderUpdate> callback) {
        // Resolves a QR token to a group id and group user id. The domain parameter is only added
        // when appId is non-empty.
        final ApiRequest req = new ApiRequest("QUERY_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());

        if (!TextUtils.isEmpty(appId)) {
            req.addParam("domain", appId);
        }

        req.addDataItem("token", token);

        Log.d(TAG, "retrieveGroupMember(), domain={}", appId);
        sdkClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String inReplyTo) {
                // Three outcomes: both ids present gives a BinderUpdate; success missing either id
                // gives onSuccess(null); success without data gives onError(-1). The callback is
                // used without a null check, so a callback is required.
                if (resp.isSuccess()) {
                    ResponseData respData = resp.getData();
                    if (respData != null) {
                        String groupId = respData.getString("group_id");
                        String groupUserId = respData.getString("group_user_id");
                        if (!TextUtils.isEmpty(groupId) && !TextUtils.isEmpty(groupUserId)) {
                            callback.onSuccess(new BinderUpdate(groupId, groupUserId));
                        } else {
                            Log.d(TAG, "retrieveGroupMember success, no group member found", resp);
                            callback.onSuccess(null);
                        }
                    } else {
                        Log.d(TAG, "retrieveGroupMember failed, no date field in response[{}]", resp);
                        callback.onError(-1, "no group member found");
                    }
                } else {
                    Log.d(TAG, "retrieveGroupMember failed, error response[{}] received", resp);
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void listSessions(final ResultCallback<Collection<Team>> resultCallback) {
        // Checked first, so a missing client fails before any state is touched.
        if (sdkClient == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // The old subscription is dropped before the cache is emptied, so pushes for it no longer
        // reach handleTeamsUpdate.
        clearSubscription();
        teamsById.clear();

        // A new id serves both as the listener key and as the request id, tying server replies to
        // this subscription.
        pendingSubscriptionId = UUID.randomUUID().toString();
        // The listener is registered before the request is sent so the first reply has a handler.
        sdkClient.registerSubscribeListener(pendingSubscriptionId, new ApiClient.SubscribeCallback() {
            @Override
            public void onSubscribed(ApiResponse resp, String subscriptionId) {
                handleRetrieveTeamsResponse(resp, resultCallback);
            }

            @Override
            public void onUpdate(ApiResponse resp, String subscriptionId) {
                handleTeamsUpdate(resp);
            }
        });

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(pendingSubscriptionId);
        // Subscribing makes the server keep pushing changes, which arrive in onUpdate after the
        // first reply.
        req.setSubscribe(true);
        req.setObjectId(SessionManager.getCurrent().getOrgId());
        String OP_PUBLIC_TEAM = "org_public_teams";
        // Names the same "org_public_teams" list that both team handlers read.
        req.addDataItem("property", OP_PUBLIC_TEAM);

        Log.v(TAG, "subscribePublicTeam(), request={}", req);
        sdkClient.sendSubscribeRequest(req);
    }

    @Override
    public void setListener(UserService.SessionListener listener) {
        // Replaces any earlier listener; null switches team events off, while the cache keeps
        // updating.
        this.listener = listener;
    }

    /**
     * 获取ids数组中在SessionManager的组织中的用户信息；
     */
    @Override
    public void fetchUsers(List<String> userIds, final ResultCallback<List<BinderUpdate>> callback) {
        // With no callback nothing is sent, since no one could receive the result.
        if (callback == null) {
            return;
        }

        // A null or empty id list succeeds at once with an empty list, without a request.
        if (CollectionUtils.isEmpty(userIds)) {
            callback.onSuccess(Collections.emptyList());
            return;
        }

        // The org id is read once at call time and used for every returned member, even if the
        // session changes before the reply.
        final String groupId = SessionManager.getCurrent().getOrgId();
        final ApiRequest req = new ApiRequest("SEARCH_ORG_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(groupId);
        req.addDataItem("user_ids", userIds);

        Log.d(TAG, "searchGroupMembers: req={}", req);
        sdkClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String inReplyTo) {
                Log.i(TAG, "searchGroupMembers: resp={}", resp);
                if (!resp.isSuccess()) {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                } else {
                    ResponseData respData = resp.getData();
                    if (respData == null) {
                        Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
                        callback.onSuccess(Collections.emptyList());
                        return;
                    }

                    final List<ResponseData> orgMembers = respData.getList("group_users");
                    if (CollectionUtils.isEmpty(orgMembers)) {
                        Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
                        callback.onSuccess(Collections.<BinderUpdate>emptyList());
                        return;
                    }

                    // One BinderUpdate per returned entry, in reply order, with no filtering of
                    // deleted members.
                    final List<BinderUpdate> sessionMembers = new ArrayList<BinderUpdate>(orgMembers.size());
                    for (ResponseData respData2 : orgMembers) {
                        final String id = respData2.getString("id");
                        final BinderUpdate orgMember = new BinderUpdate(groupId, id);
                        sessionMembers.add(orgMember);
                    }
                    callback.onSuccess(sessionMembers);
                }
            }
        });
    }

    /**
     * 更新组成员信息；
     */
    public void updateGroupMember(String userId, String name, String firstName, String lastName, final ResultCallback<Void> callback) {
        // Name and last name are only sent when non-empty, while first_name is always sent, even
        // when null or empty. The callback is used without a null check.
        final ApiRequest req = new ApiRequest("UPDATE_GROUP_MEMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(SessionManager.getCurrent().getOrgId());
        req.addDataItem("user_id", userId);

        if (!TextUtils.isEmpty(name)) {
            req.addDataItem("name", name);
        }

        // first name
        req.addDataItem("first_name", firstName);

        // last name
        if (!TextUtils.isEmpty(lastName)) {
            req.addDataItem("last_name", lastName);
        }

        Log.d(TAG, "updateGroupMember(), req={}", req);
        sdkClient.sendRequest(req, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String inReplyTo) {
                Log.d(TAG, "updateGroupMember(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // Success carries no data, so the Void result is null.
                    callback.onSuccess(null);
                } else {
                    Log.d(TAG, "updateGroupMember failed, error response[{}] received", resp);
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void close() {
        // Only the subscription is released; the team cache and listener are kept.
        clearSubscription();
    }
}
