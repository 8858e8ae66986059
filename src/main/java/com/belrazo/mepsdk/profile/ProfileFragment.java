/*
 * Shows the current account's profile screen: cover, name, job title, email, phone, company,
 * password, account link, security, delete-account and notification-level rows, plus a presence
 * line. onViewCreated binds the views, sets their visibility from group settings and feature
 * flags, and wires the click handlers. Its last step attaches the presenter, which fills the
 * screen through ProfileView callbacks such as onStateChanged and onPresenceChanged. Email and
 * phone edits return through editLauncher. The Zoom link and scan results return through
 * onActivityResult, keyed by request codes 1002 and 1001. The presenter is detached in
 * onDestroyView and cleaned up in onDestroy, and the host hears about up navigation and FAB taps
 * through ActionListener.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.account.DeleteAccountActivity;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.meetrequest.MeetRequestAvailabilityActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;
import com.talmelor.central.auth.AuthProvider;
import com.talmelor.central.auth.OAuthActivity;

import app.model.Account2;
import app.model.Feed;
import app.model.Group2;
import app.model.User;
import app.model.UserBinder;

import app.config.FeatureConfig;
import app.config.FeatureFlags;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.ResourceIds;
import app.config.StringRes;

import app.meet.PresenceApi;
import app.meet.ResultCallback;
import app.meet.SessionManager;

import app.links.FeatureChecks;
import app.links.GroupJoinHandler;
import links.SignupHost;
import app.links.SsoHelper;

import clientgroup.AccountLinkActivity;
import clientgroup.ProfilePresenter;
import mvp.ProfileView;
import clientgroup.SecuritySettingsActivity;

import app.util.Preferences;
import app.util.PhoneFormatter;
import app.util.SnackbarUtils;
import app.util.UserNameUtil;

import core.SdkCore;

import entry.ListEntry;

import java.util.Collection;
import java.util.List;

import base.BaseFragment;
import kotlin.Unit;
import zoom.ZoomLink;

/**
 * Every view field stays null until onViewCreated assigns it. presenter.attachView is the last
 * statement there, so all fields are bound before the presenter receives this view.
 */
public class ProfileFragment extends BaseFragment implements ProfileView {
    private static final String TAG = ProfileFragment.class.getSimpleName();

    private MXCoverView coverView;
    private TextView nameView;
    private TextView subtitleView;
    private MXPresenceTextView presenceView;
    private View statusView;
    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private MXProfileDetailItemView extraItem;
    private View passwordItem;
    private View accountLinkItem;
    private View securityItem;
    private FloatingActionButton actionFab;
    private ImageView emailEditButton;
    private ImageView phoneEditButton;
    private RadioButton notificationRadio;
    private RadioGroup notificationGroup;

