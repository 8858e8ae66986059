package com.belrazo.binder.ui.meet;

import android.net.Uri;
import android.text.TextUtils;

import app.model.Annotation;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.EmptyAnnotation;
import app.model.SessionParticipant;
import app.model.UserBinder;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetSession;

import java.util.List;

import app.mvp.Presenter;

import app.model.Element2;
import app.model.Page;
import model.AgentFiles;
import picker.PickerResult;
import share.ShareRequest;

/**
 * Presenter contract for the meet screen, attached to a MeetScreen view. Queries return current
 * state directly. The screen (AbsMeetFragment) asks under its own names; the defaults at the end
 * put those on the presenter's methods.
 */
public interface MeetScreenPresenter<T> extends Presenter<MeetScreen, Void> {
    boolean isRecording();

    /** Shares the board files into the meet. */
    void updateParticipants(String s, List<BinderFile> list);

    /** Shares a video file into the meet. */
    void setShareState(ShareRequest.VideoShare videoShare);

    /** Hangs up the call under the meet. */
    void showLoading();

    /**
     * endMeeting, unmuteAll and muteAll3 report their outcome asynchronously through the
     * callback, not through a return value.
     */
    void endMeeting(MeetCallback<Void> callback);

    /** Leaves co-browsing. */
    void hideToolbar();

    /** Shares a place into the meet. */
    void notifyShareFailed(ShareRequest.LocationShare locationShare, String s);

    boolean isAudioMuted();

    /** Pauses the recording. */
    void hideLoading();

    /** Unlocks the meet. */
    void showShareMenu();

    /** Joins the meet's video again when the screen comes back. */
    void showLeaveDialog();

    /** Mutes the user. */
    void dismissDialogs();

    /** Shares a local file by its path. */
    void setMeetTitle(String s);

    boolean isLocked();

    MeetSession.RecordingState getPermissionState();

    /** Unmutes the user. */
    void startScreenShare();

    /** Mutes everyone but the user. */
    void showRoster();

    /** Shares an agent's files on the page. */
    void onRecordingChanged(Annotation page, AgentFiles elements);

    void stopScreenShare();

    /** True when video is allowed in this meet. */
    boolean isHost();

    /** Shares a web link (url, title). */
    void updateMeetInfo(String s, String s1);

    /** The chat was opened: its unread badge is cleared. */
    void pauseVideo();

    /** Starts (or resumes) the recording. */
    void resumeVideo();

    /** Locks the meet. */
    void resetLayout();

    /** Noise suppression of the user's audio. */
    void setAudioEnabled(boolean flag);

    /** Ends the file share going on. */
    void unmuteAll(MeetCallback<Void> callback);

    /** Ends the screen share going on. */
    void muteAll3(MeetCallback<Void> callback);

    String getMeetId();

    boolean isScreenSharing();

    /** Sends a keypad tone on the call. */
    void setHostName(String s);

    /** Turns the user's camera off. */
    void clearChat();

    /** Shares a note (board id, file id). */
    void showNotice(String s, String s1);

    boolean isSessionActive();

    /** Shares a new whiteboard under the name. */
    void showMessage(String s);

    /** Shares the file at the uri. */
    void openLink(Uri uri);

    /** Turns the user's camera on in the tile. */
    void setLayoutMode(int i);

    UserBinder getMeetSession();

    List<BinderMember> getParticipants();

    boolean isPresenter();

    SessionParticipant getCurrentUser();

    void handleEvent(Object obj);

    boolean isCoBrowseStarted();

    /** Leaves the meet's audio. */
    void resetViews();

    boolean isVideoSharing();

    boolean isVideoOn();

    boolean isPhoneSupported();

    List<Element2> subscribeElements2(Page page);

    void onStart(Void param);

    void onViewCreate2(MeetScreen meetScreen);

    void onViewDestroy2();

    void leaveAudioConf();

    void stopSharing(boolean fileShare);

    void joinAudioConf(boolean isMuted);

    // ---- the screen's names ----

    /** initialize(null) starts the presenter, as onStart does. */
    @Override
    default void init(Void data) {
        onStart(data);
    }

    @Override
    default void attachView(MeetScreen view) {
        onViewCreate2(view);
    }

    @Override
    default void detachView() {
        onViewDestroy2();
    }

