/*
 * Shows one user's profile: cover, name, title and company, presence, contact rows, shared
 * conversations, client groups, a backup-user offer, and on one's own profile the edit, password
 * and admin entries. onCreate unpacks the arguments written by newInstance into the user, an
 * optional conversation and three hide flags, then builds both presenters and the view model.
 * onViewCreated binds every view and only then attaches the presenters to this fragment, which
 * implements the screen interfaces whose methods (showUser, showPresenceInfo, showBinders and
 * others) fill those views. The last presence status is kept so roster changes from the view model
 * can re-run the backup-user check. A Handler re-requests presence on a schedule, and an EventBus
 * subscription refreshes client groups; onDestroy cancels the pending request and unregisters.
 */
package com.belrazo.mepsdk.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.DialogHelper;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderObjectVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.quicklink.QuickLinkUrls;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView2;
import com.belrazo.util.Log;

import app.model.BinderMember;
import app.model.Group2;
import app.model.Item;
import app.model.Room;
import app.model.Team;
import app.model.User;
import app.model.UserBinder;
import app.model.UserRelation;
import app.model.UserTeam;

import app.config.FeatureFlags;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;
import app.config.ColorRes;
import app.config.FeatureConfig;

import app.meet.PresenceApi;
import app.meet.SessionManager;

import app.links.FeatureChecks;
import links.SignupHost;

import app.core.AppContext;

import app.clientgroup.ClientGroupsFragment;
import clientgroup.GroupPickerFragment;
import clientgroup.ProfilePresenter;
import clientgroup.ProfilePresenterImpl;
import clientgroup.ProfileScreen;

import app.contacts.TeamProfileDetails;

import app.editor.BinderActionsInteractorImpl;
import editor.UserBinderAdapter;

import flows.ActionsState;

import app.util.PhoneFormatter;
import app.util.SnackbarUtils;
import app.util.UserCapUtil;
import app.util.UserNameUtil;
import app.util.ViewModelFactory;
import app.util.BinderUtil;

import base.BaseFragment;

import broadcast.BroadcastManager;

import color.ColorUtils2;

import conference.MeetManager;

import parcel.ParcelUtils;

import parcelable.ParcelableUser;

import app.data.Resource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import event.BusEvent;

import app.base.AppDelegate;

public class UserProfileFragment extends BaseFragment implements ProfileScreen, UserProfileContract.UserProfileView, View.OnClickListener, ProfileTeamsAdapter.ActionListener {
    private final static String TAG = UserProfileFragment.class.getSimpleName();
    /**
     * Profile being shown, rebuilt in onCreate from the "user" argument; onViewCreated and
     * showUser dereference it directly, so that argument has to be present.
     */
    private User user;
    /**
     * Optional conversation context, null when no "BinderObjectVO" argument was given; it feeds
     * the view model load, the quick-link org domain and the backup-user checks.
     */
    private Room binderObject;
    /**
     * When true, showUser hides the call buttons for service accounts and onRelationDeleted2 does
     * not close the screen.
     */
    private boolean hideChatMeet = false;
    private boolean hideEditButton = false;
    private boolean hideChangePassword = false;

    private MXCoverView coverView;
    private TextView nameView;
    private TextView titleView;
    private TextView companyView;

    private MXPresenceTextView presenceView;
    private View presenceContainer;
    private View presenceStatusContainer;
    private View callButtonsContainer;
    private View quickLinkContainer;
    private TextView presenceTimeView;
    private TextView presenceStatusView;
    private TextView meetButton;
    private TextView chatButton;

    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView departmentItem;
    private MXProfileDetailItemView locationItem;
    private MXProfileDetailItemView quickLinkItem;
    private FloatingActionButton fab;

    private RecyclerView listView;
    private UserBinderAdapter adapter;
    private TextView chatLinkView;
    private TextView groupsTitle, groupsEmptyView;

    private View divider1, divider2;

    private View showMoreGroupsView;

    private TextView contactInfoHeader;
    private MXProfileDetailItemView2 changePasswordItem;
    private MXProfileDetailItemView2 adminItem;
    private View adminDivider;
    private View contactInfoDivider;

    private TextView backupUsersTitle;
    private View backupUsersSection;
    private MXBackupUserItemView backupUsersItem;



    private TeamProfileDetails meetPresenter;

    private ProfilePresenterImpl profilePresenter;

    private ConversationMembersViewModel viewModel;

    private ProfileListener listener;

    /**
     * Last status passed to showPresenceInfo, null until one arrives; the roster observer reuses
     * it to re-evaluate the backup-user section.
     */
    private PresenceApi.PresenceStatus presenceInfo;

    private RecyclerView groupsView;
    private ProfileTeamsAdapter groupsAdapter;

