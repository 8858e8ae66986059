/*
 * Declares the view side of the meet screen: the callbacks a presenter uses to drive what the user
 * sees, from lobby, video grid and toolbar to recording, sharing, participants and error messages.
 * It extends BaseView and Stopwatch.TickListener, so an implementation also receives stopwatch
 * ticks. Most methods take plain values or session model objects and return nothing, leaving each
 * implementation to decide how to show them. setChatBadge alone declares a checked exception, the
 * nested ChatBadgeException.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import com.belrazo.meetsdk.ActionError;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession;

import app.model.Attachment;
import app.model.SessionParticipant;
import app.model.UserBinder;

import app.meet.PresenceApi;

import app.util.Stopwatch;

import app.call.CallStatus;

import drawing.ToolType;

import app.mvp.BaseView;

public interface MeetScreen extends BaseView, Stopwatch.TickListener {
    void reconnect();

    void finishActivity();

    void showLobby();

    void showVideoGrid();

    void hideVideoGrid();

    void setVideoMuted(boolean muted);

    void setAudioMuted(boolean muted);

    void toggleToolbar();

    void setHandRaised(boolean raised);

    void showQuickActions();

    /**
     * This is one of several entry points that take an error code and message pair, along with
     * showSessionError, showJoinError, showWarning and showLeaveMeetError. The presenter picks
     * which one presents a given failure.
     */
    void showError(int errCode, String errMsg);

    void onMeetJoined(MeetError error);

    void setRecordingEnabled(boolean enabled);

    void setRecordingState(MeetSession.RecordingState recordingState);

    void showNetworkIssue();

    void hideNetworkIssue();

    void setControlsVisible(boolean first, boolean second, boolean third);

    void showPoll(String token, PresenceApi.PresenceStatus status);

    void showSessionError(int code, String msg);

    void showMeetOverlay();

    void showJoinError(int errCode, String errMsg);

    void showRaiseHand();

    void hideLobby();

    void showNotification(String msg);

    void showParticipantsTab();

    void showSessionClosed(int newState, String errMsg);

    void setTitle(String title);

    void showConnecting();

    void dismissOverlay();

    void showEmptyState();

    void hideEmptyState();

    void hideRecordingBanner();

    void showShareSource(CallStatus callStatus);

    void showRecordingBanner();

    void setMuteAllEnabled(boolean enabled);

    void removeParticipant(SessionParticipant sessionParticipant);

    void showMenu();

    void showEndedMessage();

    void showHelp();

    void addParticipant(SessionParticipant sessionParticipant);

    void showWarning(int errCode, String errMsg);

    void showDialog(String title, String msg);

    void updateSpeakingState();

    void showPermissionDenied();

    void updateControls();

    void refreshParticipants();

    void clearParticipants();

    void updateVideoRegion(RectF rectF, ToolType toolType, boolean videoOn);

    /**
     * The only method here with a checked exception, so callers that update the badge count must
     * catch or rethrow ChatBadgeException.
     */
    void setChatBadge(int val) throws ChatBadgeException;

    void showTip();

    void updateLayout();

    void setViewMode(int mode);

    void setLayout(boolean needUpdate, boolean forceReCreate);

    void setVideoRegion(boolean updateFlag, RectF rectF);

    void setRecordingStatus3(int val);

    /** The meet's files were saved into the folder (by id) of the conversation. */
    void onSessionUpdated(UserBinder userBinder, String folderId);

    void onMeetStatus(ActionError actionError);

    void onMeetUpdated(MeetError error);

    void setSpeakerMode(boolean speakerMode);

    void setControlsEnabled(boolean enabled);

    void clearSelection();

    void showSettings();

    void refreshMenu();

    void setOrgId(String orgId);

    void setPasscode(String passcode);

    void finishMeet();

    /** The meet's files were saved straight into the conversation's folder. */
    void onSessionSaved(UserBinder userBinder, Attachment parent);

    void dismissShareMenuOrOverlay();

    void hideLoading();

    void hideRaiseHand();

    void showVideoView();

    void hideVideoView();

    void onBinderLoadFailed();

    /** The meet's audio left; a null error means it left cleanly. */
    void onSessionUpdated2(MeetError error);

    void onShareStarted();

    void onShareEnded();

    void onSharePaused();

    void onShareResumed();

    void refreshControls();

    void resetViews();

    /** The caller's name and initials (either may be null while unknown). */
    void setHostName(String name, String initials);

    void setMeetTitle(String title);

    void setMeetUrl(String url);

    /** Says how muting everyone went (a string resource). */
    void setMicEnabled(int messageRes);

    void setPresenter(boolean presenter);

    void setShareEnabled(boolean enabled);

    void setShareMode(int mode);

    void showLeaveMeetError(int code, String message);

    void showMeetEnded();

    void showPeerOffline(String name, PresenceApi.PresenceStatus status);

    void showSessionError2();

    void showShareError();

    void showTip2();

    /** Shows who speaks now (null: no one). */
    void setActiveSpeaker(SessionParticipant speaker);

    /**
     * The serial warning is suppressed because the exception declares no serialVersionUID.
     */
    @SuppressWarnings("serial")
    class ChatBadgeException extends Exception {
        public ChatBadgeException(String msg) {
            super(msg);
        }
    }
}
