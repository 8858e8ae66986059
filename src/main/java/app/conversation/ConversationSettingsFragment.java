/*
 * Drives the settings screen of one conversation: a collapsing header with cover and title, a
 * status menu, lists of members, guests and bots, an invitation panel, and buttons for leave,
 * delete, deactivate, archive and duplicate. onCreate builds the conversation from the
 * "user_binder" argument and creates the presenter, list adapters and activity-scoped chat view
 * model. onViewCreated binds and wires the views, then attaches this fragment to the presenter as
 * its ConversationSettingsView. The presenter calls back into the view methods (refreshView,
 * showMembersWithSelection, showError and others) to fill text and toggle visibility, while clicks
 * go either to the presenter or to the host Listener. The presenter is detached in onDestroyView
 * and released in onDestroy, and the fragment's visibility is forwarded to it from onStart,
 * onHiddenChanged and setUserVisibleHint.
 */
package app.conversation;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.chat.ChatViewModel;
import com.belrazo.binder.ui.chat.ChatViewModelFactory;
import com.belrazo.binder.ui.chat.InvitationController;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.chat.DuplicateConversationActivity;
import com.belrazo.mepsdk.contact.TeamProfileDetailsActivity;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import contract.ContactPickContract;

import app.model.UserBinder;
import app.model.BinderMember;
import app.model.Room;
import app.model.User;

import app.config.IdRes;
import app.config.LayoutRes;
import app.config.AppPlurals;
import app.config.StringRes;
import app.config.FeatureKeys;
import app.config.FeatureFlags;
import app.config.FeatureConfig;
import app.config.ColorRes;
import app.config.BrandColorRes;
import app.config.AppServices;

import app.meet.SessionManager;

import app.links.FeatureChecks;

import app.core.CapabilityState;
import app.core.AppContext;
import core.BinderUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import members.ui.MemberActionListener;

import app.mvp.Presenter;
import base.BaseFragment;

import app.util.SnackbarUtils;
import app.util.KeyboardHelper;
import app.util.UserNameUtil;
import app.util.BinderActionUtil;
import app.util.BinderUtil;
import app.util.Preferences;

import broadcast.BroadcastHub;
import callback.ThirdPartyCallback;
import livechat.ClientDelegate;
import dialog.DialogBuilder;
import feature.FeatureManager;
import limit.BoardLimitChecker;
import app.conversation.RemoveMemberCallback;
import notes.NotesFragment;
import parcel.ParcelUtils;
import res.ResourceUtils;
import theme.ThemeColors;
import thirdparty.ThirdPartyResult;

/**
 * Acts as the presenter's view, follows the app bar's collapse offset to fade the header, handles
 * the back and rename clicks by view id, and receives the invitation panel's button callbacks.
 */
public class ConversationSettingsFragment extends BaseFragment implements ConversationSettingsView, AppBarLayout.OnOffsetChangedListener, View.OnClickListener, InvitationController.Callback {
    private static final String TAG = "ConversationSettingsFragment";
    private AppBarLayout appBarLayout;
    private AppCompatImageView backButton;
    private AppCompatImageView abstractButton;
    private TextView countBadge;
    private MXCoverView topCover;
    private MXCoverView bottomCover;
    private MXCoverView topCoverSub;
    private MXCoverView bottomCoverSub;
    private View toolbarBackground;
    private View titleBarBackground;
    private View collapsedTitleView;
    private TextView titleView;
    private TextView descriptionView;
    private View menuAnchorView;
    private View addNoteView;
    private TextView statusView;
    private TextView notesView;
    private TextView memberCountView;
    private View membersSectionHeader;
    private RecyclerView membersRecycler;
    private View moreMembersView;
    private ExtendedFloatingActionButton addMemberFab;
    private MaterialButton primaryActionButton;
    private MaterialButton secondaryActionButton;
    private MaterialButton archiveActionButton;
    private MaterialButton leaveButton;
    private MaterialButton duplicateButton;
    private View archiveView;
    private TextView guestCountView;
    private RecyclerView guestsRecycler;
    private View showAllMembersRow;
    private View showAllGuestsRow;
    private View guestSectionHeader;
    private TextView botCountView;
    private RecyclerView botsRecycler;
    private View botsSectionHeader;
    private View ownerView;
    private View snackbarAnchor;
    private NestedScrollView scrollView;
    private View relationPendingView;
    private View actionsContainer;
    private Listener listener;
    private InvitationController invitationController;

    /**
     * Holds every member the presenter last supplied, so "show all" can pass the full list while
     * the adapter gets at most five rows.
     */
    private final List<BinderMember> members = new ArrayList<>();
    private MemberAdapter membersAdapter;
    /**
     * Same role as members, for guests.
     */
    private final List<BinderMember> guests = new ArrayList<>();
    private MemberAdapter guestsAdapter;
    /**
     * Built with a null action listener in onCreate, so bot rows get no member actions.
     */
    private MemberAdapter botsAdapter;
    /**
     * Shared by the members and guests adapters; each callback is routed as written below, so an
     * adapter event's name alone does not tell which screen action it triggers.
     */
    private final MemberActionListener memberActionListener = new MemberActionListener() {
        @Override
        public void onMemberAdded(BinderMember member) {
            // Without a host listener the event is dropped.
            if (listener != null) {
                listener.onMemberSelected(member);
            }
        }

        @Override
        public void onItemClick(View view) {
        }

        @Override
        public void onMemberUpdated(BinderMember member) {
            // Hands the member to the host's onMemberChat.
            dispatchChatMember(member);
        }

        @Override
        public void onMemberRemoved(BinderMember member) {
            // Opens a profile screen for the member.
            openMemberProfile(member);
        }

        @Override
        public void onMemberRoleChanged(BinderMember member) {
            // Asks the presenter to change the member's role.
            showMemberAdmin(member);
        }

        @Override
        public void onMemberStatusChanged(BinderMember member) {
            // Starts the removal flow, which may end in a dialog, a host call or a third-party
            // callback.
            removeMember(member);
        }
    };

