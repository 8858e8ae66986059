/*
 * Displays an account's profile card, presence status, contact items and settings links, and lets
 * the user edit email or phone, change the password, pick a notification level and open the
 * presence or availability editors. onCreate reads the from-account flag and has the presenter
 * start listening for session updates. onViewCreated looks up the views, wires click handlers,
 * registers as a group listener and attaches the presenter, which pushes data back through
 * showProfile and showPresence. onDestroyView unregisters from the group and clears the
 * presenter's view reference, and onDestroy removes the presenter's listeners. Section visibility
 * depends on feature flags, the group's admin and link settings, and the FROM_OUTSIDE and
 * FROM_ACCOUNT arguments that newInstance sets.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.meetrequest.MeetRequestAvailabilityActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

import app.model.Account2;
import app.model.Group2;

import app.config.FeatureConfig;
import app.config.FeatureFlags;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.StringRes;

import app.meet.PresenceApi.PresenceStatus;
import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.links.FeatureChecks;
import links.SignupHost;

import clientgroup.ProfileDetailView;
import clientgroup.SettingsLinkAFragment;
import clientgroup.SettingsLinkBFragment;
import clientgroup.SettingsLinkCFragment;
import clientgroup.ProfileDetailPresenter;

import app.editor.BinderActionsInteractorImpl;

import util.BinderUtils;
import app.util.PhoneFormatter;
import app.util.SnackbarUtils;
import app.util.UserNameUtil;

import app.core.AppContext;

import res.ResourceUtils;

import base.BaseFragment;

/**
 * Shows an account's profile, presence and settings. The presenter renders into it through the
 * ProfileDetailView callbacks showProfile and showPresence, and group changes arrive through
 * Group2.Listener.
 */
public class ProfileDetailFragment extends BaseFragment implements ProfileDetailView, Group2.Listener {

    /**
     * Argument keys read by isFromOutside and onCreate. newInstance stores FROM_OUTSIDE only when
     * it is true, so a missing key means false.
     */
    private static final String FROM_OUTSIDE = "from_outside";
    private static final String FROM_ACCOUNT = "from_account";

    /**
     * Receives the home-up and FAB taps. While it is null, those taps do nothing.
     */
    private DetailListener listener;
    private MXCoverView coverView;
    private TextView nameText;
    private TextView firstLineText;
    private TextView secondLineText;
    private MXPresenceTextView presenceText;
    private View inviteSection;
    private View meetInfoRow;
    private TextView meetTimeText;
    private TextView meetDetailText;
    private View statusSection;
    private View contactSection;
    private View settingsSection;
    private View availabilityRow;
    private View onlineStatusRow;
    private View awayStatusRow;
    private MXPresenceTextView statusPresenceText;
    private TextView lastSeenText;
    private MXProfileItemView2 emailItem;
    private View passwordRow;
    private MXProfileItemView2 phoneItem;
    private MXProfileItemView2 extraItem;
    private View settingsLinkA;
    private View settingsLinkB;
    private View settingsLinkC;
    private FloatingActionButton editFab;
    private RadioGroup notifyRadioGroup;
    private RadioButton notifyAllRadio;
    private RadioButton notifyMentionsRadio;
    private RadioButton notifyNoneRadio;

    private ImageView emailEditButton;
    private ImageView phoneEditButton;

    /**
     * Copied from the FROM_ACCOUNT argument in onCreate. onViewCreated and showPresence read it
     * later to hide the invite section.
     */
    private boolean fromAccount = false;
    /**
     * Created in the constructor so it exists before onCreate calls initialize. It lives as long
     * as the fragment, while its view reference is set in onViewCreated and cleared in
     * onDestroyView.
     */
    private final ProfileDetailPresenter presenter;

