/*
 * Runs the live-meeting screen as an abstract fragment. Meeting events arrive from the presenter
 * (meetView) through the MeetScreen methods and become header and footer controls, menus, dialogs
 * and a ViewFlipper: children 0 and 1 hold the meet controls, 2 the sharing panel and 3 the video.
 * User actions go the other way, through small helpers into meetView or LiveMeetManager, often
 * after a permission request or a MeetSessionController handler that can replace the default step.
 * Lifecycle order matters: onCreate builds the helpers, onViewCreated wires the views and child
 * fragments, onActivityCreated runs the automatic share, audio and video steps, and onDestroy
 * either floats the meet or opens files saved at the end.
 */
package com.belrazo.binder.ui.meet.common;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.call.KeypadView;
import com.belrazo.binder.ui.call.MeetBgCallButton;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogHelper;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetFragmentContainer;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.LiveMeetingViewModel;
import com.belrazo.binder.ui.meet.MeetInfoFragment;
import com.belrazo.binder.ui.meet.MeetPanel;
import com.belrazo.binder.ui.meet.MeetPlaceholderFragment;
import com.belrazo.binder.ui.meet.MeetScreen;
import com.belrazo.binder.ui.meet.MeetVideoFragment;
import com.belrazo.binder.ui.meet.MeetScreenPresenter;
import com.belrazo.binder.ui.meet.ScreenShareService;
import com.belrazo.binder.ui.meet.ScreenShareViewFragment;
import com.belrazo.binder.ui.meet.ShareFileHelper;
import com.belrazo.binder.ui.meet.SharingPanelFragment;
import com.belrazo.binder.ui.meet.StartCoBrowseFragment;
import com.belrazo.binder.ui.meet.VirtualBackgroundFragment;
import com.belrazo.binder.ui.meet.VirtualBackgroundSettings;
import com.belrazo.binder.ui.meet.participant.ParticipantFragment;
import com.belrazo.binder.ui.meet.participant.ParticipantListFragment;
import com.belrazo.binder.ui.meet.participant.ParticipantFragment2;
import com.belrazo.binder.ui.meet.video.main.MainVideoView;
import com.belrazo.binder.ui.page.location.LocationPageView;
import com.belrazo.binder.ui.page.web.WebPageView;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.MXRippleView;
import com.belrazo.meetsdk.ActionError;
import com.belrazo.meetsdk.CameraInfo;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.Participant;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.widget.MXBannerView;
import com.belrazo.mxvideo.util.MXCamerasUtil;
import com.belrazo.util.Log;

import com.belrazo.binder.ui.widget.ActionItem;
import com.belrazo.binder.ui.widget.ActionSheet;
import annotation.BubbleTagData;
import annotation.ShapeDrawStyle;
import app.config.FeatureKeys;
import app.R;
import app.RegionFlags;
import audio.SpeakerManager;
import app.call.CallStatus;
import callback.CompletionCallback;
import chat.PageViewBaseFragment;
import app.core.Actions;
import app.core.AppContext;
import config.MeetCallbacks;
import config.MeetFeatures;
import com.belrazo.meetsdk.ApiCallback;
import data.MeetIdCallback;
import app.meet.PresenceApi;
import app.meet.SessionManager;
import data.UserPresence;
import dialin.DialInFragment;
import app.model.Annotation;
import app.model.Attachment;
import app.model.BinderEntity;
import app.model.BinderFile;
import model.BinderFolder;
import app.model.BinderMember;
import app.model.EmptyAnnotation;
import app.model.Group2;
import app.model.Page;
import app.model.Room;
import app.model.SessionParticipant;
import app.model.UserBinder;
import share.PageExporter;
import feature.FeatureManager;
import app.filelist.FileManager;
import floating.FloatingWindow;
import format.NameFormatter;
import library.ContentLibraryFragment;
import app.pdfform.MeetInfo;
import meetutil.MeetUtils;
import meetutil.PresenceUtils;
import monitor.MxActivityMonitor;
import base.BaseFragment;
import org.parceler.Parcels;
import pageview.PageContainerFragment;
import pbx.PbxCallManager;
import permission.ChatController;
import permission.PermissionHelper;
import picker.PickerResult;
import popup.AnchoredPopup;
import app.user.ControllerRegistry;
import peer.Peer;
import save.SaveFilesPresenter;
import selectbinder.SelectBinderFragment;
import controller.MeetSessionController;
import sip.SipCallManager;
import state.StateSaver;
import callsession.CallSession;
import theme.ThemeColors;
import user.UserManager;
import app.util.ClipboardUtil;
import app.util.CustomTypefaceSpan;
import app.dateformat.DateUtil;
import utils.FragmentUtils;
import utils.ImageSaver;
import app.util.ItemUtils;
import utils.MemberLimitUtil;
import app.util.SmsUtils;
import app.util.SnackbarUtils;
import app.util.ViewAnimations;
import app.util.ViewModelFactory;
import app.video.VideoWindowMode;
import drawing.ToolType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses must implement releaseResources, which quitMeet calls when the host is a
 * LiveMeetActivity. The long list of listener interfaces lets the presenter, the child fragments
 * (sharing panel, video, chat, participants) and the keypad all call back into this one object.
 */
