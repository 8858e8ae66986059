/*
 * Presents a meeting's participant list and carries out the participant actions chosen on screen.
 * Participants come from LiveMeetManager. inviteMembers tags each one with a status number from
 * BinderInteractor, and the result goes to the attached ParticipantView. Mute and unmute requests
 * go to the VoIP provider when one exists and to the manager's peer calls otherwise, with progress
 * shown while a request is pending. Event-bus subscriptions forward join, leave, update, audio and
 * mute events to the view. onCreate must run before onViewCreate because it builds rsvpManager,
 * and every callback checks view, which detachView sets to null.
 */
package com.belrazo.binder.ui.meet.participant;

import android.text.TextUtils;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import app.config.StringRes;
import app.core.BoardState;
import org.greenrobot.eventbus.Subscribe;
import app.meet.BinderInteractor;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.model.BinderMember;
import app.model.Item;
import app.model.Room;
import app.model.SessionParticipant;
import app.model.Team;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements RemoteApi.UserListener so that the user-added and user-removed callbacks keep the
 * teams list in step.
 */
public class ParticipantPresenter2 implements ParticipantPresenter, RemoteApi.UserListener {
    private final static String TAG = "u";
    private ParticipantView view;

    /**
     * Set by loadParticipants and null until a participant reporting isLocalUser has been seen; it
     * is the only target of the peer-call branches of unmuteParticipant and unmuteSelf.
     */
    private SessionParticipant localParticipant = null;
    /**
     * Overwritten on each load by the last host in list order, and kept from the previous load if
     * no host is found.
     */
    private SessionParticipant hostParticipant = null;
    /**
     * Created in onCreate, then disconnected and set to null in onDestroy; while it is null,
     * inviteMembers returns without ever calling its callback.
     */
    private BinderInteractor rsvpManager;

    /**
     * Replaced wholesale by fetchContacts results and changed in place by the user listener
     * callbacks; getInvitedUsers returns this same list object.
     */
    private List<app.model.BinderMember> teams = new ArrayList<>();
    /**
     * Read once in onCreate, so a later change to the session setting is not seen.
     */
    private boolean rsvpEnabled = false;

    @Override
    public void onCreate(Void input) {
        // Needed so the @Subscribe methods below receive events; onDestroy does the matching
        // unregister.
        MeetEventBus.register(this);
        rsvpEnabled = SessionManager.getInstance().getSession().isRsvpEnabled();
        rsvpManager = new BinderInteractor();
    }