    /**
     * Created in onCreate and attached to the views at the end of onViewCreated; most view
     * callbacks read their state from it.
     */
    private ConversationSettingsPresenter chatSession;
    private CapabilityState capabilityState;
    /**
     * Registered in onCreate and removed in onDestroy; a capability change rebuilds the leave and
     * delete buttons because refreshView reads isAvailable.
     */
    private final CapabilityState.StateListener sessionListener = new CapabilityState.StateListener() {
        @Override
        public void onStateChanged() {
            refreshActions();
        }
    };
    /**
     * Only a single tap is acted on; every other gesture returns false or does nothing.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // The showContextMenu overload that takes a touch position exists from API 24, so
            // older devices show the menu anchored to the view instead.
            if (Build.VERSION.SDK_INT >= 24) {
                menuAnchorView.showContextMenu(e.getX(), e.getY());
            } else {
                menuAnchorView.showContextMenu();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };
    /**
     * Returning true consumes the whole touch stream, which the detector needs: it only reports a
     * single tap after seeing the matching down event.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
    };
    private KeyboardHelper keyboardHelper;
    /**
     * Scroll position saved just before the keyboard changes and restored after it, so the page
     * does not jump.
     */
    private int scrollY = 0;

    /**
     * Created in onViewCreated for the status anchor; the touch listener uses it, so touches
     * cannot arrive before it exists.
     */
    private GestureDetector gestureDetector;

