/*
 * Shows the meeting's participant list in a RecyclerView and turns row long-presses, row clicks
 * and the invite toolbar button into calls on a ParticipantPresenter, a LiveMeetingViewModel or
 * the LiveMeetManager singleton. onCreate builds the presenter and view model, and onViewCreated
 * must then run to create the adapter, register the list for context menus, bind the presenter to
 * this view and start observing the view model's LiveData. Roster changes reach the same adapter
 * from two sides: the presenter calls the ParticipantView methods, and the view model's streams
 * feed the observer methods at the bottom. onCreateContextMenu adds items under group 13 based on
 * the local user's role and the row's audio state, and onContextItemSelected dispatches on those
 * same ids. onDestroy drops the adapter and presenter, so most presenter callbacks check them for
 * null.
 */
package com.belrazo.binder.ui.meet.participant;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetingViewModel;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserTeamVO;
import com.belrazo.binder.ui.widget.MenuButton;
import com.belrazo.meetsdk.MeetAudio;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import app.model.BinderMember;
import app.model.Item;
import app.model.SessionParticipant;

import app.config.AttrRes;
import app.Capabilities;
import app.config.FeatureKeys;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;

import app.meet.ResultCallback;

import app.links.DialogUtils;

import registry.SessionRegistry;

import account.UserContext;

import app.util.ImageRecycler;
import app.util.UserCapUtil;
import app.util.ViewModelFactory;

import app.config.FeatureFlags;
import integration.MeetInviteBridge;

import app.config.FeatureConfig;

import status.WaitingStatus;

import media.MediaInfo;

import controller.MeetSessionController;

import app.data.Resource;

import parcel.ParcelUtils;

import app.core.AppContext;
import core.CoBrowseTabListener;