    /**
     * The Handler uses the looper of the thread that creates the fragment; showPresenceInfo
     * removes any pending presenceRefresher before posting, so at most one refresh is queued.
     */
    private final Handler handler = new Handler();
    private final Runnable presenceRefresher = new Runnable() {
        @Override
        public void run() {
            profilePresenter.refreshPresence();
        }
    };

    /**
     * Compares by user id with equals; the conversation must have an owner.
     */
    private boolean isBinderOwner(Room binder, User user) {
        return binder.getOwner().getUserId().equals(user.getUserId());
    }

    /**
     * Linear scan over every member of the conversation, matching on user id.
     */
    private boolean isUserInBinder(Room binder, User user) {
        for (BinderMember binderMember : binder.getAllUsers()) {
            if (binderMember.getUserId().equals(user.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns UserCapUtil's verdict for the current member count; the backup-user add button calls
     * addMember only when this is false.
     */
    private boolean canInviteToBinder(Room binder) {
        int boardMemberCount = binder.getMembersCount();
        return UserCapUtil.checkBoardUsersReached(getContext(), boardMemberCount);
    }

    /**
     * Reads the arguments before building the presenters, because both are constructed with the
     * user taken from them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // newInstance writes a UserRelationVO for a UserRelation and a UserObjectVO for any
            // other user, so the unwrapped object is one of these two types.
            Object parcel = args.getParcelable("user");
            Object o = ParcelUtils.unwrap(parcel);
            if (o != null) {
                if (o instanceof UserRelationVO)
                    this.user = ((UserRelationVO) o).toUserRelation();
                else
                    this.user = ((UserObjectVO) o).toUserObject();
            }
            parcel = args.getParcelable("BinderObjectVO");
            BinderObjectVO binderObjectVO = (BinderObjectVO) ParcelUtils.unwrap(parcel);
            if (binderObjectVO != null) {
                this.binderObject = binderObjectVO.toBinderObject();
            }
            hideChatMeet = args.getBoolean("hide_chat_meet", false);
            hideEditButton = args.getBoolean("hide_edit_button", false);
            // With arguments present but the key absent, the change-password row stays hidden;
            // with no arguments at all the field keeps its false default.
            hideChangePassword = args.getBoolean("hide_change_password", true);
        }

        profilePresenter = new ProfilePresenterImpl(user);
        meetPresenter = new TeamProfileDetails();
        meetPresenter.setUser(user);

        viewModel = new ViewModelProvider(this,
                ViewModelFactory.getOrCreate(AppDelegate.getInstance().getDataProvider()))
                .get(ConversationMembersViewModel.class);
        // The conversation and its roster are loaded only when a conversation was passed; without
        // one the roster observer in onStart has nothing to react to.
        if (binderObject != null) {
            viewModel.loadBinder(binderObject.getSessionKey());
        }
    }

    /**
     * Removing the pending refresh keeps the Runnable from calling refreshPresence on a destroyed
     * presenter; unregistering is conditional because registration in onViewCreated happens only
     * when client groups are shown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(presenceRefresher);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        profilePresenter.destroy();
        meetPresenter.destroy();
    }

    /**
     * The presenters outlive the view (built in onCreate), so they are detached here and
     * re-attached by the next onViewCreated.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        profilePresenter.detachView();
        meetPresenter.detachView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_user_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) requireContextCompat();
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                // The options menu, and with it the Home handling in onOptionsItemSelected, is
                // enabled only when the activity provides an action bar.
                setHasOptionsMenu(true);
            }
        }
        groupsView = view.findViewById(IdRes.client_groups_list);

        listView = view.findViewById(IdRes.shared_binders_list);
        listView.setLayoutManager(new FixedLinearLayoutManager(getContext()));

        // Tapping a shared conversation opens it through OpenChat.
        adapter = new UserBinderAdapter(new UserBinderAdapter.OnBinderClickListener() {
            @Override
            public void onBinderClick(View view, UserBinder binder) {
                new OpenChat(requireContextCompat(), null).openBinder(binder);
            }
        });

        listView.setAdapter(adapter);

        showMoreGroupsView = view.findViewById(IdRes.view_all_binders_layout);

        chatLinkView = view.findViewById(IdRes.view_all_binders);
        // Dispatched through this fragment's onClick, which matches on the view_all_binders id.
        chatLinkView.setOnClickListener(this);

        groupsTitle = view.findViewById(IdRes.shared_binders_title);
        groupsEmptyView = view.findViewById(IdRes.shared_binders_empty);

        coverView = view.findViewById(IdRes.profile_cover);
        nameView = view.findViewById(IdRes.profile_name);
        locationItem = view.findViewById(IdRes.profile_location);
        titleView = view.findViewById(IdRes.profile_title);

        companyView = view.findViewById(IdRes.profile_company);

        callButtonsContainer = view.findViewById(IdRes.profile_actions);

        meetButton = view.findViewById(IdRes.profile_meet);
        // A running meeting is left instead of starting a new one; otherwise the tap is ignored
        // while the presenter reports isEnableForm, and the topic is the two names joined by "+"
        // inside meet_topic_format, e.g. current user "Ann" and profile "Bob" give "Ann+Bob".
        meetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LiveMeetManager.isMeetInProgress()) {
                    MeetManager.getInstance().leave();
                } else {
                    if (meetPresenter != null && meetPresenter.isEnableForm()) {
                        return;
                    }
                    // When meetings are enabled in the settings, the meet screen opens with the
                    // profile user as sole invitee and an editable topic; otherwise the presenter
                    // starts the meeting directly with the same topic.
                    if (AppContext.getInstance().getMeetSettings().isMeetEnabled()) {
                        Bundle args = new Bundle();
                        List<UserObjectVO> invitees = new ArrayList<>();
                        UserObjectVO inviteeVO = new UserObjectVO();
                        inviteeVO.copyFrom(user);
                        invitees.add(inviteeVO);
                        args.putParcelable("invitees", ParcelUtils.wrap(invitees));
                        args.putString("arg_default_meet_topic", AppDelegate.getString(StringRes.meet_topic_format, SessionManager.getInstance().getCurrentUser().getName() + "+" + user.getName()));
                        args.putBoolean("is_show_call_topic", true);
                        BinderNavigator.startMeet(activity, args);
                    } else {
                        String topic = AppDelegate.getString(StringRes.meet_topic_format, SessionManager.getInstance().getCurrentUser().getName() + "+" + user.getName());
                        meetPresenter.startMeet(topic);
                    }
                }
            }
        });
        divider1 = view.findViewById(IdRes.profile_actions_divider_top);
        divider2 = view.findViewById(IdRes.profile_actions_divider_bottom);
        chatButton = view.findViewById(IdRes.profile_call);
        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                meetPresenter.startChat(false);
            }
        });

        presenceView = view.findViewById(IdRes.profile_presence);
        presenceContainer = view.findViewById(IdRes.profile_presence_layout);
        // Initial visibility comes from the feature flag alone; showPresenceInfo refines it once a
        // status arrives, and the status block stays hidden until then.
        boolean enabled = FeatureConfig.isUserPresenceEnabled();
        presenceContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
        presenceStatusContainer = view.findViewById(IdRes.profile_status_layout);
        presenceStatusContainer.setVisibility(View.GONE);
        presenceTimeView = view.findViewById(IdRes.profile_status_time);
        presenceStatusView = view.findViewById(IdRes.profile_status_message);

        quickLinkContainer = view.findViewById(IdRes.profile_quick_link_layout);

        quickLinkItem = view.findViewById(IdRes.profile_quick_link);
        quickLinkItem.setSubtitleTextColor(ColorUtils2.getColor(quickLinkItem, ColorRes.link_text_color));
        quickLinkItem.setOnClickListener((v) -> onQuickLinkClick(v));

        contactInfoHeader = view.findViewById(IdRes.contact_info_title);
        contactInfoDivider = view.findViewById(IdRes.contact_info_divider);

        emailItem = view.findViewById(IdRes.profile_email);
        emailItem.setSubtitleTextColor(ColorUtils2.getColor(emailItem, ColorRes.link_text_color));
        emailItem.setOnClickListener((v) -> onEmailClick(v));

        phoneItem = view.findViewById(IdRes.profile_phone);
        phoneItem.setIcon(ResourceIds.ic_phone);
        phoneItem.setSubtitleTextColor(ColorUtils2.getColor(emailItem, ColorRes.link_text_color));
        phoneItem.setOnClickListener((v) -> onPhoneClick(v));

        departmentItem = view.findViewById(IdRes.profile_department);
        departmentItem.setIcon(ResourceIds.ic_department);
        fab = view.findViewById(IdRes.profile_edit);
        // 20 dp is converted to pixels for the current density before padding the edit button.
        int padding = ActivityNavigator.dpToPx(getContext(), 20.0F);
        fab.setPadding(padding, padding, padding, padding);
        // The edit button appears only on one's own profile unless the caller hid it; it calls
        // onEdit, which by default forwards to onEditProfile.
        if (user.isMyself2() && !hideEditButton) {
            fab.show();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onEdit();
                }
            });
        } else {
            fab.hide();
        }
        // changePasswordItem, adminItem and adminDivider are looked up only in this branch and
        // stay null otherwise, which is why showUser and onSettingsChanged check them for null.
        if (user.isMyself2() && !hideChangePassword) {
            View cpDivider = view.findViewById(IdRes.change_password_divider);
            changePasswordItem = view.findViewById(IdRes.change_password);
            boolean isLdapAccount = FeatureChecks.isLdapAccount(user);
            // LDAP accounts hide the password row and its divider.
            cpDivider.setVisibility(isLdapAccount ? View.GONE : View.VISIBLE);
            changePasswordItem.setVisibility(isLdapAccount ? View.GONE : View.VISIBLE);
            changePasswordItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is the Boolean showUser stores from hasPassword: 2000 is passed when
                    // the user has a password, 1000 when not.
                    startActivity(ChangePasswordActivity.createIntent(getContext(), (Boolean) changePasswordItem.getTag() ? 2000 : 1000));
                }
            });

            adminDivider = view.findViewById(IdRes.admin_divider);
            adminItem = view.findViewById(IdRes.admin_settings);
            // Sets the admin row's visibility now; onSettingsChanged is also an interface
            // callback, so it can run again later.
            onSettingsChanged();
            adminItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BinderNavigator.showFragment(requireContextCompat(), GroupPickerFragment.class, null);
                }
            });
        }
        backupUsersTitle = view.findViewById(IdRes.backup_user_title);
        backupUsersSection = view.findViewById(IdRes.backup_user_layout);
        backupUsersItem = view.findViewById(IdRes.backup_user_item);
        // Client groups appear only when a non-service viewer looks at a service account and the
        // org enables the welcome message.
        final boolean showGroups = !SessionManager.getInstance().getCurrentUser().isServiceAccount() && user.isServiceAccount() && AppContext.getInstance().getSession().getOrg().isWelcomeMessageEnabled();
        if (showGroups) {
            List<Team> groups = user.getClientTeams();
            // With no client teams the list and its title keep their layout visibility and no
            // EventBus subscription is made.
            if (groups != null) {
                if (!EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().register(this);
                }

                groupsView.setVisibility(View.VISIBLE);
                view.findViewById(IdRes.client_groups_title).setVisibility(View.VISIBLE);
                groupsView.setLayoutManager(new LinearLayoutManager(requireContext()));

                groupsAdapter = new ProfileTeamsAdapter(this);
                groupsAdapter.setTeams(groups);
                groupsView.setAdapter(groupsAdapter);
            }

        } else {
            groupsView.setVisibility(View.GONE);
            view.findViewById(IdRes.client_groups_title).setVisibility(View.GONE);
        }

        // Attached after every view field is assigned, since the presenter callbacks write to
        // those fields.
        profilePresenter.attachView(this);

        meetPresenter.attachView(this);
        // The presenter's user loading is skipped on one's own profile.
        if (!user.isMyself2()) {
            meetPresenter.loadUsers();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The observers are tied to the fragment's lifecycle and outlive onStop, so each onStart
        // removes them first to avoid adding a second copy.
        viewModel.getEndMeetStatus().removeObservers(this);
        viewModel.getEndMeetStatus().observe(this, new Observer<Resource<Boolean>>() {
            @Override
            public void onChanged(Resource<Boolean> b) {
                Resource.Status status = b.getStatus();
                if (status == Resource.Status.REQUESTING) {
                    showLoading();
                } else if (status == Resource.Status.COMPLETED) {
                    hideProgress();
                    BroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("action_back_to_chat_stream"));
                    requireActivity().finish();
                } else if (status == Resource.Status.FAILED) {
                    hideProgress();

                    AndroidUtils.showInfoDialogWithOk(requireContextCompat(), (DialogInterface.OnClickListener) null);
                }
            }
        });

        viewModel.getRoster().removeObservers(this);
        viewModel.getRoster().observe(this, new Observer<List<BinderMember>>() {
            @Override
            public void onChanged(List<BinderMember> binderMembers) {
                // Roster changes re-check the backup-user offer only after a presence status has
                // arrived.
                if (presenceInfo != null) {
                    updateBackupUsers(presenceInfo);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Home arrow is consumed even when no listener is set.
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onClose();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the quick-link request: the org's customize link is the base, the URL gets the
     * conversation's org domain only for a non-local conversation (null otherwise), and the JWT
     * fetched by the presenter is handed to QuickLinkCallback with the same state.
     */
    private void onQuickLinkClick(View view) {
        ActionsState as = new ActionsState();
        String baseUrl = AppContext.getInstance().getSession().getOrg().getCustomizeLink();
        as.setBaseUrl(baseUrl);
        as.setUrl(QuickLinkUrls.build(user, binderObject != null && !binderObject.isLocal() ? binderObject.getOrgDomain() : null, baseUrl, AppContext.getInstance().getSession().getOrg().getCustomizeLinkLabel()));
        as.setAuthType("JWT");
        meetPresenter.fetchJwt(as, new QuickLinkCallback(this, as));
    }


    /**
     * The mailto intent is started only when some activity can resolve it, so a device without a
     * mail app does nothing.
     */
    private void onEmailClick(View view) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        String uriText = "mailto:" + FeatureChecks.getEmail(user);
        Uri uri = Uri.parse(uriText);
        emailIntent.setData(uri);
        if (ActivityNavigator.canResolve(requireContextCompat(), emailIntent)) {
            startActivity(emailIntent);
        }
    }


    /**
     * Dials the raw number from FeatureChecks, not the PhoneFormatter version shown in the row;
     * like email, it starts only when resolvable.
     */
    private void onPhoneClick(View view) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);

        String phoneNumber = FeatureChecks.getPhoneNumber(user);
        String uriText = "tel:" + phoneNumber;
        Uri uri = Uri.parse(uriText);
        callIntent.setData(uri);
        if (ActivityNavigator.canResolve(requireContextCompat(), callIntent)) {
            startActivity(callIntent);
        }
    }

    @Override
    public void showProgress() {
        DialogHelper.showMessage(requireContextCompat(), getString(StringRes.loading));
    }


    @Override
    public void showCallError() {
        ActivityNavigator.showCallFailedDialog(getContext());
    }

    /**
     * The parameter shadows the field, so the call peer is the user the presenter passes in.
     */
    @Override
    public void onCallStarted(User user) {
        Bundle args = new Bundle();
        ParcelableUser u = new ParcelableUser(user);
        args.putParcelable("call_peer_user", u);
        BinderNavigator.startCall(getContext(), null, args);
    }

    @Override
    public void onRelationDeleted2() {
        if (listener != null && !hideChatMeet) {
            listener.onClose();
        }
    }

    /**
     * Writes the keys that onCreate reads; the conversation key is omitted when binderObject is
     * null.
     */
    static UserProfileFragment newInstance(User user, Room binderObject, boolean hideChat, boolean hideEditButton, boolean hideChagePassword) {
        UserProfileFragment fragment = new UserProfileFragment();
        Bundle args = new Bundle();
        if (user instanceof UserRelation) {
            UserRelationVO wrapper = UserRelationVO.from((UserRelation) user);
            args.putParcelable("user", ParcelUtils.wrap(wrapper));
        } else {
            UserObjectVO wrapper = UserObjectVO.from(user);
            args.putParcelable("user", ParcelUtils.wrap(wrapper));
        }

        if (binderObject != null) {
            BinderObjectVO binderObjectVO = BinderObjectVO.from(binderObject);
            args.putParcelable("BinderObjectVO", ParcelUtils.wrap(binderObjectVO));
        }
        args.putBoolean("hide_chat_meet", hideChat);
        args.putBoolean("hide_edit_button", hideEditButton);
        args.putBoolean("hide_change_password", hideChagePassword);
        fragment.setArguments(args);
        return fragment;
    }

    private void setDividerVisibility(int visibility) {
        divider1.setVisibility(visibility);
        divider2.setVisibility(visibility);
    }

    private void setSubtitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
        companyView.setVisibility(visibility);
    }

