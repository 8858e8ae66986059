/*
 * Shows the meet roster in a list and turns a tap on a row into a context menu of participant
 * actions. onCreate builds the presenter and reads meet permissions from the session controller
 * registered under the meet id. onViewCreated binds the subclass's adapter and then hands this
 * view to the presenter. The presenter then drives the list through the ParticipantView callbacks:
 * full replace, join, leave, update and state change. A chosen menu item is dispatched by item id
 * to a handler that reads the row's participant by position and forwards it to the presenter, or
 * posts an event on the meet event bus.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Toast;

import com.belrazo.binder.ui.common.LoadingUtils;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.MeetInviteDialog;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import app.model.BinderMember;
import app.model.SessionParticipant;

import app.config.FeatureKeys;
import app.config.StringRes;

import app.meet.ResultCallback;

import app.links.DialogUtils;

import app.util.ImageRecycler;
import app.util.UserCapUtil;

import app.user.ControllerRegistry;

import app.config.FeatureFlags;
import options.ReinviteHelper;

import app.config.FeatureConfig;

import permission.MeetPermissions;

import controller.MeetSessionController;

import media.MediaInfo;

import parcel.ParcelUtils;

import broadcast.BroadcastManager;

import java.util.ArrayList;
import java.util.List;

import core.CoBrowseTabListener;

import base.BaseFragment;

/**
 * Base fragment showing the participants of a meet, with a context menu of participant actions.
 */
