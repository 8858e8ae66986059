/*
 * Presenter for a live meeting screen: it turns view actions into calls on the LiveMeetManager
 * singleton (sharing, audio, video, recording, locking, leaving) and shows each result on the
 * MeetScreen view. The view can be dropped by onViewDestroy2 at any time, so asynchronous
 * callbacks recheck it before touching it. onStart must run before onViewCreate2, because it
 * creates the teamManager and foreground that onViewCreate2 and later events dereference; cleanup
 * undoes the registration and the Bluetooth hook. Bus events arrive at @Subscribe handlers that
 * switch on numeric codes and update the view. An optional MeetResult call session routes leaving
 * through a hangup and supplies the peer shown as title. The class also copies meeting pages,
 * single files or screenshots into a chosen binder, and keeps a team list for getParticipants.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import app.util.StringUtils;

import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.meetsdk.LayoutChange;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.VoipProvider;
import com.belrazo.util.Log;

import model.AgentFiles;
import app.model.Annotation;
import app.model.Attachment;
import app.model.BinderFile;
import app.model.BinderMember;
import app.model.BinderUpdate;
import app.model.Element2;
import app.model.Item;
import app.model.KeyValue;
import app.model.Page;
import app.model.Room;
import app.model.SessionParticipant;
import app.model.Team;
import app.model.User;
import app.model.UserBinder;

import app.meet.BinderFileManager;
import app.meet.BinderInteractor;
import app.meet.ChatService;
import app.meet.ContentService;
import interactor.PageInteractor;
import interactor.PageInteractorImpl;
import app.meet.PresenceApi;
import app.meet.RemoteApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import app.meet.WhiteboardRequest;

import app.contacts.ContactItem;
import app.flow2.ChatSearchRequest;
import app.filelist.FileManager;
import app.config.StringRes;
import app.base.AppResources;
import core.BinderUtils;
import utils.ImageUtils;
import app.util.UserCapUtil;
import app.util.UserNameUtil;
import app.text.StringUtil;
import parcel.ParcelUtils;
import app.call.control.PeerCallController;
import controller.MeetCallController;

import app.core.AppContext;
import app.core.CapabilityState;

import bluetooth.BluetoothHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import app.core.BoardState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;

import event.BusEvent;
import busevent.StickyEvent;

import callevent.CallEventBus;
import ui.call.CallStateManager;

import app.config.FeatureFlags;
import bridge.MeetBridge;
import app.meetconfig.MeetConfig;
import meetinfo.EntryMuteInfo;
import share.ShareRequest;
import search.UserSearch;
import contact.ContactService;
import drawing.ToolType;

import app.session.MeetResult;
import model.CallPeer;
import callsession.CallSession;
import media.MediaInfo;
import app.call.CallRecord;
import app.call.CallStatus;
import peer.Peer;
import app.callback.CompletionListener;

/**
 * Serves three roles: presenter for MeetScreen, FileManager, and RemoteApi.UserListener. The
 * UserListener callbacks at the end of the class edit the same team list that getParticipants
 * returns.
 */
public class LiveMeetPresenter implements MeetScreenPresenter<MeetScreen>, FileManager, RemoteApi.UserListener {

    private static final String TAG = "LiveMeetPresenter";

    /**
     * Set by onViewCreate2 and cleared by onViewDestroy2. Server replies can arrive after the
     * screen is gone, which is why nearly every callback tests it for null first.
     */
    private MeetScreen view;
    /**
     * Obtained in onStart. It is read only by participant event 1030, which uses it to skip
     * joining video while the app is in the background.
     */
    private Foreground foreground;
    /**
     * Created in onStart and registered with the meeting's binder object, when that object exists
     * at that moment.
     */
    private ContentService screenshotUploader;
    /**
     * Created in onStart, then disconnected and nulled in cleanup. onViewCreate2 attaches the sync
     * and user listeners through it and fetches board details with it, so onStart has to come
     * first.
     */
    private BinderInteractor teamManager;
    /**
     * Null when the no-argument constructor is used. When set, leaving the meeting hangs up this
     * call, and its concrete type (MeetCallController or PeerCallController) decides which peer
     * info becomes the screen title.
     */
    private final MeetResult callSession;
    /**
     * Collects the unique id of each contact passed to inviteContacts. Entries are only ever
     * appended, and repeated invites add duplicates.
     */
    private List<String> inviteIds = new ArrayList<>();
    /**
     * Holds the most recent element list delivered to the callback in subscribeElements2; that
     * method returns whatever this holds when it exits.
     */
    private AtomicReference<List<Element2>> elementsRef = new AtomicReference<>();
    /**
     * Filled by subscribeTeams, edited by onUsersAdded and onUsersRemoved, and handed out live by
     * getParticipants.
     */
    private List<BinderMember> teams = new ArrayList<>();
    /**
     * Set in onStart from whether the signed-in user is a standard user. It gates both the team
     * refetch after each sync and the registration of this object as user listener.
     */
    private boolean teamsSubscribed = false;

    @Override
    public void showLoading() {
        Log.i(TAG, "endCall: begin");
        if (callSession != null) {
            callSession.hangup(new CompletionListener<String>() {
                @Override
                public void onSuccess(String result) {
                    Log.i(TAG, "onCompleted: result={}", result);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", errorCode, errorMsg);
                }
            });
        }
        Log.i(TAG, "endCall: end");
    }

    /**
     * Sorts each contact by the runtime type of its target. A User goes to user ids, a Team to
     * team ids, and a LocalContact to phone numbers. Only when the target is none of these does a
     * non-empty item email go to emails. For example, one User target and one Team target give one
     * entry in each of those lists and leave emails empty. A null list returns a request with none
     * of the lists set.
     */
    private ChatSearchRequest buildInvitees(List<ContactItem> items) {
        ChatSearchRequest request = new ChatSearchRequest();
        if (items == null) {
            return request;
        }

        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        List<String> phoneNumbers = new ArrayList<>();

        // The empty lists are attached first and filled through the same references in the loop
        // below, so the request sees every addition without a second round of setters.
        request.setEmails(emails);
        request.setUserIds(userIds);
        request.setTeamIds(teamIds);
        request.setPhoneNumbers(phoneNumbers);

        for (ContactItem item : items) {
            Object obj = item.getTarget();
            if (obj instanceof User) {
                userIds.add(((User) obj).getUserId());
            } else if (obj instanceof Team) {
                teamIds.add(((Team) obj).getTeamId());
            } else if (obj instanceof LocalContact) {
                phoneNumbers.add(((LocalContact) obj).getPhoneNum());
            } else if (!StringUtils.isEmpty(item.getEmail())) {
                emails.add(item.getEmail());
            }
        }
        return request;
    }

