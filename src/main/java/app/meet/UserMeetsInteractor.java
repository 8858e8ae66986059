/*
 * Wraps an ApiClient to manage a user's meetings. Most methods (schedule, update, invite, RSVP,
 * reminder, dismiss, delete userboard, list and search) build an ApiRequest with a random UUID
 * request id, send it, and turn the response into onSuccess or onError3 on a ResultCallback.
 * subscribeMeets2 instead opens one server subscription: its snapshot fills the meets cache, and
 * its later updates are sorted into added, updated and removed lists for the single
 * BinderListener. The meets map is shared by the listing, search, snapshot and update handlers,
 * subscriptionIds lets reset() cancel the open subscription, and release() also empties the cache.
 */
package app.meet;

import android.text.TextUtils;

import app.flow2.ChatSearchRequest;
import app.model.UserBinder;

import app.util.StringUtils;

import com.belrazo.util.Log;

import app.core.ClientFactory;

import app.core.AppContext;

import app.api.ApiClient;

import app.protocol.ApiRequest;
import app.protocol.ApiResponse;
import app.protocol.ResponseData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UserMeetsInteractor provides methods to subscribe/unsubscribe user meets.
 */
public class UserMeetsInteractor implements BinderService {
    private static final String TAG = "UserMeetsInteractor";

    /**
     * Cache of binders keyed by meet id, filled by searchBinders, onRetrieveMeetList,
     * handleMeetsSnapshot and ADD updates, and shrunk by DELETE updates. An UPDATE for an unknown
     * id never adds an entry. release() empties it and reset() leaves it intact.
     */
    private final Map<String, UserBinder> meets = new HashMap<>();
    /**
     * Ids of open subscriptions. subscribeMeets2 calls reset() before adding, so at most one id is
     * held after it returns.
     */
    private final List<String> subscriptionIds = new ArrayList<>();
    private ApiClient apiClient;
    /**
     * Single listener slot; addListener replaces any earlier value, and handleMeetsUpdate skips
     * notification while it is null.
     */
    private BinderListener listener;
    /**
     * Starts true and changes only when a successful USER_LOAD_DURATION_MEETINGS response carries
     * MEET_STATE_UPTODATE; isReady() returns it.
     */
    private boolean meetStateUpToDate = true;

    /**
     * The client is fetched once here and reused for every request, subscription and user-id
     * lookup in this instance.
     */
    public UserMeetsInteractor() {
        this.apiClient = ClientFactory.getApiClient();
    }

    /**
     * Release resources that are held.
     */
    @Override
    public void release() {
        // Unsubscribes first, so no snapshot or update arrives to repopulate the map after it is
        // cleared below.
        reset();

        meets.clear();
    }

    /**
     * Reset the states so that it can be reused
     */
    @Override
    public void reset() {
        Log.d(TAG, "unsubscribe: ");
        if (subscriptionIds != null) {
            // Each stored id is both the subscription key and the request id of its RETRIEVE_LIST
            // request, so one unsubscribe call per id closes it.
            for (String subscriptionId : subscriptionIds) {
                apiClient.unsubscribe(subscriptionId);
            }
            subscriptionIds.clear();
        }
    }

    /**
     * Check if the meet state is up to date
     * @return true if up to date, false otherwise.
     */
    @Override
    public boolean isReady() {
        // Reflects only the last successful time-range listing; subscription snapshots and updates
        // do not change it.
        return meetStateUpToDate;
    }

    /**
     * Add BinderListener to listen the binder update
     * @param listener the binder listener
     */
    @Override
    public void addListener(BinderListener listener) {
        // The last listener passed in wins; passing null silences update notifications.
        this.listener = listener;
    }

    /**
     * Fetch all Binders of a user
     *
     * @param callback The result callback
     */
    @Override
    public void fetchAllBinders(ResultCallback<Collection<UserBinder>> callback) {
        // Passing 0 for both bounds passes the startTime > endTime check and leaves out the
        // timestamp range, so the subscription covers all meets.
        this.subscribeMeets2(0, 0, callback);
    }

    /**
     * Fetch all binders of the user with specified duration
     *
     * @param fromTimeStamp The start timestamp
     * @param endTimeStamp The end timestamp
     * @param callback The result callback
     */
    @Override
    public void fetchBindersByTime(long fromTimeStamp, long endTimeStamp, ResultCallback<Collection<UserBinder>> callback) {
        // Delegates with a null original board id, so the listing request carries no
        // original_board_id key.
        this.fetchBindersUpdatedSince(fromTimeStamp, endTimeStamp, null, callback);
    }