    /**
     * Read from the "from_account" argument in onCreate. When false, onStateChanged forces hidePI
     * to true, which hides both edit buttons, and the presence status row may be shown.
     */
    private boolean fromAccount = false;
    /**
     * May be null; both the home menu item and the FAB check it before calling.
     */
    private ActionListener listener;

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is created. A missing "arg_edit_type" extra defaults to 0 and is
     * reported as an email change. Any value other than 0 is reported as a phone change.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent intent = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK && intent != null) {
                        int editType = intent.getIntExtra("arg_edit_type",
                                0);
                        // The snackbar is anchored to the activity's content view rather than to
                        // this fragment's root view.
                        View anchorView =
                                requireActivity().findViewById(android.R.id.content);
                        if (editType == 0) {
                            // show success on email changed.
                            SnackbarUtils.showSnackbarRes(anchorView,
                                    StringRes.emailUpdated, Snackbar.LENGTH_LONG);
                        } else {
                            // show success on phone number changed.
                            SnackbarUtils.showSnackbarRes(anchorView,
                                    StringRes.phoneUpdated, Snackbar.LENGTH_LONG);
                        }
                    }
                }
            }
    );

    private User currentUser = null;
    private ProfilePresenter presenter;

    {
        // Runs once per fragment instance, before any lifecycle callback, so presenter is never
        // null in them.
        presenter = new MyProfilePresenter();
    }

    public static ProfileFragment newInstanceFromOutside(boolean fromOutside) {
        // Always passes fromAccount as false, so email and phone cannot be edited from an instance
        // built here.
        return newInstance(fromOutside, false);
    }

    public static ProfileFragment newInstance(boolean fromOutside, boolean fromAccount) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        // "from_outside" is written only when true. isFromOutside reads it with a default of
        // false, so leaving it out has the same effect as writing false.
        if (fromOutside) {
            args.putBoolean("from_outside", true);
        }
        args.putBoolean("from_account", fromAccount);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isFromOutside() {
        Bundle args = getArguments();
        // Returns false when the fragment has no arguments at all.
        return args != null && args.getBoolean("from_outside", false);
    }

    /**
     * The edit button that calls this is visible only when the email is verified, so the subtitle
     * holds the verified address. Type 0 with a null phone selects email editing, and the same 0
     * comes back as arg_edit_type.
     */
    private void onEmailClick(View view) {
        Context context = requireContext();
        Intent intent = EditEmailPhoneActivity
                .newIntent(context, 0,
                        emailItem.getSubtitle().toString(), null);
        editLauncher.launch(intent);
    }

    /**
     * Type 1 selects phone editing. The subtitle passed here is the number as formatted by
     * PhoneFormatter in onStateChanged, not the raw stored value.
     */
    private void onPhoneClick(View view) {
        Context context = requireContext();
        Intent intent = EditEmailPhoneActivity
                .newIntent(context, 1, null,
                        phoneItem.getSubtitle().toString());
        editLauncher.launch(intent);
    }

    /**
     * Redraws every profile row from the account. Bots and accounts with an empty job title get no
     * subtitle row. The account's hasPassword value is saved in passwordItem's tag so the click
     * listener can choose the password screen's mode later.
     */
    @Override
    public void onStateChanged(Account2 me) {
        this.currentUser = me;
        CoverViewHelper.loadItemCover(coverView, me, false);
        final String jobTitle = me.getJobTitle();
        final String company = me.getCompany();
        final boolean meisBot = me.isBot();

        nameView.setText(UserNameUtil.getShortName(me));
        if (meisBot || TextUtils.isEmpty(jobTitle)) {
            subtitleView.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(jobTitle)) {
                subtitleView.setText(jobTitle);
                subtitleView.setVisibility(View.VISIBLE);
            }
        }

        // Example: with fromAccount false, hidePI is true whatever shouldHidePersonalInfo returns.
        // allowEdit is then false, and both edit buttons stay hidden.
        boolean hidePI =
                FeatureChecks.shouldHidePersonalInfo(me) || !fromAccount;
        boolean allowEdit = !SdkCore.getInstance().getSession().getGroup().isEditProfileDisabled() && !hidePI;

        // update email item
        boolean verifiedEmail = true;
        String email = me.getEmail();
        // Falls back to the unverified address. verifiedEmail becomes false, so the address is
        // shown but its edit button stays hidden even when allowEdit is true.
        if (TextUtils.isEmpty(email)) {
            email = me.getUnverifiedEmail();
            verifiedEmail = false;
        }
        emailItem.setSubtitle(email);
        emailItem.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        // The row is hidden only when both the verified and the unverified email are empty.
        emailEditButton.setVisibility(verifiedEmail && allowEdit ? View.VISIBLE : View.GONE);

        // update phone number item
        boolean verifiedPhone = true;
        String phone = me.getPhoneNumber();
        // Same fallback as for email. Formatting happens after it, so an unverified number is
        // formatted too.
        if (TextUtils.isEmpty(phone)) {
            phone = me.getUnverifiedPhoneNumber();
            verifiedPhone = false;
        }
        phone = PhoneFormatter.formatPhoneNumber(phone);
        phoneItem.setSubtitle(phone);
        phoneItem.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        phoneEditButton.setVisibility(verifiedPhone && allowEdit ? View.VISIBLE : View.GONE);

        // The company row needs both the company feature check and a non-empty company. Otherwise
        // it is hidden, so an earlier value never lingers.
        if (FeatureChecks.isCompanyEnabled() && !TextUtils.isEmpty(company)) {
            extraItem.setSubtitle(company);
            extraItem.setVisibility(View.VISIBLE);
        } else {
            extraItem.setVisibility(View.GONE);
        }

        // update password/passcode item
        passwordItem.setTag(me.hasPassword());
        ((MXProfileItemView2) passwordItem).setTitle(getString(
                me.hasPassword() ? StringRes.changePassword : StringRes.setPassword));
    }

    /**
     * The status row is visible only when fromAccount is false and presence is enabled. In
     * out-of-office-only mode, code 400 is also required. Example: presence on, out-of-office-only
     * on, code 200 gives GONE.
     */
    @Override
    public void onPresenceChanged(PresenceApi.PresenceStatus status, Account2 user) {
        boolean presenceFeature = FeatureConfig.isPresenceEnabled();
        boolean presenceOutOfOfficeOnly = FeatureConfig.isOutOfOfficeOnly();
        boolean isOutOfOffice = status.code == 400;
        statusView.setVisibility(!fromAccount && (
                presenceFeature && !presenceOutOfOfficeOnly
                        || (presenceFeature && presenceOutOfOfficeOnly && isOutOfOffice))
                        ? View.VISIBLE : View.GONE);
        // An out-of-office status shows its formatted out-of-office message. Any other status
        // shows its message only when showMessage is set; otherwise it passes null.
        if (status.isOutOfOffice()) {
            presenceView.setPresence(status.code, SignupHost.formatMessage(status.outOfOfficeMessage),
                    status.detail);
        } else {
            presenceView.setPresence(status.code, status.showMessage ? status.message : null,
                    status.detail);
        }
    }

    /**
     * Handles results started with the older startActivityForResult API. A non-OK result is only
     * logged and is not passed to super. When the fragment has no activity, the result is handed
     * to super untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }

        FragmentActivity activity = getActivity();
        if (null == activity) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        switch (requestCode) {
            // 1002 is the request code used by the "link Zoom" menu item. The "auth_id" extra goes
            // to ZoomLink.link on this fragment's lifecycle scope. The callback shows a linked or
            // not-linked snackbar with duration 0, which is Snackbar.LENGTH_LONG, and returns
            // Unit.INSTANCE for the Kotlin function type.
            case 1002:
                ZoomLink.link(LifecycleOwnerKt.getLifecycleScope(this),
                        data.getStringExtra("auth_id"), linked -> {
                            SnackbarUtils.showSnackbarRes(activity.findViewById(android.R.id.content),
                                    linked ? StringRes.i_profile_zoom_linked : StringRes.i_profile_zoom_not_linked, 0);
                            return Unit.INSTANCE;
                        });
                break;
            // The "result" string is parsed as a Uri and handed to GroupJoinHandler with the
            // activity as context.
            case 1001:
                String result = data.getStringExtra("result");
                Log.d(TAG, "scan result: {}", result);
                // process scan result
                GroupJoinHandler.openUri(activity, Uri.parse(result));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read here, before the view exists, so onViewCreated, onStateChanged and
            // onPresenceChanged all see the final value.
            fromAccount = getArguments().getBoolean("from_account", false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs once, when the fragment itself is destroyed. onDestroyView only detaches, so the
        // presenter survives a view rebuild.
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view fields point at the views being destroyed. Detaching stops presenter callbacks
        // from writing to them until onViewCreated attaches again.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final int itemId = item.getItemId();
        // The home item is consumed and returns true even when no listener is set.
        if (itemId == android.R.id.home) {
            if (listener != null) {
                listener.onNavigateUp();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The layout is inflated fresh in onCreateView each time, so these menu items are
            // added to a new toolbar rather than duplicated.
            final Toolbar toolbar = view.findViewById(IdRes.toolbar);
            // The tab's own menu opens the meeting-request availability (as my details does).
            toolbar.getMenu().add(0, IdRes.availability_row, 0, StringRes.meet_request_availability_title).setOnMenuItemClickListener(item -> {
                startActivity(new Intent(requireContext(), MeetRequestAvailabilityActivity.class));
                return true;
            });
            // The Zoom link the Zoom screens use: the provider's sign-in, then ZoomLink keeps it.
            toolbar.getMenu().add(StringRes.i_profile_link_zoom).setOnMenuItemClickListener(item -> {
                // Request code 1002 routes the OAuth result to the Zoom branch of
                // onActivityResult.
                startActivityForResult(OAuthActivity.createIntent(requireContext(),
                        AuthProvider.ZOOM, "", null), 1002);
                return true;
            });
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        coverView = view.findViewById(IdRes.coverView);
        nameView = view.findViewById(IdRes.nameText);
        subtitleView = view.findViewById(IdRes.subtitleText);
        presenceView = view.findViewById(IdRes.presenceText);
        statusView = view.findViewById(IdRes.statusLayout);
        // This is the initial visibility before any presence arrives. onPresenceChanged later
        // narrows it by status code in out-of-office-only mode.
        statusView.setVisibility(!fromAccount && FeatureConfig.isPresenceEnabled() ? View.VISIBLE : View.GONE);

        emailItem = view.findViewById(IdRes.emailItem);
        phoneItem = view.findViewById(IdRes.phoneItem);
        phoneItem.setIcon(ResourceIds.phoneIcon);
        emailEditButton = view.findViewById(IdRes.emailEditButton);
        emailEditButton.setOnClickListener(this::onEmailClick);
        phoneEditButton = view.findViewById(IdRes.phoneEditButton);
        phoneEditButton.setOnClickListener(this::onPhoneClick);
        extraItem = view.findViewById(IdRes.companyItem);
        View extraDivider = view.findViewById(IdRes.passwordDivider);
        passwordItem = view.findViewById(IdRes.passwordItem);
        // Unlike onStateChanged, this check uses the session's current user and has no fromAccount
        // term. It controls only the password row and its divider.
        boolean hidePI = FeatureChecks.shouldHidePersonalInfo(SessionManager.getInstance().getCurrentUser());
        extraDivider.setVisibility(hidePI ? View.GONE : View.VISIBLE);
        passwordItem.setVisibility(hidePI ? View.GONE : View.VISIBLE);
        // The tag set in onStateChanged picks the mode: 2000 when the account has a password, 1000
        // when it does not.
        passwordItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(ChangePasswordActivity.createIntent(getContext(),
                        (Boolean) passwordItem.getTag()
                                ? 2000 :
                                1000));
            }
        });

        // Kept in n for the delete-account check below.
        Group2 n = SdkCore.getInstance().getSession().getGroup();
        actionFab = view.findViewById(IdRes.actionFab);
        actionFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFabClick();
                }
            }
        });

        accountLinkItem = view.findViewById(IdRes.accountLinkItem);
        // The account link row needs three things: the group setting enabled, a non-empty email on
        // the session user, and limited mode off.
        boolean isShowAccountLink = SdkCore.getInstance().getSession().getGroup().isAccountLinkEnabled()
                && !TextUtils.isEmpty(SessionManager.getInstance().getCurrentUser().getEmail())
                && !FeatureFlags.isLimitedMode();
        accountLinkItem.setVisibility(isShowAccountLink ? View.VISIBLE : View.GONE);
        accountLinkItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BinderNavigator.open(getActivity(), AccountLinkActivity.class,
                        null);
            }
        });

        securityItem = view.findViewById(IdRes.securityItem);
        boolean isSecurityVisible = FeatureFlags.isSecurityEnabled() && !FeatureFlags.isLimitedMode();
        securityItem.setVisibility(isSecurityVisible ? View.VISIBLE : View.GONE);
        securityItem.setOnClickListener(this::onSecurityClick);

        View deleteAccountView = view.findViewById(IdRes.deleteAccountItem);
        // Delete account is offered only when the group enables it and the current login is not
        // SSO.
        boolean allowDeleteAccount = n.isDeleteAccountEnabled() && !SsoHelper.isSsoLogin();
        deleteAccountView.setVisibility(allowDeleteAccount ? View.VISIBLE : View.GONE);
        deleteAccountView.setOnClickListener(this::onDeleteAccountClick);

        // Runs after the visibility computed above, so from-outside always hides these rows and
        // the FAB, whatever the group settings say.
        if (isFromOutside()) {
            // Hide password setting and account link
            extraDivider.setVisibility(View.GONE);
            passwordItem.setVisibility(View.GONE);
            accountLinkItem.setVisibility(View.GONE);
            actionFab.hide();
        }
        // Only logs. On error, the radio selection is not reverted to the previous level.
        ResultCallback<Void> callback = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d(TAG, "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "updateDefaultNotificationSettings: errorCode={}, message={}", errorCode,
                        message);
            }
        };

        notificationRadio = view.findViewById(IdRes.notificationLevel10Radio);
        notificationGroup = view.findViewById(IdRes.notificationGroup);
        // Levels 0, 10 and 20 map to the three radios; any other level leaves none checked.
        // check() is called before the change listener is attached, so this initial selection
        // sends no update to the server.
        int level = SessionManager.getInstance().getNotificationLevel();
        switch (level) {
            case 0:
                notificationGroup.check(IdRes.notificationLevel0Radio);
                break;
            case 10:
                notificationGroup.check(IdRes.notificationLevel10Radio);
                break;
            case 20:
                notificationGroup.check(IdRes.notificationLevel20Radio);
                break;
            default:
                break;
        }

        // Only the level-10 radio's label changes.
        if (presenter.isAlternateNotificationLabel()) {
            notificationRadio.setText(StringRes.notificationRadioAltLabel);
        } else {
            notificationRadio.setText(StringRes.notificationRadioLabel);
        }
        notificationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                // When the network check returns false, nothing is sent now. The lambda re-enters
                // onCheckedChanged with the same group and id, repeating the check.
                if (!AndroidUtils.checkNetworkWithRetry(getContext(), () -> {
                    // retry here
                    retryCheckedChange(group, checkedId);
                })) {
                    return;
                }

                // A checkedId that matches none of the three radios sends no update.
                if (checkedId == IdRes.notificationLevel0Radio) {
                    SessionManager.getInstance().setNotificationLevel(0, callback);
                } else if (checkedId == IdRes.notificationLevel10Radio) {
                    SessionManager.getInstance().setNotificationLevel(10, callback);
                } else if (checkedId == IdRes.notificationLevel20Radio) {
                    SessionManager.getInstance().setNotificationLevel(20, callback);
                }
            }

            // retry the logic
            private void retryCheckedChange(RadioGroup group, int checkedId) {
                onCheckedChanged(group, checkedId);
            }
        });

        // Attached last, so every field and listener above is ready before the presenter calls
        // back.
        presenter.attachView(this);
    }

    private void onSecurityClick(View view) {
        BinderNavigator
                .open(getActivity(), SecuritySettingsActivity.class, null);
    }

    private void onDeleteAccountClick(View view) {
        startActivity(new Intent(getContext(), DeleteAccountActivity.class));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.profileFragment, container, false);
    }

    @Override
    public void onImageLoaded(Bitmap logo, boolean corner) {

    }

    @Override
    public void onSessionExpired() {
        // Session expiry handling is delegated with the hosting activity, which may be null here.
        FeatureFlags.handleSessionExpired(getActivity());
    }

    /**
     * Clears the stored SSO login flag.
     */
    @Override
    public void onSsoLoginCleared() {
        // Stores an explicit false under "tag_sso_login" rather than removing the key.
        Preferences.putValue(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    /***************** stub functions *******************/
    @Override
    public void onBindersLoaded(Collection<UserBinder> binders) {
    }

    @Override
    public void onItemsLoaded(List<ListEntry> addedConvs) {
    }

    @Override
    public void onUsersLoaded(List<ListEntry> users) {
    }

    @Override
    public void onMembersLoaded(List<ListEntry> users) {
    }

    @Override
    public void onFeedsLoaded(List<Feed> feeds) {
    }

    @Override
    public void onPresenceLoaded(PresenceApi.PresenceStatus status) {
    }

    @Override
    public void onCountChanged(int size) {
    }

    @Override
    public void onStatusChanged(int flag) {
    }
    /********************************************************/

    public void setActionListener(ActionListener listener) {
        // Replaces any earlier listener. Passing null silences both the home and FAB callbacks.
        this.listener = listener;
    }

    /**
     * Implemented by the host to react to up navigation and FAB taps. Neither call is made when no
     * listener has been set.
     */
    public interface ActionListener {
        void onNavigateUp();

        void onFabClick();
    }
}