public abstract class ParticipantListFragment extends BaseFragment implements
        ParticipantView, AdapterView.OnItemClickListener {

    private final static String TAG = ParticipantListFragment.class.getSimpleName();

    private List<SessionParticipant> roster = new ArrayList<>();
    private ParticipantPresenter presenter;
    private boolean listReady;

    protected AbsListView listView;
    protected ParticipantListAdapter listAdapter;

    /**
     * The invite dialog is kept so it can be dismissed on view teardown, or when the local
     * non-host participant's leave event arrives.
     */
    private MeetInviteDialog dialogFragment;
    /**
     * This stays null when no session controller was registered for the meet. The context menu
     * then treats invite as permitted.
     */
    protected MeetPermissions meetPermissions;

    protected MeetSessionController sessionController;

    private void onRemoveParticipant(AdapterView.AdapterContextMenuInfo info) {
        int position = info.position;

        // The menu position indexes the list view, so the participant read here is the one in that
        // row at selection time.
        SessionParticipant item = (SessionParticipant)(listView.getItemAtPosition(position));

        if (presenter != null) {
            presenter.removeParticipant(item);
        }
    }

    private void onUnmuteParticipant(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logInfo("User Action", "onUnmute of ParticipantFragment");
        int position = info.position;

        SessionParticipant participant = (SessionParticipant)(listView.getItemAtPosition(position));
        SessionParticipant mySelf = LiveMeetManager.getInstance().getMyRoster();

        if (presenter != null) {
            if (participant.isMyself()) {
                presenter.unmuteSelf();
            } else {
                // Other participants are unmuted only by request. The request is made only when
                // the local user is host with host-unmute enabled, or presenter with
                // presenter-unmute enabled; otherwise the action does nothing.
                if ((mySelf.isHost() && FeatureFlags.canHostUnmute()) || (mySelf.isPresenter() && FeatureFlags.canPresenterUnmute())) {
                    presenter.requestUnmute(participant);
                }
            }
        }
    }

    /**
     * Returns true once any row has joined and has either a telephony session or a VoIP channel.
     * It decides whether Mute all is offered.
     */
    private boolean hasAudioOrVideoJoined() {

        if (listAdapter != null) {
            for (int i = 0; i < listAdapter.getCount(); i++) {
                SessionParticipant tp = listAdapter.getItem(i);
                if (tp.getInviteResponse() == SessionParticipant.InviteResponse.JOINED &&
                        (tp.isInTelephonySession() || tp.isInVoipChannel())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void dismissDialog() {
        // A failed dismiss is only printed. The field is cleared only after a successful dismiss.
        try {
            if (dialogFragment != null) {
                dialogFragment.dismiss();
                dialogFragment = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks whether a row would get any menu entry. It is static and reads the local roster from
     * LiveMeetManager. It returns false when either roster is null.
     */
    public static boolean canShowContextMenu(SessionParticipant p) {
        SessionParticipant me = LiveMeetManager.getInstance().getMyRoster();

        if (p == null || me == null) {
            return false;
        }

        boolean amIHost = me.isHost();
        boolean amIPresenter = me.isPresenter();

        boolean isMe = p.isMyself();
        boolean isMyselfInAudioJoined = (me.isInVoipChannel() || me.isInTelephonySession()) && isMe;
        boolean muteOther = false;
        boolean muteAllEnabled = false;
        boolean myselfInvite = false;
        boolean verlayMenu = false;
        boolean showInviteAgain = false;

        // The role-based flags need the local user to be host or presenter. Example: a host in
        // VoIP looking at an online, unmuted VoIP guest gets myselfInvite, verlayMenu,
        // muteAllEnabled and muteOther all true.
        if (amIHost || amIPresenter) {
            myselfInvite = amIHost && !p.isHost();
            verlayMenu = !p.isPresenter();
            boolean isInChannel = (me.isInVoipChannel() || me.isInTelephonySession());
            muteAllEnabled = isInChannel;

            if (isInChannel && !isMe) {
                if (p.isInVoipChannel()) {
                    muteOther = !p.isMuted();
                } else if (p.isInTelephonySession()) {
                    muteOther = !p.isTelephoneMuted();
                }
            }
        }

        boolean audioJoined = isMe && me.isInVoipChannel();
        boolean dialIn = isMe && !me.isInVoipChannel() && !me.isInTelephonySession();

        // For an offline row every flag except isMyselfInAudioJoined is cleared. For anyone else's
        // row, that leaves invite-again as the only reason to show a menu.
        if (!p.isOnline()) {
            myselfInvite = verlayMenu = muteAllEnabled = muteOther = false;
            audioJoined = dialIn = false;
            SessionParticipant.InviteResponse ir = p.getInviteResponse();
            // Invite again only for No Response, Left or Wait For Response
            showInviteAgain = (ir == SessionParticipant.InviteResponse.NO_RESPONSE
                    || ir == SessionParticipant.InviteResponse.LEFT
                    || ir == SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE);
        }

        // A plain participant looking at someone else who is online reaches this point with every
        // flag false, so no menu appears.
        boolean canShowMenu = (myselfInvite || verlayMenu || muteOther || isMyselfInAudioJoined
                || muteAllEnabled || audioJoined || dialIn || showInviteAgain);

        return canShowMenu;
    }

    private void onInviteAgain(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logInfo("User Action", "onInviteAgain of ParticipantFragment");
        int position = info.position;
        SessionParticipant p = (SessionParticipant)(listView.getItemAtPosition(position));
        // When a ReinviteHelper is registered, it gets the meet id, the URL, and a bundle with the
        // participant's group id and unique id. Without one, the presenter reinvites the member.
        if (ReinviteHelper.getHelper() != null) {
            String meetUrl = LiveMeetManager.getInstance().getMeetUrl();
            String meetId = LiveMeetManager.getInstance().getMeetId();
            String userGroupId = p.getUserGroupId();
            String uniqueId = p.getUniqueId2();
            Bundle meetData = new Bundle();
            meetData.putString("KEY_ORG_ID", userGroupId);
            meetData.putString("KEY_UNIQUE_ID", uniqueId);
            ReinviteHelper.getHelper().reinviteToMeet(meetId, meetUrl, meetData);
            Log.i(TAG, "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}",
                    meetId, meetUrl, userGroupId, uniqueId);
        } else {
            if (presenter != null) {
                presenter.reinviteMember(p);
            }
        }
    }

    private void onLeaveVoip() {
        LiveMeetManager.logInfo("User Action", "onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    private void onMakeHost(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logInfo("User Action", "onMakeHost of ParticipantFragment");
        int position = info.position;

        SessionParticipant item = (SessionParticipant)(listView.getItemAtPosition(position));
        if (item != null) {
            presenter.makeHost(item);
        }
    }

    private void onMakePresenter(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logInfo("User Action", "onMakePresenter of ParticipantFragment");
        int position = info.position;

        SessionParticipant item = (SessionParticipant)(listView.getItemAtPosition(position));

        if (presenter != null) {
            presenter.makePresenter(item);
        }
    }

    private void onMute(AdapterView.AdapterContextMenuInfo info) {
        LiveMeetManager.logInfo("User Action", "onMute of ParticipantFragment");
        int position = info.position;

        SessionParticipant item = (SessionParticipant)(listView.getItemAtPosition(position));

        if (presenter != null) {
            if (item.isMyself()) {
                presenter.unmuteParticipant();
            } else {
                presenter.muteParticipant(item);
            }
        }
    }

    private void onMuteAll() {
        LiveMeetManager.logInfo("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    @Override
    public void onParticipantUpdated(SessionParticipant p) {
        if (listAdapter != null) {
            listAdapter.updateItem(p);
        }
    }

    @Override
    public void onParticipantLeft(SessionParticipant p) {
        if (p == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }
        // With HIDE_INVITE_ON_JOIN enabled, the invite dialog is closed when the local non-host
        // participant's leave event arrives.
        if (FeatureConfig.getInstance().isEnabled(FeatureKeys.HIDE_INVITE_ON_JOIN)) {
            if (p.isMyself() && !p.isHost()) {
                if (dialogFragment != null && dialogFragment.isVisible()) {
                    dialogFragment.dismiss();
                    dialogFragment = null;
                }
            }
        }

        if (listAdapter != null) {
            listAdapter.setUpdating(false);
            // The leaver is matched by SSRC. If no row matches, the participant is added so they
            // stay listed, and updateItems runs only after such an add.
            SessionParticipant mp = listAdapter.findItemById(p.getSsrc());
            if (null == mp) {
                listAdapter.addItem(p);
                listAdapter.updateItems();
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onSessionStateChanged() {
        // Re-runs the subclass's updateItems on the current rows and redraws. No rows are added or
        // removed.
        if (listAdapter != null) {
            listAdapter.setUpdating(false);
            listAdapter.updateItems();
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onParticipantJoined(SessionParticipant p) {
        if (p == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }

        if (listAdapter != null) {
            listAdapter.setUpdating(false);
            // Added only when no row is this participant's (one who left keeps his row); that row is updated.
            boolean listed = false;
            // The loop does not stop at the first match. Identity here is decided by equals,
            // unlike the SSRC match used on leave.
            for (int i = 0; i < listAdapter.getCount(); i++) {
                listed |= p.equals(listAdapter.getItem(i));
            }
            if (listed) {
                listAdapter.updateItem(p);
            } else {
                listAdapter.addItem(p);
            }
            listAdapter.updateItems();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Item ids added here match the cases in onContextItemSelected: 0 mute, 1 make presenter, 2
     * mute all, 3 leave VoIP, 5 unmute, 6 invite again, 7 make host, 8 remove, 9 call using VoIP,
     * 10 dial in. Each item's group id is the row position.
     */
    protected void addContextMenuItems(ContextMenu menu, SessionParticipant p, int position) {
        if (p == null || !canShowContextMenu(p)) {
            return;
        }

        SessionParticipant.InviteResponse ir = p.getInviteResponse();

        // Invite again needs an offline row with one of these responses. It also needs invite
        // permission, or no permission object at all.
        if (!p.isOnline() && (ir == SessionParticipant.InviteResponse.NO_RESPONSE
                || ir == SessionParticipant.InviteResponse.LEFT
                || ir == SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE)) {

            if (meetPermissions == null || meetPermissions.canInvite()) {
                if (p.getTrackCount() != 20) {
                    menu.add(position, 6, 0, StringRes.INVITE_AGAIN);
                }
            }
        }
        // These host and presenter roles come from the manager, not from the local roster that
        // canShowContextMenu reads.
        boolean amIHost = LiveMeetManager.getInstance().isHost();
        boolean amIPresenter = LiveMeetManager.getInstance().isPresenter();

        if (amIHost || amIPresenter) {
            boolean audioJoined = hasAudioOrVideoJoined();
            // Offline rows get no role actions here; only the invite-again entry above can apply
            // to them.
            if (p.isOnline()) {
                if (amIHost && !p.isHost() && FeatureConfig.getInstance().isEnabled(FeatureKeys.MAKE_HOST_ENABLED)) {
                    // exclude telephony guest
                    if (!p.isPureTelephonyRoster()) {
                        menu.add(position, 7, 0, StringRes.MAKE_HOST);
                    }
                }
                if (!p.isPresenter() && !p.isPureTelephonyRoster()) {
                    menu.add(position, 1, 0, StringRes.MAKE_PRESENTER);
                }

                // Remove needs the host role and the binder's permission to manage members.
                if (amIHost && LiveMeetManager.getInstance().getBinderObject().canManageMembers()) {
                    menu.add(position, 8, 0, StringRes.REMOVE);
                }

                boolean isAudioStart = false;

                SessionParticipant me = LiveMeetManager.getInstance().getMyRoster();
                if (me != null) {
                    isAudioStart = me.isInVoipChannel() || me.isInTelephonySession();
                }

                if (isAudioStart && p.isInVoipChannel() && !p.isMuted()) {
                    menu.add(position, 0, 0, StringRes.MUTE);
                } else if (isAudioStart && p.isInTelephonySession()
                        && !p.isTelephoneMuted()) {
                    menu.add(position, 0, 0, StringRes.MUTE);
                }

                // Mute all needs the local user to be in audio and at least one joined row to be
                // in audio. That row may be the local user's own.
                if (isAudioStart && audioJoined) {
                    menu.add(position, 2, 0, StringRes.MUTE_ALL);
                }

                // The local user's own row offers self audio controls. In VoIP and muted, it gives
                // Unmute and Leave VoIP. Outside any audio path, it offers call-using-VoIP and
                // dial-in, each when its feature flag allows; dial-in also needs telephony.
                if (p.isMyself()) {
                    if (p.isInVoipChannel()) {
                        if (p.isMuted()) {
                            menu.add(position, 5, 0, StringRes.UNMUTE);
                        }
                        menu.add(position, 3, 0, StringRes.LEAVE_VOIP);
                    } else if (p.isInTelephonySession()) {
                        if (p.isTelephoneMuted()) {
                            menu.add(position, 5, 0, StringRes.UNMUTE);
                        }
                    } else {
                    	if (FeatureFlags.canCallUsingVoip()) {
                    		menu.add(position, 9, 0, StringRes.CALL_USING_VOIP);
                    	}
                    	if (FeatureFlags.canDialIn() && LiveMeetManager.getInstance().hasTelephony()) {
                    		menu.add(position, 10, 0, StringRes.DIAL_IN);
                    	}
                    }
                } else if ((amIHost && FeatureFlags.canHostUnmute())
                        || (amIPresenter && FeatureFlags.canPresenterUnmute())) {
                    if (isAudioStart && p.isInVoipChannel() && p.isMuted()) {
                        menu.add(position, 5, 0, StringRes.UNMUTE);
                    } else if (isAudioStart && p.isInTelephonySession() && p.isTelephoneMuted()) {
                        menu.add(position, 5, 0, StringRes.UNMUTE);
                    }
                }
            }
        } else if (p.isMyself()) {
            if (p.isInVoipChannel()) {
                if (p.isMuted()) {
                    if (FeatureFlags.canUnmuteSelf()) {
                        menu.add(position, 5, 0, StringRes.UNMUTE);
                    }
                } else {
                    menu.add(position, 0, 0, StringRes.MUTE);
                }
                menu.add(position, 3, 0, StringRes.LEAVE_VOIP);
            } else if (p.isInTelephonySession()) {
                if (p.isTelephoneMuted()) {
                    if (FeatureFlags.canUnmuteSelf()) {
                        menu.add(position, 5, 0, StringRes.UNMUTE);
                    }
                } else {
                    menu.add(position, 0, 0, StringRes.MUTE);
                }
            } else {
                if (FeatureFlags.canCallUsingVoip()) {
                    menu.add(position, 9, 0, StringRes.CALL_USING_VOIP);
                }
                if (FeatureFlags.canDialIn() && LiveMeetManager.getInstance().hasTelephony()) {
                    menu.add(position, 10, 0, StringRes.DIAL_IN);
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int idx = adapterContextMenuInfo.position;
        SessionParticipant p = (SessionParticipant)(listView.getItemAtPosition(idx));
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        // Other group ids go to the superclass. So do unknown item ids inside group 13: the inner
        // default breaks out of the inner switch and falls through to the outer default.
        switch (menuItem.getGroupId()) {
            // group id of the participant context menu
            case 13:
                final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
                switch (menuItem.getItemId()) {
                    case 0:
                        onMute(menuInfo);
                        return true;
                    case 5:
                        onUnmuteParticipant(menuInfo);
                        return true;
                    case 8:
                        onRemoveParticipant(menuInfo);
                        return true;
                    case 3:
                        onLeaveVoip();
                        return true;
                    case 9:
                        // Call-using-VoIP and dial-in are not handled here. They post event codes
                        // on the meet event bus for another listener.
                        LiveMeetManager.logSessionMessage("[UserAction]onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                        MeetEventBus.post(new MeetEventBus.SimpleMeetEvent(4097));
                        return true;
                    case 10:
                        LiveMeetManager.logSessionMessage("[UserAction]onParticipantFragment: MENU_ID_DIAL_IN");
                        MeetEventBus.post(new MeetEventBus.SimpleMeetEvent(4098));
                        return true;
                    case 1:
                        onMakePresenter(menuInfo);
                        return true;
                    case 7:
                        onMakeHost(menuInfo);
                        return true;
                    case 2:
                        onMuteAll();
                        return true;
                    case 6:
                        onInviteAgain(menuInfo);
                        return true;
                    default:
                        break;
                }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter lives from onCreate to onDestroy. It is given this view in onViewCreated,
        // after the list is bound, and detached in onDestroyView.
        presenter = new ParticipantPresenter2();
        presenter.onCreate(null);

        LiveMeetManager manager = LiveMeetManager.getInstance();
        // The controller is looked up by the current meet id, so a meet must be current when the
        // fragment is created.
        sessionController = (MeetSessionController) ControllerRegistry.getInstance().getController(
                manager.getMeetId(), "MeetSessionController");
        if (sessionController != null) {
            meetPermissions = sessionController.getMeetPermissions();
        }
    }

    @Override
    public void onDestroy() {
        // Images in the adapter's rows are recycled before the adapter reference is dropped.
        // Callbacks that check the adapter and arrive after this do nothing.
        ImageRecycler.recycleViews(listAdapter);
        listAdapter = null;
        listReady = false;
        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        // The invite dialog is closed with the view so it does not outlive the layout it was
        // opened from.
        dismissDialog();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listAdapter = createListAdapter();
        // The layout must contain an AbsListView with the id android.R.id.list.
        listView = (AbsListView) view.findViewById(android.R.id.list);
        listView.setAdapter(listAdapter);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnItemClickListener(this);
        // Attaching the view last means the presenter's first callbacks find the adapter already
        // set.
        if (presenter != null)
            presenter.onViewCreate(this);
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        // A single tap opens the same context menu as a long press.
        adapterView.showContextMenuForChild(view);
    }

    @Override
    public void setListItems(List<Participant> items) {
        // A null or empty list leaves the current rows in place rather than clearing them.
        if (items == null || items.isEmpty()) return;
        // Mute-all is enabled only while the presenter reports a connection.
        listAdapter.setMuteAllEnabled(isInMeeting());
        // Updating is switched off before the rows are rebuilt. It is switched back on after
        // updateItems, just before the redraw.
        listAdapter.setUpdating(false);
        listAdapter.clear();
        for (final Participant item : items) {
            listAdapter.addItem((SessionParticipant) item);
        }
        listAdapter.updateItems();
        listAdapter.setUpdating(true);
        listAdapter.notifyDataSetChanged();
    }

    public boolean isInMeeting() {
        // Returns false when there is no presenter, either before onCreate or after onDestroy.
        if (presenter != null) {
            return presenter.isConnected();
        }

        return false;
    }

    @Override
    public void updateMuteState(boolean enable) {
        if (listAdapter != null) {
            listAdapter.setMuteAllEnabled(enable);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showAudioUsers(List<AudioSession.AudioUser> users) {
        // The users list is not read here; the adapter just redraws from its own rows.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onInviteSent() {
        ActivityNavigator.showMessage(getContext(), StringRes.INVITE_SENT);
    }

    @Override
    public void showError(int stringResId) {
        MXAlertDialog.showAlert(getContext(), getString(stringResId), null);
    }

    @Override
    public void showToast(int stringId) {
        Toast.makeText(getContext(), stringId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideLoading() {
        LoadingUtils.showLoading(getHostActivity(), false);
    }

    protected void onInviteClicked() {
        // Stops when the session user cap check reports the limit reached, passing the binder
        // member count less one.
        if (UserCapUtil.checkSessionUsersReached(true, LiveMeetManager.getInstance().getBinderObject().getMembers(true).size() - 1)) {
            return;
        }
        LiveMeetManager.logInfo("User Action", "Invite button clicked");

        String meetId = LiveMeetManager.getInstance().getMeetId();
        MeetSessionController controller = (MeetSessionController) ControllerRegistry.getInstance().getController(meetId, "MeetSessionController");

        // Tries three invite routes in order: the session controller's invite handler, then the
        // call provider, then an invite broadcast. The call provider is invited with the meet
        // info, or with null if fetching the info fails.
        if (controller != null && controller.getInviteHandler() != null) {
            controller.getInviteHandler().invite(null, null);
        } else if (LiveMeetManager.getCallProvider() != null) {
            Log.i(TAG, "click invite: notify callback");
            LiveMeetManager.getInstance().getMeetObj(new ResultCallback<MediaInfo>() {
                @Override
                public void onSuccess(MediaInfo meetInfo) {
                    LiveMeetManager.getCallProvider().invite(null, meetInfo);
                }

                @Override
                public void onError3(int errorCode, String message) {
                    LiveMeetManager.getCallProvider().invite(null, null);
                }
            });
        } else {
            List<BinderMember> binderMembers = LiveMeetManager.getInstance().getBinderObject().getMembers(true);
            List<BinderMember> invitedUser = new ArrayList<>();
            if (presenter != null)
                invitedUser = presenter.getInvitedUsers();

            Bundle bundle = new Bundle();
            boolean isPrivateMeetingAllowed = DialogUtils.isPrivateMeetingAllowed(LiveMeetManager.getInstance().getBinderObject());
            List<Participant> sessionParticipants = LiveMeetManager.getInstance().getParticipants();
            List<Parcelable> initialInvitedMembers = new ArrayList<>();
            // Existing session participants go into extra_invited_members, leaving out pure
            // telephony rows and entries that are not a SessionParticipant. The presenter's
            // invited users are added after them. The key is omitted when the session list is null
            // or empty.
            if (sessionParticipants != null && !sessionParticipants.isEmpty()) {
                List<EntityVO> entryVOs = new ArrayList<>();
                for (Participant participant : sessionParticipants) {
                    if (!(participant instanceof SessionParticipant)) { // filter Participant
                        continue;
                    }
                    SessionParticipant sessionParticipant = (SessionParticipant) participant;
                    if (sessionParticipant.isPureTelephonyRoster())
                        continue;
                    EntityVO entityVO = new UserObjectVO();
                    entityVO.setItemId(sessionParticipant.getId());
                    entityVO.setObjectId(sessionParticipant.getObjectId());
                    entryVOs.add(entityVO);
                }
                for (BinderMember member : invitedUser) {
                    EntityVO entityVO = new UserObjectVO();
                    entityVO.setItemId(member.getId());
                    entityVO.setObjectId(member.getObjectId());
                    entryVOs.add(entityVO);
                }
                bundle.putParcelable("extra_invited_members", ParcelUtils.toParcelable(entryVOs));
            }
            // Initial members are all binder members as member VOs, followed by each invited
            // user's team as a team VO.
            for (BinderMember member : binderMembers) {
                Parcelable p = ParcelUtils.toParcelable(BinderMemberVO.from(member));
                initialInvitedMembers.add(p);
            }
            for (BinderMember member : invitedUser) {
                Parcelable p = ParcelUtils.toParcelable(UserTeamVO.from(member.getTeam()));
                initialInvitedMembers.add(p);
            }
            bundle.putBoolean("invite_support_email", true);
            bundle.putBoolean("invite_enable_private_meeting", isPrivateMeetingAllowed);
            bundle.putParcelableArrayList("initial_members", new ArrayList<Parcelable>(initialInvitedMembers));
            // The bundle travels in a broadcast with invite type 5, so whichever receiver handles
            // the invite action opens the invite screen.
            Intent intent = new Intent(CoBrowseTabListener.ACTION_INVITE);
            intent.putExtra("invite_type", 5);
            intent.putExtras(bundle);
            BroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    protected abstract ParticipantListAdapter createListAdapter();

}
