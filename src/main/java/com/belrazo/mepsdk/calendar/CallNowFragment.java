/*
 * Runs a screen for starting a call right away. It shows a topic field, a participant list, an
 * optional session switch and a Call action in the toolbar. onCreate reads the arguments and
 * builds a ParticipantList, a MeetMemberPresenter seeded with the invitees, and a
 * JalviMexViewModel scoped to the activity; onViewCreated binds the views and attaches the
 * presenter, which then calls back through the MeetMemberView methods. Members arrive through
 * showMembers or through the invite screen's result, and each batch is pushed to the participant
 * list, the presenter and the view model. Pressing Call checks the member cap, then either reports
 * that a call is not allowed while a meeting runs or passes the topic, options and participants to
 * the presenter's invite dialog.
 */
package com.belrazo.mepsdk.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ProgressDialogs;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.invitation.InviteActivity;

import app.chat.ChatParams;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;
import app.core.AppContext;
import dialog.AlertDialogBuilder;
import app.links.DialogUtils;
import app.links.JalviMexViewModel;
import app.meet.ResultCallback;
import app.meet.SessionManager;
import com.belrazo.meetsdk.Participant;
import app.model.UserBinder;
import base.BaseFragment;
import parcel.ParcelUtils;
import app.contacts.ContactItem;
import config.AppConfig;
import app.user.User;
import app.util.UserCapUtil;
import app.util.ViewModelFactory;
import app.util.Preferences;

import calendar.MeetListView;
import calendar.MeetMemberPresenter;
import calendar.MeetMemberView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import zoom.ZoomAuth;

/**
 * A simple {@link Fragment} subclass.
 */