    @Override
    public void onViewCreate(ParticipantView view) {
        this.view = view;

        // A sync reloads the whole list. Any state change, connected or not, refetches contacts
        // when RSVP is enabled.
        rsvpManager.addListener(new RemoteApi.EmptySyncListener() {

            @Override
            public void onSync() {
                Log.d(TAG, "onBinderRSVPUpdated");
                loadParticipants();
            }

            @Override
            public void onStateChanged(boolean connected) {
                if (rsvpEnabled) {
                    subscribeTeams();
                }
            }

            @Override
            public void onMembersAdded(List<BinderMember> members) {

            }

            @Override
            public void onMembersUpdated(List<BinderMember> members) {

            }

            @Override
            public void onChanged() {

            }

            @Override
            public void onMembersRemoved(List<BinderMember> members) {

            }
        });

        if (rsvpEnabled) {
            rsvpManager.removeListener(this);
        }

        // The result of fetchDetails does not feed the participant list, so the list is loaded
        // below whether or not a binder object exists.
        final Item item = LiveMeetManager.getInstance().getBinderObject();
        if (item != null) {
            rsvpManager.fetchDetails(item.getId(), new ResultCallback<BoardState>() {
                @Override
                public void onSuccess(BoardState details) {

                }

                @Override
                public void onError3(int i, String s) {

                }
            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }
        // Runs at once, without waiting for fetchDetails, so the view gets a first list as soon as
        // it attaches.
        loadParticipants();
    }

    /**
     * Every participant is cast to SessionParticipant, so any other Participant type throws
     * ClassCastException here. Failures in inviteMembers still arrive as onSuccess with the
     * unchanged list, so the onError3 below is not reached from there.
     */
    private void loadParticipants() {
        final List<Participant> participants = LiveMeetManager.getInstance().getParticipants();
        for (Participant Participant : participants) {
            SessionParticipant userRoster = (SessionParticipant) Participant;
            if (userRoster.isHost()) {
                hostParticipant = userRoster;
            }
            if (Participant.isLocalUser()) {
                localParticipant = (SessionParticipant) Participant;
            }
        }
        inviteMembers(participants, new ResultCallback<List<Participant>>() {
            @Override
            public void onSuccess(List<Participant> participants) {
                if (view != null) {
                    view.setListItems(participants);
                }
            }

            @Override
            public void onError3(int i, String s) {

            }
        });
    }

    /**
     * Clearing before the asynchronous fetch means getInvitedUsers returns an empty list until
     * onSuccess arrives, and the list stays empty if the fetch fails.
     */
    private void subscribeTeams() {
        teams.clear();
        rsvpManager.fetchContacts(new ResultCallback<List<app.model.BinderMember>>() {
            @Override
            public void onSuccess(List<BinderMember> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                // Assigning a new list means a list returned earlier by getInvitedUsers no longer
                // reflects later changes.
                teams = result;
            }

            @Override
            public void onError3(int errorCode, String message) {

            }

        });
    }

    @Override
    public void reinviteMember(SessionParticipant roster) {
        if (roster == null) {
            Log.w(TAG, "reInvite(), <roster> cannot be null!");
            return;
        }

        String email = roster.getEmail();
        String name = roster.getName();
        String uniqueID = roster.getUniqueId2();
        String phoneNumber = roster.getPhoneNumber();
        List<String> emails = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // This local list hides the teams field; it only carries the team id for the invite call.
        List<String> teams = new ArrayList<>();
        List<String> uniqueIDs = new ArrayList<>();
        List<String> phoneNumbers = new ArrayList<>();
        if (!roster.isTeam()) {
            if (!StringUtils.isEmpty(email)) {
                emails.add(email);
            } else if (!StringUtils.isEmpty(phoneNumber)) {
                phoneNumbers.add(phoneNumber);
            } else if (!StringUtils.isEmpty(uniqueID)) {
                uniqueIDs.add(uniqueID);
            } else if (!StringUtils.isEmpty(name)) {
                names.add(name);
            }
        } else {
            Team team = roster.getTeam();
            if (team != null && !StringUtils.isEmpty(team.getId())) {
                teams.add(team.getId());
            }
        }

        // When no field was usable, for example a team roster without a team or id, the method
        // returns without any view feedback.
        if (emails.size() <= 0 && names.size() <= 0 && teams.size() <= 0 && uniqueIDs.size() <= 0 && phoneNumbers.size() <= 0) {
            Log.w(TAG, "reInvite(), invalid parameters!");
            return;
        }

        // onInviteSent fires only on success; a failure is logged and the view is not told.
        LiveMeetManager.getInstance().inviteToMeet2(phoneNumbers, emails, names, uniqueIDs, teams, null, null, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.onInviteSent();
                }
            }

            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "invite(), errorCode={}, message={}", error.getErrorCode(), error.getMessage());
            }
        });

    }

    @Override
    public void unmuteParticipant() {
        if (LiveMeetManager.getInstance().getVoipProvider() != null) {
            Log.i(TAG, "muteMyself: send mute request to mms.");
            LiveMeetManager.getInstance().getVoipProvider().mute(null);
            return;
        }
        Log.i(TAG, "muteMyself: send mute request to biz.");
        if (view != null) {
            view.showProgress();
        }
        List<Participant> list = new ArrayList<>();
        list.add(localParticipant);
        LiveMeetManager.getInstance().mutePeers2(list, new MeetCallback<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(StringRes.STRING_ERROR_OCCURRED);
                }
            }
        });

    }

    @Override
    public void unmuteSelf() {
        if (view != null) {
            view.showProgress();
        }
        if (LiveMeetManager.getInstance().getVoipProvider() != null) {
            Log.i(TAG, "unmuteMyself: send unmute request to mms.");
            LiveMeetManager.getInstance().getVoipProvider().unmute(new MeetCallback<Void>() {

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }

                }

                @Override
                public void onError(MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
            return;
        }
        Log.i(TAG, "unmuteMyself: send unmute request to biz.");
        if (view != null) {
            view.showProgress();
        }
        List<Participant> list = new ArrayList<>();
        list.add(localParticipant);
        LiveMeetManager.getInstance().unmutePeers2(list, new MeetCallback<Void>() {

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideProgress();
                    view.showError(StringRes.STRING_ERROR_OCCURRED);
                }
            }
        });

    }

    @Override
    public boolean isConnected() {
        return LiveMeetManager.isMeetInProgress();
    }

    @Override
    public void muteAll() {
        if (LiveMeetManager.getInstance().getMyRoster() == null) {
            return;
        }
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInstance().muteAll2(new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.showToast(StringRes.STRING_MUTE_ALL_PARTICIPANTS);
                    }
                }

                @Override
                public void onError(MeetError meetError) {
                    if (view != null) {
                        view.showError(StringRes.STRING_CANNOT_MUTE_ALL_PARTICIPANTS);
                    }
                }
            });
        }
    }

    @Override
    public void removeParticipant(SessionParticipant participant) {
        LiveMeetManager.getInstance().requestRosterVideo(participant, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "onRemoveParticipant sucess");
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "invonRemoveParticipantite(), errorCode={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void makePresenter(SessionParticipant roster) {
        LiveMeetManager.getInstance().setPresenterTo2(roster);
    }

    @Override
    public void makeHost(SessionParticipant roster) {
        LiveMeetManager.getInstance().setHostTo2(roster);
    }

    @Override
    public void muteParticipant(SessionParticipant roster) {
        if (view != null) {
            view.showProgress();
        }
        if (roster.isLocalUser() && LiveMeetManager.getInstance().getVoipProvider() != null) {
            Log.i(TAG, "mute: sent mute request to mms.");
            LiveMeetManager.getInstance().getVoipProvider().mute(new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        } else {
            Log.i(TAG, "mute: sent mute request to biz.");
            List<Participant> list = new ArrayList<>();
            list.add(roster);

            LiveMeetManager.getInstance().mutePeers2(list, new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideProgress();
                    }
                }

                @Override
                public void onError(MeetError meetError) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError(StringRes.STRING_ERROR_OCCURRED);
                    }
                }

            });
        }


    }

    @Override
    public void requestUnmute(SessionParticipant roster) {
        List<Participant> list = new ArrayList<>();
        list.add(roster);
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().unmutePeers2(list, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideProgress();
                }
            }

        });
    }

    @Override
    public void leaveVoip() {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().leaveAudio(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(MeetError meetError) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });

    }

    @Override
    public void inviteMembers(final List<Participant> participants, final ResultCallback<List<Participant>> callback) {
        List<String> userIds = new ArrayList<>();
        for (Participant participant1 : participants) {
            userIds.add(((SessionParticipant) participant1).getUserId());
        }
        if (rsvpManager != null) {
            final Room room = LiveMeetManager.getInstance().getBinderObject();
            if (room == null) {
                if (callback != null) {
                    callback.onSuccess(participants);
                }
                return;
            }
            // Fetched before the query so the callback can compare each participant against the
            // room's member statuses.
            final List<BinderMember> members = room.getUsers(true);
            rsvpManager.queryStatistics(room.getUserBoard(), userIds, false, new ResultCallback<Map<String, Integer>>() {

                @Override
                public void onSuccess(Map<String, Integer> rsvpStatuses) {
                    Log.d(TAG, "retrieveMembersRSVPStatus: {}", rsvpStatuses);
                    for (Participant participant : participants) {
                        SessionParticipant sessionParticipant = (SessionParticipant) participant;
                        String userId = sessionParticipant.getUserId();
                        Integer status = rsvpStatuses.get(userId);
                        // Participants with no entry in the map keep whatever value they had
                        // before.
                        if (status != null) {
                            sessionParticipant.setTrackCount(status);
                            // Example: a returned 0 plus a room member with the same user id and
                            // rsvpStatus 0 gives 10. A returned 0 with no such member stays 0, and
                            // a returned 2 stays 2.
                            if (status == 0) {
                                if (members != null) {
                                    for (BinderMember member : members) {
                                        if (TextUtils.equals(member.getUserId(), userId) && member.getRsvpStatus() == 0) {
                                            Log.d(TAG, "retrieveMembersRSVPStatus: {} RSVP_ACCEPTED", sessionParticipant.getEmail());
                                            sessionParticipant.setTrackCount(10);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(participants);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "retrieveMembersRSVPStatus: errorCode = {} message = {}", errorCode, message);
                    if (callback != null) {
                        callback.onSuccess(participants);
                    }
                }
            });
        }

    }

    @Override
    public void onDestroy() {
        MeetEventBus.unregister(this);
        if (rsvpManager != null) {
            rsvpManager.disconnect();
            rsvpManager = null;
        }
    }

    @Override
    public void detachView() {
        // From here on, every pending callback skips its view updates.
        this.view = null;
    }

    @Override
    public void onUsersAdded(final List<BinderMember> users) {
        // Appends without checking for duplicates, so a user reported twice appears twice.
        teams.addAll(users);
    }

    @Override
    public void onUsersRemoved(final List<BinderMember> users) {
        // Matching depends on BinderMember equality.
        teams.removeAll(users);
    }

    @Override
    public void onUsersChanged(final List<BinderMember> users) {

    }

    @Override
    public List<BinderMember> getInvitedUsers() {
        return teams;
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.ObjectMeetEvent event) {
        switch (event.getCode()) {
            case 1797:
                List<com.belrazo.meetsdk.ModeHandler.AudioUser> users = (List<com.belrazo.meetsdk.ModeHandler.AudioUser>) event.getPayload();
                if (view != null) {
                    view.showAudioUsers(users);
                }
                break;
            case 1802:
                List<Participant> list = (List<Participant>) event.getPayload();
                if (view != null) {
                    view.setAudioUsers(list);
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ParticipantMeetEvent event) {
        switch (event.getCode()) {
            case 1025: {
                if (view != null) {
                    view.onParticipantJoined(event.participant);
                }
                break;
            }
            case 1026: {
                if (view != null) {
                    view.onParticipantLeft(event.participant);
                }
                break;
            }
            case 1027:
                if (view != null) {
                    view.onParticipantUpdated(event.participant);
                }
                break;
            case 1028:
                if (view != null) {
                    view.onSessionStateChanged();
                }
                break;
            case 1034:
                if (view != null) {
                    view.onSessionStateChanged();
                }
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.DualMeetEvent event) {
        switch (event.getCode()) {
            case 267: {
                if (view != null)
                    view.updateMuteState((Boolean) event.first);
                break;
            }
        }
    }
}