public abstract class AbsMeetFragment extends BaseFragment implements MeetScreen, ShareFileHelper.ShareFileCallbacks,
        LiveMeetFragmentContainer.Callback, MeetVideoFragment.OnVideoFragmentActionListener,
        PageViewBaseFragment.Listener, KeypadView.Listener, View.OnClickListener, ParticipantFragment.Callback,
        MeetPanel.Listener {
    private static final String TAG = "AbsMeetFragment";

    /**
     * Only showConnecting reads this view, and it writes to it only when the field is non-null.
     */
    protected TextView statusTextView;
    protected boolean isReady;
    protected Peer peer;
    /**
     * Presenter that every meeting action goes through. onViewCreated takes it from meetPresenter
     * when it is still null, and onDestroy cleans it up and nulls it, which is why almost every
     * caller checks it for null first.
     */
    protected MeetScreenPresenter meetView;
    protected ViewGroup containerView;
    /**
     * Created in onCreate with a ViewModelProvider scoped to this fragment. observeViewModel reads
     * its waiting-room lists, and admitUser sends admissions through it.
     */
    protected LiveMeetingViewModel viewModel;
    // Media manager for Ringtone
    private MediaPlayer ringtonePlayer;
    private ViewGroup keypadContainer;
    private MXAvatarImageView avatarView;
    private TextView titleView;
    private ImageView speakerIcon;
    protected MaterialButton videoButton;
    private TextView passcodeView;
    protected MaterialButton shareButton;
    private ViewFlipper keypadFlipper;
    protected MaterialButton audioButton;
    private boolean finishRequested;
    private ProgressBar progressBar;
    private KeypadView keypadView;
    private ImageButton exitButton;
    private MXRippleView rippleView;
    protected MaterialButton speakerButton;
    /**
     * One Snackbar is reused for presence messages: onUserPresenceChanged creates it once and
     * afterwards only replaces its text; dismissSnackbar hides it.
     */
    private Snackbar snackbar;
    private Button chatButton;
    // Meet Session Manager
    protected MeetSessionController sessionController;
    private TextView chatBadgeView;
    private View meetTitleBar;
    private View headerBar;
    private View footerBar;
    private ViewFlipper panelFlipper;
    /**
     * Set only by serviceConnection once the bound service connects, and cleared on disconnect or
     * in onDestroyView.
     */
    private ScreenShareService screenShareService;
    /**
     * Child fragment in the sharing panel container. onViewCreated reuses it when the child
     * FragmentManager still holds it and adds a new one otherwise; onDestroyView detaches its
     * listeners.
     */
    private SharingPanelFragment panelFragment;
    private MeetPlaceholderFragment placeholderFragment;
    private MeetVideoFragment videoFragment;
    private Button moreButton;
    private View chatPanel;
    /**
     * Chat child fragment for the meet binder; clickOnChat and refreshPanels refresh it only while
     * chatVisible is true.
     */
    private PageViewBaseFragment chatFragment;
    private View recordingIndicator;
    private View recordingBanner;
    private MXBannerView bannerView;
    private ViewGroup videoGroup;
    private View lockIcon;
    private ViewGroup audioGroup;
    private AppCompatTextView actionText1;
    private ViewGroup sideGroup;
    private AppCompatTextView actionText2;
    private ViewGroup sideRightGroup;
    private View actionLayout1;
    private ViewGroup emptyGroup;
    private View actionLayout2;
    protected ShareFileHelper shareFileHelper;
    protected ChatController<FragmentActivity> permissionHelper;
    // where the share options are anchored (the share button)
    View shareView;
    /**
     * Files saved when the meet ended. showMeetFilesSaved stores them; onDestroy opens them only
     * after the meet has been marked ended, then clears the field so they open once.
     */
    private PendingMeetFiles pendingMeetFiles;
    /**
     * Whether the header and footer are shown. setHeaderFooterVisible writes it, toggleControls
     * and onSharingUISingleTapped flip it, and areControlsVisible reports it.
     */
    private boolean controlsVisible;
    private AlertDialog leaveDialog;
    private AlertDialog voiceDialog;
    private boolean chatVisible;
    // Meeting url for SMS/Email
    String mMeetLink;
    /**
     * Copied from the panel flipper's displayed child in onSaveInstanceState just before
     * StateSaver.save runs.
     */
    int mPanelId;
    private AnchoredPopup contextPopup;
    /**
     * True from an annotation or text edit starting until onAnnotationEnded. While it is set,
     * single taps on the sharing view do not toggle the controls.
     */
    private boolean isAnnotating;
    private View contextMenuView;
    private PopupWindow bubblePopup;
    private ImageView bubbleIndicator;
    /**
     * Stops a second image picker from opening. It is set when the picker starts and cleared when
     * request 201 comes back, whatever the result.
     */
    private boolean isPickingImage;
    private String orgId;
    protected MeetBgCallButton callButton;
    protected TextView connectingView;
    // meeting elapsed time
    protected long meetStartTime;
    /**
     * Elapsed-time view inside the keypad layout; initKeypadPanel starts it hidden at a zero time,
     * and onViewCreated also looks up the same id as callDurationView.
     */
    protected TextView timerView;
    // Indicate the pending meet id
    private String pendingMeetId = null;
    // flag which records if the ongoing meeting is recording.
    private boolean isRecordingStarted = false;
    /**
     * Set once by quitMeet. It makes later quitMeet calls return early, drops delayed close
     * messages in the handler, and tells onDestroy to open saved files instead of showing the
     * floating window.
     */
    private boolean isMeetEnded = false;
    /**
     * Main-looper handler for screen messages: 2 closes the activity, 1002 carries a CallStatus
     * posted by showCallStatus, and 1004 refreshes the elapsed time. Because it runs on the main
     * looper, showCallStatus can be called from any thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the fragment is detached, for example the delayed 2 from
            // finishWithResult. With no activity there is nothing to update or close.
            if (getHostActivity() == null) {
                return;
            }
            // The floating speaker icon is refreshed for every message that reaches this point,
            // whatever its kind.
            updateFloatingIcon();
            switch (msg.what) {
                case 2:
                    // A close scheduled by finishWithResult is dropped if quitMeet has ended the
                    // meet in the meantime.
                    if (!isMeetEnded) {
                        closeActivity();
                    }
                    break;
                case 1002:
                    onConnectionStateChanged((CallStatus) msg.obj);
                    break;
                case 1004:
                    updateElapsedTime();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };
    /**
     * Set by the recording banner's dismiss button. It is saved into the state bundle and read
     * back from the arguments in onCreate, and shouldShowRecordingBanner then keeps returning
     * false for later recording starts.
     */
    private boolean isRecDismissed = false;
    /**
     * Set when the host opens the participant list from the banner. Non-forced banner updates then
     * keep the banner hidden until a forced update, from new pending users or showLobby, shows it
     * again.
     */
    private boolean isWaitingBannerDismissed = false;
    /**
     * These tags name a denial alert that was skipped because none of its conditions held at the
     * time. cacheErrorTip holds at most one of them, and showCacheErrorTips replays the matching
     * alert later.
     */
    private String errorTipFileShare = "error_tip_file_share";
    private String errorTipFileShare2 = "error_tip_file_share_2";
    private String errorTipScreenShare = "error_tip_screen_share";
    private String errorTipCoBrowsing = "error_tip_co_browsing";
    private String errorTipFileUploading = "error_tip_file_uploading";
    /**
     * Empty means no alert is waiting. Every denial alert that is actually shown resets it to
     * empty.
     */
    private String cacheErrorTip = "";
    /**
     * Tracks whether serviceConnection is connected, so unbindService is called only for a live
     * binding. stopSharing, showScreenShareDeniedAlert and onDestroyView each reset it after
     * unbinding.
     */
    private boolean isServiceBound = false;
    /**
     * onActivityResult binds to the screen-share service for request 8210 on Android 10 and later.
     * Once connected, the service's MediaProjection is handed to the presenter to start sharing.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            // The binding is marked before the activity check, so a later unbind still happens
            // even when the connection arrives after the screen is gone.
            isServiceBound = true;
            if (getHostActivity() == null) {
                Log.w(TAG, "onServiceConnected: activity is destroyed!");
                return;
            }
            ScreenShareService.ScreenShareBinder localBinder = (ScreenShareService.ScreenShareBinder) binder;
            screenShareService = localBinder.getService();
            if (meetView != null) {
                meetView.startScreenShare(screenShareService.getMediaProjection2());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            isServiceBound = false;
            screenShareService = null;
        }
    };
    /**
     * Updated by onAddButtonVisibilityChanged. When it is false, the add-file and document items
     * disappear from the share and file menus.
     */
    private boolean showAddButton = true;

    /**
     * The checks run in the order only-me, min-limit, host-only, and the first match picks the
     * message. When none applies, no dialog is shown; the tag errorTipFileShare2 is kept instead
     * so showCacheErrorTips can retry this same alert later.
     */
    private void showMeetRestrictedAlert() {
        LiveMeetManager liveMeetManager = LiveMeetManager.getInstance();
        String msg;
        if (liveMeetManager.isOnlyMe()) {
            msg = getString(R.string.meet_restricted_only_me);
        } else if (liveMeetManager.isMinLimit()) {
            msg = getString(R.string.meet_restricted_min_limit);
        } else {
            if (!liveMeetManager.isOnlyHost()) {
                cacheErrorTip = errorTipFileShare2;
                return;
            }
            msg = getString(R.string.meet_restricted_host_only);
        }
        cacheErrorTip = "";
        new MaterialAlertDialogBuilder(requireActivity()).setMessage(msg).setPositiveButton(R.string.ok, null).show();
    }

    /**
     * Waiting-room banner, shown only to the host. forceShow ignores an earlier manual dismissal;
     * otherwise a dismissed banner stays hidden. Zero pending users hide it, one user gets a named
     * message with View and Admit buttons, and two or more get a count with View only.
     */
    private void updateWaitingRoomBanner(boolean forceShow) {
        if (!LiveMeetManager.getInstance().isHost()) {
            bannerView.dismiss();
            return;
        }
        if (!forceShow && isWaitingBannerDismissed) {
            bannerView.dismiss();
            return;
        }
        List<SessionParticipant> pendingUsers = viewModel.getPendingUserList();
        int numPendingUsers = pendingUsers.size();
        Log.d(TAG, "checkWaitingRoomUsers(), pendingUsersSize={}", numPendingUsers);
        if (numPendingUsers == 0) {
            bannerView.dismiss();
        } else if (numPendingUsers == 1) {
            SessionParticipant user = pendingUsers.get(0);
            String userName = user.getName();
            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            String msg = getString(R.string.user_waiting_in_lobby, userName);
            // The user's name is set in a medium-weight face inside the formatted message. For the
            // name Ann in a message that starts with it, indexOf gives 0 and the span covers
            // characters 0 to 3.
            int boldStartIndex = msg.indexOf(userName);
            SpannableString spannableString = new SpannableString(msg);
            spannableString.setSpan(typefaceSpan, boldStartIndex, userName.length() + boldStartIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            bannerView.setMessage(spannableString);
            bannerView.setSecondaryButton(R.string.view, v -> clickOnParticipants());
            bannerView.setPrimaryButton(R.string.admit, v -> admitUser(user, v));
            bannerView.show();
            // Showing the banner clears the dismissed flag, so the next non-forced update keeps it
            // up.
            isWaitingBannerDismissed = false;
        } else {
            bannerView.setMessage(getString(R.string.users_waiting_in_lobby, numPendingUsers));
            bannerView.setPrimaryButton(R.string.view, v -> clickOnParticipants());
            // Clears the secondary button left over from the one-user layout, because View now
            // sits in the primary slot.
            bannerView.setSecondaryButtonText(null, null);
            bannerView.show();
            isWaitingBannerDismissed = false;
        }
    }

    /**
     * The host is offered ending the meet for everyone; anyone else is offered leaving. Without an
     * activity only a warning is logged.
     */
    private void showEndOptions(View view) {
        if (getHostActivity() != null) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());
            if (isMeetHost()) {
                buildHostEndDialog(builder);
            } else {
                buildLeaveDialog(builder);
            }
            builder.show();
        } else {
            Log.w(TAG, "showEndOptions: cannot get current activity!");
        }
    }

    private void onAudioOptionClick(SessionParticipant participant, boolean isMuted) {
        if (isMuted) {
            // Unmuting is offered only to the host or when self-unmute is allowed. The second part
            // repeats !isHost, so the test equals isHost or the feature flag. A muted attendee
            // without permission gets no action at all.
            if (participant.isHost() || MeetFeatures.isSelfUnmuteAllowed() && !participant.isHost()) {
                onAudioOptionItemClick(107);
            }
        } else {
            // A participant who is not muted is muted by the tap.
            onAudioOptionItemClick(108);
        }
    }

    private void showFileShareDeniedDialog() {
        LiveMeetManager liveMeetManager = LiveMeetManager.getInstance();
        Log.d(TAG, "showFileShareDeniedDialog 1 {} {} {}", liveMeetManager.isOnlyMe(), liveMeetManager.isMinLimit(),
                liveMeetManager.isOnlyHost());
        // showFileShareDeniedDialog2 chooses the message one second later. new Handler() uses the
        // calling thread's looper, so this must be called on a thread with a looper, such as the
        // main thread.
        new Handler().postDelayed(() -> showFileShareDeniedDialog2(), 1000L);
    }

    /**
     * Opening notifies the presenter, refreshes the chat and scrolls to the newest message.
     * Closing also hides the soft keyboard.
     */
    private void clickOnChat() {
        LiveMeetManager.logEvent("User Action", "clickOnChat");
        chatVisible = !chatVisible;
        if (chatVisible) {
            notifyChatOpened();
            chatPanel.setVisibility(View.VISIBLE);
            chatFragment.refreshMessages();
            chatFragment.scrollToBottom();
        } else {
            chatPanel.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getContext(), chatPanel);
        }
    }

    /**
     * Menu shown while this user shares a file: 105 adds another file, only when adding is
     * allowed, and 104 stops sharing. With file sharing disabled the list stays empty and nothing
     * is shown.
     */
    private void showFileSharingOptions() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        Log.d(TAG, "showFileSharingOptions: mShowAddButton={}", showAddButton);
        if (MeetFeatures.isFileSharingEnabled() && showAddButton) {
            actions.add(new ActionItem(105, R.string.add_file));
        }
        if (MeetFeatures.isFileSharingEnabled()) {
            actions.add(new ActionItem(104, R.string.stop_sharing));
        }
        if (actions.size() == 0) {
            return;
        }
        // On phones with the action-sheet feature, an ActionSheet tagged action_sheet is used,
        // which onViewCreated dismisses when the view is rebuilt. Tablets, or the feature off,
        // fall back to a PopupMenu anchored on the share button. Both paths send the chosen id to
        // onFileShareItemClick.
        if (!AndroidUtils.isTabletLayout(AppContext.getContext())
                && FeatureManager.getInstance().isEnabled(FeatureKeys.ACTION_SHEET)) {
            ActionSheet.Builder builder = ActionSheet.newBuilder(getContext(), getParentFragmentManager());
            builder.setCancelTitle(AppContext.getString(R.string.cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new ActionSheet.Listener() {
                @Override
                public void onItemClick(ActionSheet sheet, int itemId) {
                    onFileShareItemClick(shareButton, itemId);
                }

                @Override
                public void onDismiss(ActionSheet sheet, boolean isCancel) {
                }
            });
            builder.setItems(actions);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            PopupMenu popup = new PopupMenu(getContext(), shareButton);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem item = actions.get(i);
                popup.getMenu().add(Menu.NONE, item.getId(), Menu.NONE, item.getTitleRes());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onFileShareItemClick(shareButton, item.getItemId());
                    return false;
                }
            });
            popup.show();
        }
    }

    /**
     * Opens the virtual background screen in the activity class that BinderNavigator returns for
     * 8, the same host used for the participant list, dial-in and meet details.
     */
    private void clickOnChooseVirtualBg() {
        Log.d(TAG, "clickOnChooseVirtualBg: ");
        ActivityNavigator.startFragment(getHostActivity(), BinderNavigator.getActivityClass(8),
                VirtualBackgroundFragment.class.getName(), null);
    }

    /**
     * Same order as showMeetRestrictedAlert but with file-share messages. The fall-through case
     * stores errorTipFileShare, and showCacheErrorTips replays it through
     * showFileShareDeniedDialog, so the retry is delayed by a second as well.
     */
    private void showFileShareDeniedDialog2() {
        LiveMeetManager liveMeetManager = LiveMeetManager.getInstance();
        Log.d(TAG, "showFileShareDeniedDialog 2 {} {} {}", liveMeetManager.isOnlyMe(), liveMeetManager.isMinLimit(),
                liveMeetManager.isOnlyHost());
        String msg;
        if (liveMeetManager.isOnlyMe()) {
            msg = getString(R.string.file_share_denied_only_me);
        } else if (liveMeetManager.isMinLimit()) {
            msg = getString(R.string.file_share_denied_min_limit);
        } else {
            if (!liveMeetManager.isOnlyHost()) {
                cacheErrorTip = errorTipFileShare;
                return;
            }
            msg = getString(R.string.meet_restricted_host_only);
        }
        cacheErrorTip = "";
        new MaterialAlertDialogBuilder(requireActivity()).setMessage(msg).setPositiveButton(R.string.ok, null).show();
    }

    private void clickOnCopyLink() {
        LiveMeetManager.logEvent("User Action", "clickOnCopyLink");
        // The link comes from setMeetLink or setMeetUrl; while it is unset or empty, the tap does
        // nothing.
        if (!TextUtils.isEmpty(mMeetLink)) {
            ClipboardUtil.copy(AppContext.getContext(), mMeetLink);
            ActivityNavigator.showSuccessToast(AppContext.getContext(), R.string.link_copied);
        }
    }

    private void onScreenShareBlockedConfirm(DialogInterface dialog, int which) {
        // Pressing the blocked dialog's button still goes on to startScreenShare, which asks the
        // system for screen-capture consent.
        LiveMeetManager.logEvent("User Action", "ScreenSharingBlocked button cliked");
        startScreenShare();
    }

    /**
     * The name is built by NameFormatter from the first, last, unique and display names. A null
     * presenter shows no toast.
     */
    private void showParticipantToast(SessionParticipant roster) {
        if (roster != null) {
            String name = NameFormatter.format(roster.getFirstName(), roster.getLastName(), roster.getUniqueId(),
                    roster.getName());
            ActivityNavigator.showToast(AppContext.getContext(),
                    AppContext.getFormattedString(R.string.presenter_changed, name));
        }
    }

    /**
     * An exit handler from the session controller replaces the default flow entirely. Otherwise,
     * in a session that has files to save with saving enabled, the end or leave dialog is shown.
     * In a session without them, the ringtone stops and the meet ends at once. Outside a session
     * the dialog is shown.
     */
    private void clickOnExit(View view) {
        LiveMeetManager.logEvent("User Action", "Exit button clicked");
        MeetSessionController controller = sessionController;
        if (controller != null && controller.getExitHandler() != null) {
            sessionController.getExitHandler().onClick(view, null);
            return;
        }
        if (LiveMeetManager.getInstance().isInSession()) {
            if (canSaveFiles() && MeetFeatures.isSaveFilesEnabled()) {
                showEndOptions(view);
            } else {
                stopRingtone();
                endMeet();
            }
        } else {
            showEndOptions(view);
        }
    }

    /**
     * Without an activity there is nothing to attach the dialog to, so the request is dropped.
     */
    private void showScreenSharingBlockedDialog() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.screen_sharing_blocked_title)
                .setMessage(R.string.screen_sharing_blocked_message)
                .setPositiveButton(R.string.dismiss, this::onScreenShareBlockedConfirm)
                .show();
    }

    private void showMainPanel() {
        setHeaderFooterVisible(true);
        // Child 1 of the keypad flipper holds the KeypadView (see initKeypadPanel), and child 0 is
        // shown when the keypad is hidden. The flipper stays null until initKeypadPanel runs.
        if (keypadFlipper != null && keypadFlipper.getDisplayedChild() != 0) {
            keypadFlipper.setDisplayedChild(0);
        }
    }

    /**
     * Host action that stops another person's share. Whichever of screen, file or co-browse is
     * active is stopped, and its callback reopens the share options once the stop succeeds. With
     * nothing active, the options open directly.
     */
    private void onForceStopSharingConfirm(DialogInterface dialog, int which) {
        LiveMeetManager.logEvent("User Action", "ForceStopSharing button cliked");
        if (isScreenSharing()) {
            stopScreenSharing(new StopScreenShareCallback(this));
        } else if (isFileSharing()) {
            stopFileSharing(new StopFileShareCallback(this));
        } else if (isCoBrowsing()) {
            stopCoBrowse(new StopCoBrowseCallback(this));
        } else {
            showShareOptions(shareButton);
        }
    }

    /**
     * Holds only item 106, which onScreenShareItemClick turns into stopSharing(true). Otherwise it
     * makes the same ActionSheet-or-PopupMenu choice as the file menu.
     */
    private void showScreenShareOptions() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        actions.add(new ActionItem(106, R.string.stop_sharing));
        if (!AndroidUtils.isTabletLayout(AppContext.getContext())
                && FeatureManager.getInstance().isEnabled(FeatureKeys.ACTION_SHEET)) {
            ActionSheet.Builder builder = ActionSheet.newBuilder(getContext(), getParentFragmentManager());
            builder.setCancelTitle(AppContext.getString(R.string.cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new ActionSheet.Listener() {
                @Override
                public void onItemClick(ActionSheet sheet, int itemId) {
                    onScreenShareItemClick(shareButton, itemId);
                }

                @Override
                public void onDismiss(ActionSheet sheet, boolean isCancel) {
                }
            });
            builder.setItems(actions);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            PopupMenu popup = new PopupMenu(getContext(), shareButton);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem item = actions.get(i);
                popup.getMenu().add(Menu.NONE, item.getId(), Menu.NONE, item.getTitleRes());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onScreenShareItemClick(shareButton, item.getItemId());
                    return false;
                }
            });
            popup.show();
        }
    }

    private void showKeypadPanel() {
        // Hides the header and footer so the keypad gets the whole screen; showMainPanel brings
        // them back.
        setHeaderFooterVisible(false);
        if (keypadFlipper != null) {
            keypadFlipper.setDisplayedChild(1);
        }
    }

    private void leaveAudioCall() {
        if (meetView != null) {
            meetView.leaveAudio();
        }
    }

    /**
     * The three flags combine user permissions, feature flags and, for files, showAddButton. Item
     * ids are 2020 whiteboard, 5 co-browse, 3 document and 4 screen, and onShareOptionItemClick
     * handles all of them.
     */
    final void showShareOptions(View view) {
        UserManager userManager = UserManager.getInstance();
        Log.d(TAG, "showShareOptions: mShowAddButton={}", showAddButton);
        boolean canShareFile = userManager.getUser().isFileShareAllowed() && MeetFeatures.isFileSharingEnabled()
                && showAddButton;
        boolean canShareScreen = userManager.getUser().isScreenShareAllowed() && MeetFeatures.isScreenShareEnabled();
        boolean canCoBrowse = MeetFeatures.isCoBrowseEnabled();
        if (!AndroidUtils.isTabletLayout(AppContext.getContext())
                && FeatureManager.getInstance().isEnabled(FeatureKeys.ACTION_SHEET)) {
            ArrayList<ActionItem> actions = new ArrayList<>();
            // In the action sheet, the whiteboard item is left out when the whiteboard is off. The
            // popup menu below keeps it, disabled.
            if (canShareFile && LiveMeetManager.getInstance().isWhiteboardEnabled()) {
                actions.add(new ActionItem(2020, R.string.share_whiteboard));
            }
            if (canCoBrowse) {
                actions.add(new ActionItem(5, R.string.co_browse));
            }
            if (canShareFile) {
                actions.add(new ActionItem(3, R.string.share_document));
            }
            if (canShareScreen) {
                actions.add(new ActionItem(4, R.string.share_screen));
            }
            ActionSheet.Builder builder = ActionSheet.newBuilder(getContext(), getParentFragmentManager());
            builder.setCancelTitle(AppContext.getString(R.string.cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new ActionSheet.Listener() {
                @Override
                public void onItemClick(ActionSheet sheet, int itemId) {
                    onShareOptionItemClick(itemId);
                }

                @Override
                public void onDismiss(ActionSheet sheet, boolean isCancel) {
                }
            });
            builder.setItems(actions);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            PopupMenu popup = new PopupMenu(getContext(), view);
            Menu menu = popup.getMenu();
            if (canShareFile) {
                MenuItem item = menu.add(Menu.NONE, 2020, Menu.NONE, R.string.share_whiteboard);
                if (!LiveMeetManager.getInstance().isWhiteboardEnabled()) {
                    item.setEnabled(false);
                    // Besides being disabled, the item's title is coloured with the theme's
                    // disabled colour across its full length.
                    SpannableString title = new SpannableString(item.getTitle());
                    int color = MaterialColors.getColor(requireContext(), R.attr.mxColorDisabled, 0);
                    title.setSpan(new ForegroundColorSpan(color), 0, title.length(), 0);
                    item.setTitle(title);
                }
            }
            if (canCoBrowse) {
                menu.add(Menu.NONE, 5, Menu.NONE, R.string.co_browse);
            }
            if (canShareFile) {
                menu.add(Menu.NONE, 3, Menu.NONE, R.string.share_document);
            }
            if (canShareScreen) {
                menu.add(Menu.NONE, 4, Menu.NONE, R.string.share_screen);
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    onShareOptionItemClick(item.getItemId());
                    return false;
                }
            });
            // The popup is shown only when at least one item was added; the action sheet path
            // above has no such check.
            if (menu.size() > 0) {
                popup.show();
            }
        }
    }

    private void openBinderDetail(View view) {
        // The binder is copied into a UserBinderVO and wrapped with Parceler so it can travel in
        // the bundle. With no binder, nothing opens.
        UserBinder binder = meetView.getUserBinder();
        if (binder != null) {
            Bundle bundle = new Bundle();
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
            ActivityNavigator.startFragmentWithTag(AppContext.getContext(), BinderNavigator.getActivityClass(8),
                    MeetInfoFragment.class.getName(), bundle, "MeetSimpleDetailFragment");
        }
    }

    private void lockMeet() {
        if (meetView != null) {
            meetView.lockMeet();
        }
    }

    private void showStopSharingOptions() {
        // File sharing is checked first, then screen, then co-browse, so only one stop menu
        // appears even if several flags were true.
        if (isFileSharing()) {
            showFileSharingOptions();
        } else if (isScreenSharing()) {
            showScreenShareOptions();
        } else if (isCoBrowsing()) {
            showCoBrowseStopOptions();
        }
    }

    private void notifyChatOpened() {
        if (meetView != null) {
            meetView.onChatOpened();
        }
    }

    private void showSystemBars() {
        // Undoes hideSystemBars: the system bars return while the layout stays full screen and
        // stable.
        View decorView = getHostActivity().getWindow().getDecorView();
        decorView.setFitsSystemWindows(true);
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    private void clickOnParticipants() {
        LiveMeetManager.logEvent("User Action", "clickOnParticipants");
        ActivityNavigator.startFragment(getHostActivity(), BinderNavigator.getActivityClass(8),
                ParticipantFragment2.class.getName(), null); // the list with its waiting room (ParticipantListFragment is abstract)
        // Opening the list counts as seeing the waiting users, so the banner is dismissed and
        // stays hidden for non-forced updates.
        if (bannerView != null) {
            bannerView.dismiss();
            isWaitingBannerDismissed = true;
        }
    }

    private void muteAll() {
        if (meetView != null) {
            meetView.muteAll();
        }
    }

    private void setHeaderFooterVisible(boolean isVisible) {
        // A hide request made while co-browsing becomes a show. A show made while the controls are
        // already visible returns without touching the views.
        if (isCoBrowsing()) {
            // while co-browsing, the controls are always shown
            if (controlsVisible) {
                return;
            }
            isVisible = true;
        }
        controlsVisible = isVisible;
        if (meetTitleBar != null) {
            // The title bar appears only outside a session; during a session it stays gone even
            // when the controls show.
            meetTitleBar.setVisibility(isVisible && !LiveMeetManager.getInstance().isInSession()
                    ? View.VISIBLE
                    : View.GONE);
        }
        if (isVisible) {
            showSystemBars();
            ViewAnimations.slideHide(headerBar, 0, View.VISIBLE);
            ViewAnimations.slideHide(footerBar, 0, View.VISIBLE);
            // Update the video position after the footer is ready
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A footer that is not laid out yet reports height 0, so the dimension
                    // resource height is used instead. With a 120 px footer, the video bottom
                    // margin becomes 130 px.
                    int footerHeight = footerBar.getHeight() == 0
                            ? AppContext.getDimensionPixelSize(R.dimen.frg_meet_action_bar_height_with_bottom_margin)
                            : footerBar.getHeight();
                    updateVideoPosition(footerHeight);
                    updateSpeakerButton();
                }
            });
        } else {
            hideSystemBars();
            // Each bar slides out by its own height, the header upwards and the footer downwards.
            // updateVideoPosition(0) leaves the video with a 10 px margin.
            int headerHeight = headerBar.getHeight();
            int footerHeight = footerBar.getHeight();
            ViewAnimations.slideHide(headerBar, -headerHeight, View.GONE);
            ViewAnimations.slideHide(footerBar, footerHeight, View.GONE);
            updateVideoPosition(0);
        }
    }

    private void clickOnResumeRec() {
        LiveMeetManager.logEvent("User Action", "clickOnResumeRec");
        startRecording();
    }

    private void muteSelf() {
        if (meetView != null) {
            meetView.muteSelf();
        }
    }

    private void showVideoOptions(View view) {
        ArrayList<ActionItem> actions = new ArrayList<>();
        // With video running and the camera on, the menu offers a camera switch and 103 to stop.
        // The switch appears only when there is more than one camera and the current one is known:
        // a front camera gives 102 (back), anything else gives 101 (front). With video off, the
        // menu is skipped and 101 starts the front camera directly.
        if (LiveMeetManager.getInstance().isVideoStarted() && LiveMeetManager.getInstance().isCameraOn()) {
            if (MXCamerasUtil.getCameraCount() > 1) {
                CameraInfo info = LiveMeetManager.getInstance().getVideoProvider().getCurrentCamera();
                if (info != null) {
                    if (info.getFacing() == CameraInfo.Facing.Front) {
                        actions.add(new ActionItem(102, R.string.switch_to_back_camera));
                    } else {
                        actions.add(new ActionItem(101, R.string.switch_to_front_camera));
                    }
                }
            }
            actions.add(new ActionItem(103, R.string.stop_video));
            if (!AndroidUtils.isTabletLayout(getContext())
                    && FeatureManager.getInstance().isEnabled(FeatureKeys.ACTION_SHEET)) {
                ActionSheet.Builder builder = ActionSheet.newBuilder(getContext(), getParentFragmentManager());
                builder.setCancelTitle(AppContext.getString(R.string.cancel));
                builder.setCancelableOnTouchOutside(true);
                builder.setListener(new ActionSheet.Listener() {
                    @Override
                    public void onItemClick(ActionSheet sheet, int itemId) {
                        onVideoOptionItemClick(itemId);
                    }

                    @Override
                    public void onDismiss(ActionSheet sheet, boolean isCancel) {
                    }
                });
                builder.setItems(actions);
                builder.setTag("action_sheet");
                builder.show();
            } else {
                PopupMenu popup = new PopupMenu(getContext(), view);
                for (int i = 0; i < actions.size(); i++) {
                    ActionItem item = actions.get(i);
                    popup.getMenu().add(Menu.NONE, item.getId(), Menu.NONE, item.getTitleRes());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onVideoOptionItemClick(item.getItemId());
                        return false;
                    }
                });
                popup.show();
            }
            return;
        }
        onVideoOptionItemClick(101);
    }

    private void clickOnSMSLink() {
        LiveMeetManager.logEvent("User Action", "clickOnSMSLink");
        if (!TextUtils.isEmpty(mMeetLink)) {
            SmsUtils.shareText(getContext(), mMeetLink);
        }
    }

    private void notifyMeetFilesSaved(UserBinder target, BinderFolder parent) {
        Log.i(TAG, "notifyMeetFilesSaved: target={}, parent={}", target, parent);
        // Opens the chat activity on the binder the files were saved to. For a target that is not
        // a conversation, the remove_conversation_fragment extra is added.
        Intent intent = OpenChat.ChatActivity.createIntent(getHostActivity(), target, parent);
        if (target != null && !target.isConversation()) {
            intent.putExtra("remove_conversation_fragment", true);
        }
        getHostActivity().startActivity(intent);
    }

    private void clickOnStartRec() {
        LiveMeetManager.logEvent("User Action", "clickOnStartRec");
        startRecording();
    }

    private void sendMeetEndedBroadcast() {
        Intent intent = new Intent(Actions.MEET_ENDED);
        // The recording flag is read into the broadcast and then reset, so a second broadcast from
        // this fragment reports false.
        intent.putExtra("key_is_recording", isRecordingStarted);
        isRecordingStarted = false;
        intent.putExtra("key_org_id", orgId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    private void showForceStopSharingDialog() {
        // Host-only path from showShareMenu. Stop runs onForceStopSharingConfirm; Cancel only
        // closes the dialog.
        new MaterialAlertDialogBuilder(requireActivity())
                .setMessage(R.string.force_stop_sharing_message)
                .setPositiveButton(R.string.stop, this::onForceStopSharingConfirm)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void clickOnStopRec() {
        LiveMeetManager.logEvent("User Action", "clickOnStopRec");
        stopRecording();
    }

    private void onAudioOptionItemClick(int actionId) {
        Log.d(TAG, "onAudioOptionItemClick(), actionId={}", actionId);
        // Ids 107 to 110 come from onAudioOptionClick and from the more menu (110). Unknown ids
        // are ignored.
        switch (actionId) {
            case 107:
                LiveMeetManager.logEvent("User Action", "onAudioOptionItemClick unmuteSelf");
                unmuteSelf();
                break;
            case 108:
                LiveMeetManager.logEvent("User Action", "onAudioOptionItemClick muteSelf");
                muteSelf();
                break;
            case 109:
                LiveMeetManager.logEvent("User Action", "onAudioOptionItemClick muteAll");
                clickOnMuteAll();
                break;
            case 110:
                LiveMeetManager.logEvent("User Action", "onAudioOptionItemClick leaveAudio");
                leaveAudioCall();
                break;
            default:
                break;
        }
    }

    private void openCoBrowse() {
        ActivityNavigator.startFragment(getHostActivity(), MXStackActivity.class, StartCoBrowseFragment.class.getName(),
                null);
    }

    private Bundle buildSaveStateBundle() {
        // The keys must match what other code reads back. onCreate reads rec_msg_dismiss and
        // waiting_room_bannner_dismissed, spelled as here, from the arguments, and hasSavedPanel
        // tests for panel_id.
        Bundle bundle = new Bundle();
        bundle.putInt("panel_id", panelFlipper.getDisplayedChild());
        bundle.putBoolean("rec_msg_dismiss", isRecDismissed);
        bundle.putBoolean("waiting_room_bannner_dismissed", isWaitingBannerDismissed);
        return bundle;
    }

    private void startRecording() {
        if (meetView != null) {
            meetView.startRecording();
        }
    }

    private ArrayAdapter<String> buildVoiceOptionsAdapter(View view, AlertDialog.Builder builder) {
        SparseIntArray options = new SparseIntArray();
        // Each option maps an action id to its label: 101 internet audio when VoIP is on, and 102
        // telephone when telephony is on and dial-in is available. showVoiceOptionDialog reads the
        // id back with getItemId and passes it to onVoiceMenuItemClick.
        if (MeetFeatures.isVoipEnabled()) {
            options.put(101, R.string.call_using_internet);
        }
        if (MeetFeatures.isTelephonyEnabled() && LiveMeetManager.getInstance().isDialInAvailable()) {
            options.put(102, R.string.call_using_telephone);
        }
        return AndroidUtils.createAdapter(getHostActivity(), options, 0);
    }

    private void onFileShareItemClick(View view, int itemId) {
        // 104 stops the current file share through stopSharing(false); 105 adds another file
        // through the 2FA check.
        if (itemId == 104) {
            LiveMeetManager.logEvent("User Action", "onFileShareItemClick stopFileSharing");
            stopSharing(false);
        } else if (itemId == 105) {
            LiveMeetManager.logEvent("User Action", "onFileShareItemClick addFile");
            addFileWith2FA();
        }
    }

    // Adds a file, running the 2FA hooks of the session controller first when present
    private void addFileWith2FA() {
        // Order of precedence: the controller's plain add-file handler wins. Otherwise its 2FA
        // handler runs, and only a successful completion opens the add-file options; an error is
        // just logged. With neither handler, the options open at once.
        MeetSessionController controller = sessionController;
        if (controller != null && controller.getAddFileHandler() != null) {
            sessionController.getAddFileHandler().onClick(shareButton, null);
        } else {
            MeetSessionController controller2 = sessionController;
            if (controller2 != null && controller2.getAddFile2FAHandler() != null) {
                sessionController.getAddFile2FAHandler().onClick(shareButton, new CompletionCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean result) {
                        Log.i(TAG, "AbsMeetFragment add file 2FA: onCompleted() called with: result = {}", result);
                        showAddFileOptions();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG,
                                "AbsMeetFragment add file 2FA: onError() called with: errorCode = {}, errorMsg = {}",
                                errorCode, errorMsg);
                    }
                });
            } else {
                Log.i(TAG, "AbsMeetFragment add file 2FA: no 2FA required");
                showAddFileOptions();
            }
        }
    }

    private void startWhiteboard() {
        if (meetView != null) {
            meetView.startWhiteboard();
        }
    }

    private void stopCoBrowse(MeetCallback<Void> callback) {
        if (meetView != null) {
            meetView.stopCoBrowse(callback);
        }
    }

    private void initFooterBar(View view) {
        footerBar = view.findViewById(R.id.footer_bar);
        // The bar consumes every touch, so taps on its empty space do not reach the sharing or
        // video views beneath it.
        footerBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The footer background is the Material surface colour at elevation level 2 for the
        // current theme.
        footerBar.setBackgroundColor(SurfaceColors.SURFACE_2.getColor(requireContext()));
        audioButton = (MaterialButton) view.findViewById(R.id.audio_call_btn);
        progressBar = (ProgressBar) view.findViewById(R.id.exit_progress_bar);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioOptions(v);
            }
        });
        speakerButton = (MaterialButton) view.findViewById(R.id.speaker_toggle_btn);
        if (LiveMeetManager.getInstance().getSpeakerManager() != null) {
            LiveMeetManager.getInstance().getSpeakerManager().refresh();
        }
        updateSpeakerButton();
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveMeetManager.logEvent("User Action", "SpeakerToggleBtn clicked");
                SpeakerManager speakerManager = LiveMeetManager.getInstance().getSpeakerManager();
                if (speakerManager != null) {
                    // Each tap flips the manager's current speaker state rather than a local copy.
                    // The button's icon changes separately, through setSpeakerState.
                    boolean speakerOn = !speakerManager.isSpeakerOn();
                    Log.i(TAG, "onClick: changed to {}", speakerOn);
                    speakerManager.setSpeakerOn(speakerOn);
                }
            }
        });
        exitButton = (ImageButton) view.findViewById(R.id.meet_exit_btn);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnExit(v);
            }
        });
        videoGroup = (ViewGroup) view.findViewById(R.id.camera_group);
        videoButton = (MaterialButton) view.findViewById(R.id.camera_toggle_btn);
        // The camera starts shown as off; updateVideoButton switches the icon once video and
        // camera are both running.
        videoButton.setIconResource(R.drawable.ic_video_camera_forbid);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideoOptions(videoButton);
            }
        });
        shareButton = (MaterialButton) view.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveMeetManager.logEvent("User Action", "Share button clicked");
                // With no share active, the options to start one appear. During any share, the
                // choice depends on the user's role in showShareMenu.
                if (!isFileSharing() && !isScreenSharing() && !isCoBrowsing()) {
                    showShareOptions(shareButton);
                } else {
                    showShareMenu(v);
                }
            }
        });
        audioGroup = (ViewGroup) view.findViewById(R.id.audio_group);
        sideGroup = (ViewGroup) view.findViewById(R.id.side_group);
        emptyGroup = (ViewGroup) view.findViewById(R.id.empty_group);
        updateFooterState();
        // hooks for 2FA
        MeetSessionController controller = sessionController;
        // An attached hook takes over its button: setAudioButtonStatus and updateSpeakerButton
        // return early whenever the matching hook is present.
        if (controller != null && controller.getAudioButtonHook() != null) {
            sessionController.getAudioButtonHook().attach(audioButton);
        }
        MeetSessionController controller2 = sessionController;
        if (controller2 != null && controller2.getSpeakerButtonHook() != null) {
            sessionController.getSpeakerButtonHook().attach(speakerButton);
        }
    }

    private void takeSnapshot() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        // Request code 20220 goes to the permission helper. The snapshot runs only in onGranted,
        // so a denial does nothing.
        permissionHelper.requestPermission(activity, 20220, new PermissionHelper.Callback() {
            @Override
            public void onGranted(int requestCode) {
                FragmentManager fragmentManager = getHostFragmentManager();
                int containerId = R.id.sharing_container;
                // The current item comes from the page container in the sharing container, when
                // that is what it holds. Any other fragment leaves item null, and a null item
                // falls through to exportItem.
                Fragment found = FragmentUtils.findById(fragmentManager, containerId);
                PageContainerFragment container = found instanceof PageContainerFragment
                        ? (PageContainerFragment) found : null;
                BinderEntity item;
                if (container != null) {
                    item = container.getCurrentItem();
                } else {
                    item = null;
                }
                boolean isPage = item instanceof Page;
                // Pages of type 80 are saved from LiveMeetManager.captureScreen under a name such
                // as IMG_Screen_3 for sequence 3.
                if (isPage && ((Page) item).getPageType() == 80) {
                    ImageSaver.saveToGallery(getHostActivity(), LiveMeetManager.getInstance().captureScreen(),
                            String.format("IMG_Screen_%s", ((Page) item).getSequence()));
                    ActivityNavigator.showSuccessToast(getHostActivity(), R.string.snapshot_saved);
                } else {
                    if (isPage) {
                        Page page = (Page) item;
                        // Pages of type 20 or 90 during a file session are captured from their
                        // page view: a WebPageView, or otherwise a LocationPageView cast. The file
                        // is named IMG_ plus the item name and the sequence. Any other item is
                        // exported through PageExporter.
                        if ((page.getPageType() == 20 || page.getPageType() == 90)
                                && LiveMeetManager.getInstance().getFileSession() != null) {
                            Fragment fragment = FragmentUtils.findById(getHostFragmentManager(), containerId);
                            if (fragment != null && fragment instanceof PageContainerFragment) {
                                PageContainerFragment pageContainer = (PageContainerFragment) fragment;
                                if (pageContainer.getPageFragment().getPageView() instanceof WebPageView) {
                                    Bitmap bitmap = ((WebPageView) pageContainer.getPageFragment().getPageView())
                                            .captureBitmap();
                                    ImageSaver.saveToGallery(getHostActivity(), bitmap,
                                            String.format("IMG_%s_%s", ItemUtils.getName(item), page.getSequence()));
                                } else {
                                    Bitmap bitmap = ((LocationPageView) pageContainer.getPageFragment().getPageView())
                                            .captureBitmap();
                                    ImageSaver.saveToGallery(getHostActivity(), bitmap,
                                            String.format("IMG_%s_%s", ItemUtils.getName(item), page.getSequence()));
                                }
                                ActivityNavigator.showSuccessToast(getHostActivity(), R.string.snapshot_saved);
                                return;
                            }
                        }
                    }
                    exportItem(item);
                }
            }
        });
    }

    final void endDirectly() {
        Log.i(TAG, "endDirectly: ");
        // The ringtone is stopped only in a session; the meet is then ended through the presenter
        // without any save prompt.
        if (LiveMeetManager.getInstance().isInSession()) {
            stopRingtone();
        }
        endMeet();
    }

    private void initHeaderBar(View view) {
        headerBar = view.findViewById(R.id.header_bar);
        // Like the footer, the header swallows touches so they do not reach the views beneath it.
        headerBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        moreButton = (Button) view.findViewById(R.id.more_btn);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreOptions(v);
            }
        });
        Button floatingButton = (Button) view.findViewById(R.id.floating_window_btn);
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveMeetManager.logEvent("User Action", "Floating window button clicked");
                // With a floating handler, the handler runs and the meet moves to the floating
                // window carrying the dismissal flags. Without one, the activity just finishes.
                MeetSessionController controller = sessionController;
                if (controller != null && controller.getFloatingHandler() != null) {
                    sessionController.getFloatingHandler().onClick(v, null);
                    // enter Floating window mode
                    FloatingWindow.getInstance().show(buildSaveStateBundle(), getHostActivity());
                } else {
                    getHostActivity().finish();
                }
            }
        });
        MeetSessionController controller = sessionController;
        // INVISIBLE rather than GONE keeps the button's space, so the rest of the header does not
        // shift.
        if (controller != null && !controller.getConfig().isFloatingWindowEnabled()) {
            floatingButton.setVisibility(View.INVISIBLE);
        }
        ViewStub meetTitleBarStub = (ViewStub) view.findViewById(R.id.vs_meet_title_bar);
        // The title stub is inflated with layout_meet_title. An inflate failure is logged and
        // leaves meetTitleBar null, and later uses check for that.
        if (meetTitleBarStub != null) {
            meetTitleBarStub.setLayoutResource(R.layout.layout_meet_title);
            try {
                meetTitleBar = meetTitleBarStub.inflate();
            } catch (RuntimeException e) {
                Log.w(TAG, "onHeaderBarCreated: <layout_meet_title> not found!");
            }
        }
        if (meetTitleBar != null) {
            meetTitleBar.setVisibility(View.GONE);
        }
        TextView title = (TextView) view.findViewById(R.id.act_title);
        titleView = title;
        if (title != null) {
            title.setOnClickListener(v -> openBinderDetail(v));
        }
        ((AppCompatImageView) view.findViewById(R.id.act_menu)).setOnClickListener(v -> openBinderDetail(v));
        View indicator = view.findViewById(R.id.recording_indicator);
        recordingIndicator = indicator;
        if (indicator != null) {
            indicator.setVisibility(View.INVISIBLE);
        }
        View lock = view.findViewById(R.id.lock_icon);
        lockIcon = lock;
        if (lock != null) {
            lock.setVisibility(View.INVISIBLE);
        }
        sideRightGroup = (ViewGroup) view.findViewById(R.id.side_right_group);
        updateHeaderActions();
        recordingBanner = view.findViewById(R.id.rec_container);
        Context context = getContext();
        // On Android 10 and later in dark mode, the recording banner's content gets a fixed dark
        // background colour.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
            view.findViewById(R.id.rec_content).setBackgroundColor(Color.parseColor("#232527"));
        }
        view.findViewById(R.id.dismiss_rec_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // shouldShowRecordingBanner reads this flag, so once dismissed, the banner stays
                // hidden for later recording starts too.
                isRecDismissed = true;
                recordingBanner.setVisibility(View.GONE);
            }
        });
        bannerView = (MXBannerView) view.findViewById(R.id.banner);
    }

    private void startVideo(int cameraId) {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        // Request code 20210; the camera starts only after permission is granted.
        permissionHelper.requestPermission(activity, 20210, new PermissionHelper.Callback() {
            @Override
            public void onGranted(int requestCode) {
                startCamera(cameraId);
            }
        });
    }

    final void stopFileSharing(MeetCallback<Void> callback) {
        if (meetView != null) {
            meetView.stopFileSharing(callback);
        }
    }

    private void onMoreMenuItemClick(int itemId) {
        // Item ids match those added in createMoreOptions.
        switch (itemId) {
            case 0: {
                // checkLimit receives the member count minus one, for example 4 for a binder with
                // 5 members. When it reports the limit as hit, the invite stops here.
                if (MemberLimitUtil.checkLimit(true,
                        LiveMeetManager.getInstance().getMeetBinder().getMembers(true).size() - 1)) {
                    return;
                }
                String sessionId = LiveMeetManager.getInstance().getSessionId();
                // Invite handling, in order: the session controller's invite handler, then the
                // global invite listener (given the meet info, or null when fetching fails), then
                // the built-in invite broadcast.
                MeetSessionController controller = (MeetSessionController) ControllerRegistry.getInstance()
                        .getController(sessionId, "MeetSessionController");
                if (controller != null && controller.getInviteHandler() != null) {
                    controller.getInviteHandler().onClick(null, null);
                    return;
                }
                if (LiveMeetManager.getInviteListener() != null) {
                    Log.i(TAG, "click invite: notify callback");
                    LiveMeetManager.getInstance().fetchMeetInfo(new ApiCallback<MeetInfo>() {
                        @Override
                        public void onCompleted(MeetInfo meetInfo) {
                            LiveMeetManager.getInviteListener().onClick(null, meetInfo);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            LiveMeetManager.getInviteListener().onClick(null, null);
                        }
                    });
                    return;
                }
                List<BinderMember> members = LiveMeetManager.getInstance().getMeetBinder().getMembers(true);
                List<BinderMember> teams = new ArrayList<>();
                if (meetView != null) {
                    teams = meetView.getInvitedTeams();
                }
                Bundle bundle = new Bundle();
                boolean enablePrivateMeeting = MeetUtils.canInvitePrivately(meetView.getUserBinder());
                List<Participant> participants = LiveMeetManager.getInstance().getParticipants();
                List<Parcelable> initialMembers = new ArrayList<>();
                // The already-invited list is sent only when there are participants. It holds
                // every participant who has not left plus every invited team.
                if (participants != null && !participants.isEmpty()) {
                    List<EntityVO> invitedMembers = new ArrayList<>();
                    for (Participant participant : participants) {
                        if (participant instanceof SessionParticipant) {
                            SessionParticipant roster = (SessionParticipant) participant;
                            if (!roster.isLeft()) {
                                EntityVO vo = new UserObjectVO();
                                vo.setItemId(roster.getId());
                                vo.setObjectId(roster.getObjectId());
                                invitedMembers.add(vo);
                            }
                        }
                    }
                    Iterator<BinderMember> iterator = teams.iterator();
                    while (iterator.hasNext()) {
                        BinderEntity entity = iterator.next();
                        EntityVO vo = new UserObjectVO();
                        vo.setItemId(entity.getId());
                        vo.setObjectId(entity.getObjectId());
                        invitedMembers.add(vo);
                    }
                    bundle.putParcelable("extra_invited_members", Parcels.wrap(invitedMembers));
                }
                // Initial members are the binder's members and the invited teams, each wrapped
                // with Parceler. The local broadcast carries them with invite type 5 on
                // Actions.INVITE.
                for (BinderMember member : members) {
                    initialMembers.add(Parcels.wrap(BinderMemberVO.from(member)));
                }
                for (BinderMember team : teams) {
                    initialMembers.add(Parcels.wrap(UserTeamVO.from(team.getTeam())));
                }
                bundle.putBoolean("invite_support_email", true);
                bundle.putBoolean("invite_enable_private_meeting", enablePrivateMeeting);
                bundle.putParcelableArrayList("initial_members", new ArrayList<>(initialMembers));
                Intent intent = new Intent(Actions.INVITE);
                intent.putExtra("invite_type", 5);
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                break;
            }
            // 5 and 6 turn noise suppression on and off. createMoreOptions shows only one of them,
            // according to the stored preference.
            case 5:
                setNoiseSuppression(true);
                break;
            case 6:
                setNoiseSuppression(false);
                break;
            case 10:
                clickOnParticipants();
                break;
            case 20:
                clickOnMuteAll();
                break;
            case 30:
                clickOnChooseVirtualBg();
                break;
            case 40:
                lockMeet();
                break;
            case 50:
                unlockMeet();
                break;
            case 60:
                clickOnStartRec();
                break;
            case 70:
                clickOnStopRec();
                break;
            case 80:
                clickOnResumeRec();
                break;
            case 90:
                clickOnCopyLink();
                break;
            case 100:
                clickOnSMSLink();
                break;
            case 110:
                onAudioOptionItemClick(110);
                break;
            default:
                break;
        }
    }

    private void stopScreenSharing(MeetCallback<Void> callback) {
        if (meetView != null) {
            meetView.stopScreenSharing(callback);
        }
    }

    private void onPostSaveFiles() {
        Log.i(TAG, "onPostSaveFiles: ");
        // A meet ended by someone else is closed through LiveMeetManager; otherwise this user ends
        // it through the presenter.
        if (LiveMeetManager.getInstance().isEndedPassively()) {
            Log.i(TAG, "onPostSaveFiles: ended passively");
            LiveMeetManager.getInstance().closeMeet(true);
        } else if (meetView != null) {
            Log.i(TAG, "onPostSaveFiles: end directly");
            meetView.endMeet();
        }
    }

    private void stopSharing(boolean isScreenShare) {
        Log.d(TAG, "stopSharing()");
        if (meetView != null) {
            // The presenter receives the negation, so a file stop passes true and a screen stop
            // passes false.
            meetView.stopSharing(!isScreenShare);
        }
        // stop the share service
        if (isScreenShare && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, the screen share runs in a service: it is unbound if bound,
            // then stopped.
            Intent intent = new Intent(getContext(), ScreenShareService.class);
            if (isServiceBound) {
                getContext().unbindService(serviceConnection);
                isServiceBound = false;
            }
            getContext().stopService(intent);
        }
    }

    private void fetchMeetId() {
        // The id is fetched at most once while none is held. An error leaves the field null, so
        // the next recording update tries again. quitMeet passes this id to the meet end listener.
        if (pendingMeetId == null) {
            LiveMeetManager.getInstance().fetchMeetId(new MeetIdCallback() {
                @Override
                public void onCompleted(String id, String msg, String data) {
                    pendingMeetId = id;
                }

                @Override
                public void onError(int statusCode, String data) {
                }
            });
        }
    }

    private void selectFolderToSave() {
        // Skipped while the activity is finishing. The folder picker's result comes back as
        // request 1000, where a cancel is handled.
        if (getHostActivity().isFinishing()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("action_id", 139);
        bundle.putString("action_type", "action_save");
        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean("show_current_binder", false);
        bundle.putBoolean("show_create_binder", FeatureManager.getInstance().isEnabled(FeatureKeys.CREATE_BINDER));
        ActivityNavigator.startFragmentForResult(getHostActivity(), this, 1000, BinderNavigator.getActivityClass(8),
                SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
    }

    private void showShareMenu(View view) {
        // The presenter may stop their own share, the host can force-stop another person's, and
        // anyone else gets the no-permission dialog.
        if (LiveMeetManager.getInstance().isPresenter()) {
            showStopSharingOptions();
        } else if (LiveMeetManager.getInstance().isHost()) {
            showForceStopSharingDialog();
        } else {
            showNoPermissionDialog();
        }
    }

    private void onScreenShareItemClick(View view, int itemId) {
        if (itemId == 106) {
            LiveMeetManager.logEvent("User Action", "onScreenShareItemClick stopScreenSharing");
            stopSharing(true);
        }
    }

    private void showSharingPanel() {
        // Only a presenter's share button is marked active here.
        if (LiveMeetManager.getInstance().isPresenter()) {
            setSharingState(true);
        }
        // Child 2 of the panel flipper is the sharing panel.
        if (panelFlipper != null && panelFlipper.getDisplayedChild() != 2) {
            panelFlipper.setDisplayedChild(2);
        }
        panelFragment.refresh();
        panelFragment.updateToolbar();
        setHeaderFooterVisible(true);
    }

    private void onSharingLeft() {
        // The state change runs first, so the panel switches before the shared page fragment is
        // removed and the button is reset.
        onSessionStateChange(SessionStateChange.KSessionStateChangeSharingLeft);
        FragmentManager fragmentManager = getHostFragmentManager();
        int containerId = R.id.sharing_container;
        if (FragmentUtils.findById(fragmentManager, containerId) != null) {
            FragmentUtils.remove(getHostFragmentManager(), containerId);
        }
        setSharingState(false);
    }

    private void switchToVideoPanel() {
        Log.d(TAG, "switchToVideoPanel()");
        // With video disabled by the feature flag, the call does nothing and the current panel
        // stays.
        if (!MeetFeatures.isVideoEnabled()) {
            return;
        }
        // Child 3 is the video panel; the controls are hidden when it appears.
        if (panelFlipper != null && panelFlipper.getDisplayedChild() != 3) {
            panelFlipper.setDisplayedChild(3);
        }
        setHeaderFooterVisible(false);
        if (videoFragment != null) {
            videoFragment.ensureReady();
        }
        // Reset to NORMAL video window mode
        if (LiveMeetManager.getInstance().getVideoView() != null) {
            LiveMeetManager.getInstance().getVideoView().setVideoWindowMode(VideoWindowMode.kAVVideoWindowModeNormal);
        }
    }

    private void onSharingUISingleTapped() {
        // Taps made while drawing belong to the annotation, so they do not toggle the controls.
        if (isAnnotating) {
            Log.d(TAG, "onSharingUISingleTapped, annotaion is in progress!");
            return;
        }
        setHeaderFooterVisible(!controlsVisible);
    }

    private void startCamera(int cameraId) {
        if (meetView != null) {
            meetView.startVideo(cameraId);
        }
    }

    private static SharedPreferences getMeetPrefs(Context context) {
        // Preferences are kept per user in a private file named user_cfg_ followed by the user id.
        return context.getSharedPreferences("user_cfg_" + SessionManager.getInstance().getCurrentUser().getUserId(),
                Context.MODE_PRIVATE);
    }

    private void toggleHeaderFooter() {
        setHeaderFooterVisible(!isHeaderVisible());
    }

    private void stopCamera() {
        if (meetView != null) {
            meetView.stopVideo();
        }
    }

    private void onVideoOptionItemClick(int itemId) {
        // Without the video fragment, no camera action runs.
        if (videoFragment == null) {
            return;
        }
        switch (itemId) {
            case 101: {
                LiveMeetManager.logEvent("User Action", "onVideoOptionItemClick, frontCamera");
                int frontCameraId = MXCamerasUtil.getFrontCameraId();
                // A front camera id of -1 falls back to the back camera id.
                startVideo(frontCameraId == -1 ? MXCamerasUtil.getBackCameraId() : frontCameraId);
                break;
            }
            case 102:
                LiveMeetManager.logEvent("User Action", "onVideoOptionItemClick, backCamera");
                startVideo(MXCamerasUtil.getBackCameraId());
                break;
            case 103:
                LiveMeetManager.logEvent("User Action", "onVideoOptionItemClick, closeCamera");
                stopCamera();
                break;
            default:
                break;
        }
    }

    private void unlockMeet() {
        if (meetView != null) {
            meetView.unlockMeet();
        }
    }

    private void hideSystemBars() {
        View decorView = getHostActivity().getWindow().getDecorView();
        decorView.setFitsSystemWindows(false);
        // Immersive sticky full screen: the system bars hide and reappear only briefly after a
        // swipe.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    private void onVoiceMenuItemClick(int actionId) {
        // 101 joins audio over the internet; 102 opens dial-in. Other ids are ignored.
        if (actionId == 101) {
            LiveMeetManager.logEvent("User Action", "onVoiceMenuItemClick callUsingInternet");
            startVoIP();
        } else if (actionId == 102) {
            LiveMeetManager.logEvent("User Action", "onVoiceMenuItemClick callUsingTelephony");
            openDialIn();
        }
    }

    private void unmuteSelf() {
        if (meetView != null) {
            meetView.unmuteSelf();
        }
    }

    private void stopRecording() {
        if (meetView != null) {
            meetView.stopRecording();
        }
    }

    private void refreshPanels() {
        // Chat is refreshed only while its panel is open; the sharing panel is refreshed whenever
        // it exists.
        if (chatVisible) {
            PageViewBaseFragment chat = chatFragment;
            if (chat != null) {
                chat.refreshMessages();
            }
        }
        MeetPanel panel = panelFragment;
        if (panel != null) {
            panel.refresh();
        }
    }

    private void showMoreOptions(View view) {
        // The menu is rebuilt on each tap, so it reflects the current host, recording, lock and
        // audio state.
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        createMoreOptions(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            onMoreMenuItemClick(item.getItemId());
            return true;
        });
        popupMenu.show();
    }

    private void setNoiseSuppression(boolean enable) {
        // The choice is stored first, so the next more menu offers the opposite item, and is then
        // applied through the presenter.
        writeNoiseSuppression(enable);
        meetView.setNoiseSuppression(enable);
    }

    private boolean readNoiseSuppression() {
        boolean enable = getMeetPrefs(requireContext()).getBoolean("noise_suppression", false);
        Log.d(TAG, "read NS: " + enable);
        return enable;
    }

    private void writeNoiseSuppression(boolean enable) {
        Log.d(TAG, "write NS: " + enable);
        getMeetPrefs(requireContext()).edit().putBoolean("noise_suppression", enable).apply();
    }

    private void updateHeaderActions() {
        // The header chat button is bound only when org sharing and video are both available.
        // updateFooterState binds the footer chat button when either is missing. The two
        // conditions never overlap, so chatButton and chatBadgeView are not bound twice in one
        // pass.
        boolean isOrgSharingEnabled = isSharingEnabledForOrg();
        boolean isVideoSupported = isVideoSupported();
        Log.d(TAG, "onHeaderBarCreated: isOrgEnableSharing={}, videoEnabled={}", isOrgSharingEnabled,
                isVideoSupported);
        ViewGroup group = sideRightGroup;
        if (group != null) {
            group.setVisibility(isOrgSharingEnabled && isVideoSupported
                    && MeetFeatures.isChatEnabled(sessionController) ? View.VISIBLE : View.GONE);
            if (isOrgSharingEnabled && isVideoSupported) {
                Button button = chatButton = (Button) rootView.findViewById(R.id.meet_action_chat);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Force dark is turned off for the chat button on Android 10 and later, so the
                    // system does not recolour it.
                    button.setForceDarkAllowed(false);
                }
                chatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickOnChat();
                    }
                });
                chatBadgeView = (TextView) rootView.findViewById(R.id.meet_action_chat_badge);
            }
        }
        // The more button hides only when org sharing and video are both unavailable.
        moreButton.setVisibility(!isOrgSharingEnabled && !isVideoSupported ? View.GONE : View.VISIBLE);
    }

    private static boolean isSharingEnabledForOrg() {
        // Each region kind is paired with its own RegionFlags value. Sharing is enabled when the
        // org's region matches and that value is set.
        Group2 org = UserManager.getInstance().getMyOrg().getGroup();
        return org.isInternalRegion() && RegionFlags.isEnabled(4)
                || org.isPublicRegion() && RegionFlags.isEnabled(2)
                || org.isChinaRegion() && RegionFlags.isEnabled(8);
    }

    private void updateHeaderState() {
        if (titleView != null) {
            if (!MeetFeatures.isTitleVisible()) {
                titleView.setVisibility(View.INVISIBLE);
            } else {
                titleView.setVisibility(View.VISIBLE);
            }
        }
        if (recordingIndicator != null) {
            MeetSession.RecordingState state = getRecordingState();
            // Recording counts as active when Started or Resumed. Any other state, including null
            // when there is no presenter, hides the indicator and the banner.
            if (state != MeetSession.RecordingState.Resumed && state != MeetSession.RecordingState.Started) {
                recordingIndicator.setVisibility(View.INVISIBLE);
                recordingBanner.setVisibility(View.GONE);
            } else {
                recordingIndicator.setVisibility(View.VISIBLE);
                recordingBanner.setVisibility(shouldShowRecordingBanner() ? View.VISIBLE : View.GONE);
                // A running recording also fetches the meet id once, for quitMeet's end listener.
                fetchMeetId();
            }
        }
        if (lockIcon != null) {
            lockIcon.setVisibility(isMeetLocked() ? View.VISIBLE : View.INVISIBLE);
        }
        // With audio unavailable, the audio button shows as muted; setAudioButtonStatus refines
        // this later.
        if (meetView != null && !meetView.isAudioAvailable()) {
            audioButton.setIconResource(R.drawable.ic_voip_muted);
            audioButton.setContentDescription("muted");
        }
        if (!isVideoSupported()) {
            videoButton.setIconResource(R.drawable.ic_video_camera_forbid);
        }
    }

    private boolean isBusy() {
        // Busy means a share is running that this user did not start. While busy, new file,
        // screen, whiteboard, co-browse and picked-item shares are refused with an alert.
        return meetView != null && !meetView.isLocalSharing()
                && (meetView.isFileSharing() || meetView.isScreenSharing() || meetView.isCoBrowsing());
    }

    private void updateFooterState() {
        boolean isOrgSharingEnabled = isSharingEnabledForOrg();
        boolean isVideoSupported = isVideoSupported();
        videoGroup.setVisibility(isVideoSupported ? View.VISIBLE : View.GONE);
        Log.d(TAG, "onFooterBarCreated: isOrgEnableSharing={}, videoSupported={}", isOrgSharingEnabled,
                isVideoSupported);
        // The audio group hides when org sharing and video are both on, or when chat is disabled;
        // otherwise it shows.
        audioGroup.setVisibility(isOrgSharingEnabled && isVideoSupported
                || !MeetFeatures.isChatEnabled(sessionController) ? View.GONE : View.VISIBLE);
        sideGroup.setVisibility(isOrgSharingEnabled ? View.VISIBLE : View.GONE);
        if (!isOrgSharingEnabled || !isVideoSupported) {
            chatButton = (Button) rootView.findViewById(R.id.chat_btn);
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickOnChat();
                }
            });
            chatBadgeView = (TextView) rootView.findViewById(R.id.chat_badge);
        }
        ((Button) rootView.findViewById(R.id.more_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreOptions(v);
            }
        });
        // The empty group fills the footer only when org sharing and video are both unavailable.
        if (!isOrgSharingEnabled && !isVideoSupported) {
            emptyGroup.setVisibility(View.VISIBLE);
        } else {
            emptyGroup.setVisibility(View.GONE);
        }
    }

    private void updateVideoPosition(int footerHeight) {
        if (LiveMeetManager.getInstance().getVideoView() != null) {
            MainVideoView videoView = LiveMeetManager.getInstance().getVideoView();
            // The bottom margin is the footer height plus 10 px, applied to the main video view
            // and the sharing panel. With no video view, nothing changes.
            int margin = footerHeight + 10;
            videoView.setBottomMargin(margin);
            MeetPanel panel = panelFragment;
            if (panel != null) {
                panel.setBottomMargin(margin);
            }
        }
    }

    /**
     * The exporter is shared, so it is reset before it is configured; otherwise settings from an
     * earlier export could carry over. meetView must also implement FileManager.
     */
    private void exportItem(BinderEntity item) {
        PageExporter.getInstance().release();
        PageExporter.getInstance().setFileManager((FileManager) meetView);
        PageExporter.getInstance().setActivity(getHostActivity());
        PageExporter.getInstance().setItem(item);
        PageExporter.getInstance().export();
    }

    private void setVoipEnabled(boolean enable) {
        if (meetView != null) {
            meetView.joinVoip(enable);
        }
    }

    private void updateVideoButton() {
        // Video counts as on only when it has started and the camera is on. Otherwise the button
        // shows as off and is enabled only when the presenter supports video.
        if (LiveMeetManager.getInstance().isVideoStarted() && LiveMeetManager.getInstance().isCameraOn()) {
            videoButton.setIconResource(R.drawable.ic_video_camera);
            videoButton.setContentDescription("unmuted");
        } else {
            videoButton.setIconResource(R.drawable.ic_video_camera_forbid);
            Button button = videoButton;
            button.setEnabled(meetView != null && meetView.isVideoSupported());
            videoButton.setContentDescription("muted");
        }
        // The header and footer are re-evaluated because video support changes which groups show.
        updateHeaderActions();
        updateFooterState();
    }

    private void observeViewModel() {
        // The observers are tied to the view lifecycle and stop with the view. New pending users
        // force the banner even after a dismissal, while room and left-user updates refresh it
        // only when it is already showing.
        viewModel.getWaitingRoomUsersLiveData().observe(getViewLifecycleOwner(), list -> updateWaitingRoomBanner(false));
        viewModel.getNewPendingUsers().observeOnce(getViewLifecycleOwner(), list -> updateWaitingRoomBanner(true));
        viewModel.getRoomUsers().observe(getViewLifecycleOwner(), list -> {
            if (bannerView.isShown()) {
                updateWaitingRoomBanner(false);
            }
        });
        viewModel.getLeftUsers().observe(getViewLifecycleOwner(), list -> {
            if (bannerView.isShown()) {
                updateWaitingRoomBanner(false);
            }
        });
    }

    private void onCoBrowseJoined() {
        // The panel switches first, and any existing shared fragment is removed before the
        // co-browse fragment replaces it.
        onSessionStateChange(SessionStateChange.KSessionStateChangeSharingJoined);
        if (LiveMeetManager.getInstance().getCoBrowseSession() != null) {
            FragmentManager fragmentManager = getHostFragmentManager();
            int containerId = R.id.sharing_container;
            if (FragmentUtils.findById(fragmentManager, containerId) != null) {
                FragmentUtils.remove(getHostFragmentManager(), containerId);
            }
            FragmentUtils.replace(getHostFragmentManager(),
                    LiveMeetManager.getInstance().getCoBrowseSession().createFragment(), containerId);
            refreshSharingPanel();
        }
    }

    private void buildHostEndDialog(MaterialAlertDialogBuilder builder) {
        // The End button text is tinted with the theme's danger colour; Cancel only closes the
        // dialog.
        builder.setMessage(R.string.end_meeting_message);
        DialogInterface.OnClickListener listener = this::onEndMeetConfirmed;
        builder.setPositiveButton(AndroidUtils.colorize(getString(R.string.end_meeting),
                MaterialColors.getColor(requireContext(), R.attr.mxColorDanger, 0)), listener);
        builder.setNegativeButton(R.string.cancel, null);
    }

    private void showAudioOptions(View view) {
        SessionParticipant roster = getMyRoster();
        // Without a roster entry for this user, nothing happens.
        if (roster == null) {
            return;
        }
        ArrayList<ActionItem> actions = new ArrayList<>();
        // Phone audio is checked before VoIP, and each path toggles mute from its own mute flag.
        if (roster.isPhoneJoined()) {
            onAudioOptionClick(roster, roster.isPhoneMuted());
        } else if (roster.isVoipJoined()) {
            onAudioOptionClick(roster, roster.isVoipMuted());
        } else {
            boolean voipEnabled = MeetFeatures.isVoipEnabled();
            boolean telephonyEnabled = MeetFeatures.isTelephonyEnabled()
                    && LiveMeetManager.getInstance().isDialInAvailable();
            // When only VoIP is possible, it starts directly. When telephony is possible too, or
            // neither is, the voice dialog is shown, and that dialog returns early when neither is
            // enabled.
            if (voipEnabled && !telephonyEnabled) {
                startVoIP();
            } else {
                showVoiceOptionDialog(false);
            }
        }
        if (actions.size() > 0) {
            if (!AndroidUtils.isTabletLayout(getContext())
                    && FeatureManager.getInstance().isEnabled(FeatureKeys.ACTION_SHEET)) {
                ActionSheet.Builder builder = ActionSheet.newBuilder(getContext(), getParentFragmentManager());
                builder.setCancelTitle(AppContext.getString(R.string.cancel));
                builder.setCancelableOnTouchOutside(true);
                builder.setListener(new ActionSheet.Listener() {
                    @Override
                    public void onItemClick(ActionSheet sheet, int itemId) {
                        onAudioOptionItemClick(itemId);
                    }

                    @Override
                    public void onDismiss(ActionSheet sheet, boolean isCancel) {
                    }
                });
                builder.setItems(actions);
                builder.setTag("action_sheet");
                builder.show();
            } else {
                PopupMenu popup = new PopupMenu(getContext(), view);
                for (int i = 0; i < actions.size(); i++) {
                    ActionItem item = actions.get(i);
                    popup.getMenu().add(Menu.NONE, item.getId(), Menu.NONE, item.getTitleRes());
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        onAudioOptionItemClick(item.getItemId());
                        return false;
                    }
                });
                popup.show();
            }
        }
    }

    private void buildLeaveDialog(MaterialAlertDialogBuilder builder) {
        builder.setMessage(R.string.leave_meeting_message);
        builder.setPositiveButton(AndroidUtils.colorize(getString(R.string.leave_meeting),
                MaterialColors.getColor(requireContext(), R.attr.mxColorDanger, 0)), this::onLeaveConfirmed);
        builder.setNegativeButton(R.string.cancel, null);
    }

    private void showCoBrowseStopOptions() {
        ArrayList<ActionItem> actions = new ArrayList<>();
        // The single stop item calls stopCoBrowsing on the presenter, whatever item id comes back.
        actions.add(new ActionItem(114, R.string.stop_cobrowsing));
        if (!AndroidUtils.isTabletLayout(AppContext.getContext())
                && FeatureManager.getInstance().isEnabled(FeatureKeys.ACTION_SHEET)) {
            ActionSheet.Builder builder = ActionSheet.newBuilder(getContext(), getParentFragmentManager());
            builder.setCancelTitle(AppContext.getString(R.string.cancel));
            builder.setCancelableOnTouchOutside(true);
            builder.setListener(new ActionSheet.Listener() {
                @Override
                public void onItemClick(ActionSheet sheet, int itemId) {
                    if (meetView != null) {
                        meetView.stopCoBrowsing();
                    }
                }

                @Override
                public void onDismiss(ActionSheet sheet, boolean isCancel) {
                }
            });
            builder.setItems(actions);
            builder.setTag("action_sheet");
            builder.show();
        } else {
            PopupMenu popup = new PopupMenu(getContext(), shareButton);
            for (int i = 0; i < actions.size(); i++) {
                ActionItem item = actions.get(i);
                popup.getMenu().add(Menu.NONE, item.getId(), Menu.NONE, item.getTitleRes());
            }
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (meetView != null) {
                        meetView.stopCoBrowsing();
                    }
                    return true;
                }
            });
            popup.show();
        }
    }

    private void buildSaveOrLeaveDialog(AlertDialog.Builder builder) {
        builder.setTitle(R.string.save_meeting_files_title);
        builder.setMessage(R.string.save_meeting_files_message);
        // One listener serves both buttons: Save opens the folder picker, and the other button
        // ends the meet without saving. The dialog is dismissed either way.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    LiveMeetManager.logEvent("User Action", "Save button clicked");
                    selectFolderToSave();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    LiveMeetManager.logEvent("User Action", "EndOrLeave button clicked");
                    endDirectly();
                }
                dialog.dismiss();
            }
        };
        builder.setPositiveButton(R.string.save, listener);
        builder.setNegativeButton(R.string.leave_without_saving, listener);
    }

    private void onEndMeetConfirmed(DialogInterface dialog, int which) {
        // Only the positive button leads anywhere. Anonymous users are not offered saving.
        // Otherwise, with files to save and saving enabled, SaveFilesPresenter checks for files
        // and SaveFilesCallback either prompts or ends.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            LiveMeetManager.logEvent("User Action", "EndOrLeave button clicked");
            SessionParticipant me = LiveMeetManager.getInstance().getMyRoster();
            boolean isAnonymous = me != null && me.isAnonymous();
            boolean saveBinder = canSaveFiles() && MeetFeatures.isSaveFilesEnabled();
            Log.i(TAG, "buildEndOptions: saveBinder={}, isAnonymous={}", saveBinder, isAnonymous);
            if (saveBinder && !isAnonymous) {
                Log.i(TAG, "buildEndOptions: prompt to save files");
                SaveFilesPresenter presenter = new SaveFilesPresenter();
                presenter.initialize(null);
                presenter.checkFilesToSave(new SaveFilesCallback(this));
            } else {
                Log.i(TAG, "buildEndOptions: end directly");
                endDirectly();
            }
        }
    }

    private void showCoBrowseDeniedAlert() {
        LiveMeetManager liveMeetManager = LiveMeetManager.getInstance();
        String msg;
        // Same order as the other denial alerts, with co-browse messages; the fall-through case
        // stores errorTipCoBrowsing.
        if (liveMeetManager.isOnlyMe()) {
            msg = getString(R.string.cobrowse_denied_only_me);
        } else if (liveMeetManager.isMinLimit()) {
            msg = getString(R.string.cobrowse_denied_min_limit);
        } else {
            if (!liveMeetManager.isOnlyHost()) {
                cacheErrorTip = errorTipCoBrowsing;
                return;
            }
            msg = getString(R.string.cobrowse_denied_host_only);
        }
        cacheErrorTip = "";
        new MaterialAlertDialogBuilder(requireActivity()).setMessage(msg).setPositiveButton(R.string.ok, null).show();
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        // Leaving as a non-host has no save prompt; the presenter ends the meet for this user.
        LiveMeetManager.logEvent("User Action", "EndOrLeave button clicked");
        endMeet();
    }

    private void showSharingStoppedAlert() {
        FragmentActivity activity = getHostActivity();
        // Without an activity the alert is skipped.
        if (activity == null) {
            return;
        }
        AndroidUtils.showDialog(activity, R.string.screen_sharing_stopped, R.string.screen_sharing_stopped_message,
                R.string.dismiss, null, 0, null, false);
    }

    private void restorePanelState(Bundle savedInstanceState) {
        int panel;
        // Panel choice: only-host or only-me gives 2. Under a min limit, a non-presenter gets 2
        // and a presenter gets 1 or 3 depending on video. Otherwise it is 1 without video and 3
        // with it. For example, a presenter under the min limit with video running lands on 3.
        if (!LiveMeetManager.getInstance().isOnlyHost() && !LiveMeetManager.getInstance().isOnlyMe()) {
            if (LiveMeetManager.getInstance().isMinLimit()) {
                if (!LiveMeetManager.getInstance().isPresenter()) {
                    panel = 2;
                } else if (!LiveMeetManager.getInstance().isVideoStarted()) {
                    panel = 1;
                } else {
                    panel = 3;
                }
            } else if (!LiveMeetManager.getInstance().isVideoStarted()) {
                panel = 1;
            } else {
                panel = 3;
            }
        } else {
            panel = 2;
        }
        // switchPanel can fall back, for example to the meet controls when 2 is asked for but
        // nothing is shared, so the flipper's actual child is checked afterwards.
        switchPanel(panel);
        if (panelFlipper.getDisplayedChild() == 3) {
            videoFragment.setActive(true);
        }
        if (panelFlipper.getDisplayedChild() == 2 && LiveMeetManager.getInstance().isVideoStarted()) {
            panelFragment.setVideoVisible(true);
        }
    }

    private void openDialIn() {
        if (getHostActivity() == null) {
            Log.w(TAG, "showDialInDialog(), the current fragment is detached!");
            return;
        }
        Bundle bundle = new Bundle();
        ActivityNavigator.startFragment(AppContext.getContext(), BinderNavigator.getActivityClass(8),
                DialInFragment.class.getName(), bundle);
    }

    private void updateFloatingIcon() {
        int visibility = View.GONE;
        // The icon shows when any visible, joined participant has neither VoIP nor phone audio.
        // Every participant is cast to SessionParticipant.
        for (Participant participant : LiveMeetManager.getInstance().getParticipants()) {
            SessionParticipant roster = (SessionParticipant) participant;
            if (!roster.isHidden() && roster.getState() == SessionParticipant.State.JOINED && !roster.isVoipJoined()
                    && !roster.isPhoneJoined()) {
                visibility = View.VISIBLE;
            }
        }
        if (speakerIcon != null) {
            speakerIcon.setVisibility(visibility);
        }
    }

    private void admitUser(SessionParticipant roster, View view) {
        // Admits just this user by passing a one-element list to the view model.
        List<SessionParticipant> list = new ArrayList<>(0);
        list.add(roster);
        viewModel.admitUsers(list);
    }

    private void showNoPermissionDialog() {
        new MaterialAlertDialogBuilder(requireActivity()).setMessage(R.string.no_permission_to_share)
                .setPositiveButton(R.string.ok, null).show();
    }

    protected void onSessionStateChange(SessionStateChange change) {
        // Video joined keeps the sharing panel (refreshing its toolbar) or switches to video.
        // Video left refreshes the sharing toolbar, or goes from video to controls. Sharing joined
        // shows the sharing panel. Sharing left shows video if it is running, else controls.
        if (change == null) {
            return;
        }
        switch (change) {
            case kSessionStateChangeVideoJoined:
                if (panelFlipper.getDisplayedChild() == 2) {
                    panelFragment.updateToolbar();
                    break;
                }
                switchPanel(3);
                break;
            case kSessionStateChangeVideoLeft:
                if (panelFlipper.getDisplayedChild() == 2) {
                    panelFragment.updateToolbar();
                    break;
                }
                if (panelFlipper.getDisplayedChild() == 3) {
                    switchPanel(1);
                }
                break;
            case KSessionStateChangeSharingJoined:
                switchPanel(2);
                break;
            case KSessionStateChangeSharingLeft:
                if (LiveMeetManager.getInstance().isVideoStarted()) {
                    switchPanel(3);
                    break;
                }
                switchPanel(1);
                break;
            default:
                break;
        }
    }

    @Override
    public void minimize() {
        MeetSessionController controller = sessionController;
        // Same as the floating button: with a floating handler, the meet moves to the floating
        // window; otherwise the activity finishes.
        if (controller != null && controller.getFloatingHandler() != null) {
            sessionController.getFloatingHandler().onClick(null, null);
            FloatingWindow.getInstance().show(buildSaveStateBundle(), getHostActivity());
        } else {
            getHostActivity().finish();
        }
    }

    @Override
    public void showCallStatus(CallStatus callStatus) {
        // Posting to the main handler lets the presenter report status from any thread;
        // onConnectionStateChanged handles it there.
        Message msg = Message.obtain(handler, 1002);
        msg.obj = callStatus;
        msg.sendToTarget();
    }

    @Override
    public void setShareEnabled(boolean isEnabled) {
        Button button = shareButton;
        if (button != null) {
            button.setEnabled(isEnabled);
        }
        // The header and footer are re-evaluated after the share button changes.
        updateHeaderActions();
        updateFooterState();
    }

    @Override
    public void refreshSharingPanel() {
        MeetPanel panel = panelFragment;
        if (panel != null) {
            panel.refresh();
        }
    }

    protected void showAddFileOptions() {
        ShareFileHelper helper = shareFileHelper;
        if (helper != null) {
            helper.showAddFileOptions(getHostFragmentManager());
        }
    }

    @Override
    public void showProgress() {
        ProgressBar bar = progressBar;
        if (bar != null) {
            bar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void createWhiteboard() {
        if (isBusy()) {
            showMeetRestrictedAlert();
            return;
        }
        if (meetView != null) {
            // The name is the whiteboard label, an underscore and today's date as DateUtil formats
            // it.
            String name = AppContext.getString(R.string.whiteboard) + "_" + DateUtil.formatCurrentDate(getHostActivity());
            meetView.createWhiteboard(name);
        }
    }

    @Override
    public void onUserPresenceChanged(String name, UserPresence.Status status) {
        boolean isPresenceEnabled = MeetFeatures.isPresenceNotificationEnabled();
        boolean isFilterEnabled = MeetFeatures.isPresenceFilterEnabled();
        int statusCode = status.statusCode;
        // With the filter on, only status code 400 is announced; with it off, every change is.
        // Code 200 with the text away gets its own message; other statuses use the PresenceUtils
        // label in lower case.
        if (isPresenceEnabled && (!isFilterEnabled || statusCode == 400)) {
            String userStatus;
            if (statusCode == 200 && "away".equals(status.statusText)) {
                userStatus = getResources().getString(R.string.user_is_away, name);
            } else {
                userStatus = getString(R.string.user_status_format, name,
                        getString(PresenceUtils.getStatusText(status.statusCode, status.statusText)).toLowerCase());
            }
            Snackbar bar = snackbar;
            // The snackbar is indefinite and is created once with a Dismiss action. Later updates
            // only change its text and show it again if hidden.
            if (bar == null) {
                snackbar = Snackbar.make(rootView.findViewById(R.id.container_layout), userStatus,
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.dismiss, v -> snackbar.dismiss());
            } else {
                bar.setText(userStatus);
            }
            if (!snackbar.isShown()) {
                snackbar.show();
            }
        }
    }

    @Override
    public void onRosterUpdated() {
        // Passes true whatever the role; setHostMode is empty in this class and can be overridden.
        setHostMode(true);
        updateHeaderState();
        refreshPanels();
    }

    @Override
    public void onVideoJoined() {
        onSessionStateChange(SessionStateChange.kSessionStateChangeVideoJoined);
        updateVideoButton();
    }

    protected void clickOnMuteAll() {
        LiveMeetManager.logEvent("User Action", "clickOnMuteAll");
        muteAll();
    }

    @Override
    public void openContentLibrary() {
        if (meetView != null) {
            Bundle bundle = new Bundle();
            bundle.putString("binder_id", meetView.getBinderId());
            bundle.putString("REQUEST_FROM", "MEET");
            bundle.putBoolean("arg_enable_esign_in_content_library", false);
            bundle.putBoolean("arg_is_support_transaction", false);
            bundle.putBoolean("arg_enable_todo_in_content_library", false);
            ActivityNavigator.startFragmentWithTag(getHostActivity(), MXStackActivity.class,
                    ContentLibraryFragment.class.getName(), bundle, ContentLibraryFragment.class.getName());
        }
    }

    @Override
    public void switchPanel(int panel) {
        // 1 is the meet controls; 2 is the sharing panel when a share has started, otherwise the
        // controls; 3 is video. Other values change no panel, and the video button is updated in
        // every case.
        if (panel == 1) {
            switchToMeetControl();
        } else if (panel == 2) {
            if (LiveMeetManager.getInstance().isSharingStarted()) {
                showSharingPanel();
            } else {
                switchToMeetControl();
            }
        } else if (panel == 3) {
            switchToVideoPanel();
        }
        updateVideoButton();
    }

    @Override
    public void onFilePathPicked(String filePath) {
        if (isBusy()) {
            showMeetRestrictedAlert();
            return;
        }
        if (meetView != null) {
            meetView.shareFile(filePath);
        }
    }

    @Override
    public void hideProgress() {
        ProgressBar bar = progressBar;
        if (bar != null) {
            bar.setVisibility(View.GONE);
        }
    }

    public void showVoiceOptionDialog(boolean checkSavedPanel) {
        Log.i(TAG, "showVoiceOptionDialog begin");
        if (getHostActivity() == null) {
            Log.w(TAG, "showVoiceOptionDialog: activity destroyed!");
            return;
        }
        if (!MeetFeatures.isTelephonyEnabled() && !MeetFeatures.isVoipEnabled()) {
            return;
        }
        // checkSavedPanel skips the dialog when the arguments carry the panel_id key that
        // buildSaveStateBundle writes.
        if (checkSavedPanel && hasSavedPanel()) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getHostActivity());
        ArrayAdapter<String> adapter = buildVoiceOptionsAdapter(audioButton, builder);
        // With no option available, such as VoIP off and no dial-in, no dialog is shown.
        if (adapter.getCount() > 0) {
            builder.setTitle(R.string.join_audio);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int actionId = (int) adapter.getItemId(which);
                    onVoiceMenuItemClick(actionId);
                }
            });
            (voiceDialog = builder.create()).show();
        }
        Log.i(TAG, "showVoiceOptionDialog end");
    }

    @Override
    public void hideSelectContextMenu() {
        PopupWindow popup = contextPopup;
        if (popup != null && popup.isShowing()) {
            Log.d(TAG, "hideSelectContextMenu()");
            // Clearing the field makes the next showSelectContextMenu build a fresh popup with the
            // new anchor rectangle; otherwise the popup is reused with its first rectangle.
            contextPopup.dismiss();
            contextPopup = null;
        }
    }

    @Override
    public void showPickImage() {
        MeetPanel panel = panelFragment;
        // No picker opens while a shape is being drawn or another pick is pending. The result
        // returns as request 201.
        if (panel != null && panel.getAnnotationView().isDrawing()) {
            return;
        }
        if (isPickingImage) {
            return;
        }
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        permissionHelper.requestPermission(activity, 20151, new PermissionHelper.Callback() {
            @Override
            public void onGranted(int requestCode) {
                isPickingImage = true;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 201);
            }
        });
    }

    @Override
    public void onSessionError(MeetError error) {
        // Errors after a passive end are ignored. Codes 3, 1030, 1033 and 1034 show alerts; 1031
        // asks whether to continue, and cancelling turns VoIP off. Other codes are ignored.
        if (LiveMeetManager.getInstance().isEndedPassively()) {
            Log.w(TAG, "onSessionError: meet end passively, ignored!");
            return;
        }
        int errorCode = error.getErrorCode();
        if (errorCode == 3) {
            MXAlertDialog.showAlert(getHostActivity(), getString(R.string.video_not_available), null);
        } else if (errorCode == 1030) {
            MXAlertDialog.showAlert(getHostActivity(), getString(R.string.no_call_plan), null);
        } else if (errorCode == 1031) {
            MXAlertDialog.showConfirm(getHostActivity(), "", getString(R.string.host_not_available),
                    R.string.continue_label, new MXAlertDialog.Callback() {
                        @Override
                        public void onCancel() {
                            setVoipEnabled(false);
                        }

                        @Override
                        public void onConfirm() {
                        }
                    });
        } else if (errorCode == 1033 || errorCode == 1034) {
            MXAlertDialog.showAlert(getHostActivity(), getString(R.string.call_plan_unavailable), null);
        }
    }

    protected void initKeypadPanel() {
        // hide the title bar
        View titleBar = meetTitleBar;
        if (titleBar != null) {
            titleBar.setVisibility(View.GONE);
        }
        // The keypad layout is inflated without a parent and added to containerView at the end;
        // showParticipantPanel removes it again.
        keypadContainer = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.layout_meet_keypad, null);
        keypadFlipper = (ViewFlipper) keypadContainer.findViewById(R.id.keypad_flipper);
        // Child 1 of the keypad flipper is the KeypadView, whose hide and end buttons are routed
        // to onClick.
        KeypadView keypad = (KeypadView) keypadFlipper.getChildAt(1);
        keypadView = keypad;
        if (keypad != null) {
            keypad.setOnKeypadListener(this);
            keypadView.getHideButton().setOnClickListener(this);
            keypadView.getEndButton().setOnClickListener(this);
        }
        MeetBgCallButton button = (MeetBgCallButton) keypadContainer.findViewById(R.id.dialin_call);
        callButton = button;
        if (button != null) {
            // The dial-in call button starts disabled; its click opens the keypad through onClick.
            button.setEnabled(false);
            callButton.setIcon(R.drawable.ic_phone);
            callButton.setText(R.string.call);
            callButton.setTextColor(MaterialColors.getColor(callButton, R.attr.mxColorOnPrimary));
            callButton.setOnClickListener(this);
        }
        Log.d(TAG, "onViewCreated====");
        MXRippleView ripple = (MXRippleView) keypadContainer.findViewById(R.id.ripple_layout);
        rippleView = ripple;
        int colorAttr = R.attr.mxColorPrimary;
        ripple.setColor(MaterialColors.getColor(ripple, colorAttr));
        passcodeView = (TextView) keypadContainer.findViewById(R.id.passcode);
        connectingView = (TextView) keypadContainer.findViewById(R.id.call_status);
        View bgView = keypadContainer.findViewById(R.id.main_fragment);
        Drawable background = bgView.getBackground();
        // A lighting filter with multiply 0xFF000000 zeroes every colour channel and then adds the
        // primary colour, so the background becomes solid primary while keeping its shape.
        background.setColorFilter(new LightingColorFilter(0xFF000000, MaterialColors.getColor(getContext(), colorAttr, 0)));
        bgView.setBackground(background);
        avatarView = (MXAvatarImageView) keypadContainer.findViewById(R.id.avatar_view);
        avatarView.setBorder((int) getResources().getDimension(R.dimen.meet_caller_image_size),
                MaterialColors.getColor(getContext(), colorAttr, 0));
        speakerIcon = (ImageView) keypadContainer.findViewById(R.id.floating_speaker);
        speakerIcon.setColorFilter(ThemeColors.getInstance().getPrimaryColor());
        timerView = (TextView) keypadContainer.findViewById(R.id.session_timer2);
        // The timer starts at 00:00, hidden; updateCallDuration shows it once a start time exists.
        timerView.setText(DateUtils.formatElapsedTime(0L));
        timerView.setVisibility(View.GONE);
        containerView.addView(keypadContainer);
    }

    @Override
    public void promptSavingFiles() {
        // No prompt is shown while reconnecting. The dialog cannot be cancelled, so the user must
        // either save or leave.
        if (LiveMeetManager.getInstance().isReconnecting()) {
            Log.w(TAG, "promptSavingFiles: reconnecting...cannot save!");
            return;
        }
        Log.i(TAG, "promptSavingFiles: ");
        if (LiveMeetManager.getInstance().isInSession()) {
            stopRingtone();
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
        builder.setCancelable(false);
        buildSaveOrLeaveDialog(builder);
        builder.show().show();
    }

    @Override
    public void onEntityPicked(EmptyAnnotation type, Annotation item) {
        if (isBusy()) {
            showMeetRestrictedAlert();
            return;
        }
        if (meetView != null) {
            meetView.shareEntity(type, item);
        }
    }

    protected void createMoreOptions(Menu menu) {
        new SparseIntArray();
        // Menu ids: 0 invite, 5 and 6 noise suppression on and off, 10 participants, 20 mute all,
        // 30 virtual background, 40 and 50 lock and unlock, 60 and 70 start and stop recording, 90
        // copy link, 100 SMS invite, 110 leave audio. onMoreMenuItemClick handles each.
        boolean isHost = LiveMeetManager.getInstance().isHost();
        boolean hostInviteEnabled = MeetFeatures.isHostInviteEnabled();
        boolean isRelay = true;
        boolean enableForHost = hostInviteEnabled && isHost;
        boolean enableForAttendee = MeetFeatures.isAttendeeInviteEnabled() && !isHost;
        // For the SDK build, matched by product name, an invite also needs an invite listener or
        // RegionFlags value 16.
        boolean isSdk = "Example SDK".equals(AppContext.getInstance().getBuildConfig().getProduct().getName());
        if (LiveMeetManager.getInstance().isInSession() && (enableForHost || enableForAttendee)
                && (!isSdk || LiveMeetManager.getInviteListener() != null || RegionFlags.isEnabled(16))) {
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.invite);
        }
        if (MeetFeatures.isVoipEnabled()) {
            if (readNoiseSuppression()) {
                menu.add(Menu.NONE, 6, Menu.NONE, R.string.noise_suppression_off);
            } else {
                menu.add(Menu.NONE, 5, Menu.NONE, R.string.noise_suppression_on);
            }
        }
        if (MeetFeatures.isParticipantListEnabled()) {
            menu.add(Menu.NONE, 10, Menu.NONE, R.string.participants);
        }
        SessionParticipant roster = getMyRoster();
        // Mute all is offered to a host or co-host who joined by phone or VoIP. Without a roster
        // entry, only a log line is written.
        if (roster != null) {
            if (roster.isPhoneJoined()) {
                if (roster.isCoHost() || roster.isHost()) {
                    menu.add(Menu.NONE, 20, Menu.NONE, R.string.mute_all);
                }
            } else if (roster.isVoipJoined() && (roster.isCoHost() || roster.isHost())) {
                menu.add(Menu.NONE, 20, Menu.NONE, R.string.mute_all);
            }
        } else {
            Log.i(TAG, "createMoreOptions(), <SessionRoster> me cannot be null!!");
        }
        if (VirtualBackgroundSettings.INSTANCE.isVirtualBackgroundSupported(requireContext())) {
            menu.add(Menu.NONE, 30, Menu.NONE, R.string.virtual_background);
        }
        // Lock or unlock appears only to the host, and only when the room allows locking. It shows
        // the opposite of the current state.
        if (isMeetHost()) {
            Room room = LiveMeetManager.getInstance().getMeetBinder();
            if (room != null && room.canLockMeet()) {
                if (isMeetLocked()) {
                    menu.add(Menu.NONE, 50, Menu.NONE, R.string.unlock_meeting);
                } else {
                    menu.add(Menu.NONE, 40, Menu.NONE, R.string.lock_meeting);
                }
            }
        }
        Room room = LiveMeetManager.getInstance().getMeetBinder();
        UserManager.getInstance().getUser().getGroup();
        // Recording needs host role or org permission, both recording features, the meet feature,
        // a non-guest user and no room restriction. It also needs either the app build, matched by
        // product name, or recording not disabled for the SDK. The item then starts or stops
        // according to the current state.
        if ((isMeetHost() || UserManager.getInstance().getMyOrg().getGroup().isRecordingAllowed())
                && FeatureManager.getInstance().isEnabled(FeatureKeys.MEET_RECORDING)
                && MeetFeatures.isRecordingEnabled()
                && FeatureManager.getInstance().isEnabled(FeatureKeys.MEET_RECORDING_CLOUD)
                && !UserManager.getInstance().getUser().isGuest() && !room.isRecordingRestricted()
                && ("Example Android".equals(AppContext.getInstance().getBuildConfig().getProduct().getName())
                || !MeetFeatures.isRecordingDisabledForSdk())) {
            MeetSession.RecordingState state = getRecordingState();
            if (state != MeetSession.RecordingState.Resumed && state != MeetSession.RecordingState.Started) {
                menu.add(Menu.NONE, 60, Menu.NONE, R.string.start_recording);
            } else {
                menu.add(Menu.NONE, 70, Menu.NONE, R.string.stop_recording);
            }
        }
        if (UserManager.getInstance().getUser() != null) {
            // isRelay starts true and becomes the user's internal flag when a user exists. Copy
            // link and SMS invite both need it.
            isRelay = UserManager.getInstance().getUser().isInternalUser();
        }
        if (isRelay && MeetFeatures.isCopyLinkEnabled()) {
            menu.add(Menu.NONE, 90, Menu.NONE, R.string.copy_meeting_link);
        }
        if (isRelay && MeetFeatures.isSmsInviteEnabled()) {
            menu.add(Menu.NONE, 100, Menu.NONE, R.string.invite_via_sms);
        }
        // Leave audio is shown only while on VoIP, with its title spanned in red.
        if (roster != null && roster.isVoipJoined()) {
            SpannableString title = new SpannableString(getString(R.string.leave_audio));
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.red)), 0,
                    title.length(), 0);
            menu.add(Menu.NONE, 110, Menu.NONE, title);
        }
    }

    public void onChatPanelClosed(View view) {
        chatVisible = false;
        View panel = chatPanel;
        if (panel != null) {
            panel.setVisibility(View.GONE);
            AndroidUtils.hideSoftKeyboard(getContext(), chatPanel);
        }
    }

    protected void startScreenShare() {
        MeetScreenPresenter presenter = meetView;
        if (presenter == null) {
            return;
        }
        // On Lollipop and later, the system screen-capture consent is requested with code 8210.
        // Before that, the presenter starts without a projection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context context = getHostActivity();
            if (context == null) {
                Log.d(TAG, "Failed to start screen share, activity context removed.");
                return;
            }
            startActivityForResult(((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                    .createScreenCaptureIntent(), 8210);
        } else {
            presenter.startScreenShare(null);
        }
    }

    @Override
    public void onBinderFileSelected(String binderId, String fileId) {
        if (isBusy()) {
            showMeetRestrictedAlert();
            return;
        }
        if (meetView != null) {
            meetView.shareBinderFile(binderId, fileId);
        }
    }

    @Override
    public void onUriPicked(Uri uri) {
        if (isBusy()) {
            showMeetRestrictedAlert();
            return;
        }
        if (meetView != null) {
            meetView.shareUri(uri);
        }
    }

    @Override
    public void onVideoLeft() {
        onSessionStateChange(SessionStateChange.kSessionStateChangeVideoLeft);
        updateVideoButton();
    }

    @Override
    public void showMeetFilesSaveError() {
        Log.i(TAG, "showMeetFilesSaveError: ");
        onPostSaveFiles();
    }

    @Override
    public void setSharingState(boolean isSharing) {
        // The toast fires only when the button goes from selected to unselected for a
        // non-presenter, so viewers learn that another person's share ended.
        MaterialButton button = shareButton;
        boolean wasSelected;
        if (button != null) {
            wasSelected = button.isSelected();
            shareButton.setIconResource(isSharing ? R.drawable.ic_share_active : R.drawable.ic_share);
            shareButton.setSelected(isSharing);
        } else {
            wasSelected = false;
        }
        if (wasSelected && !isSharing && !LiveMeetManager.getInstance().isPresenter()) {
            ActivityNavigator.showInfoToast(AppContext.getContext(), AppContext.getString(R.string.sharing_ended));
        }
    }

    protected void startVoIP() {
        LiveMeetManager.logEvent("User Action", "startVoIP()");
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            Log.w(TAG, "startVoIP(), the current fragment is detached!");
            return;
        }
        // Request code 20190. After permission, joinVoip receives
        // MeetFeatures.isDefaultSpeakerOn().
        permissionHelper.requestPermission(activity, 20190, new PermissionHelper.Callback() {
            @Override
            public void onGranted(int requestCode) {
                setVoipEnabled(MeetFeatures.isDefaultSpeakerOn());
            }
        });
    }

    protected void endMeet() {
        if (meetView != null) {
            meetView.endMeet();
        }
    }

    protected void stopRingtone() {
        // The player is released so the next playRingtone creates a new one, and the ripple
        // animation stops.
        MediaPlayer player = ringtonePlayer;
        if (player != null) {
            player.release();
            ringtonePlayer = null;
        }
        MXRippleView ripple = rippleView;
        if (ripple != null) {
            ripple.stopRippleAnimation();
        }
    }

    @Override
    public void onFileSharingJoined() {
        onSessionStateChange(SessionStateChange.KSessionStateChangeSharingJoined);
        // After the panel switch, any existing shared fragment is replaced with the file session's
        // page fragment.
        if (LiveMeetManager.getInstance().getFileSession() != null) {
            FragmentManager fragmentManager = getHostFragmentManager();
            int containerId = R.id.sharing_container;
            if (FragmentUtils.findById(fragmentManager, containerId) != null) {
                FragmentUtils.remove(getHostFragmentManager(), containerId);
            }
            FragmentUtils.replace(getHostFragmentManager(),
                    LiveMeetManager.getInstance().getFileSession().createPageFragment(), containerId);
            refreshSharingPanel();
        }
    }

    @Override
    public void onPresenterChanged(SessionParticipant presenter) {
        // Share enablement follows the presenter's canShare. The button is reset when this user is
        // not sharing locally, and marked active when a local share is running.
        setShareEnabled(meetView.canShare());
        if (shareButton != null) {
            if (!meetView.isLocalSharing()) {
                setSharingState(false);
            } else if (isFileSharing() || isScreenSharing() || isCoBrowsing()) {
                setSharingState(true);
            }
        }
        refreshPanels();
        showParticipantToast(presenter);
    }

    protected void finishWithResult(int resultCode, long delay) {
        Log.i(TAG, "finish(resultCode = " + resultCode + ", delay = " + delay + "ms)...");
        if (getHostActivity() == null) {
            Log.w(TAG, "finish: activity finished");
            return;
        }
        Log.i(TAG, "finish");
        // With a positive delay, message 2 closes the activity later unless the meet has ended by
        // then. A zero or negative delay closes now.
        finishRequested = true;
        getHostActivity().setResult(resultCode);
        if (delay > 0L) {
            handler.sendEmptyMessageDelayed(2, delay);
        } else {
            closeActivity();
        }
    }

    @Override
    public void showError(int errorCode, String message) {
        // Codes 770 and 773 go to the delayed file-share denial dialog; other codes go to
        // AndroidUtils' error mapping.
        if (errorCode != 770 && errorCode != 773) {
            AndroidUtils.showErrorByCode(getContext(), errorCode, message);
        } else {
            showFileShareDeniedDialog();
        }
    }

    @Override
    public void setAvatar(String avatarPath, String name) {
        MXAvatarImageView view = avatarView;
        if (view != null) {
            view.setAvatar(avatarPath, NameFormatter.getInitials(name));
        }
    }

    @Override
    public void onFileSharingStopped(MeetError error) {
        onSessionStateChange(SessionStateChange.KSessionStateChangeSharingLeft);
        FragmentManager fragmentManager = getHostFragmentManager();
        int containerId = R.id.sharing_container;
        if (FragmentUtils.findById(fragmentManager, containerId) != null) {
            FragmentUtils.remove(getHostFragmentManager(), containerId);
        }
        setSharingState(false);
        // With an error, the user is also told that sharing stopped. onShareEnded passes null, so
        // it shows no alert.
        if (error != null) {
            showSharingStoppedAlert();
        }
    }

    protected void closeActivity() {
        // A LiveMeetActivity host reports the meet closed. A host that is the task root goes back
        // home; any other host finishes.
        if (getHostActivity() instanceof LiveMeetActivity) {
            BinderNavigator.onMeetClosed();
        }
        if (getHostActivity().isTaskRoot()) {
            BinderNavigator.backToHome(getHostActivity());
        } else {
            getHostActivity().finish();
        }
    }

    protected void onShareOptionItemClick(int actionId) {
        Log.d(TAG, "onShareOptionItemClick(), actionId = {}", actionId);
        // Each action is refused first while busy: documents and the whiteboard with the
        // restriction alert, the screen with the sharing-blocked alert, co-browse with the
        // co-browse alert. Screen sharing also needs the SCREEN_SHARING feature, or a blocked
        // dialog appears.
        if (actionId == 3) {
            if (isBusy()) {
                showMeetRestrictedAlert();
                return;
            }
            LiveMeetManager.logEvent("User Action", "onShareOptionItemClick shareDocument");
            addFileWith2FA();
        } else if (actionId == 4) {
            if (isBusy()) {
                showScreenShareDeniedAlert();
                return;
            }
            LiveMeetManager.logEvent("User Action", "onShareOptionItemClick shareScreen");
            if (FeatureManager.getInstance().isEnabled(FeatureKeys.SCREEN_SHARING)) {
                startScreenShare();
            } else {
                showScreenSharingBlockedDialog();
            }
        } else if (actionId == 5) {
            if (isBusy()) {
                showCoBrowseDeniedAlert();
                return;
            }
            openCoBrowse();
        } else if (actionId == 2020) {
            if (isBusy()) {
                showMeetRestrictedAlert();
                return;
            }
            if (LiveMeetManager.getInstance().isWhiteboardEnabled()) {
                startWhiteboard();
            }
        }
    }

    protected void switchToMeetControl() {
        Log.d(TAG, "switchToMeetControl()");
        // A presenter under the min limit gets child 0, everyone else child 1, and the controls
        // are shown afterwards.
        if (LiveMeetManager.getInstance().isMinLimit() && LiveMeetManager.getInstance().isPresenter()) {
            ViewFlipper flipper = panelFlipper;
            if (flipper != null && flipper.getDisplayedChild() != 0) {
                panelFlipper.setDisplayedChild(0);
            }
        } else {
            ViewFlipper flipper = panelFlipper;
            if (flipper != null && flipper.getDisplayedChild() != 1) {
                panelFlipper.setDisplayedChild(1);
            }
        }
        setHeaderFooterVisible(true);
    }

    @Override
    public void onMediaPicked(PickerResult.Media media) {
        if (isBusy()) {
            showMeetRestrictedAlert();
            return;
        }
        if (meetView != null) {
            meetView.shareMedia(media);
        }
    }

    protected SessionParticipant getMyRoster() {
        if (meetView != null) {
            return meetView.getMyRoster();
        }
        return null;
    }

    @Override
    public void dismissSnackbar() {
        Snackbar bar = snackbar;
        if (bar != null) {
            bar.dismiss();
        }
    }

    @Override
    public void showSelectContextMenu(RectF rectF, ShapeDrawStyle shapeDrawStyle, boolean isMultipleSelect) {
        // The context menu view is inflated once, and its four buttons act on the sharing panel's
        // selected shapes.
        if (contextMenuView == null) {
            contextMenuView = LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_select_context_menu, null);
            contextMenuView.findViewById(R.id.ctx_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (panelFragment != null) {
                        panelFragment.deleteSelectedShapes();
                    }
                }
            });
            contextMenuView.findViewById(R.id.ctx_copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (panelFragment != null) {
                        panelFragment.copySelectedShapes();
                    }
                }
            });
            actionLayout1 = contextMenuView.findViewById(R.id.ctx_edit_divider);
            actionLayout2 = contextMenuView.findViewById(R.id.ctx_play_divider);
            actionText1 = (AppCompatTextView) contextMenuView.findViewById(R.id.ctx_edit);
            actionText2 = (AppCompatTextView) contextMenuView.findViewById(R.id.ctx_play);
            actionText1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (panelFragment != null) {
                        panelFragment.editSelectedShape();
                    }
                }
            });
            actionText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (panelFragment != null) {
                        panelFragment.playSelectedShape();
                    }
                }
            });
        }
        PopupWindow popup = contextPopup;
        // A popup that is already showing is left as it is, even if the selection has moved.
        if (popup != null && popup.isShowing()) {
            return;
        }
        Log.d(TAG, "showSelectContextMenu called with: rectF = {}, shapeDrawStyle = {}, isMultipleSelect = {}",
                rectF, shapeDrawStyle, isMultipleSelect);
        // Signature, text and audio-bubble shapes show both edit and play. Other shapes never show
        // play, and show edit only for a single selection.
        if (shapeDrawStyle != ShapeDrawStyle.Signature && shapeDrawStyle != ShapeDrawStyle.Text
                && shapeDrawStyle != ShapeDrawStyle.AudioBubble) {
            actionText1.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            actionLayout1.setVisibility(isMultipleSelect ? View.GONE : View.VISIBLE);
            actionText2.setVisibility(View.GONE);
            actionLayout2.setVisibility(View.GONE);
        } else {
            actionText1.setVisibility(View.VISIBLE);
            actionLayout1.setVisibility(View.VISIBLE);
            actionText2.setVisibility(View.VISIBLE);
            actionLayout2.setVisibility(View.VISIBLE);
        }
        if (contextPopup == null) {
            // The popup is created once per dismissal, anchored on the selection rectangle moved
            // into screen coordinates.
            contextPopup = new AnchoredPopup(contextMenuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).setGravity(4).setAnchorRect(toScreenRect(rectF))
                    .setBackgroundColor(0xFF000000);
        }
        contextPopup.show(getHostActivity().getWindow().getDecorView());
    }

    protected MeetSession.RecordingState getRecordingState() {
        if (meetView != null) {
            return meetView.getRecordingState();
        }
        return null;
    }

    @Override
    public void onFilesSelected(String binderId, List<BinderFile> files) {
        if (isBusy()) {
            showMeetRestrictedAlert();
            return;
        }
        if (meetView != null) {
            meetView.shareFiles(binderId, files);
        }
    }

    @Override
    public void showParticipantPanel() {
        if (getHostActivity() == null) {
            return;
        }
        // The keypad layout is removed so the participant list can fill the audio container; chat
        // is enabled and the title bar shown.
        if (containerView != null && isContainerAttached()) {
            containerView.removeView(keypadContainer);
        }
        setChatEnabled(true);
        FragmentManager fragmentManager = getHostFragmentManager();
        int containerId = R.id.audio_container;
        ParticipantFragment fragment = (ParticipantFragment) FragmentUtils.findById(fragmentManager, containerId);
        // An existing ParticipantFragment is reused, and its callback is set on every call.
        if (fragment == null) {
            fragment = new ParticipantFragment();
            FragmentUtils.add(fragmentManager, fragment, null, containerId);
        }
        fragment.setCallback(this);
        View titleBar = meetTitleBar;
        if (titleBar != null) {
            titleBar.setVisibility(View.VISIBLE);
        }
        dismissSnackbar();
    }

    protected boolean hasSavedPanel() {
        // True only when the fragment arguments carry panel_id.
        Bundle arguments = getArguments();
        if (arguments != null) {
            return arguments.containsKey("panel_id");
        }
        return false;
    }

    @Override
    public void onHostChanged(boolean isHost) {
        // The role is re-read from the presenter, then the header, panels and waiting-room banner
        // refresh; a non-host loses the banner.
        setHostMode(isMeetHost());
        updateHeaderState();
        refreshPanels();
        updateWaitingRoomBanner(false);
    }

    @Override
    public void showMeetFilesSaved(UserBinder target, BinderFolder parent) {
        Log.i(TAG, "showMeetFilesSaved: ");
        SnackbarUtils.showSnackbar(footerBar, getString(R.string.meeting_files_saved), -1);
        // The files are kept for onDestroy to open. 500 ms later, onPostSaveFiles ends or closes
        // the meet, after the snackbar has appeared.
        pendingMeetFiles = new PendingMeetFiles(target, parent);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onPostSaveFiles();
            }
        }, 500L);
    }

    protected void playRingtone() {
        // The player is created once, looping, and restarted on later calls; stopRingtone releases
        // it.
        if (ringtonePlayer == null) {
            (ringtonePlayer = MediaPlayer.create(getContext(), R.raw.ringtone)).setLooping(true);
        }
        ringtonePlayer.start();
        MXRippleView ripple = rippleView;
        if (ripple != null) {
            ripple.startRippleAnimation();
        }
    }

    protected void onConnectionStateChanged(CallStatus status) {
        if (status != null) {
            switch (status) {
                case CONNECTING: {
                    TextView view = connectingView;
                    if (view != null) {
                        view.setText(R.string.connecting);
                    }
                    break;
                }
                case CONNECTED:
                    // The start time is set on the first CONNECTED only and is also stored in
                    // LiveMeetManager. Later connects keep the original time, so the elapsed time
                    // does not reset.
                    if (meetStartTime == 0L) {
                        long currentTimeMillis = System.currentTimeMillis();
                        LiveMeetManager.getInstance().setStartTime(currentTimeMillis);
                        meetStartTime = currentTimeMillis;
                    }
                    updateElapsedTime();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void showCacheErrorTips() {
        Log.d(TAG, "showCacheErrorTips mCacheErrorTip = {}", cacheErrorTip);
        // Replays the deferred alert named by cacheErrorTip. An empty tag, or any tag not listed
        // here, shows nothing.
        if (TextUtils.equals(cacheErrorTip, errorTipScreenShare)) {
            showScreenShareDeniedAlert();
        } else if (TextUtils.equals(cacheErrorTip, errorTipFileUploading)) {
            showFileUploadDeniedAlert();
        } else if (TextUtils.equals(cacheErrorTip, errorTipFileShare)) {
            showFileShareDeniedDialog();
        } else if (TextUtils.equals(cacheErrorTip, errorTipFileShare2)) {
            showMeetRestrictedAlert();
        }
    }

    protected void quitMeet() {
        if (isMeetEnded) {
            Log.w(TAG, "quitMeet: already ended!");
            return;
        }
        // The end listener is told only when a meet id was fetched. The flag is set before the
        // dialogs are dismissed, so repeated calls stop at the first check.
        if (MeetCallbacks.getEndListener() != null && pendingMeetId != null) {
            MeetCallbacks.getEndListener().onMeetEnded(pendingMeetId);
        }
        isMeetEnded = true;
        Dialog dialog = leaveDialog;
        if (dialog != null && dialog.isShowing()) {
            leaveDialog.dismiss();
        }
        Dialog dialog2 = voiceDialog;
        if (dialog2 != null && dialog2.isShowing()) {
            voiceDialog.dismiss();
        }
        // Cleanup, resource release and the ended broadcast happen only for a LiveMeetActivity
        // host.
        if (getHostActivity() instanceof LiveMeetActivity) {
            Log.i(TAG, "quitMeet(), finishing...");
            LiveMeetManager.getInstance().cleanup();
            releaseResources();
            sendMeetEndedBroadcast();
        }
    }

    @Override
    public void onSharingTapped() {
        ViewFlipper flipper = panelFlipper;
        if (flipper == null) {
            return;
        }
        // Only taps on the sharing panel toggle the controls.
        if (flipper.getDisplayedChild() == 2) {
            onSharingUISingleTapped();
        }
    }

    @Override
    public void setLockIconVisible(boolean visible) {
        if (visible) {
            View icon = lockIcon;
            if (icon != null) {
                icon.setVisibility(View.VISIBLE);
            }
        } else {
            View icon = lockIcon;
            if (icon != null) {
                icon.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setUndoRedoEnabled(boolean undoEnabled, boolean redoEnabled) {
        MeetPanel panel = panelFragment;
        if (panel != null) {
            panel.setUndoEnabled(undoEnabled);
            panelFragment.setRedoEnabled(redoEnabled);
        }
    }

    @Override
    public void setAudioButtonStatus(SessionParticipant roster) {
        Log.d(TAG, "setAudioButtonStatus roster=" + roster);
        // A null roster or a missing button changes nothing. With an audio hook, the speaker
        // button is still updated but the audio button is left to the hook.
        if (audioButton != null && roster != null) {
            updateSpeakerButton();
            MeetSessionController controller = sessionController;
            if (controller != null && controller.getAudioButtonHook() != null) {
                return;
            }
            audioButton.setEnabled(true);
            // VoIP state is checked before phone state, and a VoIP audio status other than Mute or
            // Unmute leaves the icon alone. With no audio joined, unavailable audio disables the
            // button; otherwise it shows audio off.
            if (roster.isVoipJoined()) {
                Participant.AudioStatus audioStatus = roster.getAudioStatus();
                if (audioStatus == Participant.AudioStatus.Mute) {
                    audioButton.setIconResource(R.drawable.ic_voip_muted);
                    audioButton.setContentDescription("muted");
                } else if (audioStatus == Participant.AudioStatus.Unmute) {
                    audioButton.setIconResource(R.drawable.ic_voip_unmuted);
                    audioButton.setContentDescription("unmuted");
                }
            } else if (roster.isPhoneJoined()) {
                if (roster.isPhoneMuted()) {
                    audioButton.setIconResource(R.drawable.ic_phone_muted);
                    audioButton.setContentDescription("muted");
                } else {
                    audioButton.setIconResource(R.drawable.ic_phone_unmuted);
                    audioButton.setContentDescription("unmuted");
                }
            } else {
                if (meetView != null && !meetView.isAudioAvailable()) {
                    audioButton.setIconResource(R.drawable.ic_voip_muted);
                    audioButton.setContentDescription("muted");
                    Log.i(TAG, "mBtnAudio.setEnabled(false)");
                    audioButton.setEnabled(false);
                } else {
                    audioButton.setIconResource(R.drawable.ic_audio_off);
                    audioButton.setContentDescription("audio_off");
                }
            }
        }
    }

    @Override
    public void showFileUploadDeniedAlert() {
        LiveMeetManager liveMeetManager = LiveMeetManager.getInstance();
        String msg;
        // Same order as the other denial alerts; the fall-through case stores
        // errorTipFileUploading for showCacheErrorTips.
        if (liveMeetManager.isOnlyMe()) {
            msg = getString(R.string.meet_restricted_only_me);
        } else if (liveMeetManager.isMinLimit()) {
            msg = getString(R.string.meet_restricted_min_limit);
        } else {
            if (!liveMeetManager.isOnlyHost()) {
                cacheErrorTip = errorTipFileUploading;
                return;
            }
            msg = getString(R.string.meet_restricted_host_only);
        }
        cacheErrorTip = "";
        new MaterialAlertDialogBuilder(requireActivity()).setMessage(msg).setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void showScreenShareDeniedAlert() {
        Log.d(TAG, "showScreenShareDeniedAlert isServiceBind = {}", isServiceBound);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android 10 and later, a bound share service is unbound and stopped before the
            // alert.
            Intent intent = new Intent(getContext(), ScreenShareService.class);
            if (isServiceBound) {
                getContext().unbindService(serviceConnection);
                getContext().stopService(intent);
                isServiceBound = false;
            }
        }
        String msg;
        // The message names what is already being shared. With nothing shared, the alert is
        // deferred under errorTipScreenShare.
        if (isFileSharing()) {
            msg = getString(R.string.sharing_blocked_file);
        } else if (isScreenSharing()) {
            msg = getString(R.string.sharing_blocked_screen);
        } else {
            if (!isCoBrowsing()) {
                cacheErrorTip = errorTipScreenShare;
                return;
            }
            msg = getString(R.string.sharing_blocked_cobrowse);
        }
        cacheErrorTip = "";
        new MaterialAlertDialogBuilder(requireActivity()).setMessage(msg).setPositiveButton(R.string.ok, null).show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tells the manager the UI is ready, then asks for the overlay permission 500 ms later.
        LiveMeetManager.getInstance().onMeetUIReady();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.requestOverlayPermission(AbsMeetFragment.this);
            }
        }, 500L);
        // The automatic steps run only on first creation, never after a state restore, and only
        // when a presenter exists.
        if (savedInstanceState == null && meetView != null) {
            MeetSessionController controller;
            // A host with nothing shared, whose controller config asks to share on start, gets the
            // share options. Otherwise auto screen share, auto document share and auto whiteboard
            // may each start.
            if (LiveMeetManager.getInstance().isHost() && !LiveMeetManager.getInstance().isSharingStarted()
                    && (LiveMeetManager.getInstance().getSharedFiles() == null
                    || LiveMeetManager.getInstance().getSharedFiles().isEmpty())
                    && (controller = sessionController) != null && controller.getConfig().isShareFileOnStart()) {
                shareFileHelper.showShareOptions();
            } else {
                if (LiveMeetManager.getInstance().shouldAutoStartScreenShare()
                        && FeatureManager.getInstance().isEnabled(FeatureKeys.SCREEN_SHARING)) {
                    Log.i(TAG, "auto start screen sharing.");
                    startScreenShare();
                }
                if (MeetFeatures.isAutoShareDocument()) {
                    onShareOptionItemClick(3);
                }
                if (MeetFeatures.isAutoCreateWhiteboard()) {
                    createWhiteboard();
                }
            }
            // The app build, matched by product name, checks PBX and then SIP for an active call,
            // and offers the voice dialog only when there is none. Other builds check PBX only,
            // then auto-join VoIP or offer the dialog, may start the front camera, and announce
            // the host.
            if ("Example Android".equals(AppContext.getInstance().getBuildConfig().getProduct().getName())) {
                CallSession callSession = PbxCallManager.getInstance().getActiveCall();
                if (callSession == null) {
                    callSession = SipCallManager.getInstance().getActiveCall();
                }
                Log.i(TAG, "onActivityCreated: callsession={}", callSession);
                if (!LiveMeetManager.getInstance().isNoAudio() && !meetView.isAudioConnected() && callSession == null) {
                    showVoiceOptionDialog(true);
                }
            } else {
                CallSession callSession = PbxCallManager.getInstance().getActiveCall();
                if (!meetView.isAudioConnected() && callSession == null) {
                    if (MeetFeatures.isAutoJoinVoip()) {
                        startVoIP();
                    } else if (!LiveMeetManager.getInstance().isNoAudio()) {
                        showVoiceOptionDialog(true);
                    }
                }
                if (!LiveMeetManager.getInstance().isVideoStarted() && MeetFeatures.isAutoStartVideo()) {
                    startVideo(MXCamerasUtil.getFrontCameraId());
                }
                if (LiveMeetManager.getInstance().isHost()) {
                    LiveMeetManager.getInstance().notifyHostJoined();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 109 overlay permission (only logged), 201 image for annotation, 203
        // bubble tag, 1000 folder for saving, 8210 screen capture; other codes go to the
        // superclass. A resultCode of -1 is Activity.RESULT_OK.
        if (requestCode == 109) {
            if (AndroidUtils.needsOverlayPermission()) {
                if (Settings.canDrawOverlays(getContext())) {
                    Log.i(TAG, "REQUEST_CODE_OVERLAY_PERMISSION is granted!");
                } else {
                    Log.w(TAG, "REQUEST_CODE_OVERLAY_PERMISSION, not granted!!");
                }
            }
        } else if (requestCode == 201) {
            // Cleared before the result is checked, so a cancelled pick allows another one.
            isPickingImage = false;
            if (resultCode == -1 && panelFragment != null) {
                String imagePath = AndroidUtils.getImagePath(getContext(), data);
                if (imagePath != null) {
                    panelFragment.addImageAnnotation(imagePath);
                } else {
                    Log.e(TAG, "The image path is null when add image annotation.");
                }
            }
        } else if (requestCode == 203) {
            if (resultCode == -1) {
                MeetPanel panel = panelFragment;
                if (panel != null) {
                    panel.onBubbleTagged((BubbleTagData) data.getParcelableExtra("BubbleTagData"));
                }
            }
        } else if (requestCode == 1000) {
            // Cancelling the folder picker closes a passively ended meet. Otherwise, an active PBX
            // call with no status, no answer or declined is hung up.
            if (resultCode != -1) {
                Log.i(TAG, "onActivityResult: REQUEST_CODE_SELECT_FOLDER, user canceled");
                if (LiveMeetManager.getInstance().isEndedPassively()) {
                    Log.i(TAG, "onActivityResult: ended passively");
                    LiveMeetManager.getInstance().closeMeet(true);
                } else {
                    CallSession callSession = PbxCallManager.getInstance().getActiveCall();
                    if (callSession != null && (callSession.getStatus() == null
                            || callSession.getStatus() == CallStatus.NO_ANSWER
                            || callSession.getStatus() == CallStatus.DECLINED)) {
                        Log.i(TAG, "onActivityResult: hangup call");
                        callSession.hangup(null);
                    }
                }
            }
        } else if (requestCode == 8210) {
            if (resultCode != -1) {
                Log.d(TAG, "Failed to start screen share, request denied by user.");
                return;
            }
            Context context = getHostActivity();
            if (context == null) {
                Log.d(TAG, "Failed to start screen share, activity context removed.");
                return;
            }
            int sdkInt = Build.VERSION.SDK_INT;
            // On Android 10 and later, the consent result goes to a foreground service that is
            // also bound, and serviceConnection then starts the share. Earlier versions build the
            // projection here and start at once.
            if (sdkInt >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(getContext(), ScreenShareService.class);
                intent.putExtra("result_code", resultCode);
                intent.putExtra("data", data);
                Log.d(TAG, "startForegroundService()");
                getContext().startForegroundService(intent);
                getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
                MediaProjection mediaProjection = ((MediaProjectionManager) context
                        .getSystemService(Context.MEDIA_PROJECTION_SERVICE)).getMediaProjection(resultCode, data);
                if (meetView != null) {
                    meetView.startScreenShare(mediaProjection);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // The share-file helper sees every result, including the ones handled above.
        ShareFileHelper helper = shareFileHelper;
        if (helper != null) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Keypad-area buttons: the dial-in button opens the keypad, hide returns to the main view,
        // and end follows the exit flow.
        if (id == R.id.dialin_call) {
            showKeypadPanel();
        } else if (id == R.id.keypad_hide_btn) {
            showMainPanel();
        } else if (id == R.id.keypad_endcall_btn) {
            clickOnExit(v);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an initialised AppContext the rest is skipped, leaving the helpers, controller
        // and view model null.
        if (!AppContext.isInitialized()) {
            return;
        }
        StateSaver.restore(this, savedInstanceState);
        permissionHelper = ChatController.create(requireActivity());
        shareFileHelper = new ShareFileHelper(this, permissionHelper, this);
        // The controller registered for this session, if any. Its handlers and hooks replace the
        // defaults for exit, add file, floating window, invite and the audio and speaker buttons.
        sessionController = (MeetSessionController) ControllerRegistry.getInstance()
                .getController(LiveMeetManager.getInstance().getSessionId(), "MeetSessionController");
        // The instance is retained across configuration changes, so meetView and the helpers
        // survive while the views are rebuilt.
        setRetainInstance(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The dismissal flags come back from the arguments under the keys buildSaveStateBundle
            // writes, keeping the current values as defaults.
            isRecDismissed = arguments.getBoolean("rec_msg_dismiss", isRecDismissed);
            isWaitingBannerDismissed = arguments.getBoolean("waiting_room_bannner_dismissed", isWaitingBannerDismissed);
        }
        try {
            // Monitor init failures are printed and ignored; onDestroy later reads isAppBackground
            // from the monitor.
            MxActivityMonitor.getInstance().init(AppContext.getInstance().getApplication());
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewModel = new ViewModelProvider(this, ViewModelFactory.getInstance()).get(LiveMeetingViewModel.class);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: ");
        // Only a finishing activity is handled here. An unended meet moves to the floating window
        // unless the app is in the background; an ended meet opens the files saved at the end.
        if (getHostActivity().isFinishing()) {
            LiveMeetManager.getInstance().setUIVisible(false);
            Log.i(TAG, "onDestroy: mIsMeetEnded={}", isMeetEnded);
            if (!isMeetEnded) {
                boolean isAppBackground = MxActivityMonitor.getInstance().isAppBackground();
                if (!isAppBackground) {
                    Log.i(TAG, "onDestroy: switchToFloating -----");
                    FloatingWindow.getInstance().show(buildSaveStateBundle(), getHostActivity());
                } else {
                    Log.i(TAG, "onDestroy: MxActivityMonitor.getInstance().isAppBackground() =" + isAppBackground);
                }
            } else if (pendingMeetFiles != null) {
                Log.i(TAG, "onDestroy: saving meet files...");
                pendingMeetFiles.open();
                pendingMeetFiles = null;
            }
        }
        // The ringtone, presenter and share helper are released on every destroy, finishing or
        // not.
        stopRingtone();
        if (meetView != null) {
            meetView.cleanup();
            meetView = null;
        }
        ShareFileHelper helper = shareFileHelper;
        if (helper != null) {
            helper.cleanup();
            shareFileHelper = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onDestroyView: ");
        // The presenter drops its view, and the sharing panel drops its listeners, so no callbacks
        // reach the destroyed view.
        if (meetView != null) {
            meetView.detachView();
        }
        MeetPanel panel = panelFragment;
        if (panel != null) {
            panel.setPanelListener(null);
            panelFragment.setToolbarCallback(null);
            panelFragment.setMeetScreen(null);
        }
        // Unbinds only when the service was connected, then drops the service reference; any later
        // unbind attempt sees isServiceBound as false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && screenShareService != null) {
            Log.d(TAG, "unbindService() isServiceBind = {}", isServiceBound);
            if (isServiceBound) {
                getContext().unbindService(serviceConnection);
                isServiceBound = false;
            }
            screenShareService = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen may sleep while paused; onResume turns keep-screen-on back on and hides the
        // floating window.
        getHostActivity().getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LiveMeetManager.getInstance().setUIVisible(false);
    }

    @Override
    public void onResume() {
        if (meetView != null) {
            meetView.onResume();
        }
        LiveMeetManager.getInstance().setUIVisible(true);
        FloatingWindow.getInstance().hide();
        getHostActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SpeakerManager speakerManager = LiveMeetManager.getInstance().getSpeakerManager();
        if (speakerManager != null) {
            speakerManager.refresh();
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Captured just before saving, so StateSaver stores the current panel.
        mPanelId = panelFlipper.getDisplayedChild();
        StateSaver.save(this, outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A retained instance keeps its presenter; a new one takes meetPresenter.
        if (meetView == null) {
            meetView = meetPresenter;
        }
        callStatusView = (TextView) view.findViewById(R.id.call_status);
        callDurationView = (TextView) view.findViewById(R.id.session_timer2);
        // Order matters: the header and footer set up views that later steps read, and
        // panelFlipper and the child fragments must exist before restorePanelState.
        observeViewModel();
        initHeaderBar(view);
        initFooterBar(view);
        shareView = shareButton;
        updateHeaderState();
        controlsVisible = true;
        panelFlipper = (ViewFlipper) view.findViewById(R.id.panel_flipper);
        FragmentManager fragmentManager = getHostFragmentManager();
        shareFileHelper.setFragmentManager(fragmentManager);
        containerView = (ViewGroup) view.findViewById(R.id.audio_container);
        int panelId = R.id.sharing_panel_container;
        // Each child fragment is looked up in its container first, so a rebuilt view reuses the
        // fragments the child FragmentManager kept.
        if ((panelFragment = (SharingPanelFragment) FragmentUtils.findById(fragmentManager, panelId)) == null) {
            FragmentUtils.add(fragmentManager, panelFragment = new SharingPanelFragment(), null, panelId);
        }
        panelFragment.setMeetScreen(this);
        panelFragment.setPanelListener(this);
        panelFragment.setToolbarCallback(new MeetPanel.ToolbarCallback() {
            @Override
            public void onSnapClick() {
                Log.d(TAG, "onSnapClick");
                takeSnapshot();
            }

            @Override
            public Page getCurrentPage() {
                Fragment fragment = FragmentUtils.findById(fragmentManager, R.id.sharing_container);
                if (fragment instanceof PageContainerFragment) {
                    return ((PageContainerFragment) fragment).getCurrentPage();
                }
                return null;
            }

            @Override
            public void onAnnotationStarted() {
                // Drawing hides the controls and marks annotating, so taps do not toggle them;
                // onAnnotationEnded reverses both.
                setHeaderFooterVisible(false);
                isAnnotating = true;
            }

            @Override
            public void onAnnotationEnded() {
                setHeaderFooterVisible(true);
                isAnnotating = false;
            }

            @Override
            public void onTextEditStarted() {
                setHeaderFooterVisible(false);
                isAnnotating = true;
            }
        });
        int placeholderId = R.id.placeholder_container;
        if ((placeholderFragment = (MeetPlaceholderFragment) FragmentUtils.findById(fragmentManager, placeholderId))
                == null) {
            FragmentUtils.add(fragmentManager, placeholderFragment = new MeetPlaceholderFragment(), null, placeholderId);
        }
        int videoId = R.id.video_container;
        if ((videoFragment = (MeetVideoFragment) FragmentUtils.findById(fragmentManager, videoId)) == null) {
            FragmentUtils.add(fragmentManager, videoFragment = new MeetVideoFragment(), null, videoId);
        }
        int chatId = R.id.chat_container;
        if ((chatFragment = (PageViewBaseFragment) FragmentUtils.findById(fragmentManager, chatId)) == null) {
            chatFragment = new PageViewBaseFragment();
            Bundle args = new Bundle();
            // The chat fragment is given the meet binder id.
            args.putString("binder_id", LiveMeetManager.getInstance().getBinderId());
            chatFragment.setArguments(args);
            FragmentUtils.add(fragmentManager, chatFragment, null, chatId);
        }
        // The listener is set on every view creation, whether the chat fragment was found or just
        // created. Tapping the chat panel closes it through onChatPanelClosed.
        chatFragment.setListener(this);
        (chatPanel = view.findViewById(R.id.chat_panel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChatPanelClosed(v);
            }
        });
        restorePanelState(savedInstanceState);
        // An action sheet still registered under the action_sheet tag is dismissed.
        Fragment actionSheet = getParentFragmentManager().findFragmentByTag("action_sheet");
        if (actionSheet instanceof ActionSheet) {
            ((ActionSheet) actionSheet).dismissSheet();
        }
        if (MeetFeatures.isSaveFilesEnabled()) {
            Log.i(TAG, "onViewCreated: enable saving meet files");
            LiveMeetManager.getInstance().enableSaveFiles();
        }
        // Waiting users are loaded only when a meet binder exists.
        if (LiveMeetManager.getInstance().getMeetBinder() != null) {
            viewModel.setRoomId(LiveMeetManager.getInstance().getMeetBinder().getObjectId());
            viewModel.loadWaitingUsers();
        }
    }

    @Override
    public void onWebLinkPicked(String url, String title) {
        if (isBusy()) {
            showMeetRestrictedAlert();
            return;
        }
        if (meetView != null) {
            meetView.shareWebLink(url, title);
        }
    }

    protected void setChatEnabled(boolean enabled) {
        Button button = chatButton;
        if (button != null) {
            button.setEnabled(enabled);
        }
    }

    protected void updateSpeakerButton() {
        // With a speaker hook, the button is left alone. Otherwise it is enabled only while this
        // user is on VoIP.
        MeetSessionController controller = sessionController;
        if (controller != null && controller.getSpeakerButtonHook() != null) {
            return;
        }
        SessionParticipant me = LiveMeetManager.getInstance().getMyRoster();
        if (me != null && me.isVoipJoined()) {
            Log.i(TAG, "mBtnSpeaker.setEnabled: true");
            speakerButton.setEnabled(true);
        } else {
            Log.i(TAG, "mBtnSpeaker.setEnabled: false");
            speakerButton.setEnabled(false);
        }
    }

    @Override
    public void onScreenShareStarted() {
        // Without a screen-share session nothing changes. The new fragment is committed and
        // executed at once, so it exists before the panel refresh and the state change.
        if (LiveMeetManager.getInstance().getScreenShareSession() == null) {
            return;
        }
        FragmentManager fragmentManager = getHostFragmentManager();
        int containerId = R.id.sharing_container;
        FragmentUtils.findById(fragmentManager, containerId);
        ScreenShareViewFragment fragment = new ScreenShareViewFragment();
        getHostFragmentManager().beginTransaction().replace(containerId, fragment).commit();
        getHostFragmentManager().executePendingTransactions();
        refreshSharingPanel();
        onSessionStateChange(SessionStateChange.KSessionStateChangeSharingJoined);
        setHeaderFooterVisible(true);
    }

    @Override
    public void setChatBadge(int count) throws MeetScreen.ChatBadgeException {
        // Raising the badge while chat is open throws for the caller to handle. Counts above 99
        // show an ellipsis: 120 shows ..., 5 shows 5, and 0 hides the badge.
        if (chatVisible && count > 0) {
            throw new MeetScreen.ChatBadgeException("The chat window is already shown!");
        }
        TextView view = chatBadgeView;
        if (view != null) {
            view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            if (count > 99) {
                chatBadgeView.setText("...");
            } else {
                chatBadgeView.setText(String.valueOf(count));
            }
        }
    }

    @Override
    public void setRecordingState(MeetSession.RecordingState status) {
        Log.d(TAG, "setRecordingStatus(), status={}", status);
        View view = recordingIndicator;
        if (view == null) {
            return;
        }
        // Started shows the indicator and optional banner, marks recording for the ended broadcast
        // and fetches the meet id. Paused or None hides both; Resumed and other states leave the
        // views as they are.
        if (status == MeetSession.RecordingState.Started) {
            view.setVisibility(View.VISIBLE);
            recordingBanner.setVisibility(!shouldShowRecordingBanner() ? View.GONE : View.VISIBLE);
            isRecordingStarted = true;
            fetchMeetId();
        } else if (status == MeetSession.RecordingState.Paused || status == MeetSession.RecordingState.None) {
            view.setVisibility(View.INVISIBLE);
            recordingBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFileShareEnded() {
        Log.d(TAG, "onFileShareEnded");
        onFileSharingLeft();
    }

    protected RectF toScreenRect(RectF rectF) {
        // Only the panel's vertical offset is added: a shape at top 50 in a panel at y 200 gets
        // top 250 on screen, with left and right unchanged.
        RectF result = new RectF(rectF);
        int[] location = new int[2];
        MeetPanel panel = panelFragment;
        if (panel != null) {
            panel.getPanelLocation(location);
        }
        result.top += (float) location[1];
        result.bottom += (float) location[1];
        return result;
    }

    @Override
    public void showBubblePlayIndicator(boolean isShow, RectF rectF) {
        Log.d(TAG, "showBubblePlayIndicator() called with: isShow = [" + isShow + "], rectF = [" + rectF + "]");
        // The popup is created once; later calls only move, start or stop it.
        int size = (int) getResources().getDimension(R.dimen.bubble_play_indicator_size);
        if (bubblePopup == null) {
            bubbleIndicator = new ImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            bubbleIndicator.setLayoutParams(params);
            bubbleIndicator.getLayoutParams().height = size;
            bubbleIndicator.getLayoutParams().width = size;
            bubbleIndicator.setImageResource(R.drawable.anim_bubble_play);
            bubbleIndicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            bubblePopup = new PopupWindow(bubbleIndicator, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        AnimationDrawable drawable = (AnimationDrawable) bubbleIndicator.getDrawable();
        if (isShow) {
            // The indicator is centred on the shape: size 48 and centre (300, 400) place its
            // top-left corner at (276, 376).
            int halfSize = size / 2;
            RectF screenRect = toScreenRect(rectF);
            bubblePopup.showAtLocation(getHostActivity().getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT,
                    (int) screenRect.centerX() - halfSize, (int) screenRect.centerY() - halfSize);
            drawable.start();
        } else {
            drawable.stop();
            bubblePopup.dismiss();
        }
    }

    @Override
    public void setCallerName(String name) {
        if (passcodeView != null) {
            // An empty or null name shows the unknown-caller text.
            if (!TextUtils.isEmpty(name)) {
                passcodeView.setText(name);
            } else {
                passcodeView.setText(R.string.unknown_caller);
            }
        }
    }

    @Override
    public void onLocationPicked(PickerResult.Location location, String areaScope) {
        if (isBusy()) {
            showMeetRestrictedAlert();
            return;
        }
        if (meetView != null) {
            meetView.shareLocation(location, areaScope);
        }
    }

    @Override
    public void setSpeakerState(boolean isBluetooth, boolean isHeadset, boolean isEarpiece) {
        MaterialButton button = speakerButton;
        if (button != null) {
            // Bluetooth takes priority, then headset, then earpiece, else the loudspeaker icon.
            if (isBluetooth) {
                button.setIconResource(R.drawable.ic_speaker_bluetooth);
            } else if (isHeadset) {
                button.setIconResource(R.drawable.ic_speaker_headset);
            } else if (isEarpiece) {
                button.setIconResource(R.drawable.ic_speaker_earpiece);
            } else {
                button.setIconResource(R.drawable.ic_speaker_on);
            }
        }
    }

    private boolean canSaveFiles() {
        return meetView != null && meetView.hasFilesToSave();
    }

    private boolean isCoBrowsing() {
        return meetView != null && meetView.isCoBrowsing();
    }

    final boolean isFileSharing() {
        return meetView != null && meetView.isFileSharing();
    }

    private boolean isScreenSharing() {
        return meetView != null && meetView.isScreenSharing();
    }

    private boolean isHeaderVisible() {
        return headerBar != null && headerBar.getVisibility() == View.VISIBLE;
    }

    private boolean isVideoSupported() {
        return meetView != null && meetView.isVideoSupported();
    }

    private boolean shouldShowRecordingBanner() {
        // Hidden once dismissed, or when the org turns the recording notice off.
        return !isRecDismissed && UserManager.getInstance().getMyOrg().getGroup().isRecordingNoticeEnabled();
    }

    @Override
    public void promptSaveFiles() {
        // Only confirming opens the folder picker; dismissing does nothing.
        MXAlertDialog.showConfirmDialog(getHostActivity(), getString(R.string.save_files_title),
                getString(R.string.save_files_message), R.string.dismiss, new MXAlertDialog.Callback() {
                    @Override
                    public void onConfirm() {
                        LiveMeetManager.logEvent("User Action", "Save button clicked");
                        selectFolderToSave();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    @Override
    public void onMeetEnded() {
        quitMeet();
    }

    @Override
    public void joinVoip() {
        startVoIP();
    }

    @Override
    public void showCallFailed() {
        ActivityNavigator.showErrorToast(getContext(), R.string.call_failed);
    }

    @Override
    public void showErrorMessage(int errorCode, String message) {
        ActivityNavigator.showToast(AppContext.getContext(), message);
    }

    @Override
    public void onAudioStateChanged() {
        updateVideoButton();
    }

    @Override
    public void onVoipAvailabilityChanged(boolean available) {
        if (available && !MeetFeatures.isVoipEnabled()) {
            MeetFeatures.isTelephonyEnabled();
        }
    }

    @Override
    public void onInviteFailed(int errorCode, String message) {
    }

    @Override
    public void setMeetLink(String mMeetLink) {
        this.mMeetLink = mMeetLink;
    }

    protected abstract void releaseResources();

    @Override
    public void onRecordingFailed(int errorCode, String message) {
        ActivityNavigator.showErrorToast(AppContext.getContext(), R.string.recording_failed);
    }

    @Override
    public void onTitleChanged(String title) {
    }

    @Override
    public void onMeetUpdated() {
    }

    @Override
    public void onFileSharingLeft() {
        onSharingLeft();
    }

    @Override
    public void onDisconnected() {
        DialogHelper.showNetworkError(getHostActivity(), false);
    }

    @Override
    public void onAddButtonVisibilityChanged(String binderId, boolean showAddButton) {
        this.showAddButton = showAddButton;
    }

    @Override
    public boolean areControlsVisible() {
        return controlsVisible;
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
    }

    @Override
    public void toggleControls() {
        setHeaderFooterVisible(!controlsVisible);
    }

    protected boolean isContainerAttached() {
        // True when the keypad layout exists and still has a parent.
        ViewGroup group = keypadContainer;
        return group != null && group.getParent() != null;
    }

    protected void updateElapsedTime() {
        updateCallDuration();
    }

    protected boolean isMeetHost() {
        return meetView != null && meetView.isHost();
    }

    @Override
    public void onVideoStateChanged() {
        updateVideoButton();
    }

    @Override
    public void onCoBrowseStarted() {
        onCoBrowseJoined();
    }

    protected boolean isMeetLocked() {
        return meetView != null && meetView.isLocked();
    }

    @Override
    public void onLayoutChanged() {
    }

    @Override
    public void onPageTapped() {
        toggleHeaderFooter();
    }

    @Override
    public void setHostMode(boolean isHost) {
    }

    @Override
    public void onSessionReady() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(R.layout.fragment_live_meet, container, false);
    }

    @Override
    public void onShareFailed(int errorCode, String message) {
    }

    @Override
    public void showToast(int resId) {
        Toast.makeText(getContext(), resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showSnapshotFailed() {
        SnackbarUtils.showSnackbarRes(footerBar, R.string.snapshot_failed, 0);
    }

    @Override
    public void onUploadProgress(long bytesSent, long totalBytes, long elapsed) {
    }

    @Override
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @Override
    public void onMeetError(MeetError error) {
        if (error == null) {
            return;
        }
        onSessionError(error);
    }

    @Override
    public void onSessionEnded() {
        quitMeet();
    }

    @Override
    public void onAudioMuted(boolean muted) {
    }

    @Override
    public void showDialIn() {
        openDialIn();
    }

    @Override
    public void showSnapshotSaved() {
        ActivityNavigator.showSuccessToast(AppContext.getContext(), R.string.snapshot_saved);
    }

    @Override
    public void sendDtmf(String number) {
        throw new UnsupportedOperationException("DTMF only support PBX");
    }

    // ---- the meet contract (MeetScreen) as the presenter names it, on this screen's own steps ----

    @Override
    public void onTick(long hours, long minutes, long seconds) {
        // Ticks only refresh the display; updateCallDuration recomputes the time from
        // meetStartTime.
        updateElapsedTime();
    }

    /**
     * The panels, chat, video and shared pages live in this screen's own containers, so they
     * are this fragment's children.
     */
    @Override
    public FragmentManager getHostFragmentManager() {
        return isAdded() ? getChildFragmentManager() : null;
    }

    // ---- the call screen's steps (CallFragment shapes them for one-to-one calls) ----

    /** The presenter a call screen makes for its call session; it drives this screen as meetView. */
    protected LiveMeetPresenter meetPresenter;
    /**
     * The same Handler object as handler, under a second name.
     */
    protected final Handler uiHandler = handler;
    protected TextView callStatusView;
    protected TextView callDurationView;
    protected View dialPadView;
    protected long callStartTime;
    protected boolean isLeaving;

    /** Shows how long the meet has run (ticked every second through message 1004). */
    protected void updateCallDuration() {
        TextView view = callDurationView;
        if (view != null && meetStartTime > 0) {
            // Elapsed seconds are now minus meetStartTime, divided by 1000; 125 s shows 02:05.
            // Nothing is shown before the first CONNECTED sets meetStartTime.
            view.setText(DateUtils.formatElapsedTime((System.currentTimeMillis() - meetStartTime) / 1000));
            view.setVisibility(View.VISIBLE);
        }
    }

    /** Everyone else left: the screen says so (a call screen closes instead). */
    protected void leaveIfAlone() {
        // Called when removeParticipant finds at most one participant left.
        showToast(R.string.meet_alone);
    }

    protected void releaseMediaAndRipple() {
        stopRingtone();
    }

    /** The keypad in the dial-pad area: each key is sent on the call, End ends it. */
    protected void showDialPad() {
        View root = getView();
        // Without the dialpad container in this layout, no keypad is shown.
        ViewGroup container = root != null ? (ViewGroup) root.findViewById(R.id.dialpad_container) : null;
        if (container == null) {
            return;
        }
        final KeypadView pad = new KeypadView(requireContext());
        pad.setOnKeypadListener(this::onDialDigits);
        // Hide only hides this keypad view; End marks the screen as leaving and ends the meet.
        pad.getHideButton().setOnClickListener(v -> pad.setVisibility(View.GONE));
        pad.getEndButton().setText(R.string.call_ended);
        pad.getEndButton().setOnClickListener(v -> {
            isLeaving = true;
            endMeet();
        });
        // Earlier keypad views are removed, so only one is in the container.
        container.removeAllViews();
        container.addView(pad);
        dialPadView = pad;
    }

    /** A key typed on the dial pad: sent as a tone on the call. */
    protected void onDialDigits(String digit) {
        if (meetView != null) {
            meetView.setHostName(digit);
        }
    }

    protected void onSizeChanged(int width, int height) {
        onVideoSizeChanged(width, height);
    }

    protected void onMeetingReady() {
        onSessionReady();
    }

    /** A tap on the video shows or hides the controls. */
    @Override
    public void onVideoFrameClicked() {
        toggleControls();
    }

    @Override
    public void onOpenWebNote() {
        createWhiteboard();
    }

    @Override
    public void onWebNoteCreated(String filePath, String title) {
        if (isBusy()) {
            showMeetRestrictedAlert();
            return;
        }
        if (filePath != null && meetView != null) {
            meetView.shareFile(filePath);
        }
    }

    @Override
    public void onShareDismiss() {
        updateFooterState();
    }

    boolean isVideoJoined() {
        return LiveMeetManager.getInstance().isVideoJoined();
    }

    /** Leaving with video on: the video goes off first; the callback hears how that went. */
    void confirmLeave(final ApiCallback<Void> callback) {
        // The result is forwarded: success as null, failure as its code and message.
        LiveMeetManager.getInstance().turnOffMyVideo2(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                callback.onCompleted(null);
            }

            @Override
            public void onFailed(MeetError error) {
                callback.onError(error.getErrorCode(), error.getMessage());
            }
        });
    }

    /** Ends the meet without keeping its files. */
    void endMeetWithoutSaving() {
        // isLeaving is set before the meet ends.
        isLeaving = true;
        endDirectly();
    }

    /** The panel was stopped from the container: subclasses close or keep the screen. */
    protected void onPanelStop() {
        closeActivity();
    }

    /** Ends the meet for everyone (host) and closes the screen. */
    protected void endMeetSession() {
        endMeet();
    }

    @Override
    public void addParticipant(SessionParticipant participant) {
        onRosterUpdated();
    }

    @Override
    public void removeParticipant(SessionParticipant participant) {
        onRosterUpdated();
        // After the roster refresh, one participant or none left triggers leaveIfAlone; a null
        // list does not.
        List<Participant> left = LiveMeetManager.getInstance().getParticipants();
        if (left != null && left.size() <= 1) {
            leaveIfAlone();
        }
    }

    @Override
    public void clearParticipants() {
        onRosterUpdated();
    }

    @Override
    public void refreshParticipants() {
        onRosterUpdated();
    }

    @Override
    public void updateSpeakingState() {
        onRosterUpdated();
    }

    @Override
    public void setActiveSpeaker(SessionParticipant speaker) {
        onRosterUpdated();
    }

    @Override
    public void clearSelection() {
        hideSelectContextMenu();
    }

    @Override
    public void dismissOverlay() {
        dismissSnackbar();
    }

    @Override
    public void dismissShareMenuOrOverlay() {
        hideSelectContextMenu();
        dismissSnackbar();
    }

    @Override
    public void finishActivity() {
        if (getHostActivity() != null) {
            closeActivity();
        }
    }

    @Override
    public void finishMeet() {
        quitMeet();
    }

    @Override
    public void showEmptyState() {
        if (emptyGroup != null) {
            emptyGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideEmptyState() {
        if (emptyGroup != null) {
            emptyGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void showLobby() {
        if (bannerView != null) {
            updateWaitingRoomBanner(true);
        }
    }

    @Override
    public void hideLobby() {
        if (bannerView != null) {
            bannerView.dismiss();
        }
    }

    @Override
    public void showNetworkIssue() {
        onDisconnected();
    }

    @Override
    public void hideNetworkIssue() {
        dismissSnackbar();
    }

    @Override
    public void reconnect() {
        // Hides the network notice and reapplies the header and footer state.
        hideNetworkIssue();
        refreshControls();
    }

    @Override
    public void setHandRaised(boolean raised) {
        updateHeaderActions();
    }

    @Override
    public void showRaiseHand() {
        setHandRaised(true);
        showToast(R.string.hand_raised);
    }

    @Override
    public void hideRaiseHand() {
        setHandRaised(false);
    }

    @Override
    public void showRecordingBanner() {
        if (recordingBanner != null && shouldShowRecordingBanner()) {
            recordingBanner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideRecordingBanner() {
        if (recordingBanner != null) {
            recordingBanner.setVisibility(View.GONE);
        }
    }

    @Override
    public void setRecordingEnabled(boolean enabled) {
        updateHeaderActions();
    }

    @Override
    public void setRecordingStatus3(int val) {
        // 1 maps to Started, 2 to Paused, and anything else to None.
        setRecordingState(val == 1 ? MeetSession.RecordingState.Started
                : val == 2 ? MeetSession.RecordingState.Paused : MeetSession.RecordingState.None);
    }

    @Override
    public void showVideoGrid() {
        switchPanel(3);
    }

    @Override
    public void hideVideoGrid() {
        switchPanel(1);
    }

    @Override
    public void showVideoView() {
        onSessionStateChange(SessionStateChange.kSessionStateChangeVideoJoined);
    }

    @Override
    public void hideVideoView() {
        onSessionStateChange(SessionStateChange.kSessionStateChangeVideoLeft);
    }

    @Override
    public void setViewMode(int mode) {
        switchPanel(mode);
    }

    @Override
    public void setShareMode(int mode) {
        // Share mode 2 shows the sharing panel; any other value shows the controls.
        switchPanel(mode == 2 ? 2 : 1);
    }

    @Override
    public void onBinderLoadFailed() {
        showToast(R.string.meet_load_failed);
        finishActivity();
    }

    @Override
    public void onMeetJoined(MeetError error) {
        // A join error goes to onSessionError and stops here. Success marks the session ready and
        // refreshes the controls.
        if (error != null) {
            onSessionError(error);
            return;
        }
        onSessionReady();
        refreshControls();
    }

    @Override
    public void onMeetStatus(ActionError actionError) {
        if (actionError != null) {
            showError(actionError.getErrorCode(), actionError.getErrorMessage());
        }
    }

    @Override
    public void onMeetUpdated(MeetError error) {
        if (error != null) {
            showError(error.getErrorCode(), error.getMessage());
        } else {
            onMeetUpdated();
        }
    }

    @Override
    public void onSessionSaved(UserBinder userBinder, Attachment parent) {
        // Both save results reuse showMeetFilesSaved without a parent folder.
        showMeetFilesSaved(userBinder, null);
    }

    @Override
    public void onSessionUpdated(UserBinder userBinder, String folderId) {
        showMeetFilesSaved(userBinder, null);
    }

    @Override
    public void onSessionUpdated2(MeetError error) {
        if (error != null) {
            showError(error.getErrorCode(), error.getMessage());
        }
        onAudioStateChanged();
    }

    /** A share began: what is shared (a screen, files, a co-browse) takes the sharing panel. */
    @Override
    public void onShareStarted() {
        LiveMeetManager manager = LiveMeetManager.getInstance();
        // Screen share is checked before file and co-browse sessions, so only one handler runs
        // even if several sessions exist. The button is active for the presenter or for any
        // started share.
        if (manager.getScreenShareSession() != null) {
            onScreenShareStarted();
        } else if (manager.getFileSession() != null) {
            onFileSharingJoined();
        } else if (manager.getCoBrowseSession() != null) {
            onCoBrowseStarted();
        }
        setSharingState(manager.isPresenter() || manager.isSharingStarted());
        refreshSharingPanel();
    }

    /** The share ended: its page leaves the sharing panel. */
    @Override
    public void onShareEnded() {
        onFileSharingStopped(null);
    }

    @Override
    public void onSharePaused() {
        refreshSharingPanel();
    }

    @Override
    public void onShareResumed() {
        refreshSharingPanel();
    }

    @Override
    public void refreshControls() {
        // Skipped when the view is gone, because the header and footer views would belong to a
        // destroyed layout.
        if (getView() != null) {
            updateHeaderState();
            updateFooterState();
        }
    }

    @Override
    public void updateControls() {
        refreshControls();
    }

    @Override
    public void refreshMenu() {
        if (getView() != null) {
            updateHeaderActions();
        }
    }

    @Override
    public void resetViews() {
        switchPanel(1);
    }

    @Override
    public void setAudioMuted(boolean muted) {
        onAudioMuted(muted);
        onAudioStateChanged();
    }

    @Override
    public void setVideoMuted(boolean muted) {
        updateVideoButton();
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        setChatEnabled(enabled);
        if (shareButton != null) {
            shareButton.setEnabled(enabled);
        }
    }

    /** The audio route: bluetooth available, bluetooth audio on, speaker on. */
    @Override
    public void setControlsVisible(boolean bluetoothAvailable, boolean bluetoothOn, boolean speakerOn) {
        // The bluetooth icon needs bluetooth both available and on. With the speaker off the
        // earpiece icon shows; otherwise the loudspeaker icon.
        setSpeakerState(bluetoothAvailable && bluetoothOn, false, !speakerOn);
    }

    @Override
    public void setSpeakerMode(boolean speakerMode) {
        if (speakerButton != null) {
            updateSpeakerButton();
        }
    }

    @Override
    public void setHostName(String name, String initials) {
        setCallerName(name);
    }

    @Override
    public void setMeetTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public void setTitle(String title) {
        setMeetTitle(title);
    }

    @Override
    public void setMeetUrl(String url) {
        setMeetLink(url);
    }

    @Override
    public void setPasscode(String passcode) {
        if (passcodeView != null) {
            passcodeView.setText(passcode);
        }
    }

    @Override
    public void setMicEnabled(int messageRes) {
        showToast(messageRes);
    }

    @Override
    public void setMuteAllEnabled(boolean enabled) {
    }

    @Override
    public void setPresenter(boolean presenter) {
        // Active only for a presenter while a share has started.
        setSharingState(presenter && LiveMeetManager.getInstance().isSharingStarted());
    }

    @Override
    public void setLayout(boolean needUpdate, boolean forceReCreate) {
        onLayoutChanged();
    }

    @Override
    public void updateLayout() {
        onLayoutChanged();
    }

    @Override
    public void setVideoRegion(boolean updateFlag, RectF rectF) {
        // Only the rectangle's size is passed on; a null rectangle is ignored.
        if (rectF != null) {
            onVideoSizeChanged((int) rectF.width(), (int) rectF.height());
        }
    }

    @Override
    public void updateVideoRegion(RectF rectF, ToolType toolType, boolean videoOn) {
        setVideoRegion(videoOn, rectF);
    }

    @Override
    public void showConnecting() {
        if (statusTextView != null) {
            statusTextView.setText(R.string.connecting);
        }
    }

    @Override
    public void showDialog(String title, String msg) {
        if (getHostActivity() != null) {
            new MaterialAlertDialogBuilder(getHostActivity()).setTitle(title).setMessage(msg)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }

    /** The meet is over for this user: said, then the screen closes. */
    @Override
    public void showEndedMessage() {
        showToast(R.string.meet_ended);
        finishActivity();
    }

    @Override
    public void showMeetEnded() {
        onMeetEnded();
    }

    @Override
    public void showHelp() {
        showDialIn();
    }

    @Override
    public void showJoinError(int errCode, String errMsg) {
        showError(errCode, errMsg);
    }

    @Override
    public void showSessionError(int code, String msg) {
        showError(code, msg);
    }

    @Override
    public void showWarning(int errCode, String errMsg) {
        showErrorMessage(errCode, errMsg);
    }

    @Override
    public void showLeaveMeetError(int code, String message) {
        showError(code, message);
    }

    @Override
    public void showSessionClosed(int newState, String errMsg) {
        // The message is shown, then the meet is quit.
        showErrorMessage(newState, errMsg);
        quitMeet();
    }

    @Override
    public void showMeetOverlay() {
        showQuickActions();
    }

    @Override
    public void showMenu() {
        showQuickActions();
    }

    @Override
    public void showQuickActions() {
        // Quick actions are the more menu, anchored on the header's more button.
        if (moreButton != null) {
            showMoreOptions(moreButton);
        }
    }

    @Override
    public void showNotification(String msg) {
        ActivityNavigator.showToast(AppContext.getContext(), msg);
    }

    @Override
    public void showPoll(String token, PresenceApi.PresenceStatus status) {
        showNotification(token);
    }

    @Override
    public void showPeerOffline(String name, PresenceApi.PresenceStatus status) {
        if (getContext() != null) {
            showNotification(getString(R.string.peer_offline, name));
        }
    }

    @Override
    public void showParticipantsTab() {
        showParticipantPanel();
    }

    @Override
    public void showPermissionDenied() {
        showNoPermissionDialog();
    }

    @Override
    public void showSessionError2() {
        showSharingStoppedAlert();
    }

    @Override
    public void showShareError() {
        showSharingStoppedAlert();
    }

    @Override
    public void showSettings() {
        showVoiceOptionDialog(false);
    }

    @Override
    public void showShareSource(CallStatus callStatus) {
        showCallStatus(callStatus);
    }

    @Override
    public void showTip() {
        showCacheErrorTips();
    }

    @Override
    public void showTip2() {
        showCacheErrorTips();
    }

    @Override
    public void toggleToolbar() {
        toggleControls();
    }

    /**
     * Panel-relevant session events, turned into panel switches by onSessionStateChange.
     */
    protected enum SessionStateChange {
        kSessionStateChangeVideoJoined(0),
        kSessionStateChangeVideoLeft(1),
        KSessionStateChangeSharingJoined(2),
        KSessionStateChangeSharingLeft(3);

        private int value;

        SessionStateChange(int value) {
            this.value = value;
        }
    }

    // Meet files saved to a binder, opened once the meet screen is gone
    private class PendingMeetFiles {
        private final UserBinder target;
        private final BinderFolder parent;

        PendingMeetFiles(UserBinder target, BinderFolder parent) {
            this.target = target;
            this.parent = parent;
        }

        void open() {
            // notifyMeetFilesSaved needs the host activity, so onDestroy calls this before the
            // activity is gone.
            notifyMeetFilesSaved(target, parent);
        }
    }

    private static class StopScreenShareCallback implements MeetCallback<Void> {
        /**
         * The presenter holds this callback while the stop runs. The weak reference lets the
         * fragment be collected meanwhile, and a collected fragment just skips reopening the share
         * options.
         */
        private final WeakReference<AbsMeetFragment> fragmentRef;

        StopScreenShareCallback(AbsMeetFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onCompleted(Void result) {
            AbsMeetFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showShareOptions(fragment.shareButton);
            }
        }

        @Override
        public void onFailed(int errorCode, String message) {
            Log.w(TAG, "stop screen sharing failed: errorCode={}, message={}", errorCode, message);
        }
    }

    private static class StopFileShareCallback implements MeetCallback<Void> {
        /**
         * Same pattern as StopScreenShareCallback, for file shares.
         */
        private final WeakReference<AbsMeetFragment> fragmentRef;

        StopFileShareCallback(AbsMeetFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onCompleted(Void result) {
            AbsMeetFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showShareOptions(fragment.shareButton);
            }
        }

        @Override
        public void onFailed(int errorCode, String message) {
            Log.w(TAG, "stop file sharing failed: errorCode={}, message={}", errorCode, message);
        }
    }

    private static class StopCoBrowseCallback implements MeetCallback<Void> {
        /**
         * Same pattern as StopScreenShareCallback, for co-browsing.
         */
        private final WeakReference<AbsMeetFragment> fragmentRef;

        StopCoBrowseCallback(AbsMeetFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onCompleted(Void result) {
            AbsMeetFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showShareOptions(fragment.shareButton);
            }
        }

        @Override
        public void onFailed(int errorCode, String message) {
            Log.w(TAG, "stop co-browsing failed: errorCode={}, message={}", errorCode, message);
        }
    }

    private static class SaveFilesCallback implements ApiCallback<Boolean> {
        private final WeakReference<AbsMeetFragment> fragmentRef;

        SaveFilesCallback(AbsMeetFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onCompleted(Boolean hasFiles) {
            // True opens the save prompt. False, null or an error ends the meet directly, so a
            // failed check does not stop the user leaving.
            AbsMeetFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (Boolean.TRUE.equals(hasFiles)) {
                fragment.promptSavingFiles();
            } else {
                fragment.endDirectly();
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            AbsMeetFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.endDirectly();
            }
        }
    }
}