public class CallNowFragment extends BaseFragment implements MeetMemberView,
        ParticipantList.Listener {

    public static String TAG = "CallNowFragment";

    protected ParticipantList participantList;
    protected EditText topicInput;
    protected LinearLayout memberContainer;
    protected String defaultTopic;
    protected Toolbar toolbar;
    protected MeetListView callController;
    /**
     * Its checked state is stored in Preferences under the user key, and it is read only when
     * isSwitchEnabled is true.
     */
    private MaterialSwitch sessionSwitch;
    private TextView limitLabel;
    /**
     * Taken from the activity's ViewModelProvider, so fragments of the same activity share it; its
     * member count drives every cap check here.
     */
    private JalviMexViewModel viewModel;

    /**
     * Comes from the "is_show_call_topic" argument. True shows the topic input and hides the
     * member container; false does the reverse.
     */
    private boolean showCallTopic;
    /**
     * Unparcelled from the "invitees" argument and handed to the presenter; it stays null when
     * that argument is absent.
     */
    List<EntityVO> invitees = null;

    /**
     * Does not start a second meeting: while one is in progress it only sends a not-allowed state
     * through DialogUtils.
     */
    private void tryStartCall() {
        if (LiveMeetManager.isMeetInProgress()) {
            setCallAllowed(false);
        } else {
            startMeeting();
        }
    }

    private void setupToolbar() {
        if (getBaseActivity() != null) {
            ((AppCompatActivity) getBaseActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getBaseActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(
                    true);
        }
    }

    /**
     * An empty topic field falls back to defaultTopic, which onCreate has already filled from the
     * arguments or a formatted string resource.
     */
    private void startMeeting() {
        String topic = topicInput.getText().toString();
        if (TextUtils.isEmpty(topic)) {
            topic = defaultTopic;
        }
        ActivityNavigator.hideSoftKeyboard(getBaseActivity(), topicInput);
        // Nothing happens unless both the presenter and the participant list exist.
        if (callController != null && participantList != null) {
            ChatParams.ChatOptions options = new ChatParams.ChatOptions();
            options.chatOn = true;
            // The session flag follows the switch only when VoIP is enabled; otherwise it is false
            // whatever the switch shows.
            options.sessionOn = AppConfig.getInstance().getSettings().isVoipEnabled()
                    ? sessionSwitch.isChecked() : false;
            options.orgId = AppConfig.getInstance().getSettings().getOrgId();
            options.binder = getUserBinder();
            // getUserBinder unparcels the argument on each call and returns null when
            // "UserBinderVO" is absent.
            callController.showInviteDialog(topic, getUserBinder(),
                    options, participantList.getParticipants());
        }
    }

    @Override
    public void onInviteClicked(View inviteButton) {
        // Passes the view model's member count minus one to the cap check and returns early when
        // the check reports the limit.
        if (UserCapUtil.checkSessionUsersAtLimit(true,
                (viewModel.getMemberCount() - 1))) {
            return;
        }
        // The invite screen is preselected with the current participants followed by the
        // presenter's selected entities.
        List<ContactItem> preSelected = new ArrayList<>();
        preSelected.addAll(participantList.getParticipants());
        preSelected.addAll(callController.getSelectedEntities());
        Intent inviteIntent = InviteActivity.createIntent(getBaseActivity(), preSelected, true, callController.isEmpty(), 23);
        inviteIntent.putParcelableArrayListExtra("initial_members", new ArrayList<>(viewModel.getMembers()));
        inviteIntent.putExtra("session_users_limitation_enabled", shouldLimitUsers());
        // The result comes back to onActivityResult under request code 100.
        startActivityForResult(inviteIntent, 100);
    }

    @Override
    public void showMembers(List<ContactItem> members) {
        // Click-enabled mode makes ParticipantList append its placeholder item, and the
        // presenter's selection is then reset from that list.
        participantList.setParticipants(members, true);
        callController.setSelectedEntities(participantList.getParticipants());
        refreshLimitLabel();
    }

    @Override
    public void showProgress() {
        // Instead of showing a spinner, this sets the meeting flags (the session flag only when
        // the switch is enabled) and launches the meeting screen.
        LiveMeetManager.getInstance().setMeetFlagsFor(true,
                isSwitchEnabled() ? sessionSwitch.isChecked() : false);
        BinderNavigator.startJalviMex(AppContext.getContext(), null);
    }

    @Override
    public void hideProgress() {
        // Hides the keyboard and then finishes the host activity, which closes this screen.
        ActivityNavigator.hideSoftKeyboard(getBaseActivity(), topicInput);
        getBaseActivity().finish();
    }

    @Override
    public void showPresence(List<ContactItem> members) {
        // The members argument is not read; the list is only redrawn.
        if (participantList != null) {
            participantList.refresh();
        }
    }

    @Override
    public void showLimitError() {
        final AlertDialogBuilder builder = new AlertDialogBuilder(getBaseActivity());
        builder.setMessage(StringRes.limit_error)
                .setPositiveButton(StringRes.ok, null);
        builder.show();
    }

    @Override
    public void showMember(Participant user) {
        Bundle param = new Bundle();
        // The participant is wrapped as a User under "call_peer_user" for the profile screen.
        param.putParcelable("call_peer_user", new User(user));
        BinderNavigator.openProfile(getContext(), null, param);
    }

    @Override
    public void onMemberAdded(ContactItem item) {
        // ParticipantList also invokes this after removing an entry through its popup menu; either
        // way the item goes to viewModel.addMember and the limit label is refreshed.
        viewModel.addMember(item);
        refreshLimitLabel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 100 is handled here; a cancelled result leaves all state unchanged.
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    ArrayList<ContactItem> selected = data.getParcelableArrayListExtra("contacts");
                    if (selected != null) {
                        // addContacts skips contacts already in the list, while the presenter's
                        // selection is set to just the newly picked contacts.
                        participantList.addContacts(selected);
                        callController.setSelectedEntities(selected);
                        viewModel.addMembers(selected);
                    }
                    // Runs even when no contacts came back, so the warning always reflects the
                    // latest presence data.
                    refreshLimitLabel();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the Call action in onCreateOptionsMenu would never be inflated.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            showCallTopic = getArguments().getBoolean("is_show_call_topic", false);
            if (getArguments().containsKey("invitees")) {
                invitees = (List<EntityVO>) ParcelUtils.unparcel(getArguments().getParcelable("invitees"));
            }
            defaultTopic = getArguments().getString("arg_default_meet_topic", "");
        }
        // Mode 0, not selectable, with this fragment as the listener; the list has no container
        // until onViewCreated, so it draws nothing before then.
        participantList = new ParticipantList(getBaseActivity(), 0, false, this);
        participantList.setSelectable(false);

        // Builds the default topic from the string resource and the user's first name, falling
        // back to the display name when the first name is empty.
        if (TextUtils.isEmpty(defaultTopic)) {
            String userName = SessionManager.getInstance().getCurrentUser().getFirstName();
            if (TextUtils.isEmpty(userName)) {
                userName = SessionManager.getInstance().getCurrentUser().getDisplayName();
            }
            defaultTopic = AppContext.getString(StringRes.default_meet_topic, userName);
        }
        callController = new MeetMemberPresenter();
        // The presenter must exist and hold the invitees before viewModel.init reads its meet list
        // on the next lines.
        callController.setMembers(invitees);
        viewModel = new ViewModelProvider(requireActivity(), ViewModelFactory.getOrCreate(AppContext.getAppState().getApplication())).get(JalviMexViewModel.class);
        viewModel.init(callController.getMeetList(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is also stored in the base class's rootView field.
        return rootView = inflater.inflate(LayoutRes.fragment_call_now, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_call_now, menu);
        final MenuItem buttonItem = menu.findItem(IdRes.menu_action);
        // The action uses a custom view, so its button gets the click listener directly instead of
        // going through onOptionsItemSelected.
        Button button = (Button) buttonItem.getActionView().findViewById(IdRes.btn_action);
        button.setText(StringRes.call);
        button.setOnClickListener(this::onStartButtonClick);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callController != null) {
            // release matches the presenter's creation in onCreate, while detachView in
            // onDestroyView pairs with attachView in onViewCreated.
            callController.release();
        }
        // Dismisses any loading dialog left open by showLoading.
        ProgressDialogs.dismiss(getBaseActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (callController != null) {
            callController.detachView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity but still falls through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            getBaseActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the keyboard on the topic input on every resume, even when the input is hidden.
        ActivityNavigator.showKeyboard(topicInput, getBaseActivity(), 300L);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(IdRes.toolbar);
        setupToolbar();
        limitLabel = view.findViewById(IdRes.tv_limit_warning);
        topicInput = view.findViewById(IdRes.et_topic);
        // The input is shown when isTopicShown returns true; the divider copies its visibility.
        topicInput.setVisibility(isTopicShown() ? View.VISIBLE : View.GONE);
        // Keeps the divider's visibility the same as the topic input's.
        view.findViewById(IdRes.topic_divider).setVisibility(topicInput.getVisibility());
        topicInput.setText(defaultTopic);
        memberContainer = view.findViewById(IdRes.member_container);
        // The participant list gets its container only when invites are allowed, so in topic mode
        // it never renders.
        memberContainer.setVisibility(isInviteAllowed() ? View.VISIBLE : View.GONE);
        if (isInviteAllowed()) {
            participantList.setContainer(memberContainer);

        }
        sessionSwitch = view.findViewById(IdRes.session_switch);
        sessionSwitch.setVisibility(isSwitchEnabled() ? View.VISIBLE : View.GONE);
        // The listener is installed before the saved value is restored below, so restoring the
        // state writes the same value back.
        sessionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Preferences.putBoolean(getContext(), AppContext.getAppState().getUserKey(),
                                       isChecked);
            }
        });
        // The switch is off when nothing has been stored.
        sessionSwitch.setChecked(Preferences.getBoolean(getContext(),
                                                        AppContext.getAppState().getUserKey(),
                                                        Boolean.FALSE));
        view.findViewById(IdRes.session_switch_hint).setVisibility(isSwitchEnabled() ? View.VISIBLE : View.GONE);
        // The presenter is attached last, so its callbacks find every view already bound.
        if (callController != null) {
            callController.attachView(this);
        }
    }

    protected Toolbar getMToolbar() {
        return toolbar;
    }

    protected Context hostContext() {
        return getHostActivity();
    }

    protected ZoomAuth.ZoomClientToken getClientToken() {
        // Returns null when the fragment has no arguments.
        if (super.getArguments() != null) {
            return getArguments().getParcelable("client_token");
        }
        return null;
    }

    protected UserBinder getUserBinder() {
        // Returns null without the "UserBinderVO" key.
        if (getArguments() != null && getArguments().containsKey("UserBinderVO")) {
            UserBinderVO userBinderVO = ParcelUtils.unparcel(super.getArguments().getParcelable(
                    "UserBinderVO"));
            return userBinderVO.toUserBinder();
        }
        return null;
    }

    public void onCallButtonClicked() {
        // Uses checkSessionUsersExceeded(false, ...), unlike the invite path. The alert shows the
        // full count, for example 12 members and a maximum of 10 give "message (12/10)".
        if (UserCapUtil.checkSessionUsersExceeded(false,
                (viewModel.getMemberCount() - 1))) {
            long sessionUsersMax = UserCapUtil.getSessionUsersMax();
            long memberCount = viewModel.getMemberCount();
            MXAlertDialog.showAlert(AppContext.getContext(),
                    AppContext.getString(StringRes.session_users_exceeded_title),
                    String.format(Locale.getDefault(),
                            "%s (%d/%d)",
                            AppContext.getString(StringRes.session_users_exceeded_message),
                            memberCount,
                            sessionUsersMax),
                    StringRes.ok,
                    null);
        } else {
            tryStartCall();
        }
    }

    public boolean shouldLimitUsers() {
        // Always true here; the value is sent to the invite screen as
        // "session_users_limitation_enabled".
        return true;
    }

    /**
     * Always the inverse of isTopicShown, so exactly one of the member container and the topic
     * input is visible.
     */
    protected boolean isInviteAllowed() {
        return !showCallTopic;
    }

    protected boolean isTopicShown() {
        return showCallTopic;
    }

    protected boolean isSwitchEnabled() {
        // Requires VoIP to be enabled and the current user not to be a service account.
        return AppConfig.getInstance().getSettings().isVoipEnabled() && !SessionManager.getInstance().getCurrentUser().isServiceAccount();
    }

    private void onStartButtonClick(View v) {
        onCallButtonClicked();
    }

    private void setCallAllowed(boolean isAllowed) {
        DialogUtils.updateCallState(isAllowed);
    }

    @Override
    public void showLoading() {
        ProgressDialogs.show(getBaseActivity(), AppContext.getString(StringRes.loading));
    }

    @Override
    public void hideLoading() {
        ProgressDialogs.dismiss(getBaseActivity());
    }

    protected void refreshLimitLabel() {
        // Runs asynchronously; the size of the result map is treated as the headcount.
        viewModel.fetchPresence(new ResultCallback<Map<String, Object>>() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                long sessionUsersMax = UserCapUtil.getSessionUsersMax();
                // A maximum of zero or less turns the warning off. For example, a maximum of 10
                // and 11 entries show "warning (11/10)".
                if (sessionUsersMax > 0 && result.size() > sessionUsersMax) {
                    limitLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)",
                            getString(StringRes.session_users_limit_warning),
                            result.size(),
                            sessionUsersMax));
                    limitLabel.setVisibility(View.VISIBLE);
                } else {
                    limitLabel.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError3(int error, String errorMessage) {

            }
        });
    }
}