    /**
     * Delete the user board of a meet
     *
     * @param binder      UserBinder to be deleted
     * @param callback The result callback
     */
    @Override
    public void fetchBinder(UserBinder binder, ResultCallback<UserBinder> callback) {
        // Despite the method name, this sends a DELETE_USERBOARD request; the board id is the
        // binder's owner id and the userboard to delete is the binder's own id.
        ApiRequest request = new ApiRequest("DELETE_USERBOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(binder.getOwnerId());
        request.put("userboard_id", binder.getId());
        Log.d(TAG, "deleteMeet(), request={}", request);
        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                // On success the same binder object passed in is returned; nothing is read from
                // the response and the meets cache is left as is.
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });

    }

    /**
     * Update a specific binder without resetting member status and without a silent update.
     *
     * @param binder    UserBinder to be updated
     * @param topic         The new topic to be modified
     * @param scheduledStartTime  The new start time of meeting to be updated
     * @param scheduledEndTime    The new end time of meeting to be updated
     * @param timezone           The new timezone to be updated
     * @param agenda        The new agenda to be updated
     * @param autoRecording The new auto recording property to be updated.
     * @param rrule         The new recurrence rule
     * @param exdate        The EXDATE list
     * @param reminderTime  The reminder interval
     * @param isPrivate Whether the meeting is private
     * @param isPasswordProtected Whether the meeting is password-protected
     * @param enableWaitingRoom Whether the waiting room is enabled
     * @param callback The result callback
     */
    @Override
    public void createBinder(UserBinder binder, String topic, long scheduledStartTime, long scheduledEndTime, String timezone,
                             String agenda, Boolean autoRecording, String rrule, String exdate,
                             Long reminderTime, Boolean isPrivate, Boolean isPasswordProtected, Boolean enableWaitingRoom,
                             ResultCallback<UserBinder> callback) {
        // Passes a null original board id, which is sent as an empty string, and false for reset,
        // silent, host video, participant video and mute. Because those Boolean flags are
        // non-null, host_video_on, participant_video_on and mute_participants_upon_entry are
        // always sent as false.
        updateBinder(binder, null, topic, scheduledStartTime, scheduledEndTime, timezone,
                agenda, autoRecording, rrule, exdate, false,
                false, false, false, reminderTime, false, isPrivate, isPasswordProtected, enableWaitingRoom, callback);
    }

    /**
     * Update a specific binder from client side.
     *
     * @param binder    UserBinder to be updated
     * @param topic         The new topic to be modified
     * @param scheduledStartTime  The new start time of meeting to be updated
     * @param scheduledEndTime    The new end time of meeting to be updated
     * @param timezone           The new timezone to be updated
     * @param agenda        The new agenda to be updated
     * @param autoRecording The new auto recording property to be updated.
     * @param rrule         The new recurrence rule
     * @param exdate        The EXDATE list
     * @param resetMemberStatus Whether to reset the member status
     * @param silentUpdate Whether the update is sent silently (no email/SMS)
     * @param hostVideoBeforeJoin Whether the host video is on
     * @param participantVideoBeforeJoin Whether the participant video is on
     * @param reminderTime The reminder interval
     * @param muteParticipantsUponEntry Whether participants are muted upon entry
     * @param isPrivate Whether the meeting is private
     * @param isPasswordProtected Whether the meeting is password-protected
     * @param enableWaitingRoom Whether the waiting room is enabled
     * @param callback The result callback
     */
    @Override
    public void updateBinder(UserBinder binder, String originalBoardId,
                             String topic, long scheduledStartTime, long scheduledEndTime, String timezone,
                             String agenda, Boolean autoRecording, String rrule, String exdate, boolean resetMemberStatus,
                             boolean silentUpdate, Boolean hostVideoBeforeJoin, Boolean participantVideoBeforeJoin, Long reminderTime, Boolean muteParticipantsUponEntry,
                             Boolean isPrivate, Boolean isPasswordProtected, Boolean enableWaitingRoom, ResultCallback<UserBinder> callback) {
        // Request building happens in sendUpdateMeetRequest2; this anonymous callback only maps
        // the response status onto the caller's callback.
        sendUpdateMeetRequest2(binder, originalBoardId, topic, scheduledStartTime, scheduledEndTime, timezone,
                agenda, autoRecording, rrule, exdate, resetMemberStatus,
                silentUpdate, hostVideoBeforeJoin, participantVideoBeforeJoin, reminderTime, muteParticipantsUponEntry, isPrivate,
                isPasswordProtected, enableWaitingRoom, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response, String requestId) {
                        Log.d(TAG, "updateMeet(), response={}", response);
                        if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                            if (callback != null) {
                                // Hands back the caller's own binder unchanged; the fields just
                                // sent are not copied onto it.
                                callback.onSuccess(binder);
                            }
                        } else {
                            if (callback != null) {
                                callback.onError3(response.getErrorCode(), response.getErrorMessage());
                            }
                        }
                    }
                });
    }

    /**
     * Create a reminder for a meet.
     *
     * @param binder    UserBinder of the meet
     * @param reminderTime  The reminder interval
     * @param callback The result callback
     */
    @Override
    public void updateBinderTime(UserBinder binder, long reminderTime, ResultCallback<Void> callback) {
        // The request is addressed to the current user's id, and the meet's board id travels in
        // the board_id field.
        ApiRequest request = new ApiRequest("CREATE_MEET_REMINDER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(apiClient.getUserId());
        request.put("board_id", binder.getBoardId());
        request.put("reminder_interval", reminderTime);
        Log.d(TAG, "createMeetReminder(), request={}", request);
        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "createMeetReminder(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Update the RSVP status of a meet to 10, including its recurrence rule.
     *
     * @param binder    UserBinder of the meet
     * @param callback  The result callback
     */
    @Override
    public void deleteBinder(UserBinder binder, ResultCallback<Void> callback) {
        // Status 10 is sent together with the binder's start time, end time and recurrence rule;
        // unarchiveBinder sends the same status but never sends the rule.
        updateRsvpStatus(binder.getBoardId(), 10, binder.getScheduledStartTime(),
                binder.getScheduledEndTime(), binder.getRrule(), callback);
    }

    /**
     * Search all meets of a user which have the same original session key
     *
     * @param query       the original session key
     * @param callback    The result callback
     */
    @Override
    public void searchBinders(String query, ResultCallback<Collection<UserBinder>> callback) {
        // Results are keyed by the original_session_key field, and entries are read from the
        // response's meets list.
        ApiRequest request = new ApiRequest("QUERY_MEET_BY_ORIGINAL_SESSION_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(apiClient.getUserId());
        request.put("original_session_key", query);
        Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), request={}", request);
        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    List<UserBinder> result = new ArrayList<>();
                    ResponseData data = response.getData();
                    List<ResponseData> meetList = data.getDataList("meets");
                    if (meetList != null) {
                        for (ResponseData meet : meetList) {
                            // Unlike the listing and subscription handlers, which read id, this
                            // response names each meet by userboard_id.
                            String meetId = meet.getString("userboard_id");
                            UserBinder binder = new UserBinder();
                            binder.setId(meetId);
                            binder.setOwnerId(apiClient.getUserId());
                            result.add(binder);
                            // Search results are also cached, so a later subscription snapshot
                            // that returns meets.values() includes them.
                            meets.put(meetId, binder);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Subscribe all binders from server side.
     *
     * @param startTime  The start datetime
     * @param endTime    The end datetime
     * @param callback          The result callback
     */
    public void subscribeMeets2(long startTime, long endTime, ResultCallback<Collection<UserBinder>> callback) {
        // Example: (100, 0) throws; (0, 500) passes but sends no range, because the range below
        // needs both bounds to be above zero.
        if (startTime > endTime) {
            throw new IllegalArgumentException("subscribeMeets(), <startTime> is greater than <endTime>");
        }

        // Cancels any subscription opened by an earlier call, so only one stays open.
        reset();
        String id = UUID.randomUUID().toString();
        // Stored before subscribing so that reset() can cancel this subscription.
        subscriptionIds.add(id);
        // Callbacks are registered under the id before the request carrying that same id is sent;
        // the snapshot goes to the caller's callback and later updates go to the listener.
        apiClient.subscribe(id, new ApiClient.SubscribeCallback() {
            @Override
            public void onSnapshot(ApiResponse response, String requestId) {
                handleMeetsSnapshot(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String requestId) {
                handleMeetsUpdate(response);
            }
        });

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        // The request id equals the subscription id, which is how the subscribe callback is paired
        // with this request.
        request.setRequestId(id);
        request.setSubscribe(true);
        request.setBoardId(apiClient.getUserId());
        request.put("property", "meets");
        // Both bounds must be positive; if either is zero or negative, the whole range is left out
        // and the server returns every meet.
        if (startTime > 0 && endTime > 0) {
            request.putLong("from_timestamp", startTime);
            request.putLong("to_timestamp", endTime);
        }
        Log.d(TAG, "subscribeMeets(), request={}", request);
        apiClient.sendSubscribeRequest(request);
    }

    /**
     * Shared by deleteBinder, restoreBinder, archiveBinder and unarchiveBinder, which differ only
     * in the status value and whether the rrule is passed.
     */
    public void updateRsvpStatus(String boardId, int rsvpStatus, long startTime, long endTime, String rrule,
                                 ResultCallback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(boardId);
        // is_aosm is false here, and the times travel with it; updateBinderStatus sends the same
        // request type with is_aosm true and no times.
        request.put("is_aosm", Boolean.FALSE);
        request.put("rsvp_status", rsvpStatus);
        request.put("dtstart", startTime);
        request.put("dtend", endTime);
        // A null or empty rule is left out entirely, which is what archiveBinder and
        // unarchiveBinder rely on by passing null.
        if (!TextUtils.isEmpty(rrule)) {
            request.put("rrule", rrule);
        }
        Log.d(TAG, "updateRSVPStatus(), request={}", request);
        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "updateRSVPStatus(), response={}", response);
                // With no callback the response is only logged.
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onSuccess(null);
                } else {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Invite members to a meet, not directly and not silently.
     *
     * @param binder    UserBinder of the meet
     * @param topic         The topic (not sent)
     * @param chatSearchRequest The invitees
     * @param callback The result callback
     */
    @Override
    public void updateBinderRole(UserBinder binder, String topic, ChatSearchRequest chatSearchRequest,
                                 ResultCallback<Void> callback) {
        // Fixed to a non-direct, non-silent invite with a null original board id, which
        // updateBinderInfo sends as an empty string.
        updateBinderInfo(binder, topic, chatSearchRequest, false, false, null, callback);
    }

    @Override
    public void createMeetBinder(String topic, long startTime, long endTime, String timezone, String originalBoardId,
                                 String agenda, boolean autoRecording, String rrule, long reminderInterval,
                                 boolean isPrivate, boolean isPasswordProtected, boolean enableWaitingRoom,
                                 Map<String, String> tags, VendorMeetServiceData vendorMeetServiceData, ResultCallback<UserBinder> callback) {
        // Passes a null original meet id and password, and silent mode false, so the schedule
        // request sends an empty original_meet_id and no password field.
        updateMeetBinder(topic, startTime, endTime, timezone, originalBoardId, agenda, autoRecording,
                rrule, reminderInterval, isPrivate, isPasswordProtected, enableWaitingRoom, tags, null, false, null, vendorMeetServiceData, callback);
    }

    @Override
    public void updateMeetBinder(String topic, long startTime, long endTime, String timezone, String originalBoardId,
                                 String agenda, boolean autoRecording, String rrule, long reminderInterval,
                                 boolean isPrivate, boolean isPasswordProtected, boolean enableWaitingRoom,
                                 Map<String, String> tags, String originalMeetId, boolean silentMode, String meetPassword,
                                 VendorMeetServiceData vendorMeetServiceData, ResultCallback<UserBinder> callback) {
        // Validation and request building happen in sendScheduleMeetRequest2, which throws before
        // sending if topic, start or end is missing; the response is turned into a new binder by
        // onScheduleMeetResponse.
        sendScheduleMeetRequest2(topic, startTime, endTime, timezone, originalBoardId, agenda,
                autoRecording, rrule, reminderInterval, isPrivate, isPasswordProtected, enableWaitingRoom, tags,
                originalMeetId, silentMode, meetPassword, vendorMeetServiceData, new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(ApiResponse response, String requestId) {
                        onScheduleMeetResponse(response, callback);
                    }
                });
    }

    /**
     * Invite members to a meet.
     *
     * @param userBinder           The meet to invite to
     * @param topic                The topic (not sent)
     * @param chatSearchRequest    The invitees (emails, user ids, team ids, phone numbers, unique ids)
     * @param inviteDirectly       Whether to invite directly
     * @param silentMode           Whether to invite silently (no email/SMS)
     * @param originalBoardId      The original board id
     * @param callback             The result callback
     */
    @Override
    public void updateBinderInfo(UserBinder userBinder, String topic, ChatSearchRequest chatSearchRequest,
                                 boolean inviteDirectly, boolean silentMode, String originalBoardId, ResultCallback<Void> callback) {
        // The topic parameter is not put into this request; only the invitee lists and flags are
        // sent.
        ApiRequest request = new ApiRequest("MEET_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(userBinder.getBoardId());
        // Force update is set only when the client reports the current user as host of this board.
        if (apiClient.isMeetHost(userBinder.getBoardId())) {
            request.setForceUpdate(true);
        }
        List<String> emails = chatSearchRequest.getEmails();
        List<String> userIds = chatSearchRequest.getUserIds();
        List<String> teamIds = chatSearchRequest.getTeamIds();
        List<String> phoneNums = chatSearchRequest.getPhoneNumbers();
        List<String> external_ids = chatSearchRequest.getUniqueIds();
        // A null or empty original board id becomes an empty string, so the key is always present.
        request.put("original_board_id", TextUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        request.put("emails", emails);
        request.put("user_ids", userIds);
        request.put("team_ids", teamIds);
        request.put("phone_nums", phoneNums);
        request.put("unique_ids", external_ids);
        request.putBoolean("invite_directly", inviteDirectly);
        // One silentMode flag drives three keys at once, so email and SMS are both suppressed or
        // both allowed.
        request.putBoolean("silent", silentMode);
        request.putBoolean("email_off", silentMode);
        request.putBoolean("sms_off", silentMode);

        Log.d(TAG, "inviteToMeet(), request={}", request);
        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Update the AOSM RSVP status of a meet.
     *
     * @param meetEventId meet board id
     * @param ackStatus   rsvp status
     * @param callback    The result callback
     */
    @Override
    public void updateBinderStatus(String meetEventId, int ackStatus, ResultCallback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(meetEventId);
        // Marks this RSVP update as the AOSM variant; no start, end or recurrence is sent, unlike
        // updateRsvpStatus.
        request.put("is_aosm", Boolean.TRUE);
        request.put("rsvp_status", ackStatus);
        Log.d(TAG, "updateAOSMStatus(), request={}", request);
        apiClient.sendRequest(request, (response, requestId) -> onUpdateAosmStatus(callback, response, requestId));

    }

    @Override
    public void restoreBinder(UserBinder userBinder, ResultCallback<Void> callback) {
        // Same status value as archiveBinder, but this one also forwards the recurrence rule, so
        // the update can cover the whole series.
        updateRsvpStatus(userBinder.getBoardId(), 20,
                userBinder.getScheduledStartTime(), userBinder.getScheduledEndTime(),
                userBinder.getRrule(), callback);
    }

    @Override
    public void archiveBinder(UserBinder userBinder, ResultCallback<Void> callback) {
        // A null rrule makes updateRsvpStatus omit the rule.
        updateRsvpStatus(userBinder.getBoardId(), 20, userBinder.getScheduledStartTime(),
                userBinder.getScheduledEndTime(), null, callback);
    }

    @Override
    public void unarchiveBinder(UserBinder userBinder, ResultCallback<Void> callback) {
        // Status 10 as in deleteBinder, but with a null rrule, so no recurrence is sent.
        updateRsvpStatus(userBinder.getBoardId(), 10, userBinder.getScheduledStartTime(),
                userBinder.getScheduledEndTime(), null, callback);
    }

    /**
     * Dismiss a meet
     *
     * @param userBinder The meet to dismiss
     * @param callback   The result callback
     */
    @Override
    public void leaveBinder(UserBinder userBinder, ResultCallback<Void> callback) {
        // The dismiss request is addressed to the user's own board, naming the meet in board_id
        // and sending a dismissed_time of 0.
        ApiRequest request = new ApiRequest("DISMISS_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(apiClient.getUserId());
        request.put("board_id", userBinder.getBoardId());
        request.put("dismissed_time", 0L);

        Log.d(TAG, "updateDismissedTime(), request={}", request);
        apiClient.sendRequest(request, new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "updateDismissedTime(), response={}", response);

                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Fetch all user meets in the specified duration based on timestamp.
     */
    @Override
    public void fetchBindersUpdatedSince(long fromTimeStamp, long endTimeStamp, String originalBoardId, ResultCallback<Collection<UserBinder>> callback) {
        // A one-shot listing, not a subscription; results go to the callback and into the meets
        // cache, and MEET_STATE_UPTODATE updates isReady().
        ApiRequest request = new ApiRequest("USER_LOAD_DURATION_MEETINGS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(apiClient.getUserId());
        // Both bounds must be positive to send a range; for example (0, 500) sends neither
        // timestamp.
        if (fromTimeStamp > 0 && endTimeStamp > 0) {
            request.put("from_timestamp", fromTimeStamp);
            request.put("to_timestamp", endTimeStamp);
        }
        // The original board id is added only when non-empty.
        if (!TextUtils.isEmpty(originalBoardId)) {
            request.put("original_board_id", originalBoardId);
        }

        Log.d(TAG, "retrieveMeetList(), request={}", request);
        apiClient.sendRequest(request, (response, requestId) -> onRetrieveMeetList(callback, response, requestId));
    }

    /*-***********************************************************/
    /*                  private helper methods                  **/
    /*-***********************************************************/

    /*-******************List get**************************/
    private void onRetrieveMeetList(ResultCallback callback, ApiResponse response, String requestId) {
        // The callback is raw, so the list of new binders is passed without type checking.
        if (response.getStatus() == ApiResponse.Status.SUCCESS) {
            List meetList = new ArrayList<>();
            ResponseData data = response.getData();
            // This is the only write to meetStateUpToDate after construction.
            meetStateUpToDate = data.getBoolean("MEET_STATE_UPTODATE");
            Log.d(TAG, "retrieveMeetList(), mMeetStateUpToDate={}", meetStateUpToDate);
            // This local variable shadows the field, which is why the cache write below uses
            // this.meets.
            List<ResponseData> meets = data.getDataList("meets");
            if (meets != null) {
                for (ResponseData meet : meets) {
                    String meetId = meet.getString("id");
                    UserBinder binder = new UserBinder();
                    binder.setId(meetId);
                    binder.setOwnerId(apiClient.getUserId());
                    meetList.add(binder);
                    this.meets.put(meetId, binder);
                }
            }

            if (callback != null) {
                callback.onSuccess(meetList);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
    /*-*************************************************************************/
    /*                  private helper methods for meets subscription         **/
    /*-*************************************************************************/
    private void handleMeetsSnapshot(ApiResponse response, ResultCallback<Collection<UserBinder>> callback) {
        // Each snapshot entry either creates a new binder or replaces the cached one with the same
        // id; entries already in the map are not removed.
        if (response.getStatus() == ApiResponse.Status.SUCCESS) {
            List<ResponseData> meetList = response.getData().getDataList("meets");
            if (meetList != null) {
                for (ResponseData meet : meetList) {
                    String meetId = meet.getString("id");
                    UserBinder binder = new UserBinder();
                    binder.setId(meetId);
                    binder.setOwnerId(apiClient.getUserId());
                    this.meets.put(meetId, binder);
                }
            }

            if (callback != null) {
                // Passes the map's live values view, not a copy, so it also holds binders cached
                // by earlier searches or listings and reflects later changes to the map.
                callback.onSuccess(meets.values());
            }
        } else {
            if (callback != null) {
                // Unlike the other handlers, the error code is fixed at 0 and the message is the
                // whole response's toString().
                callback.onError3(0, response.toString());
            }
        }
    }


    /**
     * Error responses and responses without a meets list are dropped without notifying anyone.
     * Entries whose operation is not ADD, UPDATE or DELETE are ignored.
     */
    private void handleMeetsUpdate(ApiResponse response) {
        Log.d(TAG, "handleMeetsUpdate response = {}", response);
        if (response.getStatus() == ApiResponse.Status.SUCCESS) {
            List<ResponseData> meetList = response.getData().getDataList("meets");
            if (meetList != null) {
                // The lists are created only when first needed, so empty categories stay null and
                // are skipped below.
                List<UserBinder> added = null;
                List<UserBinder> updated = null;
                List<UserBinder> deleted = null;
                for (ResponseData meet : meetList) {
                    String meetId = meet.getString("id");
                    String operation = meet.getString("operation");

                    // Example: entries [a ADD, b DELETE] with b not cached store and report a as
                    // added, and report a fresh binder for b as removed.
                    if ("ADD".equals(operation)) {
                        UserBinder userBinder = meets.get(meetId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setOwnerId(apiClient.getUserId());

                            meets.put(meetId, userBinder);
                        }
                        if (added == null) {
                            added = new ArrayList<>();
                        }
                        added.add(userBinder);
                    } else if ("UPDATE".equals(operation)) {
                        // An update for an uncached id builds a binder to report but does not
                        // store it in the map.
                        UserBinder userBinder = meets.get(meetId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setOwnerId(apiClient.getUserId());
                        }
                        if (updated == null) {
                            updated = new ArrayList<>();
                        }

                        // Clears the binder's cached data so later reads of it are not served from
                        // stale values.
                        userBinder.clearCache();
                        updated.add(userBinder);
                    } else if ("DELETE".equals(operation)) {
                        // remove() both drops the entry and returns the cached binder; if none was
                        // cached, a stand-alone binder with the id is reported instead.
                        UserBinder userBinder = meets.remove(meetId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setOwnerId(apiClient.getUserId());
                        }
                        if (deleted == null) {
                            deleted = new ArrayList<>();
                        }
                        deleted.add(userBinder);
                    }
                }

                // Listener calls run in a fixed order, added then updated then removed, and only
                // for categories with at least one binder.
                if (listener != null) {
                    if (added != null && !added.isEmpty()) {
                        listener.onBindersAdded(added);
                    }
                    if (updated != null && !updated.isEmpty()) {
                        listener.onBindersUpdated(updated);
                    }
                    if (deleted != null && !deleted.isEmpty()) {
                        listener.onBindersRemoved(deleted);
                    }
                }
            }
        }
    }

    /**
     * Static because it uses only its arguments and TAG; the status check uses isSuccess() as
     * updateRsvpStatus does.
     */
    private static void onUpdateAosmStatus(ResultCallback callback, ApiResponse response, String requestId) {
        Log.d(TAG, "updateAOSMStatus(), response={}", response);
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError3(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /* ************************************************/
    /*                   COMPLEX OPERATIONS                 */
    /* ************************************************/

    private void sendUpdateMeetRequest2(UserBinder binder, String originalBoardId,
                                        String topic, long scheduledStartTime, long scheduledEndTime, String timezone,
                                        String agenda, Boolean autoRecording, String rrule, String exdate, boolean resetMemberStatus,
                                        boolean silentUpdate, Boolean hostVideoBeforeJoin, Boolean participantVideoBeforeJoin, Long reminderTime, Boolean muteParticipantsUponEntry,
                                        Boolean isPrivate, Boolean isPasswordProtected, Boolean enableWaitingRoom, ApiClient.ResponseCallback callback) {
        // Addressed to the meet's own board; the optional fields below are added only when given,
        // so each omitted field is not sent.
        ApiRequest request = new ApiRequest("UPDATE_MEET");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(binder.getBoardId());
        // Same host check as the invite path: only a host sets force update.
        if (apiClient.isMeetHost(binder.getBoardId())) {
            request.setForceUpdate(true);
        }
        //Basic input parameters
        request.put("original_board_id", StringUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        if (!StringUtils.isEmpty(topic)) {
            request.put("topic", topic);
        }
        if (!StringUtils.isEmpty(timezone)) {
            request.put("timezone", timezone);
        }
        // Agenda, rrule and exdate are checked only for null, so an empty string is still sent,
        // while topic and timezone are left out when empty.
        if (agenda != null) {
            request.put("agenda", agenda);
        }
        // Times at or below zero are left out, which is how createBinder callers can leave a time
        // unchanged by passing 0.
        if (scheduledStartTime > 0) {
            request.put("scheduled_start_time", scheduledStartTime);
        }
        if (rrule != null) {
            request.put("rrule", rrule);
        }
        if (exdate != null) {
            request.put("exdate", exdate);
        }
        if (scheduledEndTime > 0) {
            request.put("scheduled_end_time", scheduledEndTime);
        }
        // Examples: locked and true sends "1"; locked and false sends nothing; unlocked and false
        // sends "0".
        if (autoRecording != null) {
            // when auto recording is locked, it can only be turned on
            boolean locked = AppContext.getInstance().getSettings().isAutoRecordingLocked();
            if (!locked || autoRecording) {
                request.put("auto_recording", autoRecording ? "1" : "0");
            }
        }
        if (reminderTime != null) {
            request.put("reminder_interval", reminderTime);
        }

        // These four flags are always sent, unlike the optional fields above; silentUpdate drives
        // silent, email_off and sms_off together.
        request.putBoolean("reset_member_status", resetMemberStatus);
        request.putBoolean("silent", silentUpdate);
        request.putBoolean("email_off", silentUpdate);
        request.putBoolean("sms_off", silentUpdate);

        if (hostVideoBeforeJoin != null) {
            request.put("host_video_on", hostVideoBeforeJoin);
        }
        if (participantVideoBeforeJoin != null) {
            request.put("participant_video_on", participantVideoBeforeJoin);
        }
        if (muteParticipantsUponEntry != null) {
            request.put("mute_participants_upon_entry", muteParticipantsUponEntry);
        }
        if (isPrivate != null) {
            request.put("is_private", isPrivate);
        }
        if (isPasswordProtected != null) {
            request.put("is_password_protected", isPasswordProtected);
        }
        if (enableWaitingRoom != null) {
            request.put("enable_waiting_room", enableWaitingRoom);
        }

        Log.d(TAG, "sendUpdateMeetRequest(), request={}", request);
        apiClient.sendRequest(request, callback);
    }

    private void sendScheduleMeetRequest2(String topic, long startTime, long endTime, String timezone,
                                          String originalBoardId, String agenda, boolean autoRecording,
                                          String rrule, long reminderInterval, boolean isPrivate, boolean isPasswordProtected, boolean enableWaitingRoom,
                                          Map<String, String> tags, String originalMeetId, boolean silentMode, String meetPassword,
                                          VendorMeetServiceData vendorMeetServiceData, ApiClient.ResponseCallback callback) {
        // Only zero is rejected; negative times pass this check but are then left out by the > 0
        // checks below.
        if (TextUtils.isEmpty(topic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }
        ApiRequest request = new ApiRequest("SCHEDULE_MEET");
        request.setRequestId(UUID.randomUUID().toString());

        // One silentMode value fills silent, email_off and sms_off.
        request.putBoolean("silent", silentMode);
        request.putBoolean("email_off", silentMode);
        request.putBoolean("sms_off", silentMode);
        request.put("topic", topic);
        request.put("timezone", timezone);
        request.put("original_meet_id", TextUtils.isEmpty(originalMeetId) ? "" : originalMeetId);
        request.put("original_board_id", TextUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        // A missing agenda is sent as an empty string, unlike the update path, which leaves out a
        // null agenda.
        String agendaNew = !TextUtils.isEmpty(agenda) ? agenda : "";
        request.put("agenda", agendaNew);
        // is_flexible is always true, and reminder_interval and auto_recording below are always
        // sent; auto recording here skips the lock check used by the update path.
        request.put("is_flexible", Boolean.TRUE);
        request.put("is_private", isPrivate);
        request.put("is_password_protected", isPasswordProtected);
        request.put("enable_waiting_room", enableWaitingRoom);
        if (startTime > 0) {
            request.put("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            request.put("scheduled_end_time", endTime);
        }
        request.put("reminder_interval", reminderInterval);
        request.put("auto_recording", autoRecording ? "1" : "0");
        if (!TextUtils.isEmpty(rrule)) {
            request.put("rrule", rrule);
        }
        if (!TextUtils.isEmpty(meetPassword)) {
            request.put("password", meetPassword);
        }
        if (vendorMeetServiceData != null) {
            // Vendor fields are sent only when data is present and its type is not
            // SERVICE_DEFAULT; Objects.equals lets a null type pass into this branch.
            if (!Objects.equals(vendorMeetServiceData.getServiceType(), "SERVICE_DEFAULT")) {
                if ("SERVICE_ZOOM".equals(vendorMeetServiceData.getServiceType())) {
                    request.put("vendor_service_type", 1);
                } else {
                    // Any other non-default type, including null, sends 20; only the one named
                    // type checked above sends 1.
                    request.put("vendor_service_type", 20);
                }
                request.put("vendor_start_meet_url", vendorMeetServiceData.getStartMeetUrl());
                request.put("vendor_join_meet_url", vendorMeetServiceData.getJoinMeetUrl());
                request.put("vendor_meet_id", vendorMeetServiceData.getMeetId());

                if (!TextUtils.isEmpty(vendorMeetServiceData.getServiceOwner())) {
                    request.put("vendor_service_owner", vendorMeetServiceData.getServiceOwner());
                }
            }
        }
        // An empty or null map sends no tags key, but a non-empty map whose entries are all
        // filtered out still sends an empty list.
        if (tags != null && !tags.isEmpty()) {
            List tagList = new ArrayList<>();
            try {
                for (Map.Entry<String, String> entry : tags.entrySet()) {
                    // Example: {a=1, b=""} yields [{key:a, value:1}]; entries with an empty key or
                    // value are skipped.
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        JSONObject tagObj = new JSONObject();
                        tagObj.put("key", entry.getKey());
                        tagObj.put("value", entry.getValue());
                        tagList.add(tagObj);
                    }
                }
            } catch (JSONException e) {
                // On a JSON error the loop stops, and the tags built so far are still sent below.
                e.printStackTrace();
            }
            request.put("tags", tagList);
        }
        Log.d(TAG, "sendScheduleMeetRequest(), request={}", request);
        apiClient.sendRequest(request, callback);
    }

    /**
     * Builds a new binder from the response id and the current user as owner; unlike the listing
     * handlers, it does not add the binder to the meets cache.
     */
    private void onScheduleMeetResponse(ApiResponse response, ResultCallback<UserBinder> callback) {
        Log.d(TAG, "scheduleMeet(), response={}", response);
        if (response.getStatus() == ApiResponse.Status.SUCCESS) {
            String binderId = response.getData().getString("id");
            UserBinder binder = new UserBinder();
            binder.setId(binderId);
            binder.setOwnerId(apiClient.getUserId());
            if (callback != null) {
                callback.onSuccess(binder);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}