    /**
     * The offer needs every one of: a service-account viewer, status 400, a backup user, the
     * feature enabled for the conversation, the profile user owning it, the backup user not
     * already a member, and BinderUtil.canAddMember; otherwise all three views are hidden.
     */
    private void updateBackupUsers(PresenceApi.PresenceStatus statusInfo) {
        User statusUser = statusInfo.backupUser;

        final boolean enabled = SessionManager.getInstance().getCurrentUser().isServiceAccount() && statusInfo.status == 400 && statusUser != null &&
                BinderUtil.isFeatureEnabled(binderObject) &&
                isBinderOwner(binderObject, user) && !isUserInBinder(binderObject, statusUser);
        if (enabled && BinderUtil.canAddMember(binderObject)) {
            backupUsersSection.setVisibility(View.VISIBLE);
            backupUsersTitle.setVisibility(View.VISIBLE);
            backupUsersItem.setVisibility(View.VISIBLE);
            String userName = UserNameUtil.getPlainName(statusUser);
            backupUsersTitle.setText(getResources().getString(StringRes.out_of_office_backup_user, userName));
            // The listener is replaced on each call, so it adds the backup user from the latest
            // status.
            backupUsersItem.setAddButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without network the tap is only logged.
                    if (!AndroidUtils.checkNetworkAndConnection(requireActivity())) {
                        Log.w(TAG, "onClick: no internet connection!");
                        return;
                    }
                    if (!canInviteToBinder(binderObject)) {
                        viewModel.addMember(statusUser.getUserId());
                    }
                }
            });
            backupUsersItem.setUser(statusUser, false);
        } else {
            backupUsersSection.setVisibility(View.GONE);
            backupUsersItem.setVisibility(View.GONE);
            backupUsersTitle.setVisibility(View.GONE);
        }
    }

    /**
     * The listener may stay null; every call site checks it first.
     */
    public void setListener(ProfileListener callback) {
        this.listener = callback;
    }

    public interface ProfileListener {
        void onClose();

        // ProfileDetailsActivity names the other two callbacks onEditProfile and onOpenUserSearch.
        void onEditProfile();

        void onOpenUserSearch();

        /**
         * The edit button uses this, so a host can override onEdit or just implement
         * onEditProfile.
         */
        default void onEdit() {
            onEditProfile();
        }

        /** "View all conversations": the screen searching what the two people share. */
        default void onChat() {
            onOpenUserSearch();
        }
    }

    /**
     * Most fields are read from the stored user, while the service/standard checks, the detail
     * policy choice and hasPassword use updatedUser.
     */
    @Override
    public void showUser(User updatedUser) {
        CoverViewHelper.bindUser(coverView, user, false);
        nameView.setText(UserNameUtil.getDisplayName(user));
        boolean showDividers = FeatureChecks.isReachable(user);
        setDividerVisibility(showDividers ? View.VISIBLE : View.GONE);

        if (user.isServiceAccount()) {
            setSubtitleVisibility(View.GONE);
        } else {
            setSubtitleVisibility(View.VISIBLE);
            String title = user.getTitle();
            titleView.setText(title);
            titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

            String company = user.getOrgDisplayName();
            companyView.setText(company);
            companyView.setVisibility(TextUtils.isEmpty(company) ? View.GONE : View.VISIBLE);
        }
        Group2 org = AppContext.getInstance().getSession().getOrg();
        boolean isCollaborator = AppContext.getInstance().getContacts().isCollaborator(user);
        UserRelation userRelation = AppContext.getInstance().getContacts().findContact(user.getUserId());
        boolean hasSameOrgSocialRelation = (userRelation != null);
        Log.d(TAG, "showUserInfo: isCollaborator={}", isCollaborator);

        // Call buttons are hidden for: one's own profile; a service account when hideChatMeet is
        // set; a standard user viewing a service account with collaborator conversations disabled
        // and no contact relation; a disabled user; or calls disabled globally.
        if (user.isMyself2() || (hideChatMeet && updatedUser.isServiceAccount()) ||
                (updatedUser.isStandardUser() && user.isServiceAccount() && org.isCreateCollaboratorConversationDisabled() && !hasSameOrgSocialRelation) ||
                user.isDisabled() || FeatureFlags.isCallDisabled()) {
            callButtonsContainer.setVisibility(View.GONE);
        } else {
            boolean showMeet = meetPresenter.canMeetNow();
            boolean showChat = meetPresenter.canChat();
            // The container shows only when the presenter allows at least one of meet or chat,
            // each button matching its own check.
            if (showMeet || showChat) {
                callButtonsContainer.setVisibility(View.VISIBLE);
                chatButton.setVisibility(showChat ? View.VISIBLE : View.GONE);
                meetButton.setVisibility(showMeet ? View.VISIBLE : View.GONE);
                meetButton.setEnabled(true);
                chatButton.setEnabled(true);
            } else {
                callButtonsContainer.setVisibility(View.GONE);
            }
        }
        // The quick link appears for a standard user viewing a service account when the org
        // enables a customize link, labelled with the org's link label.
        if (user.isServiceAccount() && updatedUser.isStandardUser() && org.isCustomizeLinkEnabled()) {
            quickLinkContainer.setVisibility(View.VISIBLE);
            quickLinkItem.setSubtitle(org.getCustomizeLinkLabel());
        } else {
            quickLinkContainer.setVisibility(View.GONE);
        }
        // The detail policy is chosen by updatedUser's account type; each row below also needs a
        // non-empty value.
        boolean canShowUserInfo = updatedUser.isServiceAccount() ? FeatureChecks.canShowServiceAccountDetails(user) : FeatureChecks.canShowUserDetails(user);

        String email = FeatureChecks.getEmail(user);
        boolean showEmail = canShowUserInfo && !TextUtils.isEmpty(email);
        emailItem.setSubtitle(email);
        emailItem.setVisibility(showEmail ? View.VISIBLE : View.GONE);

        String phoneSubtitle = FeatureChecks.getPhoneNumber(user);
        // The number is formatted for display only; onPhoneClick dials the unformatted value.
        phoneSubtitle = PhoneFormatter.format(phoneSubtitle);
        boolean showPhone = canShowUserInfo && !TextUtils.isEmpty(phoneSubtitle);
        phoneItem.setSubtitle(phoneSubtitle);
        phoneItem.setVisibility(showPhone ? View.VISIBLE : View.GONE);

        String departmentSubtitle = user.getExtensionPhoneNumber();
        boolean showDepartment = canShowUserInfo && !TextUtils.isEmpty(departmentSubtitle);
        departmentItem.setSubtitle(departmentSubtitle);
        departmentItem.setVisibility(showDepartment ? View.VISIBLE : View.GONE);

        String locSubtitle = user.getDisplayId();
        // The location row also needs the global display-id visibility check.
        boolean showLocation = canShowUserInfo && FeatureChecks.isDisplayIdVisible()
                && !TextUtils.isEmpty(locSubtitle);
        locationItem.setSubtitle(locSubtitle);
        locationItem.setVisibility(showLocation ? View.VISIBLE : View.GONE);

        // The contact header and divider appear when at least one of the four rows is visible.
        boolean showCoInfo = showEmail || showPhone || showDepartment || showLocation;
        contactInfoHeader.setVisibility(showCoInfo ? View.VISIBLE : View.GONE);
        contactInfoDivider.setVisibility(showCoInfo ? View.VISIBLE : View.GONE);

        // The tag set here is what the change-password click reads, and the title switches between
        // change and set password.
        if (changePasswordItem != null) {
            changePasswordItem.setTag(updatedUser.hasPassword());
            changePasswordItem.setTitle(getString(updatedUser.hasPassword() ? StringRes.change_password : StringRes.set_password));
        }
    }

    @Override
    public void showPresenceInfo(PresenceApi.PresenceStatus status) {
        Log.d(TAG, "showPresenceInfo(), {}", status == null ? "" : status.toString());
        // The status is stored even when null, which stops the roster observer from using an older
        // status; the early return leaves the current views unchanged.
        this.presenceInfo = status;
        if (status == null)
            return;

        boolean enabled = FeatureConfig.isUserPresenceEnabled();
        boolean showOOO = FeatureConfig.isShowOOOOnly();
        // With the feature on, the container shows unless only that mode is set and the status is
        // not 400; e.g. enabled, OOO-only, status 200 gives GONE.
        presenceContainer.setVisibility(
                (enabled && !showOOO) || (enabled && showOOO && status.status == 400) ? View.VISIBLE : View.GONE);

        // A scheduled status shows its schedule text and re-arms the refresher; a negative delay
        // from getNextRefreshDelay leaves no refresh pending.
        if (status.hasSchedule()) {
            presenceView.setPresence(status.status, SignupHost.getScheduleText(status.schedule), status.awayMode);
            handler.removeCallbacks(presenceRefresher);
            final long nextInterval = SignupHost.getNextRefreshDelay(status.schedule);
            if (nextInterval >= 0) {
                handler.postDelayed(presenceRefresher, nextInterval);
            }
        } else {
            presenceView.setPresence(status.status, status.showMessage ? status.statusText : null, status.awayMode);
        }
        if (status.status == 400) {
            presenceStatusContainer.setVisibility(View.VISIBLE);

            String fromTime = SignupHost.formatTime(status.startTime);
            String toTime = SignupHost.formatTime(status.endTime);
            // An endTime of 0 gives the "from" wording; a positive endTime with a different
            // formatted end gives "start - end", e.g. "9:00 - 17:00"; otherwise only the start is
            // shown.
            if (status.endTime == 0) {
                fromTime = AppDelegate.getString(StringRes.out_of_office_from, fromTime);
            } else if (status.endTime > 0 && !fromTime.equals(toTime)) {
                fromTime += " - " + toTime;
            }

            presenceTimeView.setVisibility(View.VISIBLE);
            presenceTimeView.setText(fromTime);

            // A non-negative reasonType shows its label, hidden if empty; otherwise a non-empty
            // message is shown; otherwise the line is hidden.
            if (status.reasonType >= 0) {
                String label = BinderActionsInteractorImpl.getLabel(status.reasonType);
                if (TextUtils.isEmpty(label)) {
                    presenceStatusView.setVisibility(View.GONE);
                } else {
                    presenceStatusView.setText(label);
                    presenceStatusView.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(status.message)) {
                presenceStatusView.setText(status.message);
                presenceStatusView.setVisibility(View.VISIBLE);
            } else {
                presenceStatusView.setVisibility(View.GONE);
            }
        } else if (status.showMessage && !TextUtils.isEmpty(status.message)) {
            presenceStatusContainer.setVisibility(View.VISIBLE);
            presenceTimeView.setVisibility(View.GONE);
            presenceStatusView.setVisibility(View.VISIBLE);
            presenceStatusView.setText(status.message);
        } else {
            presenceStatusContainer.setVisibility(View.GONE);
        }

        // Runs on every non-null status so the backup-user offer follows presence changes.
        updateBackupUsers(status);
    }

    @Override
    public void showBinders(List<UserBinder> binders) {
        // Shared conversations are not shown on one's own profile.
        if (user.isMyself2())
            return;
        if (binders == null || binders.isEmpty()) {
            if (groupsTitle != null)
                groupsTitle.setVisibility(View.VISIBLE);
            if (groupsEmptyView != null)
                groupsEmptyView.setVisibility(View.VISIBLE);
            if (showMoreGroupsView != null)
                showMoreGroupsView.setVisibility(View.GONE);
            return;
        }


        if (groupsTitle != null)
            groupsTitle.setVisibility(View.VISIBLE);
        if (groupsEmptyView != null)
            groupsEmptyView.setVisibility(View.GONE);

        // More than five entries show the first five plus a link with the full count; e.g. 8
        // conversations give 5 rows and a "view all" count of 8.
        if (binders.size() > 5) {
            adapter.setItems(binders.subList(0, 5));
            if (chatLinkView != null)
                chatLinkView.setText(AppDelegate.getString(StringRes.view_all_conversations_count, binders.size()));
            if (showMoreGroupsView != null)
                showMoreGroupsView.setVisibility(View.VISIBLE);
        } else {
            adapter.setItems(binders);
            if (showMoreGroupsView != null)
                showMoreGroupsView.setVisibility(View.GONE);
        }

        // The adapter is notified after setItems on both branches.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == IdRes.view_all_binders) {
            if (listener != null) {
                listener.onChat();
            }
        }
    }

    /**
     * The admin rows exist only on one's own profile after onViewCreated, so an earlier or other
     * call returns without effect.
     */
    @Override
    public void onSettingsChanged() {
        if (adminItem == null || adminDivider == null || user == null) {
            return;
        }

        if (user.isMyself2()) {
            // Both admin views follow the org's isOrgAdmin flag.
            adminDivider.setVisibility(AppContext.getInstance().getSession().getOrg().isOrgAdmin() ? View.VISIBLE : View.GONE);
            adminItem.setVisibility(AppContext.getInstance().getSession().getOrg().isOrgAdmin() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Orders by name using String.compareTo, which is case-sensitive.
     */
    private static int compareGroups(Team group1, Team group2) {
        return group1.getName().compareTo(group2.getName());
    }

    /**
     * Only "SERVICE_ZOOM" launches a meeting; any other type is logged and ignored.
     */
    @Override
    public void openServiceType(String serviceType, UserBinder binder, User user) {
        Log.d(TAG, "navigateToVendorInstantMeet: vendorServiceType={}", serviceType);

        Bundle args = new Bundle();
        if (user != null) {
            ParcelableUser userWrapper = new ParcelableUser(user);
            args.putParcelable("call_peer_user", userWrapper);
        }
        if (binder != null) {
            UserBinderVO binderWrapper = new UserBinderVO();
            binderWrapper.copyFrom(binder);
            args.putParcelable("UserBinderVO", ParcelUtils.wrap(binderWrapper));
        }
        // The peer user and the conversation are attached to the arguments only when non-null.
        if ("SERVICE_ZOOM".equals(serviceType)) {
            BinderNavigator.startZoomMeet(getContext(), args);
        } else {
            Log.w(TAG, "navigateToVendorInstantMeet: {} unsupported!", serviceType);
        }
    }

    @Subscribe
    public void handleEvents(BusEvent event) {
        // Only events of type 236 are handled; others are ignored.
        if (event.getType() == 236) {
            List<Team> teams = new ArrayList<>();
            // "groups" is a JSON array of team ids (GroupAssignmentViewModel sends them). A missing
            // or empty value yields an empty, still sorted list that replaces the adapter's teams.
            String str = event.getBundle().getString("groups", "");
            if (!TextUtils.isEmpty(str)) {
                String[] groupStrs = new Gson().fromJson(str, String[].class);
                List<String> list = Arrays.asList(groupStrs);
                for (String gn : list) {
                    // The object is created as a Team, so the cast back always succeeds. It
                    // carries only its id, as User.getClientTeams builds them.
                    Item group = new UserTeam();
                    group.setId(gn);
                    teams.add((Team)group);
                }
            }
            // Sorted by compareGroups before replacing the adapter's teams.
            Collections.sort(teams, (group1, group2) -> {
                return compareGroups(group1, group2);
            });
            if (groupsAdapter != null) {
                groupsAdapter.setTeams(teams);
                groupsAdapter.notifyDataSetChanged();
            }
            // The snackbar appears even when the groups list was never built.
            SnackbarUtils.makeSnackbarRes(getView(), StringRes.groups_updated, 0).show();
        }
    }

    /**
     * Controls the visibility of the groups adapter's edit button; it has no effect when client
     * groups are not shown.
     */
    @Override
    public void setCallEnabled(boolean enabled) {
        if (groupsAdapter != null) {
            groupsAdapter.setEditButtonVisible(enabled);
        }
    }

    /**
     * Opens ClientGroupsFragment in a stack activity, passing the profile user under the
     * "UserObjectVO" key.
     */
    @Override
    public void onEditGroupsClick() {
        Bundle args = new Bundle();
        UserObjectVO wrapper = UserObjectVO.from(user);
        args.putParcelable("UserObjectVO", ParcelUtils.wrap(wrapper));
        ActivityNavigator.startFragment(requireContext(), MXStackActivity.class, ClientGroupsFragment.class.getName(), args);
    }
}
