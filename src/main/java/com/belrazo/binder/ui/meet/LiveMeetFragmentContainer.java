package com.belrazo.binder.ui.meet;

import app.call.CallStatus;
import app.model.SessionParticipant;
import app.model.UserBinder;
import com.belrazo.meetsdk.MeetError;
import data.UserPresence;
import model.BinderFolder;

/**
 * Hosts the live meet screen (LiveMeetActivity). The container tells the screen what happens to
 * the meet through Callback.
 */
public interface LiveMeetFragmentContainer {

    /** The meet's events and requests, as the screen handles them. */
    interface Callback {
        void minimize();

        void showCallStatus(CallStatus callStatus);

        void onUserPresenceChanged(String name, UserPresence.Status status);

        void onRosterUpdated();

        void onVideoJoined();

        void onVideoLeft();

        void onSessionError(MeetError error);

        void promptSavingFiles();

        void promptSaveFiles();

        void showMeetFilesSaveError();

        void showMeetFilesSaved(UserBinder target, BinderFolder parent);

        void setSharingState(boolean isSharing);

        void onFileSharingJoined();

        void onFileSharingStopped(MeetError error);

        void onFileSharingLeft();

        void onFileShareEnded();

        void onScreenShareStarted();

        void onCoBrowseStarted();

        void onPresenterChanged(SessionParticipant presenter);

        void onHostChanged(boolean isHost);

        void setHostMode(boolean isHost);

        void setAvatar(String avatarPath, String name);

        void setCallerName(String name);

        void setMeetLink(String meetLink);

        void setLockIconVisible(boolean visible);

        void setAudioButtonStatus(SessionParticipant roster);

        void setSpeakerState(boolean isBluetooth, boolean isHeadset, boolean isEarpiece);

        void dismissSnackbar();

        void showParticipantPanel();

        void showCacheErrorTips();

        void showFileUploadDeniedAlert();

        void showScreenShareDeniedAlert();

        void onMeetEnded();

        void onSessionEnded();

        void onSessionReady();

        void onDisconnected();

        void onMeetError(MeetError error);

        void onMeetUpdated();

        void onTitleChanged(String title);

        void joinVoip();

        void showCallFailed();

        void showErrorMessage(int errorCode, String message);

        void showToast(int resId);

        void onAudioStateChanged();

        void onAudioMuted(boolean muted);

        void onVideoStateChanged();

        void onVideoSizeChanged(int width, int height);

        void onVoipAvailabilityChanged(boolean available);

        void onInviteFailed(int errorCode, String message);

        void onRecordingFailed(int errorCode, String message);

        void onShareFailed(int errorCode, String message);

        boolean areControlsVisible();

        void toggleControls();

        void showDialIn();
    }
}
