package com.belrazo.binder.ui.meet;

import com.belrazo.binder.ui.chat.ChatController;

import android.net.Uri;

import app.model.Annotation;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.EmptyAnnotation;
import app.model.SessionParticipant;
import app.model.UserBinder;

import com.belrazo.meetsdk.ApiCallback;

import java.util.List;

import app.mvp.Presenter;

import screenshare.ScreenShareController;

/**
 * Presenter contract for the meet screen, attached to a MeetScreen view. Queries return current
 * state directly.
 */
public interface MeetView2<T> extends Presenter<MeetScreen, Void> {
    boolean isRecording();

    void updateParticipants(String s, List<BinderFile> list);

    void setShareState(ScreenShareController.ScreenState screenState);

    void showLoading();

    /**
     * endMeeting, unmuteAll and muteAll3 report their outcome asynchronously through ApiCallback,
     * not through a return value.
     */
    void endMeeting(ApiCallback<Void> callback);

    void hideToolbar();

    void notifyShareFailed(ScreenShareController.DeniedCause deniedCause, String s);

    boolean isAudioMuted();

    void hideLoading();

    void showShareMenu();

    void showLeaveDialog();

    void dismissDialogs();

    void setMeetTitle(String s);

    boolean isLocked();

    boolean isRemoteVideoOn();

    ChatController.PermissionState getPermissionState();

    void startScreenShare();

    void showRoster();

    void onRecordingChanged(EmptyAnnotation emptyannotation, Annotation annotation);

    void stopScreenShare();

    boolean isHost();

    void updateMeetInfo(String s, String s1);

    void pauseVideo();

    void resumeVideo();

    void resetLayout();

    void setAudioEnabled(boolean flag);

    void unmuteAll(ApiCallback<Void> callback);

    void muteAll3(ApiCallback<Void> callback);

    String getMeetId();

    boolean isScreenSharing();

    void setHostName(String s);

    void clearChat();

    void showNotice(String s, String s1);

    boolean isConnected();

    boolean isSessionActive();

    void showMessage(String s);

    void openLink(Uri uri);

    void setLayoutMode(int i);

    void setCameraEnabled(boolean flag);

    void setMicEnabled(boolean flag);

    boolean isLive();

    boolean isLocalVideoOn();

    UserBinder getMeetSession();

    List<BinderMember> getParticipants();

    boolean isPresenter();

    void showChatPanel();

    SessionParticipant getCurrentUser();

    void hideChatPanel();

    void handleEvent(Object obj);
}