import base.BaseFragment;
import core.BinderUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class ParticipantFragment2 extends BaseFragment implements ParticipantView, ContextMenuAdapter.ContextMenuListener {

    private static final String TAG = ParticipantFragment2.class.getSimpleName();
    /**
     * Created in onCreate and cleared in onDestroy; most handlers check it for null before use.
     */
    private ParticipantPresenter   presenter;
    /**
     * Created in onViewCreated and set to null in onDestroy. The view model observers call it
     * without a null check, which holds because they are bound to the view lifecycle and stop
     * before onDestroy.
     */
    private ParticipantAdapter     adapter;
    /**
     * Set when the options menu is built; updateMuteState treats a non-null value as proof that
     * the menu exists.
     */
    private MenuItem               inviteMenuItem;
    /**
     * Set in onViewCreated; showItemContextMenu returns early while it is still null.
     */
    private RecyclerView           recyclerView;
    private LiveMeetingViewModel viewModel;

    /**
     * Progress for the approve-result stream: REQUESTING shows it, COMPLETED and FAILED both hide
     * it, and any other status leaves it unchanged. A failure shows no message here.
     */
    private void onInviteStateChanged(Resource<?> resource) {
        Resource.Status status = resource.getStatus();
        if (status == Resource.Status.REQUESTING) {
            showProgress();
        } else if (status == Resource.Status.COMPLETED) {
            hideProgress();
        } else if (status == Resource.Status.FAILED) {
            hideProgress();
        }
    }

    /**
     * Same status mapping for the block-result stream: progress shows while REQUESTING and hides
     * on COMPLETED or FAILED.
     */
    private void onCallStateChanged(Resource<?> resource) {
        Resource.Status status = resource.getStatus();
        if (status == Resource.Status.REQUESTING) {
            showProgress();
        } else if (status == Resource.Status.COMPLETED) {
            hideProgress();
        } else if (status == Resource.Status.FAILED) {
            hideProgress();
        }
    }

    /**
     * Reinvites the pressed row. When a MeetInviteBridge instance exists, the request goes through
     * it with the meeting id, the meeting URL and a Bundle carrying the participant's org id and
     * unique id. Otherwise the presenter reinvites the participant, or nothing happens when the
     * presenter is null.
     */
    private void onInviteAgain(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
        LiveMeetManager.logInfo("User Action", "onInviteAgain of ParticipantFragment");
        SessionParticipant participant = adapter.getItem(info.position);
        if(MeetInviteBridge.getInstance() != null) {
            String meetURL = LiveMeetManager.getInstance().getMeetUrl();
            String meetId = LiveMeetManager.getInstance().getMeetId();
            String orgId = participant.getOrgId();
            String uniqueId = participant.getUniqueId2();
            Bundle bundle = new Bundle();
            bundle.putString("KEY_ORG_ID", orgId);
            bundle.putString("KEY_UNIQUE_ID", uniqueId);
            MeetInviteBridge.getInstance().reinvite(meetId, meetURL, bundle);
            Log.i(TAG, "Reinvite to meet: meetId = {}, meetUrl = {}, orgId = {}, uniqueId = {}", meetId, meetURL, orgId, uniqueId);
        } else {
            if (presenter != null) {
                presenter.reinviteMember(participant);
            }
        }
    }

    /**
     * Leaving VoIP concerns the local user, so no row position is read.
     */
    private void onLeaveVoip() {
        LiveMeetManager.logInfo("User Action", "onLeaveVoip of ParticipantFragment");
        if (presenter != null) {
            presenter.leaveVoip();
        }
    }

    /**
     * Looks up the row at the menu's position; a position with no item is ignored.
     */
    private void onMakeHost(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
        LiveMeetManager.logInfo("User Action", "onMakeHost of ParticipantFragment");
        SessionParticipant participant = adapter.getItem(info.position);
        if (participant != null) {
            presenter.makeHost(participant);
        }
    }

    /**
     * Hands the row at the menu's position to the presenter.
     */
    private void onMakePresenter(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
        LiveMeetManager.logInfo("User Action", "onMakePresenter of ParticipantFragment");
        SessionParticipant participant = adapter.getItem(info.position);
        if (presenter != null) {
            presenter.makePresenter(participant);
        }
    }

    /**
     * Looks up the pressed row and passes it to presenter.muteParticipant.
     */
    private void onMute(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
        LiveMeetManager.logInfo("User Action", "onMute of ParticipantFragment");
        SessionParticipant participant = adapter.getItem(info.position);

        if (presenter != null) {
            if (participant.isAudioJoined()) {
                presenter.muteParticipant(participant);
            } else {
                presenter.muteParticipant(participant);
            }
        }
    }

    /**
     * Mute all acts on the whole meeting, so the pressed row plays no part.
     */
    private void onMuteAllButtonPressed() {
        LiveMeetManager.logInfo("User Action", "onMuteAllButtonPressed of ParticipantFragment");
        if (presenter != null) {
            presenter.muteAll();
        }
    }

    /**
     * Removes the pressed row's participant through the presenter; no user-action log entry is
     * written for this one.
     */
    private void onRemoveParticipant(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
        SessionParticipant participant = adapter.getItem(info.position);
        if (presenter != null) {
            presenter.removeParticipant(participant);
        }
    }

    /**
     * Picks the unmute path. If the row has joined audio and its id matches the local roster's id,
     * the presenter unmutes self. Any other row in audio gets an unmute request. A row not in
     * audio gets a request only when the local user is host with host unmute enabled, or presenter
     * with presenter unmute enabled.
     */
    private void onUnmute(ContextMenuRecyclerView.RecyclerContextMenuInfo info) {
        LiveMeetManager.logInfo("User Action", "onUnmute of ParticipantFragment");
        SessionParticipant participant = adapter.getItem(info.position);
        SessionParticipant myRoster = LiveMeetManager.getInstance().getMyRoster();

        if (presenter != null) {
            if (participant.isAudioJoined()) {
                // Objects.equals accepts a null id on either side; a null myRoster skips the self
                // case.
                if (myRoster != null && Objects.equals(participant.getId(), myRoster.getId())) {
                    presenter.unmuteSelf();
                } else {
                    presenter.requestUnmute(participant);
                }
            } else if ((myRoster.isHost() && FeatureFlags.canHostUnmute()) ||
                    (myRoster.isPresenter() && FeatureFlags.canPresenterUnmute())) {
                presenter.requestUnmute(participant);
            }
        }
    }

    /**
     * Row-click dialog titled with the participant's display name. The positive button's text is
     * tinted with the theme's binderPrimaryColor attribute, with 0 as the fallback color, and a
     * tap on it goes to onReinviteConfirmed. Cancel only closes the dialog.
     */
    private void showParticipantOptions(Context context, SessionParticipant participant) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);

        builder.setTitle(context.getString(StringRes.meet_remove_participant, participant.getDisplayName()))
                .setMessage(StringRes.meet_reinvite_hint)
                .setPositiveButton(AndroidUtils.colorText(getString(StringRes.Invite_Again),
                        MaterialColors.getColor(context, AttrRes.binderPrimaryColor, 0)),
                        (dialog, which) -> onReinviteConfirmed(participant, dialog, which))
                .setNegativeButton(StringRes.cancel, null);
        builder.show();
    }

    /**
     * Wires six LiveData streams to this fragment, all scoped to the view lifecycle so they stop
     * with the view. Waiting-room users and created room users replace the adapter roster. Updates
     * trigger a roster refresh. Deletions are applied as a filter. Approve and block results drive
     * the progress indicator.
     */
    private void observeViewModel() {
        viewModel.getWaitingRoomUsersLiveData().observe(getViewLifecycleOwner(),
                this::onRosterChanged);
        viewModel.getRoomUsersCreated().observe(getViewLifecycleOwner(),
                this::onMeetUsersChanged);
        viewModel.getRoomUsersUpdatedLiveData().observe(getViewLifecycleOwner(),
                this::onRosterReset);
        viewModel.getRoomUsersDeletedLiveData().observe(getViewLifecycleOwner(),
                this::onRosterFiltered);
        viewModel.getApproveResultLiveData().observe(getViewLifecycleOwner(),
                this::onInviteStateChanged);
        viewModel.getBlockResultLiveData().observe(getViewLifecycleOwner(),
                this::onCallStateChanged);
    }

    /**
     * Takes the first invite route that applies. It stops when the session user cap is reached.
     * Otherwise it uses a MeetSessionController's invite callback, then the call provider with the
     * meeting's MediaInfo, and finally a local broadcast that asks the invite screen to open with
     * the current members and exclusions.
     */
    protected void onInviteClicked() {
        // The binder's member count minus one goes to the cap check; for example, 5 members are
        // checked as 4.
        if (UserCapUtil.checkSessionUsersReached(true,
                LiveMeetManager.getInstance().getBinderObject().getMembers(true).size() - 1)) {
            return;
        }

        String sessionKey = LiveMeetManager.getInstance().getMeetId();
        // A controller registered for this meeting id that has an invite callback takes over the
        // whole invite flow.
        MeetSessionController c = (MeetSessionController) SessionRegistry.getInstance().getController(sessionKey, "MeetSessionController");
        if (c != null && c.getInviteCallback() != null) {
            c.getInviteCallback().invoke(null, null);
            return;
        }
        if (LiveMeetManager.getCallProvider() != null) {
            Log.i(TAG, "click invite: notify callback");
            // The provider is invoked either way: with the MediaInfo on success, or with null when
            // fetching the meeting object fails.
            LiveMeetManager.getInstance().getMeetObj(new ResultCallback<MediaInfo>() {
                @Override
                public void onSuccess(MediaInfo info) {
                    LiveMeetManager.getCallProvider().invoke(null, info);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    LiveMeetManager.getCallProvider().invoke(null, null);
                }
            });
            return;
        }
        // Last route: build the extras for the invite screen from binder members, participants and
        // users already invited.
        List<BinderMember> allMembers = LiveMeetManager.getInstance().getBinderObject().getMembers(true);
        List<BinderMember> invitedUsers = new ArrayList<>();
        // Stays an empty list when there is no presenter, so nothing extra is excluded or added.
        if (presenter != null) {
            invitedUsers = presenter.getInvitedUsers();
        }
        Bundle extras = new Bundle();
        boolean supportPrivateMeeting = DialogUtils.isPrivateMeetingAllowed(LiveMeetManager.getInstance().getBinderObject());
        List<Participant> participants = LiveMeetManager.getInstance().getParticipants();
        List<Parcelable> unwrapInvitedMembers = new ArrayList<>();
        // Exclusions are sent only when the meeting has participants. With none, the extra is left
        // out even if there are invited users.
        if (participants != null && !participants.isEmpty()) {
            List<EntityVO> excludedMembers = new ArrayList<>();
            //define what members are in the meeting that cannot be invited
            for (Participant par : participants) {

                if (par instanceof SessionParticipant) {
                    // Pure telephony rosters stay out of the exclusion list; every other session
                    // participant is added by item id and object id.
                    if(!((SessionParticipant)par).isPureTelephonyRoster()) {
                        EntityVO user = new UserObjectVO();
                        user.setItemId(par.getId());
                        user.setObjectId(((SessionParticipant) par).getObjectId());
                        excludedMembers.add(user);
                    }
                }
            }
            // Users already invited are excluded as well, after those in the meeting.
            for (Item item : invitedUsers) {
                EntityVO user = new UserObjectVO();
                user.setItemId(item.getId());
                user.setObjectId(item.getObjectId());
                excludedMembers.add(user);
            }
            extras.putParcelable("extra_invited_members", ParcelUtils.wrap(excludedMembers));
        }
        // initial_members holds every binder member wrapped as a BinderMemberVO, followed by each
        // invited user's team wrapped as a UserTeamVO.
        for (BinderMember member : allMembers) {
            unwrapInvitedMembers.add(ParcelUtils.wrap(BinderMemberVO.from(member)));
        }
        for (BinderMember member : invitedUsers) {
            unwrapInvitedMembers.add(ParcelUtils.wrap(UserTeamVO.from(member.getTeam())));
        }
        extras.putBoolean("invite_support_email", true);
        extras.putBoolean("invite_enable_private_meeting", supportPrivateMeeting);
        extras.putParcelableArrayList("initial_members", new ArrayList(unwrapInvitedMembers));
        Intent intent = new Intent(CoBrowseTabListener.INVITE_ACTION);
        intent.putExtra("invite_type", 5);
        intent.putExtras(extras);
        // Sent with LocalBroadcastManager, so only receivers registered in this app process for
        // INVITE_ACTION get it.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * A null participant or an adapter already dropped makes this a no-op.
     */
    @Override
    public void onParticipantUpdated(SessionParticipant participant) {

        if (participant != null && adapter != null) {
            adapter.updateItem(participant);
        }
    }

    /**
     * Precondition: every element is a SessionParticipant, otherwise the cast throws
     * ClassCastException. The list is built even when the adapter is null and is then discarded.
     */
    @Override
    public void setAudioUsers(List<Participant> participants) {
        List<SessionParticipant> audioUsers = new ArrayList<>();
        for(Participant par: participants) {
            audioUsers.add((SessionParticipant) par);
        }
        if(adapter != null) {
            adapter.updateAudioUsers(audioUsers);
        }
    }

    /**
     * Rows are matched by ssrc here. An unknown ssrc adds the participant as a new row, and a
     * known one makes the adapter refresh its roster.
     */
    @Override
    public void onParticipantLeft(SessionParticipant participant) {

        if (participant == null) {
            Log.w(TAG, "onUserRosterUpdated(), roster is null");
            return;
        }
        if (adapter != null) {
            if (adapter.findBySsrc(participant.getSsrc()) == null) {
                adapter.addItem(participant);
            } else {
                adapter.refreshRoster();
            }
        }
    }

    /**
     * Redraws the whole list whenever the session state changes.
     */
    @Override
    public void onSessionStateChanged() {
        if (adapter != null)
            adapter.refresh();
    }

    /**
     * Passes the participant to presenter.inviteMembers and adds it to the adapter once the call
     * returns, on success or on error alike. Nothing is added when the presenter is null.
     */
    @Override
    public void onParticipantJoined(SessionParticipant participant) {

        if (participant == null) {
            Log.w(TAG, "onUserRosterEnter(), roster is null");
            return;
        }

        if (presenter != null) {
            presenter.inviteMembers(Arrays.asList(participant), new ResultCallback<List<Participant>>() {
                @Override
                public void onSuccess(List<Participant> participants) {
                    if (adapter != null) {
                        adapter.addItem(participant);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    if (adapter != null) {
                        adapter.addItem(participant);
                    }
                }
            });
        }
    }

    /**
     * errorId is a string resource, shown in an alert dialog.
     */
    @Override
    public void showError(int errorId) {
        String message = getString(errorId);
        MXAlertDialog.showAlert(getContext(), message, null);
    }

    /**
     * rootView is a field of the base class; onViewCreated finds the list and toolbar through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_participants, container, false);
        return rootView;
    }

    /**
     * errorId is a string resource shown as a short toast.
     */
    @Override
    public void showToast(int errorId) {
        Toast.makeText(getContext(), errorId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showItemContextMenu(ContextMenuAdapter menuAdapter, ParticipantViewHolder holder, int contextMenuItemReference, int position, View anchor) {
        // the RecyclerView shows the context menu for the pressed child
        if (recyclerView == null) {
            return;
        }
        // The menu contents are then built by onCreateContextMenu for that child.
        recyclerView.showContextMenuForChild(anchor);
    }

    /**
     * Handles only group 13, the group onCreateContextMenu uses; every other item goes to the
     * superclass. Each id matches the one addContextMenuItems gave its label, for example 5 for
     * unmute and 3 for leave VoIP, and runs exactly one handler.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != 13) {
            return super.onContextItemSelected(item);
        }

        // Requires the menu info to be a RecyclerContextMenuInfo; its position indexes the
        // adapter.
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case 1:
                onMakePresenter(info);
                return true;
            case 7:
                onMakeHost(info);
                return true;
            case 2:
                onMuteAllButtonPressed();
                return true;
            case 5:
                onUnmute(info);
                return true;
            case 0:
                onMute(info);
                return true;
            case 8:
                onRemoveParticipant(info);
                return true;
            case 3:
                onLeaveVoip();
                return true;
            case 6:
                onInviteAgain(info);
                return true;
            // The VoIP and dial-in choices are posted as simple events on MeetEventBus rather than
            // going through the presenter.
            case 9:
                LiveMeetManager.logInfo("User Action", "onParticipantFragment: MENU_ID_CALL_USING_VOIP");
                MeetEventBus.post(new MeetEventBus.SimpleMeetEvent(4097));
                return true;
            case 10:
                LiveMeetManager.logInfo("User Action", "onParticipantFragment: MENU_ID_DIAL_IN");
                MeetEventBus.post(new MeetEventBus.SimpleMeetEvent(4098));
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The presenter is created and started before any view exists, and onViewCreated binds it
     * later. The floating view is shown for this fragment's lifetime and hidden again in
     * onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ParticipantPresenter2();
        presenter.onCreate(null);
        LiveMeetManager.getInstance().setFloatViewVisible(true);
        // Scoped to this fragment and built by the shared factory.
        viewModel = new ViewModelProvider(this, ViewModelFactory.getInstance3()).get(LiveMeetingViewModel.class);
    }

    /**
     * No menu for a missing row, for the placeholder row (an identity match) or for a user still
     * pending in the waiting room. Otherwise the items go under group 13, the group
     * onContextItemSelected accepts.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        ContextMenuRecyclerView.RecyclerContextMenuInfo info = (ContextMenuRecyclerView.RecyclerContextMenuInfo) menuInfo;
        int position = info.position;

        SessionParticipant item = adapter.getItem(position);

        if (item == null || item == BinderUtils.PLACEHOLDER) {
            return;
        }
        if (item.getWaitingUserStatus() == WaitingStatus.pending) {
            return;
        }

        int groupId = 13;
        addContextMenuItems(menu, item, groupId);
    }

    /**
     * The invite item shows a MenuButton whose click runs the same onInviteClicked as selecting
     * the item. It stays visible only when meet invite is enabled, the org allows private
     * meetings, the user may invite (co-host allowed or not an attendee), and the presenter is
     * null or not connected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_participants, menu);

        inviteMenuItem = menu.findItem(IdRes.menu_invite);
        MenuButton btn = new MenuButton(getContext());
        btn.setText(getString(StringRes.invite));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInviteClicked();
            }
        });
        inviteMenuItem.setActionView(btn);

        boolean isAttendee = LiveMeetManager.getInstance().isAttendee();
        boolean shouldHide = true;
        if ((FeatureFlags.isMeetInviteEnabled()
                && UserContext.getInstance().getUserSession().getOrgSettings().isPrivateMeetEnabled()
                && (FeatureFlags.isCoHostAllowed() || !isAttendee))) {
            // Worked case: invite enabled, private meetings on, a host user and a connected
            // presenter leave shouldHide true, so the item is hidden.
            if (presenter == null || !presenter.isConnected()) {
                shouldHide = false;
            }
        }
        String brandName = AppContext.getInstance().getAppConfig().getBrandInfo().getName();
        boolean isDefaultBrand = "Example Toolkit".equals(brandName);
        // Even when allowed, the item is hidden for the brand named here when there is no call
        // provider and Capabilities.isSupported(16) is false.
        if (shouldHide || (isDefaultBrand
                && LiveMeetManager.getCallProvider() == null
                && !Capabilities.isSupported(16))){
            inviteMenuItem.setVisible(false);
        }
    }

    /**
     * Order: the adapter's views are recycled before the adapter is dropped, then the presenter is
     * destroyed and cleared so later callbacks see null, and the floating view shown in onCreate
     * is hidden before the base class finishes.
     */
    @Override
    public void onDestroy() {
        ImageRecycler.recycleViews(adapter);
        adapter = null;
        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }
        LiveMeetManager.getInstance().setFloatViewVisible(false);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selecting the item runs the same invite flow as tapping its MenuButton.
        if (item.getItemId() == IdRes.menu_invite) {
            onInviteClicked();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter must exist before the presenter is bound and before the observers start, because
     * the observers call adapter methods without null checks. The view model then connects to the
     * binder and subscribes to room users, which feeds those observers.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();

        // The toolbar is set up only when the host is an AppCompatActivity. The options menu is
        // enabled only if an action bar results, so without one the invite item is never built.
        if (activity instanceof AppCompatActivity) {
            Toolbar toolbar = (Toolbar) view.findViewById(IdRes.toolbar);
            AppCompatActivity ac = (AppCompatActivity) activity;
            ac.setSupportActionBar(toolbar);
            ActionBar actionBar = ac.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.navigateUp(getActivity());
                }
            });
        }

        recyclerView = rootView.findViewById(IdRes.participant_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()) {
            @Override
            public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                // a failed layout pass is logged instead of crashing the screen
                try {
                    super.onLayoutChildren(recycler, state);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        });

        adapter = new ParticipantAdapter(getActivity());
        // Approve all hands the adapter's list to the view model; a row click opens
        // showParticipantOptions.
        adapter.setListener(new ParticipantAdapter.Listener() {
            @Override
            public void onApproveAll(List<SessionParticipant> invalidCandidates) {
                viewModel.approveWaitingRoomUsers2(invalidCandidates);
            }

            @Override
            public void onParticipantClicked(SessionParticipant participant) {
                showParticipantOptions(requireContext(), participant);
            }
        });
        adapter.attachTo(this);
        recyclerView.setAdapter(adapter);
        // Enables long-press menus on rows, which leads to onCreateContextMenu and then
        // onContextItemSelected.
        registerForContextMenu(recyclerView);

        if (presenter != null)
            presenter.onViewCreate(this);

        observeViewModel();
        // Uses the current meeting's binder object id, so LiveMeetManager must already hold a
        // binder.
        viewModel.connectBinder(LiveMeetManager.getInstance().getBinderObject().getObjectId());
        viewModel.subscribeRoomUsers();
    }

    /**
     * Casts each Participant to SessionParticipant, replaces the adapter contents, then notifies a
     * change over the whole new range; for example, 12 items cover positions 0 to 11.
     */
    @Override
    public void setListItems(List<Participant> participants) {

        List<SessionParticipant> roster = new ArrayList<>();
        for (Participant par: participants) {
            roster.add((SessionParticipant) par);
        }
        if (adapter != null) {
            adapter.replaceItems(roster);
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    @Override
    public void showAudioUsers(List<MeetAudio.AudioUser> audioUsers) {

    }

    /**
     * Confirms a sent invite with a short message.
     */
    @Override
    public void onInviteSent() {
        ActivityNavigator.showMessage(getContext(), StringRes.invite_sent);
    }

    /**
     * Rebuilds the options menu, and with it the invite item's visibility, but only after
     * onCreateOptionsMenu has run at least once.
     */
    @Override
    public void updateMuteState(boolean isMuted) {
        if (inviteMenuItem != null)
            requireActivity().invalidateOptionsMenu();
    }

    /**
     * Builds the row menu from the local user's role and the row's audio state. An offline row
     * with no response, a left state or still awaiting a response gets a reinvite entry, unless
     * getTrackCount() is 20. Users who are neither host nor presenter get audio entries only.
     * Hosts and presenters get role and audio entries, but only for online rows.
     */
    protected void addContextMenuItems(ContextMenu menu, SessionParticipant item, int groupId) {
        if (item == null) {
            return;
        }

        // Rows that ParticipantListFragment rejects get no items at all.
        if (!ParticipantListFragment.canShowContextMenu(item))
            return;

        SessionParticipant.InviteResponse inviteResponse = item.getInviteResponse();

        if (!item.isOnline() && (inviteResponse == SessionParticipant.InviteResponse.NO_RESPONSE
                || inviteResponse == SessionParticipant.InviteResponse.LEFT || inviteResponse == SessionParticipant.InviteResponse.WAIT_FOR_RESPONSE)
                && item.getTrackCount() != 20) {
            menu.add(groupId, 6, 0, StringRes.reinvite);
        }

        boolean isHost = LiveMeetManager.getInstance().isHost();
        boolean isPresenter = LiveMeetManager.getInstance().isPresenter();

        // Plain participants see entries only for rows in audio. A VoIP row offers unmute when
        // muted (if canMuteParticipants) or mute otherwise, plus leave VoIP. A telephony row
        // offers unmute or mute by its phone mute state. A row in audio but in neither gets call
        // using VoIP and dial in, as the flags allow.
        if (!isHost && !isPresenter) {
            if (item.isAudioJoined()) {
                if(item.isInVoipChannel()) {
                    if (item.isMuted()) {
                        if(FeatureFlags.canMuteParticipants())
                            menu.add(groupId, 5, 0, StringRes.unmute);
                    } else {
                        menu.add(groupId, 0, 0, StringRes.mute);
                    }
                    menu.add(groupId, 3, 0, StringRes.leave_voip);
                }
                else if (item.isInTelephonySession()) {
                    if (item.isTelephoneMuted()) {
                        if(FeatureFlags.canMuteParticipants())
                            menu.add(groupId, 5, 0, StringRes.unmute);
                    } else {
                        menu.add(groupId, 0, 0, StringRes.mute);
                    }
                }
                else{
                    if(FeatureFlags.isTelephonyEnabled())
                        menu.add(groupId, 9, 0, StringRes.call_using_voip);
                    if (FeatureFlags.isDialInEnabled() && LiveMeetManager.getInstance().hasTelephony())
                        menu.add(groupId, 10, 0, StringRes.dial_in);
                }
            }
        }
        else if (item.isOnline()) {
            // Make host needs the local user to be host, the feature key enabled, and a row that
            // is not already host and not telephony-only.
            if (isHost && !item.isHost() && FeatureConfig.getInstance().isEnabled(FeatureKeys.MAKE_HOST_ENABLED) && !item.isPureTelephonyRoster()) {
                menu.add(groupId, 7, 0, StringRes.make_host);
            }

            // Make presenter is offered to any row that is not already presenter and not
            // telephony-only.
            if (!item.isPresenter() && !item.isPureTelephonyRoster()) {
                menu.add(groupId, 1, 0, StringRes.make_presenter);
            }

            // Id 8 is added for rows not in audio when the local user is host and the binder
            // allows meetings.
            if (isHost && LiveMeetManager.getInstance().getBinderObject().isMeetAllowed() && !item.isAudioJoined()) {
                menu.add(groupId, 8, 0, StringRes.Invite_Again);

            }
            // Mute all and mute need the local user in VoIP or telephony; for example, a host with
            // no audio sees neither.
            SessionParticipant myRoster = LiveMeetManager.getInstance().getMyRoster();
            boolean isVoipState = (myRoster != null && (myRoster.isInVoipChannel() || myRoster.isInTelephonySession()));
            if (myRoster != null && (isVoipState)) {
                menu.add(groupId, 2, 0, StringRes.mute_all);
            }

            if (isVoipState && item.isInVoipChannel() && !item.isMuted()) {
                menu.add(groupId, 0, 0, StringRes.mute);
            } else if(isVoipState && item.isInTelephonySession() && !item.isTelephoneMuted()) {
                menu.add(groupId, 0, 0, StringRes.mute);
            }

            // Rows already in audio get the same unmute, leave and call choices as above, without
            // the canMuteParticipants flag. Otherwise unmute depends on the role flag and on the
            // local user having audio while the row is muted in VoIP or telephony.
            if (item.isAudioJoined()) {
                if(item.isInVoipChannel()) {
                    if (item.isMuted()) {
                        menu.add(groupId, 5, 0, StringRes.unmute);
                    }
                    menu.add(groupId, 3, 0, StringRes.leave_voip);
                }
                else if (item.isInTelephonySession()) {
                    if (item.isTelephoneMuted()) {
                        menu.add(groupId, 5, 0, StringRes.unmute);
                    }
                }
                else{
                    if(FeatureFlags.isTelephonyEnabled())
                        menu.add(groupId, 9, 0, StringRes.call_using_voip);
                    if (FeatureFlags.isDialInEnabled() && LiveMeetManager.getInstance().hasTelephony())
                        menu.add(groupId, 10, 0, StringRes.dial_in);
                }
            } else if ((isHost && FeatureFlags.canHostUnmute()) || (isPresenter && FeatureFlags.canPresenterUnmute())) {
                if(isVoipState && item.isInVoipChannel() && item.isMuted()) {
                    menu.add(groupId, 5, 0, StringRes.unmute);
                }
                else if(isVoipState && item.isInTelephonySession() && item.isTelephoneMuted()) {
                    menu.add(groupId, 5, 0, StringRes.unmute);
                }
            }
        }
    }

    /**
     * Waiting-room users replace the adapter roster.
     */
    private void onRosterChanged(List<SessionParticipant> participants) {
        adapter.setRoster(participants);
    }

    /**
     * Newly created room users replace the adapter roster in the same way.
     */
    private void onMeetUsersChanged(List<SessionParticipant> participants) {
        adapter.setRoster(participants);
    }

    /**
     * The updated list is not read; the adapter refreshes its own roster.
     */
    private void onRosterReset(List<SessionParticipant> participants) {
        adapter.refreshRoster();
    }

    /**
     * Deleted users are applied as a filter on the current roster.
     */
    private void onRosterFiltered(List<SessionParticipant> participants) {
        adapter.applyFilter(participants);
    }

    private void onReinviteConfirmed(SessionParticipant participant, DialogInterface dialog, int which) {
        viewModel.blockWaitingRoomUser2(participant);
    }
}