    default void onViewCreate(MeetScreen view) {
        onViewCreate2(view);
    }

    default void onResume() {
        showLeaveDialog();
    }

    default boolean canShare() {
        return isSessionActive();
    }

    default boolean isVideoSupported() {
        return isHost();
    }

    default boolean isAudioAvailable() {
        return LiveMeetManager.getInstance().isAudioJoined() || isPhoneSupported();
    }

    default boolean isAudioConnected() {
        return LiveMeetManager.getInstance().isAudioJoined();
    }

    default boolean isCoBrowsing() {
        return isVideoOn();
    }

    default boolean isFileSharing() {
        return isCoBrowseStarted();
    }

    default boolean isLocalSharing() {
        return isVideoSharing();
    }

    default boolean hasFilesToSave() {
        List<BinderFile> pages = LiveMeetManager.getInstance().getAllPages();
        return pages != null && !pages.isEmpty();
    }

    default String getBinderId() {
        UserBinder binder = getMeetSession();
        return binder != null ? binder.getBinderId() : null;
    }

    default UserBinder getUserBinder() {
        return getMeetSession();
    }

    default List<BinderMember> getInvitedTeams() {
        return getParticipants();
    }

    default SessionParticipant getMyRoster() {
        return getCurrentUser();
    }

    default MeetSession.RecordingState getRecordingState() {
        return getPermissionState();
    }

    default void startRecording() {
        resumeVideo();
    }

    default void stopRecording() {
        hideLoading();
    }

    default void lockMeet() {
        resetLayout();
    }

    default void unlockMeet() {
        showShareMenu();
    }

    default void muteAll() {
        showRoster();
    }

    default void muteSelf() {
        dismissDialogs();
    }

    default void unmuteSelf() {
        startScreenShare();
    }

    default void joinVoip(boolean muted) {
        joinAudioConf(muted);
    }

    default void leaveAudio() {
        leaveAudioConf();
    }

    default void endMeet() {
        endMeeting(null);
    }

    default void onChatOpened() {
        pauseVideo();
    }

    default void setNoiseSuppression(boolean on) {
        setAudioEnabled(on);
    }

    default void startVideo(int cameraId) {
        setLayoutMode(cameraId);
    }

    default void stopVideo() {
        clearChat();
    }

    default void createWhiteboard(String name) {
        showMessage(name);
    }

    /** A new whiteboard named after the meet. */
    default void startWhiteboard() {
        UserBinder binder = getMeetSession();
        showMessage(binder != null && !TextUtils.isEmpty(binder.getMeetTopic()) ? binder.getMeetTopic() : "Whiteboard");
    }

    default void shareFile(String path) {
        setMeetTitle(path);
    }

    default void shareFiles(String binderId, List<BinderFile> files) {
        updateParticipants(binderId, files);
    }

    default void shareUri(Uri uri) {
        openLink(uri);
    }

    default void shareWebLink(String url, String title) {
        updateMeetInfo(url, title);
    }

    default void shareBinderFile(String binderId, String fileId) {
        showNotice(binderId, fileId);
    }

    default void shareEntity(EmptyAnnotation type, Annotation item) {
        onRecordingChanged(item, new AgentFiles(null));
    }

    default void shareMedia(PickerResult.Media media) {
        setShareState(media == null ? null : new ShareRequest.VideoShare(media.uri, media.name));
    }

    default void shareLocation(PickerResult.Location location, String areaScope) {
        notifyShareFailed(location == null ? null : new ShareRequest.LocationShare(location.latitude,
                location.longitude, location.name, location.address, location.snapshotPath), areaScope);
    }

    /** Starts sharing the screen captured through the projection. */
    default void startScreenShare(Object mediaProjection) {
        LiveMeetManager.getInstance().startScreenShare(mediaProjection, null);
    }

    default void stopCoBrowsing() {
        hideToolbar();
    }

    default void stopCoBrowse(MeetCallback<Void> callback) {
        hideToolbar();
        if (callback != null) callback.onSuccess(null);
    }

    default void stopFileSharing(MeetCallback<Void> callback) {
        unmuteAll(callback);
    }

    default void stopScreenSharing(MeetCallback<Void> callback) {
        muteAll3(callback);
    }
}