    private Room room;
    private ChatViewModel chatViewModel;
    /**
     * Header tint read in onCreate; onOffsetChanged blends its RGB with a computed alpha.
     */
    private int accentColor;
    private UserBinder userBinder;
    /**
     * Registered as a field initializer because the activity result API requires registration
     * before the fragment is created; the result goes to onResendInviteResult.
     */
    private final ActivityResultLauncher<Intent> pickContactLauncher = registerForActivityResult(
            new ContactPickContract(),
            result -> this.onResendInviteResult(result)
    );
    /**
     * Registered in onCreate and unregistered in onDestroy; on the back-to-chat action it finishes
     * the whole host activity.
     */
    BroadcastReceiver backReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_back_to_chat_stream".equals(intent.getAction())) {
                getActivity().finish();
            }
        }
    };

    /**
     * Null means not yet computed; updateAddMemberView fills it once and reuses it for the
     * fragment's lifetime.
     */
    private Boolean canAddUser = null;

    /**
     * Acts only on RESULT_OK with data and a bound invitation controller; any other result is
     * ignored.
     */
    private void onResendInviteResult(final ActivityResult result) {
        Log.d(TAG, "mResendInvitedLauncher result={}", result);
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Intent data = result.getData();
            if (data != null && invitationController != null) {
                // A missing extra reads as false, so the controller gets 0 unless the screen
                // reported success, in which case it gets 200.
                boolean isSuccess = data.getBooleanExtra("isSuccess", false);
                invitationController.onInvitationResult(isSuccess ? 200 : 0);
                invitationController.refresh();
            }
        }
    }

    /**
     * Order matters: the conversation must be read from the arguments before the presenter, the
     * Room and the adapters, all of which use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        capabilityState = AppContext.getInstance().getCapabilityState();
        // Paired with removeStateListener in onDestroy.
        capabilityState.addStateListener(sessionListener);
        IntentFilter intentFilter = new IntentFilter("action_back_to_chat_stream");
        BroadcastHub.getInstance(getContext()).registerReceiver(backReceiver, intentFilter);
        // Precondition: the arguments must carry a UserBinderVO under "user_binder"; otherwise
        // userBinder stays null and the getBinderId call below throws.
        if (getArguments() != null) {
            Object parcelled = ParcelUtils.unwrap(getArguments().getParcelable("user_binder"));
            if (parcelled instanceof UserBinderVO) {
                userBinder = ((UserBinderVO) parcelled).toUserBinder();
            }
        }
        chatSession = new ConversationSettingsPresenter();
        chatSession.initialize(userBinder);
        accentColor = getResources().getColor(BrandColorRes.header_background);
        // This Room carries only the binder id and is shared by all three adapters and the view
        // model source.
        room = new Room();
        room.setBinderId(userBinder.getBinderId());
        membersAdapter = new MemberAdapter(requireContext(), room, false, memberActionListener);
        // The third argument is true only for the guests adapter.
        guestsAdapter = new MemberAdapter(requireContext(), room, true, memberActionListener);
        botsAdapter = new MemberAdapter(requireContext(), room, false, null);
        ChatViewModelFactory chatViewModelFactory = new ChatViewModelFactory(ChatViewModel.createSource(room));
        // Scoped to the activity, so other fragments of the same activity that ask for
        // ChatViewModel get this instance; load is called on every fragment creation.
        chatViewModel = new ViewModelProvider(requireActivity(), chatViewModelFactory).get(ChatViewModel.class);
        chatViewModel.load();
    }

    /**
     * Binds each view field used later by the view callbacks and wires the click handlers;
     * attachView comes last, after all those fields are assigned.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        if (appCompatActivity != null) {
            Toolbar toolbar = view.findViewById(IdRes.toolbar);
            // The title is drawn by this screen's own views, so the toolbar title is cleared and
            // its display disabled, and the up arrow is off because a separate back button is
            // used.
            toolbar.setTitle(null);
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }
        topCover = view.findViewById(IdRes.cover_top);
        bottomCover = view.findViewById(IdRes.cover_bottom);
        topCoverSub = view.findViewById(IdRes.cover_top_small);
        bottomCoverSub = view.findViewById(IdRes.cover_bottom_small);
        appBarLayout = view.findViewById(IdRes.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);
        backButton = view.findViewById(IdRes.btn_back);
        abstractButton = view.findViewById(IdRes.btn_rename);
        backButton.setOnClickListener(this);
        abstractButton.setOnClickListener(this);
        toolbarBackground = view.findViewById(IdRes.toolbar_background);
        titleBarBackground = view.findViewById(IdRes.title_bar_background);
        collapsedTitleView = view.findViewById(IdRes.collapsed_title);
        titleView = view.findViewById(IdRes.title);
        ownerView = view.findViewById(IdRes.owner);
        descriptionView = view.findViewById(IdRes.description);
        menuAnchorView = view.findViewById(IdRes.status_anchor);
        // Initial visibility from config; showLoading may change it once the presenter knows the
        // status policy.
        menuAnchorView.setVisibility(FeatureConfig.isStatusHidden() ? View.GONE : View.VISIBLE);
        gestureDetector = new GestureDetector(menuAnchorView.getContext(), gestureListener);
        menuAnchorView.setOnTouchListener(touchListener);
        // Needed so showContextMenu on the anchor reaches onCreateContextMenu.
        registerForContextMenu(menuAnchorView);
        countBadge = view.findViewById(IdRes.count_badge);
        {
            {
                // Visibility is decided once here from the presenter.
                view.findViewById(IdRes.notes_entry).setVisibility(chatSession.canShowNotes() ? View.VISIBLE : View.GONE);

                view.findViewById(IdRes.notes_entry).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();

                        bundle.putString("binderId", userBinder.getBinderId());
                        // Passes the timeline flag through to the notes screen unchanged,
                        // defaulting to false when absent.
                        if (getArguments() != null) {
                            bundle.putBoolean("extra_arg_is_from_timeline",
                                    getArguments().getBoolean("extra_arg_is_from_timeline", false));
                        }
                        ActivityNavigator.showFragment(getActivity(), BinderNavigator.forViewType(8),
                                NotesFragment.class.getName(), bundle, NotesFragment.class.getSimpleName());
                    }
                });
            }

            statusView = view.findViewById(IdRes.status);
            addNoteView = view.findViewById(IdRes.share_row);
            // When sharing is not allowed the row is hidden and gets no click handler.
            if (chatSession.canShare()) {
                addNoteView.setVisibility(View.VISIBLE);
                addNoteView.setOnClickListener(this::onAddNoteClick);
            } else {
                addNoteView.setVisibility(View.GONE);
            }
        }

        memberCountView = view.findViewById(IdRes.member_count);
        membersSectionHeader = view.findViewById(IdRes.members_header);
        membersRecycler = view.findViewById(IdRes.members_list);
        {
            // Nested scrolling is off so the lists move with the outer NestedScrollView instead of
            // scrolling on their own.
            membersRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
            membersRecycler.setNestedScrollingEnabled(false);
            membersRecycler.setAdapter(membersAdapter);
        }

        guestCountView = view.findViewById(IdRes.guest_count);
        guestsRecycler = view.findViewById(IdRes.guests_list);
        {
            guestsRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
            guestsRecycler.setNestedScrollingEnabled(false);
            guestsRecycler.setAdapter(guestsAdapter);
        }

        moreMembersView = view.findViewById(IdRes.more_members);
        showAllMembersRow = view.findViewById(IdRes.show_all_members);
        // Both "show all" rows pass the full stored lists, not the five rows shown.
        showAllMembersRow.setOnClickListener(this::onShowMembersClick);
        showAllGuestsRow = view.findViewById(IdRes.show_all_guests);
        showAllGuestsRow.setOnClickListener(this::onShowGuestsClick);
        guestSectionHeader = view.findViewById(IdRes.guests_header);
        snackbarAnchor = view.findViewById(IdRes.snackbar_anchor);
        // This row's click asks the presenter for a link through requestLink.
        view.findViewById(IdRes.copy_link_row).setOnClickListener(this::onLeaveClick);
        addMemberFab = view.findViewById(IdRes.add_member_fab);
        addMemberFab.setOnClickListener(this::onAddMemberClick);

        {
            notesView = view.findViewById(IdRes.notes_label);

            // Field names and view ids differ: btn_leave runs onPrimaryActionClick, btn_delete
            // runs onDeleteClick, and btn_deactivate is the leaveButton field, shown only for
            // freemium when the conversation can be deactivated.
            primaryActionButton = view.findViewById(IdRes.btn_leave);
            primaryActionButton.setOnClickListener(this::onPrimaryActionClick);
            secondaryActionButton = view.findViewById(IdRes.btn_delete);
            secondaryActionButton.setOnClickListener(this::onDeleteClick);
            leaveButton = view.findViewById(IdRes.btn_deactivate);
            leaveButton.setVisibility(FeatureFlags.isFreemium() && userBinder.canDeactivate() ? View.VISIBLE : View.GONE);
            leaveButton.setOnClickListener(this::onDeactivateButtonClick);

            Button adminSettingsButton = view.findViewById(IdRes.btn_support);
            adminSettingsButton.setOnClickListener(this::onAdminSettingsClick);
            // Only made visible here; with the feature off the button keeps its layout visibility.
            if (FeatureManager.getInstance().isEnabled(FeatureKeys.SUPPORT_CENTER)) {
                adminSettingsButton.setVisibility(View.VISIBLE);
            }
        }

        scrollView = view.findViewById(IdRes.scroll_view);
        // Released in onDestroyView.
        keyboardHelper = KeyboardHelper.register(getActivity(), new KeyboardHelper.Callback() {
            @Override
            public void onKeyboardWillChange(int keyboardHeight) {
                scrollY = scrollView.getScrollY();
            }

            @Override
            public void onKeyboardChanged(int keyboardHeight) {
                scrollView.smoothScrollTo(0, scrollY);
            }
        });

        { // relation invite
            relationPendingView = view.findViewById(IdRes.relation_pending);
            invitationController = new InvitationController();
            // The panel starts hidden and is shown later by setBusy(true).
            invitationController.bind(getActivity(), chatViewModel, relationPendingView,
                    userBinder.getPeer(), this);
            relationPendingView.setVisibility(View.GONE);
        }

        actionsContainer = view.findViewById(IdRes.actions_container);
        // Hidden until updateActionsVisibility decides from the buttons' visibility.
        actionsContainer.setVisibility(View.GONE);
        duplicateButton = view.findViewById(IdRes.btn_duplicate);
        duplicateButton.setOnClickListener(this::onDuplicateClick);
        archiveActionButton = view.findViewById(IdRes.btn_archive);
        archiveView = view.findViewById(IdRes.archive_row);
        archiveView.setOnClickListener(this::onArchiveClick);
        final boolean isFreemium = FeatureFlags.isFreemium();
        // Archive shows when not freemium and not hidden by config, and when the current user is
        // not a service account or the conversation is neither social nor service. A service
        // account in a social conversation leaves both views at their layout visibility.
        if (!isFreemium && !FeatureConfig.isArchiveHidden()) {
            if (!SessionManager.getInstance().getCurrentUser().isServiceAccount() ||
                    !(userBinder.isSocialConversation() || userBinder.isServiceConversation())) {
                archiveActionButton.setVisibility(View.VISIBLE);
                archiveView.setVisibility(View.VISIBLE);
                setActionState(userBinder.isArchived(), userBinder.isArchiveDisabled());
            }
        } else {
            archiveActionButton.setVisibility(View.GONE);
            archiveView.setVisibility(View.GONE);
        }

        botCountView = view.findViewById(IdRes.bot_count);
        botsSectionHeader = view.findViewById(IdRes.bots_header);
        botsRecycler = view.findViewById(IdRes.bots_list);
        {
            botsRecycler.setLayoutManager(new FixedLinearLayoutManager(getContext()));
            botsRecycler.setNestedScrollingEnabled(false);
            botsRecycler.setAdapter(botsAdapter);
        }
        // From here the presenter can drive this fragment's view callbacks.
        chatSession.attachView(ConversationSettingsFragment.this);
    }

    /**
     * A null view counts as not visible, so checks made before a view is bound read as hidden.
     */
    private boolean isVisibleView(final View view) {
        if (view == null) {
            return false;
        }
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Fills the bots section: it is hidden for freemium or an empty or null list; otherwise count,
     * not the list size, picks the plural text and the list goes to botsAdapter.
     */
    @Override
    public void showMembers(final List<BinderMember> list, final int count) {
        final boolean isFreemium = FeatureFlags.isFreemium();
        Log.d(TAG, "updateBotsView: isFreemium={}", isFreemium);
        if (isFreemium || list == null || list.isEmpty()) {
            botCountView.setVisibility(View.GONE);
            botsSectionHeader.setVisibility(View.GONE);
        } else {
            botCountView.setVisibility(View.VISIBLE);
            botsSectionHeader.setVisibility(View.VISIBLE);
            botCountView.setText(ResourceUtils.getQuantityString(AppPlurals.bots_count, count, count));
            botsAdapter.setItems(list);
        }
        // The bots header is one input of the actions container rule, so that rule is recomputed
        // after it changes.
        updateActionsVisibility();
    }

    // The actions box is hidden when no action button is shown, or when only the member list tail is visible
    private void updateActionsVisibility() {
        // && binds tighter than ||. Example: duplicate visible, bots header hidden, more-members
        // row visible and guests header hidden makes the second clause true, so the container is
        // hidden although a button is visible.
        if (actionsContainer != null) {
            if (!isVisibleView(duplicateButton) && !isVisibleView(primaryActionButton) && !isVisibleView(secondaryActionButton)
                    || !isVisibleView(botsSectionHeader) && isVisibleView(moreMembersView) && !isVisibleView(guestSectionHeader)) {
                actionsContainer.setVisibility(View.GONE);
            } else {
                actionsContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showMemberAdmin(BinderMember member) {
        chatSession.changeMemberRole(member);
    }

    private boolean canManageMembers() {
        // Room-based conversations check admin rights on the Room, others on the UserBinder.
        if (chatSession.isRoomBased()) {
            return BinderUtil.isRoomAdminOnly(room);
        } else {
            return BinderUtil.isBinderAdminOnly(userBinder);
        }
    }

    private void dispatchChatMember(BinderMember member) {
        if (listener != null) {
            listener.onMemberChat(member);
        }
    }

    private void removeMember(BinderMember member) {
        // A restricted conversation with a host listener hands off to onAdminAction before
        // anything else, even for a null member; without a listener the flow continues.
        if (listener != null && userBinder != null && userBinder.isRestricted()) {
            listener.onAdminAction();
            return;
        }

        if (member == null) {
            return;
        }
        // A registered third-party callback takes over removal entirely and no dialog is shown;
        // the cast throws if the app delegate is not a ClientDelegate.
        ThirdPartyCallback<ThirdPartyResult> callback = ((ClientDelegate) AppServices.getDelegate()).getRemoveMemberCallback();
        if (callback != null) {
            Log.i(TAG, "callback to third-party for removing chat member");
            callback.dispatch(null, new RemoveMemberCallback(member));
            return;
        }

        final boolean canManage = canManageMembers();
        // A managing user cannot remove the sole owner; the limit dialog is shown instead of the
        // confirmation.
        if (canManage && BinderActionUtil.isSoleOwner(room, member.getUserId())) {
            showLimitDialog();
        } else {
            new DialogBuilder(requireContext()).setMessage(getString(StringRes.remove_member_message, UserNameUtil.getDisplayName(member)))
                    .setPositiveButton(StringRes.remove, (dialog, which) -> confirmRemoveMember(member, dialog, which))
                    .setNegativeButton(StringRes.no, null).show();
        }
    }

    private void confirmRemoveMember(BinderMember member, DialogInterface dialog, int which) {
        // Dialog and button arguments are unused; the presenter performs the removal.
        this.chatSession.removeFromBinder(member);
    }

    private void openMemberProfile(final BinderMember member) {
        // Teams open the team profile; group entries and placeholders open nothing.
        if (member.isTeam()) {
            // open team member profile
            Intent intent = TeamProfileDetailsActivity.createIntent(getActivity(),
                    member.getTeamId(), room, true);
            startActivity(intent);
        } else if (!member.isGroupEntry() && !member.isPlaceholder()) {
            // With the profile feature off, or for a client in a social conversation, the tap does
            // nothing.
            if (!FeatureManager.getInstance().isEnabled(FeatureKeys.PROFILE_VIEW)) {
                return;
            }
            if (userBinder != null && userBinder.isSocialConversation() && member.isClient()) {
                return;
            }

            // open normal user's profile
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            Intent intent = ProfileDetailsActivity.createIntentWithBinder(activity,
                    member, room,
                    true, true);
            startActivity(intent);
        }
    }

    private void onAddMemberClick(final View v) {
        // As in removal, a third-party callback gets the binder id and the host is not called.
        ThirdPartyCallback<String> callback = ((ClientDelegate) AppServices.getDelegate()).getAddMemberCallback();
        if (callback != null && userBinder != null) {
            Log.i(TAG, "callback to third-party for adding chat member");
            callback.dispatch(null, userBinder.getBinderId());
            return;
        }

        if (listener != null) {
            // The host receives the presenter's member list so it can tell who is already in the
            // conversation.
            listener.onAddMembers(chatSession.getMembers());
        }
    }

    private void onShowMembersClick(View v) {
        if (listener != null) {
            listener.onShowMembers(userBinder, members, false);
        }
    }

    private void onShowGuestsClick(View v) {
        if (listener != null) {
            listener.onShowMembers(userBinder, guests, true);
        }
    }

    private void onAddNoteClick(View v) {
        // With no host listener the tap does nothing.
        if (this.listener != null) {
            if (userBinder != null && userBinder.isRestricted()) {
                listener.onAdminAction();
            } else {
                this.listener.onLinkAction(chatSession.getShareLink());
            }
        }
    }

    private void onLeaveClick(View v) {
        this.chatSession.requestLink();
    }

    private void onDuplicateClick(View v) {
        duplicateConversation();
    }

    private void duplicateConversation() {
        // Wrapped under "user_binder", the same key onCreate reads, so the duplicate screen
        // receives a copy of this conversation.
        Bundle bundle = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        bundle.putParcelable("user_binder", ParcelUtils.wrap(userBinderVO));
        Intent intent = new Intent(getActivity(), DuplicateConversationActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void showArchiveQuestionDialog() {
        Log.d(TAG, "showArchiveQuestionAlert: ");
        String hitServerText = getString(StringRes.archive_question);
        // Remaining days of the organization; when above zero and the user is not a service
        // account, a blank line and the days text are appended, for example 7 adds the 7-days
        // message.
        final long ten = AppContext.getInstance().getUserSession().getOrganization().getRemainingDays();

        if (ten > 0 && !SessionManager.getInstance().getCurrentUser().isServiceAccount()) {
            hitServerText += "\n\n";
            hitServerText += getString(StringRes.archive_days_left, ten);
        }
        // The OK button routes to onArchiveConfirmed.
        new DialogBuilder(requireContext())
                .setTitle(StringRes.archive_title)
                .setMessage(hitServerText)
                .setPositiveButton(StringRes.ok, (dialog, which) -> onArchiveConfirmed(dialog, which))
                .show();
    }

    private void showRestrictedDialog() {
        // Shown by onPrimaryActionClick when a managing user who is the sole owner tries to leave.
        new DialogBuilder(requireContext()).setTitle(StringRes.cannot_leave_title).setMessage(StringRes.cannot_leave_message).setPositiveButton(StringRes.ok, null).show();
    }

    private void showLimitDialog() {
        // Shown by removeMember when a managing user tries to remove the sole owner.
        new DialogBuilder(requireContext()).setTitle(StringRes.cannot_remove_title).setMessage(StringRes.cannot_remove_message).setPositiveButton(StringRes.ok, null).show();
    }

    private void showDeleteAlert() {
        final SpannableString content = new SpannableString(getString(StringRes.delete_action));
        final int color = ThemeColors.getColor(requireContext(), ColorRes.colorDestructive, 0);
        // The span covers the whole label, so the entire confirm text takes the destructive color.
        content.setSpan(new ForegroundColorSpan(color), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        new DialogBuilder(requireContext()).setTitle(StringRes.delete_title).setMessage(StringRes.delete_message).setConfirmButton(content, (dialog, which) -> onDeleteConfirmed(dialog, which)).setNegativeButton(StringRes.cancel, null).show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        this.chatSession.delete();
    }

    private static void onArchiveConfirmed(DialogInterface dialog, int which) {
    }

    /**
     * Same construction as showDeleteAlert; confirming calls the presenter's leave.
     */
    private void showLeaveAlert() {
        final SpannableString content = new SpannableString(getString(StringRes.leave_action));
        final int color = ThemeColors.getColor(requireContext(), ColorRes.colorDestructive, 0);
        content.setSpan(new ForegroundColorSpan(color), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        new DialogBuilder(requireContext()).setTitle(StringRes.leave_title).setMessage(StringRes.leave_message).setConfirmButton(content, (dialog, which) -> onLeaveConfirmed(dialog, which)).setNegativeButton(StringRes.cancel, null).show();
    }

    private void onLeaveConfirmed(DialogInterface dialog, int which) {
        this.chatSession.leave();
    }

    private void onArchiveClick(View v) {
        showArchiveQuestionDialog();
    }

    private void showRenameDialog() {
        // The layout is shared with another screen, so its other input field is hidden here.
        final View dialogView = getLayoutInflater().inflate(LayoutRes.dialog_rename, null);
        final EditText editText = (EditText) dialogView.findViewById(IdRes.edit_name);
        final TextInputLayout inputLayout = (TextInputLayout) dialogView.findViewById(IdRes.input_name);
        dialogView.findViewById(IdRes.rename_input).setVisibility(View.GONE); // the page screen's field of the shared layout
        inputLayout.setHint(ResourceUtils.getString(StringRes.name_hint));
        editText.setText(this.chatSession.getTitle());
        // Selecting the prefilled title lets typing replace it in one step.
        editText.selectAll();
        new DialogBuilder(requireContext()).setTitle(StringRes.rename_title).setView(dialogView).setPositiveButton(StringRes.save, (dialog, which) -> onRenameConfirmed(editText, dialog, which)).setNegativeButton(StringRes.cancel, (dialog, which) -> onRenameCancelled(editText, dialog, which)).show();
    }

    private void onRenameCancelled(EditText editText, DialogInterface dialog, int which) {
        // Cancel only hides the keyboard; the title is unchanged.
        ActivityNavigator.hideKeyboard(requireActivity(), editText);
    }

    private void onRenameConfirmed(EditText editText, DialogInterface dialog, int which) {
        // Input is trimmed first, so whitespace such as "  " becomes empty and no rename is sent.
        final String title = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(title)) {
            this.chatSession.rename(title);
        }
    }

    /**
     * Handles only the back and rename buttons; other views use method references.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == IdRes.btn_back) {
            if (this.listener != null) {
                this.listener.onBack();
            }
        } else if (id == IdRes.btn_rename) {
            showRenameDialog();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Unknown item ids map to -1 and fall through to super without changing status.
        int state = menuIdToArchiveState(item.getItemId());
        if (state != -1) {
            item.setChecked(true);
            this.chatSession.setStatus(state);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Must stay in step with the ids added in onCreateContextMenu: 100 gives 0, 200 gives 10, 300
     * gives 20.
     */
    private static int menuIdToArchiveState(int id) {
        if (id == 100) {
            return 0;
        } else if (id == 200) {
            return 10;
        } else if (id == 300) {
            return 20;
        } else {
            return -1;
        }
    }

    /**
     * State 0 and any unlisted value show the open label; 10 shows resolved or closed depending on
     * the presenter, for example resolved when usesResolvedLabel is true; 20 shows on hold.
     */
    private int archiveTextFor(int state) {
        int text = StringRes.status_open;
        switch (state) {
            case 10:
                if (this.chatSession != null && this.chatSession.usesResolvedLabel()) {
                    text = StringRes.status_resolved;
                    break;
                } else {
                    text = StringRes.status_closed;
                    break;
                }
            case 20:
                text = StringRes.status_on_hold;
                break;
        }
        return text;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menu only for the status anchor, which is registered in onViewCreated; the item ids feed
        // menuIdToArchiveState.
        if (v == this.menuAnchorView) {
            menu.add(0, 100, 0, StringRes.status_open);
            if (this.chatSession.usesResolvedLabel()) {
                menu.add(0, 200, 0, StringRes.status_resolved);
            } else {
                menu.add(0, 200, 0, StringRes.status_closed);
            }
            menu.add(0, 300, 0, StringRes.status_on_hold);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /**
     * The archive explanation shows on every toggle until onArchiveStateChanged has stored the
     * "archive_tag" preference, as in WSSettingsFragment. The archive request is sent either way.
     */
    private void onArchiveToggleClick(boolean enabled, View v) {
        if (!Preferences.getBoolean(requireActivity(), "archive_tag")) {
            showArchiveQuestionDialog();
        }
        // enabled is the archived flag captured in setActionState, so the request flips it:
        // archived true sends setArchived(false).
        this.chatSession.setArchived(!enabled);
    }

    private void updateListOrder() {
        // Merges the rows currently shown, at most five members plus at most five guests, drops
        // team entries and sends the rest to the presenter.
        if (this.chatSession != null) {
            List<BinderMember> allMembers = new ArrayList<>();
            allMembers.addAll(membersAdapter.getItems());
            allMembers.addAll(guestsAdapter.getItems());
            final Iterator<BinderMember> iterator = allMembers.listIterator();
            while (iterator.hasNext()) {
                final BinderMember member = iterator.next();
                if (member.isTeam()) {
                    iterator.remove();
                }
            }
            this.chatSession.updateMemberOrder(allMembers);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tells the presenter the screen is visible when the fragment starts.
        this.chatSession.setVisible(true);
    }

    @Override
    public void onDestroy() {
        // Releases the presenter, removes the capability listener and unregisters the receiver
        // before super, undoing the setup from onCreate.
        Presenter presenter = this.chatSession;
        if (presenter != null) {
            presenter.release();
        }

        CapabilityState capabilityState = this.capabilityState;
        if (capabilityState != null) {
            capabilityState.removeStateListener(sessionListener);
        }

        BroadcastHub.getInstance(getContext()).unregisterReceiver(backReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the keyboard helper registration and the attachView call made in onViewCreated.
        this.keyboardHelper.release();
        this.chatSession.detachView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // true ^ hidden equals !hidden, so a hidden fragment reports not visible.
        this.chatSession.setVisible(true ^ hidden);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.chatSession.setVisible(isVisibleToUser);
    }

    private void refreshActions() {
        // Entry point for capability changes; it reruns refreshView.
        this.refreshView();
    }

    @Override
    public void refreshView() {
        // showSecondary drives primaryActionButton and showArchive drives secondaryActionButton.
        // Example: canLeave true, canDelete true, capability unavailable shows the primary button
        // and hides the secondary one.
        boolean showSecondary = chatSession.canLeave();
        boolean showArchive = chatSession.canDelete();
        if (capabilityState != null) {
            // With no capability state the delete permission alone decides.
            showArchive = showArchive && capabilityState.isAvailable();
        }

        boolean enableActions = showSecondary || showArchive;
        if (!enableActions) {
            primaryActionButton.setVisibility(View.GONE);
            secondaryActionButton.setVisibility(View.GONE);
        } else {
            primaryActionButton.setVisibility(showSecondary ? View.VISIBLE : View.GONE);
            secondaryActionButton.setVisibility(showArchive ? View.VISIBLE : View.GONE);
        }
        // Button visibility feeds the container rule, so it is recomputed last.
        updateActionsVisibility();
    }

    @Override
    public void setReadonly(boolean readonly) {
        // Forwards to the shared view model when it exists.
        if (this.chatViewModel != null) {
            this.chatViewModel.setReadOnly(readonly);
        }
    }

    private void onPrimaryActionClick(View v) {
        final boolean canManage = canManageMembers();
        // A managing user who is the sole owner cannot leave and gets the restricted dialog;
        // everyone else gets the leave confirmation.
        if (canManage && BinderActionUtil.isSoleOwner(room, SessionManager.getInstance().getCurrentUser().getUserId())) {
            showRestrictedDialog();
        } else {
            showLeaveAlert();
        }
    }

    private void onDeactivateClick() {
        // Reads the deactivated state from the presenter's room, not from the local room field.
        final boolean isDeactive = BinderUtil.isDeactivated(chatSession.getRoom());
        if (isDeactive) {
            // Reactivation is blocked with the upgrade dialog when the board limit is reached;
            // deactivation is not checked against it.
            if (BoardLimitChecker.isLimitReached()) {
                // show the upgrade dialog
                Log.d(TAG, "onDeactivateClick: boards limit reached.");
                BoardLimitChecker.showUpgradeDialog(getActivity(), null, userBinder);
                return;
            }
            if (chatSession != null) {
                chatSession.setActive(true);
            }
        } else {
            if (chatSession != null) {
                chatSession.setActive(false);
            }
        }
    }

    private void onDeleteClick(View v) {
        showDeleteAlert();
    }

    private void onDeactivateButtonClick(View v) {
        onDeactivateClick();
    }

    private void onAdminSettingsClick(View v) {
        // Opens the support screen with the flag set to true.
        SupportActivity.start(getActivity(), true);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // The offset is zero or negative while collapsing, so its absolute value is the collapsed
        // distance.
        final int offset2 = Math.abs(offset);
        final int scrollRange = appBarLayout.getTotalScrollRange();
        // Example: range 300 and offset -150 give 0.5, alpha 127, title alpha min(150*2,255)=255,
        // and the collapsed title stays invisible. Offset -240 gives alpha 204 and title alpha 120
        // with the collapsed title shown. A range of 0 gives 0f/0, which is NaN, and the int cast
        // yields alpha 0.
        final float percent = offset2 * 1.0f / scrollRange;

        final int alpha = (int) (255 * percent);
        Log.v(TAG, "scroll={}, alpha={}", percent, alpha);
        final int colorBg = Color.argb(alpha, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
        final int alphat = Math.min(Math.max(scrollRange - offset2, 0) * 2, 255);
        final int colorTitleBg = Color.argb(alphat, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
        // The collapsed title appears only past half the range; its background is set only while
        // visible.
        if (offset2 <= scrollRange / 2) {
            collapsedTitleView.setVisibility(View.INVISIBLE);
        } else {
            collapsedTitleView.setVisibility(View.VISIBLE);
            titleBarBackground.setBackgroundColor(colorTitleBg);
        }

        toolbarBackground.setBackgroundColor(colorBg);
    }

    /**
     * Opens the resend-invitation screen in a stack activity through pickContactLauncher; the args
     * key here is "UserBinderVO", and the result returns to onResendInviteResult.
     */
    @Override
    public void showCoverView(View v) {
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(userBinder);
        args.putParcelable("UserBinderVO", ParcelUtils.wrap(userBinderVO));
        ActivityNavigator.startForResult(getActivity(), pickContactLauncher, MXStackActivity.class, ResendInvitationFragment.class.getName(), args);
    }

    @Override
    public void showModel(Room room) {
        // The button label offers the opposite of the current state.
        if (BinderUtil.isDeactivated(room)) {
            leaveButton.setText(getString(StringRes.reactivate));
        } else {
            leaveButton.setText(getString(StringRes.deactivate));
        }
    }

    @Override
    public void copyInvitation(final String link) {
        // The copied text combines the current user's full name, the conversation title and the
        // link.
        final String on = UserNameUtil.getFullName(SessionManager.getInstance().getCurrentUser());
        final String fileName = chatSession.getTitle();
        final String text = getString(StringRes.invitation_text, on, fileName, link);
        final ClipboardManager clipboardManager = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("Exampla", text));
        // Confirms the copy with a snackbar on the anchor view.
        SnackbarUtils.show(snackbarAnchor, StringRes.copied_to_clipboard, 0);
    }

    /**
     * A null users list leaves everything unchanged; a null guest list is treated as no guests.
     */
    @Override
    public void showMembersWithSelection(List<BinderMember> users, int total, List<BinderMember> guestMembers, int totalGuest) {
        if (users == null) return;
        Log.d(TAG, "updateMemberView: ");
        members.clear();
        members.addAll(users);

        guests.clear();
        if (guestMembers != null) {
            guests.addAll(guestMembers);
        }
        // total from the presenter, not the list size, drives the plural text.
        memberCountView.setText(ResourceUtils.getQuantityString(userBinder.isWorkspace() ? AppPlurals.workspace_members_count : AppPlurals.members_count, total, total));
        // Example: 8 users shows the first 5 and the more-members row; 5 or fewer shows all and
        // hides it.
        if (users.size() > 5) {
            membersAdapter.setItems(users.subList(0, 5));
            moreMembersView.setVisibility(View.VISIBLE);
        } else {
            membersAdapter.setItems(users);
            moreMembersView.setVisibility(View.GONE);
        }
        if (isUnifiedUxEnabled()) {
            memberCountView.setVisibility(View.GONE);
        }
        updateAddMemberView();
        // The guest section appears only outside unified UX and with at least one guest; it also
        // keeps five rows plus a show-all row above five.
        if (!isUnifiedUxEnabled() && guestMembers != null && !guestMembers.isEmpty()) {
            guestCountView.setVisibility(View.VISIBLE);
            guestSectionHeader.setVisibility(View.VISIBLE);
            notesView.setVisibility(View.GONE);

            guestCountView.setText(ResourceUtils.getQuantityString(userBinder.isWorkspace() ? AppPlurals.workspace_guests_count : AppPlurals.guests_count, totalGuest, totalGuest));
            if (guestMembers.size() > 5) {
                guestsAdapter.setItems(guestMembers.subList(0, 5));
                showAllGuestsRow.setVisibility(View.VISIBLE);
            } else {
                guestsAdapter.setItems(guestMembers);
                showAllGuestsRow.setVisibility(View.GONE);
            }
        } else {
            guestCountView.setVisibility(View.GONE);
            guestSectionHeader.setVisibility(View.GONE);
            showAllGuestsRow.setVisibility(View.GONE);
        }
        // The notes label is hidden on every call, whichever branch ran.
        notesView.setVisibility(View.GONE);
        if (isUnifiedUxEnabled()) {
            membersSectionHeader.setVisibility(View.GONE);
        }
        updateActionsVisibility();
        // Posted so the order is computed after the setItems calls made in this method.
        membersRecycler.post(() -> updateListOrder());
    }

    @Override
    public void onArchiveStateChanged() {
        if (userBinder != null) {
            // Stores the flag that stops onArchiveToggleClick from showing the explanation again.
            Preferences.putBoolean(requireActivity(), "archive_tag", Boolean.TRUE);
            archiveActionButton.setText(userBinder.isArchived() ? StringRes.unarchive : StringRes.archive);
            setActionState(userBinder.isArchived(), userBinder.isArchiveDisabled());
            SnackbarUtils.make(getView(), userBinder.isArchived() ? StringRes.archived_message : StringRes.unarchived_message, 0).show();
        }
    }

    @Override
    public void showPresence(final List<? extends User> users) {
        if (membersAdapter != null) {
            this.membersAdapter.notifyDataSetChanged();
        }
        if (guestsAdapter != null) {
            this.guestsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Updates the header, not an error: rename button, title, covers, owner row and description.
     */
    @Override
    public void showError() {
        Log.d(TAG, "updateAbstractView: ");

        // Rename is offered only for an unlocked, non-external, non-system conversation where the
        // presenter and config allow it and unified UX is off.
        if (!chatSession.isLocked() && !chatSession.isExternal() &&
                !userBinder.isSystemConversation()) {
            if (chatSession.canRename() && FeatureConfig.isRenameEnabled() && !isUnifiedUxEnabled()) {
                abstractButton.setVisibility(View.VISIBLE);
            } else {
                abstractButton.setVisibility(View.GONE);
            }
        } else {
            abstractButton.setVisibility(View.GONE);
        }

        titleView.setText(chatSession.getTitle());
        // Group, alternate-cover and shared-space conversations use the bottom cover pair; all
        // others use the top pair, and the other pair is hidden.
        if (userBinder.isGroup() || BinderUtil.usesAlternateCover(userBinder) ||
                BinderUtils.isSharedSpace(userBinder)) {
            bottomCover.setVisibility(View.VISIBLE);
            bottomCoverSub.setVisibility(View.VISIBLE);

            // A fresh Room with only the binder id is enough for the cover loader.
            Room model = new Room();
            model.setBinderId(userBinder.getBinderId());
            CoverViewHelper.loadConversationCover(bottomCover, model);
            CoverViewHelper.loadConversationCover(bottomCoverSub, model);

            topCover.setVisibility(View.GONE);
            topCoverSub.setVisibility(View.GONE);
        } else {
            topCover.setVisibility(View.VISIBLE);
            topCoverSub.setVisibility(View.VISIBLE);

            Room model = new Room();
            model.setBinderId(userBinder.getBinderId());
            CoverViewHelper.loadConversationCover(topCover, model);
            CoverViewHelper.loadConversationCover(topCoverSub, model);

            bottomCover.setVisibility(View.GONE);
            bottomCoverSub.setVisibility(View.GONE);
        }
        ownerView.setVisibility(FeatureChecks.isOwnerVisible(userBinder) && !userBinder.isWorkspace() ? View.VISIBLE : View.GONE);
        descriptionView.setVisibility(chatSession.hasStatusPolicy() ? View.GONE : View.VISIBLE);
        String description = getString(FeatureChecks.isOwnerVisible(userBinder) ?
                StringRes.description_owner :
                StringRes.description_default);
        if (userBinder.isWorkspace()) {
            // Workspaces get a zero layout width for the description.
            ViewGroup.LayoutParams layoutParams = descriptionView.getLayoutParams();
            layoutParams.width = 0;
            descriptionView.setLayoutParams(layoutParams);
            if (FeatureFlags.isFreemium()) {
                // Freemium workspaces show the subtitle of the room created in onCreate.
                description = room.getSubtitle();
            } else {
                description = chatSession.isOwnedByMe() ? getString(StringRes.workspace_owned_by_me) :
                        getString(StringRes.workspace_owned_by, chatSession.getOwnerName());
            }
        }
        descriptionView.setText(description);
        updateAddMemberView();
    }

    @Override
    public void onInviteClick(View v) {
        // Clears the panel before the presenter resends.
        if (invitationController != null) {
            invitationController.reset();
        }
        if (this.chatSession != null) {
            this.chatSession.resendInvitation(v);
        }
    }

    @Override
    public void onSendInvitationClick(View v) {
        // When the presenter has an invitation callback this only logs; the panel is not reset and
        // nothing is sent here.
        if (this.chatSession != null && this.chatSession.hasInvitationCallback()) {
            Log.i(TAG, "onSendInvitation: notify callback");
        } else {
            if (invitationController != null) {
                invitationController.reset();
            }
            if (this.chatSession != null) {
                this.chatSession.sendInvitation(v);
            }
        }
    }

    @Override
    public void showConversation(UserBinder conversation, boolean success) {
        if (invitationController != null) {
            // Uses the same 200 or 0 mapping as onResendInviteResult before refreshing the panel.
            invitationController.onInvitationResult(success ? 200 : 0);
            invitationController.refresh();
        }
    }

    @Override
    public void setActionState(final boolean archived, final boolean enabled) {
        // The parameter named enabled disables the button when true; onViewCreated and
        // onArchiveStateChanged pass isArchiveDisabled.
        if (archived) {
            archiveActionButton.setText(StringRes.unarchive);
        } else {
            archiveActionButton.setText(StringRes.archive);
        }
        archiveActionButton.setEnabled(!enabled);
        // The listener captures archived at call time, so each call replaces it. Example: archived
        // true, disabled false gives an enabled Unarchive button whose click requests
        // setArchived(false).
        archiveActionButton.setOnClickListener(view -> onArchiveToggleClick(archived, view));
    }

    @Override
    public void setBusy(boolean b) {
        if (relationPendingView != null) {
            // With no presenter the panel is allowed by default.
            boolean canShow = true;
            if (this.chatSession != null) {
                canShow = chatSession.canShowRelationPending();
            }
            Log.i(TAG, "onUserRelationPending: canShow={}", canShow);
            // Shown only when b is true and the presenter allows it; b false always hides it.
            relationPendingView.setVisibility(b && canShow ? View.VISIBLE : View.GONE);
        }
        if (b && invitationController != null) {
            invitationController.refresh();
        }
    }

    @Override
    public void showLoading() {
        // With a status policy the presenter decides the anchor's visibility; without one the
        // config does, as in onViewCreated.
        if (this.chatSession.hasStatusPolicy()) {
            menuAnchorView.setVisibility(this.chatSession.canChangeStatus() ? View.VISIBLE : View.GONE);
        } else {
            menuAnchorView.setVisibility(FeatureConfig.isStatusHidden() ? View.GONE : View.VISIBLE);
        }
        statusView.setText(this.archiveTextFor(chatSession.getStatus()));
    }

    @Override
    public void hideLoading() {
        // The duplicate button is one input to the container rule, so the rule is recomputed after
        // it changes.
        if (this.chatSession.canDuplicate()) {
            duplicateButton.setVisibility(View.VISIBLE);
        } else {
            duplicateButton.setVisibility(View.GONE);
        }
        this.updateActionsVisibility();
    }

    @Override
    public void showOwnerDelegate() {
        ActivityNavigator.showToast(getContext(), StringRes.action_not_allowed);
    }

    @Override
    public void showEmpty() {
        // The snackbar anchor's visibility follows the presenter's invite permission.
        snackbarAnchor.setVisibility(chatSession.canShowInvite() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCount(int userCount) {
        if (countBadge != null) {
            // String concatenation turns the count into text, for example 3 gives "3".
            countBadge.setText(userCount + "");
        }
    }

    @Override
    public void showErrorDialog(int res, DialogInterface.OnClickListener action) {
        final FragmentActivity activity = getActivity();
        // A detached fragment shows nothing.
        if (activity == null) {
            return;
        }
        AndroidUtils.showAlert(activity, res, action);
    }

    @Override
    public void dismissDialog() {
        // Asks the host to refresh; without a host listener nothing happens.
        final Listener listener = ConversationSettingsFragment.this.listener;
        if (listener != null) {
            listener.onRefresh();
        }
    }

    /**
     * The host must call this; with no listener many actions here, such as back, show all and add
     * member, do nothing.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void updateAddMemberView() {
        // Computed once; later changes to the conversation do not update it.
        if (canAddUser == null) {
            canAddUser = BinderUtil.canAddUserInChat(userBinder);
        }
        Log.d(TAG, "updateAddMemberView: mCanAddUserInChat={}", canAddUser);
        // Example: unified UX off, presenter allows adding and canAddUser true shows the button,
        // disabled for a restricted conversation, extended with a label or shrunk as the presenter
        // chooses.
        if (!isUnifiedUxEnabled() && chatSession.canAddMembers() && canAddUser) {
            addMemberFab.setVisibility(View.VISIBLE);
            addMemberFab.setEnabled(userBinder != null && !userBinder.isRestricted());
            if (chatSession.showAddMemberLabel()) {
                addMemberFab.setText(userBinder != null && userBinder.isWorkspace() ? StringRes.add_member_workspace : StringRes.add_member);
                addMemberFab.extend();
            } else {
                addMemberFab.shrink();
            }
        } else {
            addMemberFab.setVisibility(View.GONE);
        }
    }

    /**
     * Freemium or a workspace conversation turns on unified UX, which hides the member count, both
     * section headers, the rename button and the add-member button.
     */
    private boolean isUnifiedUxEnabled() {
        boolean isFreemium = FeatureFlags.isFreemium();
        Log.d(TAG, "enableUnifiedUX: isFreemium={}", isFreemium);
        if (isFreemium) {
            return true;
        }
        return userBinder != null && userBinder.isWorkspace();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_conversation_settings, container, false);
    }

    /**
     * Host callbacks for actions this fragment does not handle itself.
     */
    public interface Listener {
        void onBack();

        void onAdminAction();

        void onLinkAction(String link);

        void onMemberSelected(BinderMember member);

        void onAddMembers(List<BinderMember> existingMembers);

        void onMemberChat(BinderMember member);

        /**
         * The flag is false from onShowMembersClick and true from onShowGuestsClick, so true marks
         * the guests list.
         */
        void onShowMembers(UserBinder binder, List<BinderMember> members, boolean isMember);

        void onRefresh();
    }
}