    public ProfileDetailFragment() {
        this.presenter = new ProfilePresenter();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.profile_detail_fragment, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromAccount = getArguments().getBoolean(FROM_ACCOUNT, false);
        }
        // Registers the presenter's session listener. The view is attached later in onViewCreated,
        // and until then the listener's null check makes it skip rendering.
        presenter.initialize(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the session listener added by initialize and the presence listener added by
        // attachView.
        presenter.detachView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the addListener in onViewCreated, so group updates stop reaching a fragment whose
        // views are gone.
        AppContext.getInstance().getGroupProvider().getGroup().removeListener(this);
        // Nulls the presenter's view so later session or presence callbacks skip rendering instead
        // of touching destroyed views.
        presenter.clearView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar up button is passed to the listener. Any other item falls through to the
        // superclass, which decides whether it was handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (listener != null) {
                    listener.onHomeSelected();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the host to be an AppCompatActivity. setHasOptionsMenu is called only
        // when an action bar exists, and that is what routes the up button to
        // onOptionsItemSelected.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolbar = view.findViewById(IdRes.toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        coverView = view.findViewById(IdRes.cover_view);
        nameText = view.findViewById(IdRes.name_text);
        firstLineText = view.findViewById(IdRes.first_line_text);
        secondLineText = view.findViewById(IdRes.second_line_text);
        presenceText = view.findViewById(IdRes.presence_text);
        inviteSection = view.findViewById(IdRes.invite_section);
        // Starts visible only when presence is enabled and the screen was not opened from the
        // account entry. showPresence refines this once a status arrives.
        inviteSection.setVisibility(
                !fromAccount && FeatureConfig.isUserPresenceEnabled() ? View.VISIBLE : View.GONE);

        meetInfoRow = view.findViewById(IdRes.meet_info_row);
        // Stays hidden until showPresence receives status 400, or a status with both a message and
        // a detail.
        meetInfoRow.setVisibility(View.GONE);
        meetTimeText = view.findViewById(IdRes.meet_time_text);
        meetDetailText = view.findViewById(IdRes.meet_detail_text);

        statusSection = view.findViewById(IdRes.status_section);
        contactSection = view.findViewById(IdRes.contact_section);
        settingsSection = view.findViewById(IdRes.settings_section);

        onlineStatusRow = view.findViewById(IdRes.online_status_row);
        awayStatusRow = view.findViewById(IdRes.away_status_row);
        statusPresenceText = view.findViewById(IdRes.status_presence_text);
        lastSeenText = view.findViewById(IdRes.last_seen_text);

        emailItem = view.findViewById(IdRes.email_item);
        emailEditButton = view.findViewById(IdRes.email_edit_button);
        emailEditButton.setOnClickListener(this::onEmailEditClick);

        phoneEditButton = view.findViewById(IdRes.phone_edit_button);
        phoneEditButton.setOnClickListener(this::onPhoneEditClick);
        phoneItem = view.findViewById(IdRes.phone_item);
        extraItem = view.findViewById(IdRes.extra_item);
        // Lets the extra text wrap to any length, unlike email and phone, which showProfile limits
        // to three lines.
        extraItem.setTitleMaxLines(Integer.MAX_VALUE);
        passwordRow = view.findViewById(IdRes.password_row);
        settingsLinkA = view.findViewById(IdRes.settings_link_a);
        settingsLinkB = view.findViewById(IdRes.settings_link_b);
        settingsLinkC = view.findViewById(IdRes.settings_link_c);
        editFab = view.findViewById(IdRes.edit_fab);

        // The third settings link needs its feature flag on and restricted mode off, and
        // showProfile does not change it.
        boolean showSecuritySetting = FeatureFlags.isSettingsLinkCEnabled() && !FeatureFlags.isRestricted();
        settingsLinkC.setVisibility(showSecuritySetting ? View.VISIBLE : View.GONE);

        onlineStatusRow.setOnClickListener(this::onOnlineStatusClick);
        awayStatusRow.setOnClickListener(this::onAwayStatusClick);
        passwordRow.setOnClickListener(this::onPasswordClick);
        settingsLinkA.setOnClickListener(this::onSettingsLinkAClick);
        settingsLinkB.setOnClickListener(this::onSettingsLinkBClick);
        settingsLinkC.setOnClickListener(this::onSettingsLinkCClick);
        int padding = ActivityNavigator.dpToPx(getContext(), 20.0F);
        editFab.setPadding(padding, padding, padding, padding);
        editFab.setOnClickListener(this::onFabClick);
        // A screen opened from outside never shows settings. showProfile repeats this check, so a
        // later profile update keeps the section hidden.
        if (isFromOutside()) {
            settingsSection.setVisibility(View.GONE);
        }

        // The same callback serves all three radio choices. It only logs the outcome and leaves
        // the radio selection as the user set it.
        ResultCallback<Void> callback =
                new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        Log.d(
                                "MyInternalProfileDetailFragment",
                                "updateDefaultNotificationSettings: completed");
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(
                                "MyInternalProfileDetailFragment",
                                "updateDefaultNotificationSettings: errorCode={}, message={}",
                                errorCode,
                                errorMsg);
                    }
                };
        notifyAllRadio = view.findViewById(IdRes.notify_all_radio);
        notifyMentionsRadio = view.findViewById(IdRes.notify_mentions_radio);
        notifyNoneRadio = view.findViewById(IdRes.notify_none_radio);
        notifyRadioGroup = view.findViewById(IdRes.notify_radio_group);
        // Preselects the radio that matches the stored limit: 0 selects all, 10 selects mentions
        // and 20 selects none, and any other value leaves the group unchecked. This runs before
        // the change listener is attached, so preselecting does not send a setLimit call.
        switch (SessionManager.getInstance().getLimit()) {
            case 0:
                notifyRadioGroup.check(IdRes.notify_all_radio);
                break;
            case 10:
                notifyRadioGroup.check(IdRes.notify_mentions_radio);
                break;
            case 20:
                notifyRadioGroup.check(IdRes.notify_none_radio);
                break;
        }

        // Uses the extended mentions wording only when the presenter reports that both the server
        // setting and the feature flag support it.
        if (presenter.isNotifySettingAvailable()) {
            notifyMentionsRadio.setText(StringRes.notify_mentions_extended);
        } else {
            notifyMentionsRadio.setText(StringRes.notify_mentions);
        }

        notifyRadioGroup.setOnCheckedChangeListener(
                new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // When the network check fails, the handler returns without saving. The
                        // lambda passed in re-runs this handler with the same choice, so the
                        // helper can retry it later.
                        if (!AndroidUtils.checkNetworkWithRetry(
                                getContext(), () -> this.onCheckedChanged(group, checkedId))) {
                            return;
                        }
                        // Writes back the same 0/10/20 values used for preselection, so the two
                        // mappings must stay in step.
                        if (checkedId == IdRes.notify_all_radio) {
                            SessionManager.getInstance().setLimit(0, callback);
                        } else if (checkedId == IdRes.notify_mentions_radio) {
                            SessionManager.getInstance().setLimit(10, callback);
                        } else if (checkedId == IdRes.notify_none_radio) {
                            SessionManager.getInstance().setLimit(20, callback);
                        }
                    }
                });
        availabilityRow = view.findViewById(IdRes.availability_row);
        availabilityRow.setVisibility(BinderUtils.isFeatureEnabled() ? View.VISIBLE : View.GONE);
        availabilityRow.setOnClickListener(this::onAvailabilityClick);

        // Registers for group changes and applies the current group state at once, then attaches
        // the presenter, which calls showProfile right away. Every view above must already be
        // bound, because showProfile and onUpdated use them.
        AppContext.getInstance().getGroupProvider().getGroup().addListener(this);
        onUpdated();
        presenter.attachView(this);
    }

    /**
     * Opens the editor in mode 0 with the email currently shown. The result handler also treats
     * type 0 as email.
     */
    private void onEmailEditClick(View view) {
        Intent intent =
                EditEmailPhoneActivity.newIntent(
                        requireContext(),
                        0,
                        emailItem.getTitle().toString(),
                        null);
        editResultLauncher.launch(intent);
    }

    /**
     * Opens the editor in mode 1 with the phone as displayed, which is the formatted number from
     * showProfile, not the raw value.
     */
    private void onPhoneEditClick(View view) {
        Intent intent =
                EditEmailPhoneActivity.newIntent(
                        requireContext(),
                        1,
                        null,
                        phoneItem.getTitle().toString());
        editResultLauncher.launch(intent);
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is
     * constructed, before it is created, as the activity result API requires.
     */
    private final ActivityResultLauncher<Intent> editResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            Intent data = result.getData();
                            if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                                // The editor reports which item changed. A missing extra defaults
                                // to 0 and shows the email message, and any nonzero type shows the
                                // phone message.
                                int type = data.getIntExtra("arg_edit_type", 0);
                                View contentView =
                                        requireActivity().findViewById(android.R.id.content);
                                if (type == 0) {
                                    SnackbarUtils.showSnackbarRes(
                                            contentView, StringRes.edit_email_done, 0);
                                } else {
                                    SnackbarUtils.showSnackbarRes(
                                            contentView, StringRes.edit_phone_done, 0);
                                }
                            }
                        }
                    });

    private void onOnlineStatusClick(View view) {
        // The online row opens the presence editor with 0 and the away row with 1.
        EditPresenceActivity.start(getActivity(), 0);
    }

    private void onAwayStatusClick(View view) {
        EditPresenceActivity.start(getActivity(), 1);
    }

    /**
     * The row's tag is the hasPassword flag stored by showProfile: true opens the editor with 2000
     * and false with 1000.
     */
    private void onPasswordClick(View view) {
        Intent intent =
                ChangePasswordActivity.createIntent(
                        getContext(),
                        ((Boolean) passwordRow.getTag()).booleanValue() ? 2000 : 1000);
        startActivity(intent);
    }

    private void onSettingsLinkAClick(View view) {
        BinderNavigator.showFragment(getActivity(), SettingsLinkAFragment.class, null);
    }

    private void onSettingsLinkBClick(View view) {
        BinderNavigator.showFragment(getActivity(), SettingsLinkBFragment.class, null);
    }

    private void onSettingsLinkCClick(View view) {
        BinderNavigator.showFragment(getActivity(), SettingsLinkCFragment.class, null);
    }

    private void onAvailabilityClick(View view) {
        startActivity(new Intent(requireContext(), MeetRequestAvailabilityActivity.class));
    }

    private void onFabClick(View view) {
        if (listener != null) listener.onFabSelected();
    }

    /**
     * Called from onViewCreated and on each group update, and it does nothing for fields that are
     * still unbound. The status section hides only when both presence and the availability feature
     * are off, and showPresence can make it visible again.
     */
    @Override
    public void onUpdated() {
        boolean isShowPresence = FeatureConfig.isUserPresenceEnabled();
        if (onlineStatusRow != null) {
            onlineStatusRow.setVisibility(isShowPresence ? View.VISIBLE : View.GONE);
        }
        if (awayStatusRow != null) {
            awayStatusRow.setVisibility(isShowPresence ? View.VISIBLE : View.GONE);
        }
        if (availabilityRow != null) {
            availabilityRow.setVisibility(BinderUtils.isFeatureEnabled() ? View.VISIBLE : View.GONE);
        }
        if (statusSection != null) {
            statusSection.setVisibility(
                    (!isShowPresence) && (!BinderUtils.isFeatureEnabled())
                            ? View.GONE
                            : View.VISIBLE);
        }
    }

    @Override
    public void onSubscribed() {}

    @Override
    public void onError(int errorCode, String errorMsg) {}

    /**
     * FROM_OUTSIDE is put only when true, while FROM_ACCOUNT is stored every time.
     */
    public static ProfileDetailFragment newInstance(boolean fromOutside, boolean fromAccount) {
        ProfileDetailFragment instance = new ProfileDetailFragment();

        Bundle args = new Bundle();
        if (fromOutside) {
            args.putBoolean(FROM_OUTSIDE, true);
        }
        args.putBoolean(FROM_ACCOUNT, fromAccount);
        instance.setArguments(args);

        return instance;
    }

    /**
     * A factory that never marks the screen as coming from the account entry.
     */
    public static ProfileDetailFragment newOutsideInstance(boolean fromOutside) {
        return newInstance(fromOutside, false);
    }

    private boolean isFromOutside() {
        Bundle args = getArguments();
        return args != null && args.getBoolean(FROM_OUTSIDE, false);
    }

    /**
     * Fills the header, contact items, password row, settings links and edit button from the
     * account and the current group. An empty summary, title, email, phone or extra hides its own
     * view.
     */
    @Override
    public void showProfile(@NonNull Account2 account) {
        CoverViewHelper.loadItemCover(coverView, account, false);

        String name = UserNameUtil.getShortName(account);
        nameText.setText(name);

        String summary = account.getSummary();
        firstLineText.setText(summary);
        firstLineText.setVisibility(TextUtils.isEmpty(summary) ? View.GONE : View.VISIBLE);

        String title = account.getTitle();
        secondLineText.setText(title);
        secondLineText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);

        if (!FeatureChecks.isInternalUser(account)) {
            boolean accountEntry = fromAccount;
        }
        // From here on, title holds the email, taken from the profile email or else the account
        // email. The contact section and link B checks below read this email, not the job title.
        title = account.getProfileEmail();
        if (TextUtils.isEmpty(title)) {
            title = account.getEmail();
        }
        emailItem.setTitle(title);
        emailItem.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        // Both inline edit buttons are hidden every time the profile is rendered.
        emailEditButton.setVisibility(View.GONE);
        emailItem.setTitleMaxLines(3);

        // 设置联系电话
        String phone = account.getContactPhone();
        // The contact phone takes precedence over the account phone. The section check below uses
        // this raw value, while the item shows the formatted one.
        if (TextUtils.isEmpty(phone)) {
            phone = account.getPhone();
        }
        String formatPhone = PhoneFormatter.formatPhoneNumber(phone);
        phoneItem.setTitle(formatPhone);
        phoneItem.setVisibility(TextUtils.isEmpty(formatPhone) ? View.GONE : View.VISIBLE);
        phoneEditButton.setVisibility(View.GONE);
        phoneItem.setTitleMaxLines(3);

        String orgVelocityExtra = account.getExtra();
        extraItem.setTitle(orgVelocityExtra);
        extraItem.setVisibility(
                TextUtils.isEmpty(orgVelocityExtra) ? View.GONE : View.VISIBLE);

        // The section disappears only when email, raw phone and extra are all empty. For example,
        // an empty email with a phone set keeps it visible.
        contactSection.setVisibility(
                TextUtils.isEmpty(title)
                                && TextUtils.isEmpty(phone)
                                && TextUtils.isEmpty(orgVelocityExtra)
                        ? View.GONE
                        : View.VISIBLE);

        boolean isInternal = FeatureChecks.isInternalUser(account);
        // Internal users get no password row. For everyone else, the tag carries hasPassword for
        // onPasswordClick, and the title switches between the existing-password and new-password
        // wording.
        passwordRow.setVisibility(isInternal ? View.GONE : View.VISIBLE);
        passwordRow.setTag(account.hasPassword() ? Boolean.TRUE : Boolean.FALSE);
        ((MXProfileItemView2) passwordRow)
                .setTitle(getString(account.hasPassword()
                        ? StringRes.password_title_existing
                        : StringRes.password_title_new));

        Group2 company = AppContext.getInstance().getGroupProvider().getGroup();
        // Link A needs a group admin outside restricted mode. Link B needs an email, the group's
        // link B setting and no restriction.
        boolean isCompanyAdmin = company.isAdmin() && !FeatureFlags.isRestricted();
        settingsLinkA.setVisibility(isCompanyAdmin ? View.VISIBLE : View.GONE);
        boolean showOrgVelocityA = !TextUtils.isEmpty(title) && company.isLinkBEnabled();
        boolean showOrgVelocityB = showOrgVelocityA && !FeatureFlags.isRestricted();
        settingsLinkB.setVisibility(showOrgVelocityB ? View.VISIBLE : View.GONE);
        // Settings stay hidden when the screen is opened from outside. Otherwise they show for
        // non-internal users, or for internal users who can see link A or B. Link C's visibility
        // plays no part in this.
        settingsSection.setVisibility(
                !isFromOutside() && (!isInternal || isCompanyAdmin || showOrgVelocityB)
                        ? View.VISIBLE
                        : View.GONE);

        // The edit FAB appears only when the group allows editing and the screen was not opened
        // from outside.
        if (company.isEditEnabled() && !isFromOutside()) {
            editFab.show();
        } else {
            editFab.hide();
        }
    }

    /**
     * Renders presence into the header label, the meeting info row and the status section, and
     * recomputes the invite section.
     */
    @Override
    public void showPresence(@NonNull PresenceStatus status, @NonNull Account2 account) {
        // This message feeds only the status section label. It is the status message when one
        // exists, and status 300 with an empty message gets the default text instead.
        String message = null;
        if (status.hasMessage) {
            message = status.message;
        }

        if (status.status == 300 && TextUtils.isEmpty(status.message)) {
            message = ResourceUtils.getString(StringRes.default_status_message);
        }
        boolean presenceEnabled = FeatureConfig.isUserPresenceEnabled();
        boolean showOOOOnly = FeatureConfig.isShowOOOOnly();
        // Requires that the screen did not come from the account entry and that presence is
        // enabled. It then also requires either that isShowOOOOnly is off, or that it is on and
        // the status is 400. For example, with isShowOOOOnly on and status 300, the section is
        // hidden.
        boolean showInviteSection =
                (!fromAccount)
                        && (presenceEnabled && (!showOOOOnly)
                                || (presenceEnabled
                                        && showOOOOnly
                                        && status.status == 400));

        inviteSection.setVisibility(showInviteSection ? View.VISIBLE : View.GONE);
        // The header label gets the formatted status time when one exists, and the raw message
        // otherwise. It never uses the default text chosen above.
        if (status.hasStatusTime()) {
            presenceText.setPresence(
                    status.status,
                    SignupHost.formatStatusTime(status.statusTime),
                    status.extraInfo);
        } else {
            presenceText.setPresence(status.status, status.hasMessage ? status.message : null, status.extraInfo);
        }

        // Status 400 shows the time row. endTime 0 uses the start-only format, a positive endTime
        // whose formatted text differs from the start gives "start - end", and any other case
        // shows only the start.
        if (status.status == 400) {
            meetInfoRow.setVisibility(View.VISIBLE);
            String startTime = SignupHost.formatTime(status.startTime);
            String endTime = SignupHost.formatTime(status.endTime);
            if (status.endTime == 0) {
                meetTimeText.setText(
                        ResourceUtils.formatString(
                                StringRes.status_start_time_format,
                                startTime));
            } else if (status.endTime > 0 && !startTime.equals(endTime)) {
                meetTimeText.setText(startTime + " - " + endTime);
            } else {
                meetTimeText.setText(startTime);
            }
            meetTimeText.setVisibility(View.VISIBLE);

            // A non-negative commentIndex takes priority over detail. An empty looked-up comment
            // hides the detail line rather than falling back to detail.
            if (status.commentIndex >= 0) {
                String holidayComment = BinderActionsInteractorImpl.getComment(status.commentIndex);
                if (TextUtils.isEmpty(holidayComment)) {
                    meetDetailText.setVisibility(View.GONE);
                } else {
                    meetDetailText.setText(holidayComment);
                    meetDetailText.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(status.detail)) {
                meetDetailText.setText(status.detail);
                meetDetailText.setVisibility(View.VISIBLE);
            } else {
                meetDetailText.setVisibility(View.GONE);
            }
        } else if (status.hasMessage && !TextUtils.isEmpty(status.detail)) {
            meetInfoRow.setVisibility(View.VISIBLE);
            meetTimeText.setVisibility(View.GONE);

            meetDetailText.setVisibility(View.VISIBLE);
            meetDetailText.setText(status.detail);
        } else {
            meetInfoRow.setVisibility(View.GONE);
        }

        statusPresenceText.setPresence(
                status.status,
                message,
                status.extraInfo);

        // Active statuses show either the until-time or the no-end text. Otherwise the account's
        // last-seen time is shown, with a placeholder when it is 0 or less.
        if (status.isActive()) {
            if (status.endTime > 0) {
                lastSeenText.setText(
                        getString(
                                StringRes.presence_until_format,
                                SignupHost.formatTime(status.endTime)));
            } else {
                lastSeenText.setText(StringRes.presence_no_end);
            }
        } else {
            long lastSeen = account.getLastSeenTime();
            if (lastSeen > 0) {
                lastSeenText.setText(
                        getString(
                                StringRes.last_seen_format,
                                SignupHost.formatTime(lastSeen)));
            } else {
                lastSeenText.setText(StringRes.last_seen_none);
            }
        }
        // Forces the section visible whenever presence arrives, overriding the hide in onUpdated.
        statusSection.setVisibility(View.VISIBLE);
    }

    /**
     * Hosts implement onClose and onEditProfile, and the default methods route the up and FAB taps
     * to them.
     */
    public interface DetailListener {
        // ProfileDetailsActivity names these onClose and onEditProfile.
        void onClose();

        void onEditProfile();

        default void onHomeSelected() {
            onClose();
        }

        default void onFabSelected() {
            onEditProfile();
        }
    }

    /**
     * Held as a plain reference, and taps that arrive while no listener is set are ignored.
     */
    public void setListener(DetailListener listener) {
        this.listener = listener;
    }
}