    /**
     * Records the invitee ids, builds the typed request, and sends it with a message made from a
     * formatted string resource and the meeting URL. On success the view shows its empty state and
     * the call session, if any, is told it has entered the call. On failure the code goes to
     * UserCapUtil and then to the view. A null list does nothing.
     */
    public void inviteContacts(final List<ContactItem> contacts) {
        if (contacts != null) {
            for (ContactItem item : contacts) {
                // A contact with an empty unique id is left out of inviteIds, but it is still part
                // of the invitation request built below.
                if (!TextUtils.isEmpty(item.getUniqueId())) {
                    inviteIds.add(item.getUniqueId());
                }
            }

            ChatSearchRequest request = buildInvitees(contacts);
            String message = AppResources.formatString(StringRes.meet_invite_message, LiveMeetManager.getInstance().getMeetUrl());
            LiveMeetManager.getInstance().inviteToMeetWithRequest(request, message, new MeetCallback<Void>() {

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.showEmptyState();
                    }
                    if (callSession != null) {
                        callSession.onEnterCall();
                    }
                }

                @Override
                public void onError(MeetError error) {
                    UserCapUtil.handleErrorCode(error.getCode());
                    if (view != null) {
                        view.showSessionError(error.getCode(), error.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Creates a presenter with no call session, so leaving goes through endMeetAndCleanup and no
     * peer title is shown.
     */
    public LiveMeetPresenter() {
        this(null);
    }

    /**
     * Binds the presenter to a call session for its whole lifetime; the field is final and cannot
     * be replaced later.
     */
    public LiveMeetPresenter(MeetResult callSession) {
        this.callSession = callSession;
    }

    @Override
    public void endMeeting(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().endMeet2(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                    view.finishActivity();
                }
                if (null != callback) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                }
                if (null != callback) {
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Copies every page of the running meeting into the target binder. It returns quietly, without
     * showing the tip, when no meeting is running, the meeting has no pages or there is no binder
     * object. With the folder capability it first creates a folder under parent named by
     * genFolderNameForMeetFiles, copies into it and reports the binder with the folder id.
     * Otherwise it copies straight under parent and reports the save. A failure in any step
     * refreshes the menu.
     */
    private void saveMeetToBinder(UserBinder binder, Attachment parent) {
        List<BinderFile> files = null;
        Room binderObject = null;
        if (LiveMeetManager.isMeetInProgress()) {
            files = LiveMeetManager.getInstance().getAllPages();
            binderObject = LiveMeetManager.getInstance().getBinderObject();
        }
        if (files == null || files.isEmpty() || binderObject == null) {
            return;
        }
        if (view != null) {
            view.showTip();
        }

        // The copier is bound to the meeting's own binder object as the source of the files; the
        // target binder is only used when copying.
        MeetFileCopier copier = new MeetFileCopier(binderObject, files, binder);
        if (AppContext.getInstance().getCapabilities().canCreateFolder()) {
            Log.d(TAG, "saveMeetToBinder: #can_create_folder enabled.");
            // create folder in binder first, then copy binder files to the folder.
            ChatService bfService = new BinderFileManager();
            // This service is bound to a Room carrying the target board id before createEntry, so
            // the new folder is made in the target binder and not in the meeting's binder.
            Room room = new Room();
            room.setBoardId(binder.getBoardId());
            bfService.sendRequest(room, null, null);
            bfService.createEntry(LiveMeetManager.getInstance().genFolderNameForMeetFiles(), parent, new ResultCallback<Attachment>() {
                @Override
                public void onSuccess(Attachment folder) {
                   copier
                        .copyFiles(folder, new ResultCallback<List<BinderFile>>() {
                            @Override
                            public void onSuccess(List<BinderFile> result) {
                                Log.i(TAG, "copyFiles: success");
                                if (view != null) {
                                    // When the service returns no folder object, the view is told
                                    // about the binder with a null folder id.
                                    view.onSessionUpdated(binder, folder != null ? folder.getId() : null);
                                }
                            }

                            @Override
                            public void onError3(int errorCode, String message) {
                                Log.e(TAG, "copyFiles: errorCode = {}, message = {}", errorCode, message);
                                if (view != null) {
                                    view.refreshMenu();
                                }
                            }
                        });
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "createFolder: errorCode={}, message={}", errorCode, message);
                    if (view != null) {
                        view.refreshMenu();
                    }
                }
            });

        } else {
            // copy files to binder parent.
            Log.d(TAG, "saveMeetToBinder: #can_create_folder disabled.");
            copier
                .copyFiles(parent, new ResultCallback<List<BinderFile>>() {
                    @Override
                    public void onSuccess(List<BinderFile> result) {
                        Log.i(TAG, "copyFiles: success");
                        if (view != null) {
                            view.onSessionSaved(binder, parent);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e(TAG, "copyFiles: errorCode = {}, message = {}", errorCode, message);
                        if (view != null) {
                            view.refreshMenu();
                        }
                    }
                });
        }
    }

    @Override
    public void updateParticipants(String paths, final List<BinderFile> pageFiles) {
        if (pageFiles == null || pageFiles.size() == 0) {
            if (view != null) {
                view.showMessage("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareBinderFiles(paths, pageFiles, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    if (error.getCode() == 775) {
                        view.refreshParticipants();
                    } else {
                        view.showError(error.getCode(), error.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void hideToolbar() {
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "stop co-browse canceled, meet not in progress!");
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().quitCoBrowse2(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(MeetError error) {
                Log.d(TAG, "stop co-browse failed, code={}, msg={}", error.getCode(), error.getMessage());
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void setShareState(ShareRequest.VideoShare videoShare) {
        if (videoShare == null || videoShare.uri == null) {
            if (view != null) {
                view.showMessage("The file uri is empty!");
            }
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareVideoFile(videoShare, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    @Override
    public void notifyShareFailed(ShareRequest.LocationShare locationShare, String blockUri) {
        if (locationShare == null) {
            if (view != null) {
                view.showMessage("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareGeoLocation(locationShare.name, blockUri, locationShare.latitude, locationShare.longitude, locationShare.address, locationShare.snapshotPath, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    @Override
    public void dismissDialogs() {
        Log.i(TAG, "muteMyself()");
        if (LiveMeetManager.getInstance().getVoipProvider() != null) {
            LiveMeetManager.getInstance().getVoipProvider().mute(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.showProgress();
            }

            List<com.belrazo.meetsdk.Participant> list = new ArrayList<>();
            list.add(getCurrentUser());
            LiveMeetManager.getInstance().mutePeers2(list, new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideLoading();
                    }
                }

                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void showLeaveDialog() {
        if (LiveMeetManager.getInstance().isVideoOn()) {
            if (!LiveMeetManager.getInstance().isVideoJoined()) {
                LiveMeetManager.getInstance().joinVideo2(new MeetCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {

                    }

                    @Override
                    public void onError(MeetError error) {
                        Log.e(TAG, "Join video in onResume failed, errorCode={}, errorMessage={}",
                                error.getCode(), error.getMessage());
                        if (1285 == error.getCode() && view != null) {
                            view.showJoinError(error.getCode(),
                                    AppResources.getString(StringRes.failed_to_join_video));
                        }
                    }
                });
            }
        } else {
            if (!LiveMeetManager.getInstance().isScreenShareHidden() &&
                    LiveMeetManager.getInstance().isVideoJoined()) {
                LiveMeetManager.getInstance().quitVideo2();
            }
        }
    }

    @Override
    public void setMeetTitle(String paths) {
        if (StringUtil.isEmpty(paths)) {
            if (view != null) {
                view.showMessage("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareWithFilePath(paths, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "onFailed: error={}", error);
                if (view != null) {
                    view.hideLoading();
                    if (error.getCode() == 775) {
                        view.refreshParticipants();
                    }
                    view.showError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    @Override
    public void startScreenShare() {
        Log.i(TAG, "unmuteMyself()");
        if (LiveMeetManager.getInstance().getVoipProvider() != null) {
            LiveMeetManager.getInstance().getVoipProvider().unmute(null);
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.showProgress();
            }

            List<com.belrazo.meetsdk.Participant> list = new ArrayList<>();
            list.add(getCurrentUser());
            LiveMeetManager.getInstance().unmutePeers2(list, new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideLoading();
                    }
                }

                @Override
                public void onError(MeetError error) {
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void onRecordingChanged(Annotation page, AgentFiles elements) {
        if (page == null || elements == null) {
            if (view != null) {
                view.showMessage("Share Agent Files Failed!");
            }
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareAgentFiles(page, elements, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    @Override
    public void stopScreenShare() {
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "leaveMeet(), no meet in progress!");
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        if (callSession != null) {
            showLoading();
        } else {
            endMeetAndCleanup();
        }
    }

    @Override
    public boolean isLocked() {
        com.belrazo.meetsdk.Participant participant = LiveMeetManager.getInstance().getMyRoster();
        return participant != null && (participant.getVideoStatus() != com.belrazo.meetsdk.Participant.VideoStatus.None || participant.getAudioStatus() != com.belrazo.meetsdk.Participant.AudioStatus.None);
    }

    @Override
    public void updateMeetInfo(final String paths, String pageID) {
        if (TextUtils.isEmpty(paths)) {
            if (view != null) {
                view.showMessage("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareUrlFile(paths, pageID, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    @Override
    public void showRoster() {
        Log.i(TAG, "muteAll()");
        LiveMeetManager.getInstance().muteAll2(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.setMicEnabled(StringRes.mute_all_succeeded);
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.setMicEnabled(StringRes.mute_all_failed);
                }
            }
        });
    }

    @Override
    public void pauseVideo() {
        LiveMeetManager.getInstance().resetChatCounter();
        try {
            if (view != null) {
                view.setChatBadge(0);
            }
        } catch (MeetScreen.ChatBadgeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void resumeVideo() {
        // Reads the current status through getPermissionState, which returns the manager's
        // recording status.
        MeetSession.RecordingState status = getPermissionState();
        // Only PAUSED maps to RESUMED. STARTED and RESUMED are left alone. Every other value, null
        // included, requests STARTED.
        if (status == MeetSession.RecordingState.Paused) {
            LiveMeetManager.getInstance().setRecordingStatus2(MeetSession.RecordingState.Resumed);
        } else if (status != MeetSession.RecordingState.Started && status != MeetSession.RecordingState.Resumed) {
            LiveMeetManager.getInstance().setRecordingStatus2(MeetSession.RecordingState.Started);
        }
    }

    @Override
    public boolean isHost() {
        CapabilityState cap = AppContext.getInstance().getCapabilities();
        boolean b = cap != null ? AppContext.getInstance().getCapabilities().isVideoAllowed() : true;
        Room binderObject = LiveMeetManager.getInstance().getBinderObject();
        boolean disableVideoTagValue = false;
        if (binderObject != null) {
            List<KeyValue> tags = binderObject.getTags();
            if (tags != null) {
                for (KeyValue tag : tags) {
                    if (tag != null && "API_disable_video".equals(tag.getKey())) {
                        if (tag.getValue().equals("1")) {
                            disableVideoTagValue = true;
                        }
                    }
                }
            }
        }
        Log.d(TAG, "isVideoSupported: disableVideoTagValue={}", disableVideoTagValue);
        return FeatureFlags.isMeetVideoEnabled() && b && !disableVideoTagValue && (isPresenter() || FeatureFlags.isAttendeeVideoEnabled());
    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup: ");
        EventBus.getDefault().removeStickyEvent(StickyEvent.class);
        MeetEventBus.unregister(this);
        BluetoothHelper bthManager = LiveMeetManager.getInstance().getBluetoothHelper();
        if (bthManager != null) {
            bthManager.removeListener(callStateListener);
        }
        if (teamManager != null) {
            teamManager.disconnect();
            teamManager = null;
        }
    }

    @Override
    public void onViewDestroy2() {
        Log.i(TAG, "onViewDestroy()");
        this.view = null;
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        VoipProvider provider = LiveMeetManager.getInstance().getVoipProvider();
        if (provider != null) {
            provider.setEnabled(enabled);
        }
    }

    @Override
    public void muteAll3(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().forceEndScreenShare(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                    view.clearSelection();
                }
                if (null != callback) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                Log.e("LiveMeetPresenterImpl", "onFailed error=" + error);
                if (view != null) {
                    view.hideLoading();
                }
                if (null != callback) {
                    callback.onError(error);
                }
            }
        });
    }

    @Override
    public void unmuteAll(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().endFilePresenting2(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
                if (null != callback) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "forceEndCoBrowse error=" + error);
                if (view != null) {
                    view.hideLoading();
                }
                if (null != callback) {
                    callback.onError(error);
                }
            }
        });
    }

    @Override
    public void setHostName(String name) {
        if (callSession == null || StringUtils.isEmpty(name)) {
            return;
        }
        callSession.sendDtmfCode(name.charAt(0));
    }

    @Override
    public void clearChat() {
        if (LiveMeetManager.getInstance().isVideoOn()) {
            LiveMeetManager.getInstance().turnOffMyVideo2(new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void result) {

                }

                @Override
                public void onError(MeetError error) {
                    Log.e(TAG, "turnoffCamera failed and errorCode={} errorMsg={}", error.getCode(), error.getMessage());
                }
            });
        } else {
            LiveMeetManager.getInstance().quitVideo2();
        }
    }

    @Override
    public List<Element2> subscribeElements2(Page page) {
        PageInteractor pageInteractor = new PageInteractorImpl();
        pageInteractor.setPage(page, null);
        pageInteractor.subscribeElements(new ResultCallback<List<Element2>>() {
            @Override
            public void onSuccess(List<Element2> result) {
                elementsRef.set(result);
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });
        return elementsRef.get();
    }

    @Override
    public String getMeetId() {
        Item binderObject = LiveMeetManager.getInstance().getBinderObject();
        return binderObject != null ? binderObject.getItemId() : null;
    }

    @Override
    public boolean isSessionActive() {
        AppContext appContext = AppContext.getInstance();
        final boolean isVideoSupported = appContext.getCapabilities().isScreenShareAllowed() && FeatureFlags.isScreenShareEnabled();
        final boolean isAudioSupported = appContext.getCapabilities().isFileShareAllowed() && FeatureFlags.isFileShareEnabled();
        // Sharing is open when any kind of share is supported, or while this user co-browses or
        // shares the screen (so the share can be stopped).
        final boolean isScreenSharingSupported = FeatureFlags.isCoBrowseEnabled();

        return (isVideoSupported || isAudioSupported || isScreenSharingSupported)
                || (LiveMeetManager.getInstance().isCoBrowseActive() || isVideoSharing());
    }

    @Override
    public boolean isRecording() {
        return LiveMeetManager.getInstance().isRecordingActive();
    }

    @Override
    public boolean isAudioMuted() {
        return LiveMeetManager.getInstance().isRecordingEnabled();
    }

    @Override
    public void showNotice(String messageID, String paths) {
        if (TextUtils.isEmpty(messageID)) {
            if (view != null) {
                view.showMessage("The file Path is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareWebNote(messageID, paths, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    @Override
    public void hideLoading() {
        LiveMeetManager.getInstance().setRecordingStatus2(MeetSession.RecordingState.Paused);
    }

    @Override
    public void showMessage(String path) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareWhiteBoard(path, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "startWhiteBoard failed, error code = {}", error.getCode());
                if (view != null) {
                    view.hideLoading();
                    view.showError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    @Override
    public void openLink(Uri uri) {
        Log.d(TAG, "startShareFile() uri={}", uri);
        if (uri == null) {
            if (view != null) {
                view.showMessage("The file uri is empty!");
            }
            return;
        }

        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().startShareWithUri(uri, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "startShareFile() onCompleted");
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "startShareFile() onFailed: error={}", error);
                if (view != null) {
                    view.hideLoading();
                    if (error.getCode() == 775) {
                        view.refreshParticipants();
                    }
                    view.showError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    @Override
    public boolean isScreenSharing() {
        return LiveMeetManager.getInstance().isScreenShareActive();
    }

    @Override
    public MeetSession.RecordingState getPermissionState() {
        return LiveMeetManager.getInstance().getRecordingStatus();
    }

    @Override
    public boolean isCoBrowseStarted() {
        return LiveMeetManager.getInstance().isFileShareStarted();
    }

    @Override
    public void resetViews() {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().leaveAudio(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                    view.setShareMode(2);
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    @Override
    public boolean isVideoSharing() {
        return LiveMeetManager.getInstance().isScreenSharePresenter();
    }

    @Override
    public UserBinder getMeetSession() {
        UserBinder sess = null;
        final Room binderObject = LiveMeetManager.getInstance().getBinderObject();
        if (binderObject != null) {
            sess = binderObject.getUserBoard();
        }
        return sess;
    }

    @Override
    public void resetLayout() {
        LiveMeetManager.getInstance().lockMeet(new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "lock meet success");
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "Lock Meet(), code={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public void showShareMenu() {
        LiveMeetManager.getInstance().unlockMeet(new ResultCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "unlock meet success");
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "unLock Meet(), code={}, message={}", errorCode, message);
            }
        });
    }

    @Override
    public boolean isVideoOn() {
        return LiveMeetManager.getInstance().isCoBrowseStarted();
    }

    @Override
    public boolean isPresenter() {
        return LiveMeetManager.getInstance().isPresenter();
    }

    @Override
    public boolean isPhoneSupported() {
        return FeatureFlags.isDialInEnabled() || FeatureFlags.isCallOutEnabled();
    }

    @Override
    public void setLayoutMode(final int layoutIndex) {
        LiveMeetManager.getInstance().turnOnCamera(layoutIndex, new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {

            }

            @Override
            public void onError(MeetError error) {
                if (1283 == error.getCode() && view != null) {
                    view.showMessage(AppResources.getString(StringRes.failed_to_turn_on_camera));
                }

            }
        });
    }

    @Override
    public SessionParticipant getCurrentUser() {
        return LiveMeetManager.getInstance().getMyRoster();
    }

    @Override
    public void onStart(Void param) {
        MeetEventBus.register(this);
        foreground = Foreground.getInstance();
        screenshotUploader = new WhiteboardRequest();
        if (LiveMeetManager.getInstance().getBinderObject() != null) {
            screenshotUploader.registerItem(LiveMeetManager.getInstance().getBinderObject());
        } else {
            Log.e("LiveMeetPresenterImpl", "binderObject is null!");
        }
        teamsSubscribed = SessionManager.getInstance().getCurrentUser().isStandardUser();
        teamManager = new BinderInteractor();
    }

    @Override
    public void onViewCreate2(MeetScreen meetScreen) {
        this.view = meetScreen;
        Log.i(TAG, "onViewCreate()");
        boolean isMXAudioCall = isMxAudioCall();
        boolean isPbxCall = isPbxCall();
        // Both flags are instanceof tests on callSession, so when either holds, callSession is
        // non-null for the getCallStatus call below.
        if (isMXAudioCall || isPbxCall) {
            if (isMXAudioCall) {
                showPeerInfoForMXAudio();
            } else if (isPbxCall) {
                showPeerInfoForPBX();
            }
            view.showShareSource(callSession.getCallStatus());
        }

        if (LiveMeetManager.isMeetInProgress()) {
            String sessionKey = LiveMeetManager.getInstance().getSessionName();
            view.setTitle(sessionKey);
            MeetSession.RecordingState recordingState = LiveMeetManager.getInstance().getRecordingState();
            view.setRecordingState(recordingState);
            view.setRecordingEnabled(isPresenter());
            SessionParticipant participant = getCurrentUser();
            view.removeParticipant(participant);
            try {
                // The chat badge is seeded with the roster count here; event 2058 refreshes it the
                // same way later on.
                view.setChatBadge(LiveMeetManager.getInstance().getRosterCount());
            } catch (MeetScreen.ChatBadgeException e) {
                e.printStackTrace();
            }
            Room userBinder = LiveMeetManager.getInstance().getBinderObject();
            if (userBinder != null && userBinder.getOwner() != null) {
                view.setOrgId(userBinder.getOwner().getUserGroupId());
            }
            view.setMeetUrl(LiveMeetManager.getInstance().getMeetUrl());
            view.setShareEnabled(isSessionActive());
            view.setHandRaised(false);
            // Exactly one of these branches runs, tested in order. A meeting that satisfies
            // isRecording never reaches the file-share or co-browse checks, even if those are also
            // active.
            if (isRecording()) {
                // A local screen-share presenter only gets the hand-raised flag set to true. Other
                // users either see the existing screen share or join it, unless they have already
                // joined.
                if (!isVideoSharing()) {
                    if (!LiveMeetManager.getInstance().isScreenShareJoined()) {
                        if (LiveMeetManager.getInstance().getScreenShareProvider() != null) {
                            view.showRecordingBanner();
                        } else {
                            // join screen share
                            LiveMeetManager.getInstance().joinScreenShare2(new MeetCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {

                                }

                                @Override
                                public void onError(MeetError error) {
                                    if (view == null) {
                                        return;
                                    }
                                    // Only error code 520 from joining the screen share produces a
                                    // message; other failures pass silently.
                                    if (520 == error.getCode()) {
                                        view.showMessage(AppResources.getString(StringRes.failed_to_join_screen_share));
                                    }
                                }
                            });
                        }
                    }
                } else {
                    view.setHandRaised(true);
                }
            } else if (isCoBrowseStarted()) {
                Log.d(TAG, "onViewCreate fileSharing is started, join it");
                // The view switches to settings only after the join succeeds, and it sets
                // hand-raised from the presenter role known at that moment.
                LiveMeetManager.getInstance().joinFileShare2(new MeetCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        if (view != null) {
                            view.showSettings();
                            view.setHandRaised(isVideoSharing());
                        }
                    }

                    @Override
                    public void onError(MeetError error) {

                    }
                });
            } else if (isVideoOn()) {
                if (LiveMeetManager.getInstance().getCoBrowseProvider() != null) {
                    view.showHelp();
                } else {
                    // Joins co-browse with no callback, so neither success nor failure reaches the
                    // view.
                    LiveMeetManager.getInstance().joinCoBrowse2(null);
                }
            }
            // The Bluetooth listener is attached only for a roster entry that is pure telephony;
            // audio event 1794 attaches it in other cases.
            if (LiveMeetManager.getInstance().getMyRoster() != null && LiveMeetManager.getInstance().getMyRoster().isPureTelephonyRoster()) {
                BluetoothHelper bthManager = LiveMeetManager.getInstance().getBluetoothHelper();
                if (bthManager != null) {
                    bthManager.addListener(callStateListener);
                    bthManager.start();
                }
            }
        } else {
            view.showMeetEnded();
        }
        // On every completed sync, whether or not it succeeded, the team list is fetched again
        // when teamsSubscribed is set. The other sync callbacks do nothing.
        teamManager.addSyncListener(new RemoteApi.SyncListener() {
            @Override
            public void onSyncCompleted(boolean success) {
                if (teamsSubscribed) {
                    subscribeTeams();
                }
            }

            @Override
            public void onTeamsCreated(List<BinderMember> list) {
            }

            @Override
            public void onTeamsUpdated(List<BinderMember> list) {
            }

            @Override
            public void onSyncStarted() {
            }

            @Override
            public void onSyncFailed() {
            }

            @Override
            public void onTeamsDeleted(List<BinderMember> list) {
            }
        });
        if (teamsSubscribed) {
            // Registering here lets onUsersAdded and onUsersRemoved keep the team list current
            // between full refetches.
            teamManager.addUserListener(this);
        }
        Item item = LiveMeetManager.getInstance().getBinderObject();
        if (item != null) {
            // Requests the board details for the meeting's item; both outcomes are ignored.
            teamManager.fetchDetails(item.getItemId(), new ResultCallback<BoardState>() {
                @Override
                public void onSuccess(BoardState result) {
                }

                @Override
                public void onError3(int errorCode, String message) {
                }
            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }
    }

    /**
     * Joins meeting audio over VoIP with the given mute flag and a fixed second argument of true.
     * showConnecting runs on success and on failure, and onJoined passes its possibly-null error
     * on to the view.
     */
    private void joinAudio(boolean mute) {
        Log.i(TAG, "joinAudio: isMuted = {}", mute);
        if (view != null) {
            view.showPermissionDenied();
        }
        LiveMeetManager.getInstance().joinAudioWithVoip2(mute, true, new LiveMeetManager.VoipCallback() {
            @Override
            public void onJoined(MeetError error) {
                if (view != null) {
                    view.showConnecting();
                    view.onMeetJoined(error);
                }
            }

            @Override
            public void onFailed() {
                if (view != null) {
                    view.showConnecting();
                }
            }
        });
    }

    @Override
    public void leaveAudioConf() {
        if (view != null) {
            view.showPermissionDenied();
        }
        LiveMeetManager.getInstance().quitAudio(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.showConnecting();
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.showConnecting();
                }
            }
        });
    }

    @Override
    public void stopSharing(boolean fileShare) {
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "stopSharing(), meet not in progress!");
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        if (fileShare) {
            LiveMeetManager.getInstance().stopFileShare(new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideLoading();
                        view.finishActivity();
                    }
                }

                @Override
                public void onError(MeetError error) {
                    Log.e(TAG, "stopFileShare(), code={}, message={}", error.getCode(), error.getMessage());
                    if (view != null) {
                        view.hideLoading();
                        if (519 == error.getCode()) {
                            view.showMessage(AppResources.getString(StringRes.stop_file_share_failed));
                        }
                    }
                }
            });
        } else {
            LiveMeetManager.getInstance().stopScreenShare(new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideLoading();
                        view.clearSelection();
                    }
                }

                @Override
                public void onError(MeetError error) {
                    Log.e("LiveMeetPresenterImpl", "onFailed error=" + error);
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void handleEvent(Object eventCode) {
        if (view != null) {
            view.showProgress();
        }
        LiveMeetManager.getInstance().updatePermissions(eventCode, new MeetCallback<Void>() {

            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "onCompleted");
                if (view != null) {
                    view.hideLoading();
                    view.hideRecordingBanner();
                }
            }

            @Override
            public void onError(MeetError error) {
                Log.e(TAG, "onFailed: error={}", error);
                if (view != null) {
                    view.hideLoading();
                }
                if ((518 == error.getCode() || 514 == error.getCode()) && view != null) {
                    view.showEndedMessage();
                }
            }
        });
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallEventBus.CallEvent event) {
        CallEventBus.CallEventType eventType = event.getType();
        Log.i(TAG, "onCallEvent: eventType={}", eventType);
        if (eventType == CallEventBus.CallEventType.CALL_STATE_CHANGED) {
            CallStatus state = (CallStatus) event.getPayload();
            Log.i(TAG, "onCallEvent: state={}", state);
            if (view != null) {
                view.showShareSource(state);
                if (state == CallStatus.CONNECTED) {
                    if (callSession != null) {
                        MediaInfo callObj = callSession.getMediaInfo();
                        if (callObj != null) {
                            view.setTitle(callObj.getName());
                        }
                    }

                    MeetSession.RecordingState recordingState = LiveMeetManager.getInstance().getRecordingState();
                    view.setRecordingState(recordingState);
                    view.setRecordingEnabled(isPresenter());
                    SessionParticipant participant = getCurrentUser();
                    view.removeParticipant(participant);
                    view.setShareEnabled(isSessionActive());
                }
            }
        } else if (eventType == CallEventBus.CallEventType.PEER_UPDATED) {
            showPeerInfoForMXAudio();
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallStateManager.StateChange stateChange) {
        CallStateManager.State eventType = stateChange.getState();
        Log.i(TAG, "onCallEvent: eventType={}", eventType);
        // A failed reconnect is shown as an ended call. The call session itself is not touched
        // here.
        if (eventType == CallStateManager.State.RECONNECT_FAILED) {
            Log.i(TAG, "onCallEvent: RECONNECT_FAILED");
            if (view != null) {
                view.showShareSource(CallStatus.ENDED);
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallStateManager.Callback callback) {
        Log.i(TAG, "onCallEvent: ended call={}", callback.getCall());
    }

    private boolean isMxAudioCall() {
        // An audio call is recognised by the call session's runtime type; a null session gives
        // false.
        return callSession instanceof MeetCallController;
    }

    private boolean isPbxCall() {
        // A PBX call is recognised the same way; showPeerInfoForPBX relies on this type for its
        // cast.
        return callSession instanceof PeerCallController;
    }

    /**
     * Shows the peer of an audio call. The peer is cast to app.user.User to reach its User, whose
     * display name becomes the title, or null. A second, asynchronous name lookup sets the host
     * name with the peer's initials. When the call is not connected and the local user is
     * presenter, a presence check runs. The direct view calls assume a view is attached; the
     * asynchronous callbacks recheck it.
     */
    private void showPeerInfoForMXAudio() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForMXAudio: no call session!");
            return;
        }

        Peer peer = callSession.getPeer();
        if (peer != null) {
            User peerUser = ((app.user.User) peer).getUser();
            String title = peerUser.getDisplayName();
            if (!StringUtils.isEmpty(title)) {
                view.setMeetTitle(title);
            } else {
                view.setMeetTitle(null);
            }

            peer.fetchDisplayName(new CompletionListener<String>() {
                @Override
                public void onSuccess(String result) {
                    if (view != null) {
                        view.setHostName(result, UserNameUtil.getInitials(peerUser));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.setHostName(null, UserNameUtil.getInitials(peerUser));
                    }
                }
            });

            if (callSession.getCallStatus() != CallStatus.CONNECTED && LiveMeetManager.getInstance().isPresenter()) {
                // check whether the peer is online or not
                AppContext.getInstance().getPresenceApi().getPresence(peerUser, new ResultCallback<PresenceApi.PresenceStatus>() {
                    @Override
                    public void onSuccess(PresenceApi.PresenceStatus result) {
                        List<com.belrazo.meetsdk.Participant> list = LiveMeetManager.getInstance().getParticipants();
                        // The offline notice needs all of the following: a presence code other
                        // than 100, an offline status, an attached view, the organizer role and a
                        // participant list of at most two. Example: a one-to-one call with an
                        // offline peer shows it; a third participant suppresses it.
                        if (result.code != 100 && !result.isOnline() && view != null && LiveMeetManager.getInstance().isOrganizer() && list != null && list.size() <= 2) {
                            view.showPeerOffline(title, result);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String message) {

                    }
                });
            }
        } else {
            view.setMeetTitle(null);
            view.setHostName(null, null);
        }
    }

    /**
     * Shows a PBX caller. The caller number becomes the title; when it is empty, the title is
     * cleared and a server search by the call's search key starts. The resolved name is sent to
     * the view in both outcomes, with initials built from the caller number.
     */
    private void showPeerInfoForPBX() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call session!");
            return;
        }

        CallRecord call = ((PeerCallController) callSession).getCall();
        if (call == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call object!");
            return;
        }

        final String callerId = call.getNumber();
        if (!StringUtils.isEmpty(callerId)) {
            view.setMeetTitle(callerId);
        } else {
            view.setMeetTitle(null);
            // search call.getSearchKey() on server
            searchOnline2(call.getSearchKey());
        }

        call.resolveName(new CompletionListener<String>() {
            @Override
            public void onSuccess(String result) {
                if (view != null) {
                    view.setHostName(result, UserNameUtil.buildInitials(callerId, ""));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.setHostName(null, UserNameUtil.buildInitials(callerId, ""));
                }
            }
        });
    }

    /**
     * Searches users by number and connects to the first result whose extension, phone or work
     * number matches. PhoneNumberUtils.compare ignores formatting differences. The break stops
     * after that first match. An empty number skips the search entirely.
     */
    private void searchOnline2(String number) {
        if (!StringUtils.isEmpty(number)) {
            Log.i(TAG, "searchOnline(), search from server.");
            UserSearch.getInstance().search(number, new ResultCallback<List<BinderUpdate>>() {
                @Override
                public void onSuccess(List<BinderUpdate> result) {
                    Log.i(TAG, "searchOnline(), completed.");
                    if (result != null) {
                        for (BinderUpdate e : result) {
                            // Each search result is a BinderUpdate that is also a User, so its
                            // phone fields can be compared directly.
                            User u = e;
                            // check extension number, work number, mobile phone number
                            if (PhoneNumberUtils.compare(u.getExtensionPhoneNumber(), number)
                                    || PhoneNumberUtils.compare(u.getPhoneNumber(), number)
                                    || PhoneNumberUtils.compare(u.getWorkPhoneNumber(), number)) {
                                ContactService.getInstance().connect(u.getUserId(), new CompletionListener<Peer>() {
                                    @Override
                                    public void onSuccess(Peer result) {
                                        // do nothing
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMsg) {
                                        Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", errorCode, errorMsg);
                                    }
                                });
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "searchOnline(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Handles audio events by code. 1794 attaches and starts the Bluetooth helper and marks video
     * muted. 1795 detaches it, resets the controls and passes the carried error to the view. 1798
     * and 1799 enable and disable mute-all. 1800 shows the permission-denied view. Other codes are
     * ignored.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onAudioEvent(MeetEventBus.ObjectMeetEvent event) {
        switch (event.getCode()) {
            case 1794: {
                BluetoothHelper bthManager = LiveMeetManager.getInstance().getBluetoothHelper();
                if (bthManager != null) {
                    bthManager.addListener(callStateListener);
                    bthManager.start();
                }
                if (view != null) {
                    view.showConnecting();
                    view.setVideoMuted(true);
                }
                break;
            }
            case 1795: {
                BluetoothHelper bthManager = LiveMeetManager.getInstance().getBluetoothHelper();
                if (bthManager != null) {
                    bthManager.removeListener(callStateListener);
                    // The listener is called directly with all flags false, because the helper
                    // stops reporting once it is removed and the view would otherwise keep showing
                    // the old Bluetooth and speaker state.
                    callStateListener.onAudioStateChanged(false, false, false);
                }
                if (view != null) {
                    view.showConnecting();
                    MeetError error = (MeetError) event.first;
                    view.onSessionUpdated2(error);
                    view.setVideoMuted(false);
                }
                break;
            }
            case 1798:
                if (view != null) {
                    view.setMuteAllEnabled(true);
                }
                break;
            case 1799:
                if (view != null) {
                    view.setMuteAllEnabled(false);
                }
                break;
            case 1800:
                if (view != null) {
                    view.showPermissionDenied();
                }
                break;
            default:
                break;
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeActionEvent(BusEvent event) {
        if (event.getCode() == 139) {
            BinderFolderVO binderFolderVO = (BinderFolderVO) ParcelUtils.unwrap(event.getBundle().getParcelable("BinderFolderVO"));
            Attachment folder = null;
            if (binderFolderVO != null) {
                folder = binderFolderVO.toBinderFolder();
            }
            final UserBinder binder = (UserBinder) event.getData();
            if (binder == null) {
                return;
            }
            final Attachment parent = folder;
            BinderUtils.fetchUserBinder(binder.getBoardId(), new ResultCallback<UserBinder>() {
                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "errorCode {} message {}", errorCode, message);
                    if (view != null) {
                        view.onBinderLoadFailed();
                    }
                }

                @Override
                public void onSuccess(UserBinder result) {
                    saveMeetToBinder(binder, parent);
                }
            });
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(MeetEventBus.SimpleMeetEvent event) {
        switch (event.getCode()) {
            case 4097:
                if (view != null) {
                    view.updateControls();
                }
                break;
            case 4098:
                if (view != null) {
                    view.refreshControls();
                }
                break;
        }

    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(MeetEventBus.PairMeetEvent event) {
        switch (event.getCode()) {
            case 2305:
                LayoutChange layoutChange = (LayoutChange) event.first;
                break;
            // Applies the speaker and grid mode carried in the first slot; a null layout or a
            // missing view skips it.
            case 2306:
                LayoutChange layout = (LayoutChange) event.first;
                if (view != null && layout != null) {
                    view.setLayout(layout.isSpeakerMode(), layout.isGridMode());
                }
                break;
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(MeetEventBus.FlagMeetEvent event) {
        switch (event.getCode()) {
            // On code 257, the bridge, when present, is told the current meeting id, which is read
            // only while a meeting still runs. The view finishes either way.
            case 257:
                if (MeetBridge.getInstance() != null) {
                    String id = null;
                    if (LiveMeetManager.isMeetInProgress()) {
                        id = LiveMeetManager.getInstance().getMeetId();
                    }
                    if (id != null) {
                        MeetBridge.getInstance().onMeetLeft(id);
                    }
                }
                if (view != null) {
                    view.finishMeet();
                }
                break;
            case 265:
                if (view != null) {
                    view.hideLoading();
                }
                break;
            case 267:
                if (view != null) {
                    // The first slot is unboxed to a Boolean flag for the view's audio-muted
                    // state.
                    view.setAudioMuted((Boolean) event.first);
                }
                break;

        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(MeetEventBus.DualMeetEvent event) {
        switch (event.getCode()) {
            // Resets the badge to the roster count. If the view rejects it, the manager's chat
            // counter is reset instead of propagating the exception.
            case 2058:
                try {
                    if (view != null) {
                        view.setChatBadge(LiveMeetManager.getInstance().getRosterCount());
                    }
                } catch (MeetScreen.ChatBadgeException e) {
                    LiveMeetManager.getInstance().resetChatCounter();
                }
                break;
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(MeetEventBus.EventMeetEvent event) {
        switch (event.getCode()) {
            // The payload is cast to a recording state and applied to the view as it is, null
            // included.
            case 1281:
                if (view != null) {
                    MeetSession.RecordingState state = (MeetSession.RecordingState) event.getPayload();
                    view.setRecordingState(state);
                }
                break;
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(MeetEventBus.QuadMeetEvent event) {
        switch (event.getCode()) {
            case 514:
                if (view != null) {
                    view.onShareStarted();
                }
                break;
            case 515:
                if (view != null) {
                    view.onShareEnded();
                }
                break;
            case 517:
                if (view != null) {
                    view.showSettings();
                }
                break;
            case 518:
                if (view != null) {
                    view.clearSelection();
                }
                break;
            case 519:
                if (view != null) {
                    if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.getInstance().isScreenSharePresenter()) {
                        view.showRecordingBanner();
                    }
                }
                break;
            case 520:
                if (view != null) {
                    view.finishActivity();
                }
                break;
            case 521:
                if (view != null) {
                    view.onSharePaused();
                }
                break;
            case 522:
                if (view != null) {
                    view.onShareResumed();
                }
                break;
            case 523:
                if (view != null) {
                    view.updateVideoRegion((RectF) event.second, (ToolType) event.third, (Boolean) event.fourth);
                }
                break;
            case 524:
                if (view != null) {
                    view.resetViews();
                }
                break;
            case 527:
                if (view != null) {
                    view.setVideoRegion((Boolean) event.second, (RectF) event.third);
                }
                break;
            case 528:
                if (view != null) {
                    view.showHelp();
                }
                break;
            case 529:
                if (view != null) {
                    view.onMeetUpdated((MeetError) event.first);
                }
                break;
            case 530:
                if (view != null) {
                    view.hideLoading();
                    view.updateSpeakingState();
                }
                break;
            case 531:
                if (view != null) {
                    view.showShareError();
                }
                break;
            default:
                break;
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(MeetEventBus.ParticipantMeetEvent event) {
        switch (event.getCode()) {
            case 1025: {
                // With the argument true, every SessionParticipant whose invite response is JOINED
                // is counted.
                int videoCnt = this.countJoinedVideo(true);

                if (callSession != null) {
                    boolean needKickpeer = false;
                    if (!event.participant.isLocalUser() && event.participant.getInviteResponse() == SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE) {
                        needKickpeer = true;
                    }

                    if (view != null) {
                        // Example: three joined participants, or a remote participant still
                        // waiting for a response while the call already has three peers, makes the
                        // view show its session error.
                        if (videoCnt > 2 || (needKickpeer && getCallParticipantCount() > 2)) {
                            view.showSessionError2();
                        }
                    }

                    // The tip appears only for participants joining other than the signed-in user,
                    // compared by user id.
                    if (view != null
                            && event.participant.getInviteResponse() == SessionParticipant.InviteResponse.JOINED
                            && !SessionManager.getInstance().getCurrentUser().getUserId().equals(event.participant.getUserId())) {
                        view.showTip2();
                    }
                }

                // Auto recording applies only when the product branding name equals a fixed
                // string. It also needs recording not yet set up (state None), the auto-record
                // flag, and at least two joined participants.
                if ("Belrazo SDK".equals(AppResources.getInstance().getProductConfig().getBranding().getName())) {
                    if (LiveMeetManager.getInstance().getRecordingState() == MeetSession.RecordingState.None) {
                        if (FeatureFlags.isAutoRecordEnabled() && videoCnt >= 2) {
                            LiveMeetManager.getInstance().setRecordingStatus2(MeetSession.RecordingState.Started);
                        }
                    }
                }
                break;
            }
            case 1026: {
                SessionParticipant participant = event.participant;
                // Only a change to the local participant updates the recording control, which
                // follows whether that participant is presenter.
                if (participant.isLocalUser()) {
                    if (view != null) {
                        view.setRecordingEnabled(participant.isPresenter());
                        view.removeParticipant(participant);
                    }
                }
                break;
            }
            case 1028:
                if (view != null) {
                    if (LiveMeetManager.isMeetInProgress()) {
                        view.setActiveSpeaker(LiveMeetManager.getInstance().getActiveSpeaker());
                    }
                }
                break;
            case 1030:
                // The return here leaves the whole handler, so a video join request that arrives
                // while the app is in the background is dropped, not delayed.
                if (foreground.isBackground()) {
                    return;
                }
                LiveMeetManager.getInstance().joinVideo2(new MeetCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {

                    }

                    @Override
                    public void onError(MeetError error) {
                        Log.e(TAG, "joinVideo(), errorCode={}, message={}", error.getCode(), error.getMessage());
                        if (1285 == error.getCode() && view != null) {
                            view.showJoinError(error.getCode(), AppResources.getString(StringRes.failed_to_join_video));
                        }
                    }
                });
                break;
            case 1031:
                LiveMeetManager.getInstance().quitVideo2();
                break;
            case 1032:
                if (view != null) {
                    // Boolean.TRUE.equals treats a null or non-Boolean data value as false, which
                    // hides the raise-hand indicator.
                    if (Boolean.TRUE.equals(event.data)) {
                        view.showRaiseHand();
                    } else {
                        view.hideRaiseHand();
                    }
                }
                break;
            case 1033:
                if (view != null) {
                    if (Boolean.TRUE.equals(event.data)) {
                        view.showVideoView();
                        onVideoShown();
                    } else {
                        view.hideVideoView();
                        onVideoHidden();
                    }
                }
                break;
            case 1034:
                if (view != null) {
                    if (LiveMeetManager.isMeetInProgress()) {
                        view.setPresenter(LiveMeetManager.getInstance().isPresenter());
                    }
                }
                break;
            case 1035:
                if (view != null) {
                    view.showLobby();
                }
                break;
            default:
                break;
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(BusEvent event) {
        switch (event.getCode()) {
            case 124: {
                copyFileToBinder(event);
                break;
            }
            case 137: {
                List<ContactItem> items = (List<ContactItem>) event.getData();
                inviteContacts(items);
                break;
            }
            case 142: {
                shareScreenshot(event);
                break;
            }
            case 213:
                BinderFile binderFile = (BinderFile) event.getData();

                // A file that belongs to another binder returns from the handler without sharing.
                // Matching is by the item id of the meeting's binder object.
                if (!TextUtils.equals(getMeetId(), binderFile.getItemId())) {
                    return;
                }

                LiveMeetManager.getInstance().startShareWithBinderFile(binderFile, new MeetCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {

                    }

                    @Override
                    public void onError(MeetError error) {
                        if (view != null) {
                            view.showError(error.getCode(), error.getMessage());
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @org.greenrobot.eventbus.Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(StickyEvent event) {
        switch (event.code) {
            case 5001:
                if (view != null) {
                    view.showNetworkIssue();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copies one file into a target binder. It needs a bundle, an action_module of 1 and a meeting
     * binder object, and returns silently otherwise. Bundle.getInt yields 0 for a missing key,
     * which also returns. Only a BinderFileVO entity is handled. Its item and object ids build the
     * BinderFile, and the service is bound to the meeting's binder so that loadItems copies from
     * there into the event's binder under the optional folder.
     */
    private void copyFileToBinder(BusEvent event) {
        Bundle bundle = event.getBundle();
        if (bundle == null) {
            return;
        }

        int actionModule = bundle.getInt("action_module");
        if (actionModule != 1) {
            return;
        }

        Room binderObject = LiveMeetManager.getInstance().getBinderObject();
        if (null == binderObject) {
            return;
        }

        Parcelable parcelable = bundle.getParcelable("entity");
        Object obj = ParcelUtils.unwrap(parcelable);
        if (obj instanceof BinderFileVO) {
            BinderFile binderFile = new BinderFile();
            EntityVO fileVO = (BinderFileVO) obj;
            binderFile.setItemId(fileVO.getItemId());
            binderFile.setObjectId(fileVO.getObjectId());

            Attachment parent = null;
            parcelable = event.getBundle().getParcelable("BinderFolderVO");
            BinderFolderVO binderFolderVO = (BinderFolderVO) ParcelUtils.unwrap(parcelable);
            if (binderFolderVO != null) {
                parent = binderFolderVO.toBinderFolder();
            }

            if (view != null) {
                view.showProgress();
            }

            final UserBinder binder = (UserBinder) event.getData();

            ChatService bfService = new BinderFileManager();
            bfService.sendRequest(binderObject, null, null);
            bfService.loadItems(Arrays.asList(binderFile), binder, parent, new ResultCallback<List<BinderFile>>() {
                @Override
                public void onSuccess(List<BinderFile> result) {
                    if (view != null) {
                        view.dismissShareMenuOrOverlay();
                        view.hideLoading();
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    if (view != null) {
                        view.showSessionClosed(errorCode, message);
                        view.hideLoading();
                    }
                }
            });
        }
    }

    /**
     * Uploads a saved screenshot into the event's binder, under the optional folder, using the
     * same bundle guards as copyFileToBinder. The upload service is bound to a Room carrying the
     * target board id. The image width and height come from ImageUtils.getSize as a pair of
     * Integers. The thumbnail path comes from the bundle.
     */
    private void shareScreenshot(BusEvent event) {
        Bundle bundle = event.getBundle();
        if (bundle == null) {
            return;
        }

        int actionModule = bundle.getInt("action_module");
        if (actionModule != 1) {
            return;
        }

        final UserBinder binder = (UserBinder) event.getData();
        Room binderObject = new Room();
        binderObject.setBoardId(binder.getBoardId());

        String file = event.getBundle().getString("screen_bmp_path");
        String sThumbnail = event.getBundle().getString("screen_bmp_thumb_path");
        Parcelable parcelable = event.getBundle().getParcelable("BinderFolderVO");
        BinderFolderVO binderFolderVO = (BinderFolderVO) ParcelUtils.unwrap(parcelable);
        Attachment parent = null;
        if (binderFolderVO != null) {
            parent = binderFolderVO.toBinderFolder();
        }

        if (view != null) {
            view.showProgress();
        }

        Pair size = ImageUtils.getSize(file);
        ContentService bfService = new WhiteboardRequest();
        bfService.registerItem(binderObject);
        bfService.uploadScreenshot(null, parent, file, null, ((Integer) size.first).intValue(), ((Integer) size.second).intValue(), sThumbnail, file, false, null, new ResultCallback<BinderFile>() {
            @Override
            public void onSuccess(BinderFile result) {
                if (view != null) {
                    view.dismissShareMenuOrOverlay();
                    view.hideLoading();
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.showSessionClosed(errorCode, message);
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void joinAudioConf(final boolean isMuted) {
        Log.i(TAG, "joinAudioConf: mIsMuteAtFirstTime = {}", LiveMeetManager.getInstance().mPendingStart);
        if (LiveMeetManager.getInstance().isAudioJoined()) {
            joinAudio(true);
        } else if (!LiveMeetManager.getInstance().mPendingStart && !LiveMeetManager.getInstance().getMyRoster().isPresenter()) {
            LiveMeetManager.getInstance().mPendingStart = true;
            // The configuration flag picks the source of the entry setting: a binder query, or the
            // meeting object cast to EntryMuteInfo.
            if (MeetConfig.isQueryMeetEnabled()) {
                LiveMeetManager.getInstance().retrieveMeetBinder2(LiveMeetManager.getInstance().getMeetId(), true, new ResultCallback<UserBinder>() {
                    @Override
                    public void onSuccess(UserBinder result) {
                        Log.i(TAG, "queryMeet: onCompleted");

                        boolean mute = isMuted;
                        EntryMuteInfo info = new EntryMuteInfo(result);
                        if (info.isMuteOnEntry()) {
                            mute = true;
                        }
                        joinAudio(mute);
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e(TAG, "queryMeet: errorCode={}, message={}", errorCode, message);
                        // fall back to default
                        joinAudio(isMuted);
                    }
                });
            } else {
                LiveMeetManager.getInstance().getMeetObj(new ResultCallback<MediaInfo>() {
                    @Override
                    public void onSuccess(MediaInfo result) {
                        Log.i(TAG, "getMeetObj: onCompleted");

                        boolean mute = isMuted;
                        EntryMuteInfo info = (EntryMuteInfo) result;
                        if (info.isMuteOnEntry()) {
                            mute = true;
                        }
                        joinAudio(mute);
                    }

                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e(TAG, "getMeetObj: errorCode={}, message={}", errorCode, message);
                        // fall back to default
                        joinAudio(isMuted);
                    }
                });
            }
        } else {
            joinAudio(isMuted);
        }
    }

    private int getCallParticipantCount() {
        // Returns the number of peers in the call's session, or 0 when the call session, its
        // session or its peer list is missing.
        if (callSession != null) {
            CallSession session = callSession.getSession();
            if (session != null) {
                List<CallPeer> peers = session.getPeers();
                if (peers != null) {
                    return peers.size();
                }
            }
        }
        return 0;
    }

    /**
     * Counts the SessionParticipants with a JOINED invite response. When the flag is false,
     * presenters are skipped. Example: with true and a roster of three, of whom two have joined,
     * the result is 2. Entries that are not SessionParticipant are never counted.
     */
    private int countJoinedVideo(boolean includeRejectVideo) {
        List<com.belrazo.meetsdk.Participant> participants = LiveMeetManager.getInstance().getParticipants();
        int count = 0;
        if (participants != null) {
            for (com.belrazo.meetsdk.Participant participant : participants) {
                if (participant instanceof SessionParticipant) {
                    if (!(includeRejectVideo || !((SessionParticipant) participant).isPresenter())) {
                        continue;
                    }
                    if (((SessionParticipant) participant).getInviteResponse() == SessionParticipant.InviteResponse.JOINED) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    private void onVideoShown() {
    }

    private void onVideoHidden() {
    }

    private void endMeetAndCleanup() {
        // The meeting id is captured before leaving, since the manager's value can change once the
        // meeting is left. On success, the bridge is told, and a cached current binder whose
        // meeting session key equals that id is cleared and fetched again. On failure, the bridge
        // and the view both get the error code and message.
        final String meetId = LiveMeetManager.getInstance().getMeetId();
        LiveMeetManager.getInstance().leaveMeetGently(new MeetCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.hideLoading();
                }

                if (MeetBridge.getInstance() != null && meetId != null) {
                    MeetBridge.getInstance().onMeetLeft(meetId);
                }

                if (SessionManager.getInstance().getCurrentBinder() != null && SessionManager.getInstance().getCurrentBinder().getMeetSessionKey().equals(meetId)) {
                    SessionManager.getInstance().clearBinder(meetId);
                    SessionManager.getInstance().fetchBinder(meetId, new ResultCallback<Room>() {
                        @Override
                        public void onSuccess(Room result) {
                            SessionManager.getInstance().setBinder(result);
                        }

                        @Override
                        public void onError3(int errorCode, String message) {

                        }
                    });
                }
            }

            @Override
            public void onError(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                }

                if (MeetBridge.getInstance() != null) {
                    MeetBridge.getInstance().onLeaveFailed(error.getCode(), error.getMessage());
                }

                if (view != null) {
                    view.showLeaveMeetError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * Copies the meeting's pages into another binder. The source room is bound once in the
     * constructor, and each copyFiles call copies the stored list to a given parent.
     */
    private class MeetFileCopier {
        private final ChatService fileService = new BinderFileManager();
        private final List<BinderFile> files;
        private final UserBinder binder;

        MeetFileCopier(Room room, List<BinderFile> files, UserBinder binder) {
            this.files = files;
            this.binder = binder;
            this.fileService.sendRequest(room, null, null);
        }

        /**
         * Skips files with a null or empty path and files that are version locked, then copies the
         * rest into the user board of the target binder's board, under parent. If every file is
         * skipped, an empty list is still passed to loadItems.
         */
        public void copyFiles(Attachment parent, ResultCallback<List<BinderFile>> callback) {
            Log.d(TAG, "run: copying meeting files to another binder.");

            List<BinderFile> filesToCopy = new ArrayList<>();
            for (BinderFile f : files) {
                if (f.getPath() == null || f.getPath().isEmpty() || f.isVersionLocked()) {
                    continue;
                }
                filesToCopy.add(f);
            }
            fileService.loadItems(filesToCopy, binder.getBoard().getUserBoard(), parent, callback);
        }
    }

    /**
     * Forwards Bluetooth availability, SCO state and speaker state to the view's controls. The
     * same instance is added and removed, so removeListener in cleanup detaches exactly what
     * onViewCreate2 or event 1794 attached.
     */
    private final BluetoothHelper.Listener callStateListener = new BluetoothHelper.Listener() {
        @Override
        public void onAudioStateChanged(boolean bluetoothAvailable, boolean bluetoothScoOn, boolean speakerOn) {
            if (view != null) {
                view.setControlsVisible(bluetoothAvailable, bluetoothScoOn, speakerOn);
            }
        }
    };

    /**
     * The list is cleared at once and then replaced by the fetched list when the fetch succeeds. A
     * caller still holding the old list sees it empty, and a failed fetch leaves the team list
     * empty.
     */
    private void subscribeTeams() {
        teams.clear();
        teamManager.fetchContacts(new ResultCallback<List<BinderMember>>() {
            @Override
            public void onSuccess(List<BinderMember> result) {
                Log.d(TAG, "subscribeTeams teams = {}", result);
                teams = result;
            }

            @Override
            public void onError3(int errorCode, String message) {
            }
        });
    }

    @Override
    public List<BinderMember> getParticipants() {
        return teams;
    }

    @Override
    public void onUsersChanged(List<BinderMember> users) {

    }

    @Override
    public void onUsersAdded(List<BinderMember> users) {
        teams.addAll(users);
    }

    @Override
    public void onUsersRemoved(List<BinderMember> users) {
        teams.removeAll(users);
    }
}
