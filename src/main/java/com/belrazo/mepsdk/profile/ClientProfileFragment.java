/*
 * Shows the signed-in client's profile screen: a cover image, a name and a title, and rows for
 * team, support, terms, privacy, QR scanning, archived items and logout, whose visibility follows
 * the current session group's settings. onViewCreated binds the views, applies onUpdated once,
 * then registers with the group and attaches both presenters. onDestroyView removes the group
 * listener and detaches the presenters, and onDestroy destroys them. When the feature check
 * passes, an account icon in the options menu shows a badge count, fetched when the menu is built
 * and again on a repeating task that runs between onStart and onStop. QR scanning installs the
 * scanner module if needed, asks for the camera, and passes the scanned text to the group join
 * handler through onActivityResult.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.ui.chat.ChatController;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.dashboard.YourTeamFragment;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.widget.CoverViewHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXProfileItemView3;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import app.model.Account2;
import app.model.BinderMember;
import app.model.Feed;
import app.model.Group2;
import app.model.UserBinder;

import app.config.ColorRes;
import app.config.FeatureFlags;
import app.config.IdRes;
import app.config.LayoutRes;
import app.config.MenuRes;
import app.config.StringRes;

import app.meet.PresenceApi;
import app.meet.ResultCallback;

import app.links.FeatureChecks;
import app.links.GroupJoinHandler;
import app.links.MeetingPageLauncher;
import app.links.PhoneNumberChecker;
import app.links.SsoHelper;

import app.core.AppContext;

import ng.DeviceHelper;

import com.google.android.material.elevation.SurfaceColors;

import app.modules.ModuleManager;

import app.qrscanner.QrScanner;

import tn.QrScannerApi;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.clientgroup.ClientProfileView;
import app.clientgroup.ProfilePresenter;

import color.ColorUtils;

import dialog.AlertDialogBuilder;

import app.flows.Badge;
import app.flows.BadgeListener;
import flow.FlowItem;
import app.flows.SignupPresenter;

import rk.ClientArchivedFragment;

import xf.UserProfileManager;

import app.util.Preferences;
import app.util.UserNameUtil;

import base.BaseFragment;

import cf.FeatureUtils;

import permission.PermissionHelper;

/**
 * Serves as the profile presenter's view and as a listener on the session group, so changes to
 * group settings re-run onUpdated while the view is alive.
 */
public class ClientProfileFragment extends BaseFragment implements ClientProfileView, Group2.Listener {
    private static final String TAG = "MyClientProfileFragment";

    private TextView nameView;
    private TextView subtitleView;
    private TextView infoView;
    private MXCoverView coverView;
    private View logoutView;
    private View sectionView;
    private View termsView;
    private View privacyView;
    private View privacyRowView;
    private TextView supportText;
    private View supportDivider;
    private View qrTeamRow;
    private View scanView;
    private View archivedView;
    private View contactSupportView;
    /**
     * Both onUpdated and badgeListener change this row's visibility, so whichever runs last
     * decides whether it shows.
     */
    private MXProfileItemView3 teamItemView;
    private ProfilePresenter presenter;
    private SignupPresenter badgePresenter;
    private NavigationListener navigationListener;
    /**
     * Stays null unless the options menu was built with the feature enabled, so refreshBadge can
     * finish with nothing to update.
     */
    private ExtBadgeView badgeView = null;
    private ImageView qrCodeView;
    /**
     * Created in onStart and cancelled in onStop, in both cases only when the feature check
     * passes.
     */
    private ThreadHelper.Task<Void> refreshTask;
    /**
     * Only onBadgesChanged acts; the other callbacks are empty.
     */
    private BadgeListener badgeListener = new BadgeListener() {
        @Override
        public void onBadgesChanged(List<Badge> list) {
            // Ignores callbacks that arrive before the team row is bound or when the presenter is
            // gone.
            if (teamItemView == null || badgePresenter == null) {
                return;
            }
            // An empty or null list hides the team row. A non-empty list sets the count, but it
            // only shows the row when the group hides the team in the dashboard; otherwise the row
            // keeps its previous visibility.
            if (list == null || list.isEmpty()) {
                teamItemView.setVisibility(View.GONE);
            } else {
                teamItemView.setBadge(badgePresenter.getBadgeCount());
                Group2 group = AppContext.getInstance().getSession().getGroup();
                if (group.isTeamHiddenInDashboard()) {
                    teamItemView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onLoaded() {

        }

        @Override
        public void onRefreshed() {

        }

        @Override
        public void onEmpty() {

        }

        @Override
        public void onCleared() {

        }

        @Override
        public void onTagChanged(String tag) {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onMemberAdded(BinderMember bm) {

        }

        @Override
        public void onBinderChanged(String s, UserBinder userBinder, BinderMember bm) {

        }
    };

    /**
     * The presenters are built with no owner and are attached only in onViewCreated, so they last
     * across view re-creation until onDestroy.
     */
    public ClientProfileFragment() {
        presenter = new MyProfilePresenter();
        presenter.setOwner(null);
        badgePresenter = new SignupPresenter();
        badgePresenter.setOwner(null);
    }

    /**
     * Builds the logout confirmation. The positive label is wrapped in a span so it shows in a
     * separate colour.
     */
    private void showLogoutDialog() {
        SpannableString spanString = new SpannableString(getString(StringRes.Le));
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(ColorUtils.getColor(requireContext(), ColorRes.b, 0));
        // The span runs from 0 to the full length, so the whole label is coloured.
        // EXCLUSIVE_EXCLUSIVE leaves text added at either edge uncoloured.
        spanString.setSpan(colorSpan, 0, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A null listener on the negative button means it only closes the dialog.
        new AlertDialogBuilder(requireContext())
                .setTitle(StringRes.U1)
                .setPositiveButton(spanString, (dialog, which) -> onLogoutConfirmed(dialog, which))
                .setNegativeButton(StringRes.H3, null)
                .show();
    }

    /**
     * Logs out through the presenter, which is then expected to drive the rest of the sign-out.
     */
    private void onLogoutConfirmed(DialogInterface dialog, int which) {
        if (presenter != null) presenter.logout();
    }

    /**
     * Returns early without a host activity. If the scanner module is missing and an installer
     * exists, it asks for installation and calls itself again once the module is installed.
     */
    private void startQrScanner() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        // A null result means the module is not loaded yet.
        QrScanner scanner = (QrScanner) ModuleManager.getModule(QrScannerApi.class);
        // Install the QR scanner module on demand, then retry.
        if (ModuleManager.getInstaller() != null && scanner == null) {
            ModuleManager.getInstaller().requestInstall("QRScanner", new ModuleManager.InstallListener() {
                @Override
                public void onInstallStateUpdated(ModuleManager.InstallState installState) {
                    Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", installState);
                    // Only INSTALLED retries the scan. Any other state that is reported, including
                    // ones in progress, shows the unavailable dialog.
                    if (installState == ModuleManager.InstallState.INSTALLED) {
                        startQrScanner();
                    } else {
                        PhoneNumberChecker.showUnavailableDialog(getHostActivity());
                    }
                }
            });
            return;
        }
        // Reached when the scanner exists or no installer is available. Request code 1001 must
        // match the case in onActivityResult; if the scanner is null, a granted permission starts
        // nothing.
        PermissionHelper.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1001, new ChatController.PermissionCallback() {
            @Override
            public void onGranted(int i) {
                if (scanner != null) {
                    scanner.startScan(ClientProfileFragment.this, 1001);
                }
            }
        });
    }

    /**
     * Fills the header from the account: the cover image, the short display name and the title
     * text.
     */
    @Override
    public void showProfile(Account2 account) {
        CoverViewHelper.loadAccountCover(coverView, account, false);
        nameView.setText(UserNameUtil.getAccountShortName(account));
        subtitleView.setText(FeatureChecks.getAccountTitle(account));
    }

    /**
     * Works out visibility flags from the group and applies them to each bound view. With support
     * off and terms/privacy not hidden, onlyPrivacyShown is true, so the terms, privacy and
     * section views all show. With support on, privacy is hidden while terms and section show.
     * With support off and terms hidden, terms, privacy and section are all hidden.
     */
    @Override
    public void onUpdated() {
        Group2 group = AppContext.getInstance().getSession().getGroup();
        boolean showSupport = group.isHelpSupportShown();
        boolean hideTermsPrivacy = group.isTermsPolicyHidden();
        // The QR option needs the group flag, no SSO configuration and legacy mode off; failing
        // any one of these hides the scan row.
        boolean showQrCode = group.isQrCodeEnabled() && !SsoHelper.hasSsoConfig() && !FeatureFlags.isLegacyMode();
        // The team row needs the team to be hidden in the dashboard and the badge presenter's
        // search to be active.
        boolean showTeam = group.isTeamHiddenInDashboard() && badgePresenter.isSearchActive();
        boolean onlyPrivacyShown = !showSupport && !hideTermsPrivacy;
        boolean showContactSupport = !TextUtils.isEmpty(group.getClientSupportEmail());
        Log.d(TAG, "onUpdated: showSupport={}, hideTermsPrivacy={}, showQrCode={}, showTeam={}, showPrivacyAsSingle={}, showContactSupport={}",
                showSupport, hideTermsPrivacy, showQrCode, showTeam, onlyPrivacyShown, showContactSupport);

        // Each view is null-checked, so a call made before the fields are bound leaves that view
        // untouched.
        if (teamItemView != null) {
            teamItemView.setVisibility(showTeam ? View.VISIBLE : View.GONE);
        }
        if (supportText != null) {
            supportText.setVisibility(showSupport ? View.VISIBLE : View.GONE);
        }
        if (supportDivider != null) {
            supportDivider.setVisibility(showSupport ? View.VISIBLE : View.GONE);
        }
        if (termsView != null) {
            termsView.setVisibility(hideTermsPrivacy ? View.GONE : View.VISIBLE);
        }
        if (privacyView != null) {
            privacyView.setVisibility((showSupport || hideTermsPrivacy) ? View.GONE : View.VISIBLE);
        }
        if (sectionView != null) {
            sectionView.setVisibility((showSupport || onlyPrivacyShown) ? View.VISIBLE : View.GONE);
        }
        if (scanView != null) {
            scanView.setVisibility(showQrCode ? View.VISIBLE : View.GONE);
        }
        if (contactSupportView != null) {
            contactSupportView.setVisibility(showContactSupport ? View.VISIBLE : View.GONE);

            // The team row title is chosen here, only when the contact view is bound. "your_rm"
            // selects Pw; any other value, including null, selects Qw.
            String clientSectionTitle = AppContext.getInstance().getSession().getGroup().getClientSectionTitle();
            if ("your_rm".equals(clientSectionTitle)) {
                teamItemView.setTitle(StringRes.Pw);
            } else {
                teamItemView.setTitle(StringRes.Qw);
            }
        }
        if (qrTeamRow != null) {
            // The shared row stays visible while either the QR option or the team option is shown,
            // and collapses only when both are off.
            qrTeamRow.setVisibility((showQrCode || showTeam) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A result that is not OK is logged and dropped without reaching super. Without a host
     * activity, everything goes to super. Request 1001 reads the "result" string, parses it as a
     * Uri and opens it as a group join link.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }

        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case 1001:
                String result = data.getStringExtra("result");
                Log.d(TAG, "scan result: {}", result);
                GroupJoinHandler.openUri(activity, Uri.parse(result));
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.W7, container, false);
    }

    /**
     * The account menu item appears only when the feature check passes. The whole action view
     * opens the account screen on click, and its badge child is kept in badgeView so refreshBadge
     * can fill it in right away.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (FeatureUtils.isFeatureEnabled(getContext())) {
            inflater.inflate(MenuRes.a, menu);
            MenuItem menuMyAccount = menu.findItem(IdRes.Ol);
            View counterViewItem = menuMyAccount.getActionView();
            ImageView imgMyAccount = counterViewItem.findViewById(IdRes.Me);
            badgeView = counterViewItem.findViewById(IdRes.ez);
            counterViewItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountActivity.startAccountActivity(getHostActivity());
                }
            });
            refreshBadge();
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the presenters only when the fragment itself ends, after onDestroyView has
        // already detached them.
        super.onDestroy();
        presenter.destroy();
        badgePresenter.destroy();
    }

    /**
     * Undoes onViewCreated: it stops group callbacks into views that are being torn down and
     * detaches both presenters, so they stop sending updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Group2 group = AppContext.getInstance().getSession().getGroup();
        group.removeListener(this);

        presenter.detach();
        badgePresenter.detach();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow is enabled in onViewCreated. It is always consumed here, and nothing
        // happens if no navigation listener is set.
        if (item.getItemId() == android.R.id.home) {
            if (navigationListener != null) {
                navigationListener.onNavigateUp();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The background step does nothing; its only use is to call refreshBadge from onSuccess, so
     * the badge is fetched again every 10 seconds while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (FeatureUtils.isFeatureEnabled(getContext())) {
            refreshTask = new ThreadHelper.Task<Void>() {
                @Override
                public Void doInBackground() throws Throwable {
                    return null;
                }

                @Override
                public void onSuccess(Void result) {
                    refreshBadge();
                }

                @Override
                public void onFail(Throwable error) {

                }

                @Override
                public void onCancel() {

                }
            };
            ThreadHelper.executeByCpuAtFixRate(refreshTask, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * Stops the repeating badge refresh that onStart scheduled under the same feature check.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (FeatureUtils.isFeatureEnabled(getContext())) {
            ThreadHelper.cancel(refreshTask);
        }
    }

    /**
     * Sets the layout toolbar as the activity's action bar and requests the options menu only when
     * that action bar exists. It then binds each row, applies onUpdated, and attaches the
     * listeners.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar toolbar = (Toolbar) view.findViewById(IdRes.wb);
            activity.setSupportActionBar(toolbar);

            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        View imgRedirect = view.findViewById(IdRes.Wq);
        imgRedirect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigationListener != null)
                    navigationListener.onActionClicked();
            }
        });

        TextView versionView = (TextView) view.findViewById(IdRes.NF);
        // Shows the version text as the app version followed by the build number in parentheses.
        versionView.setText(String.format("%s (%s)", AndroidUtils.getAppVersion(requireContext(), "6.1.0"), AndroidUtils.getBuildNumber(requireContext())));
        versionView.setVisibility(View.VISIBLE);

        infoView = (TextView) view.findViewById(IdRes.Qz);
        // The group display name appears under the header only when the feature check passes.
        if (FeatureUtils.isFeatureEnabled(getHostActivity())) {
            infoView.setText(AppContext.getInstance().getSession().getGroup().getDisplayName());
            infoView.setVisibility(View.VISIBLE);
        } else {
            infoView.setVisibility(View.GONE);
        }

        teamItemView = view.findViewById(IdRes.yb);
        teamItemView.setOnClickListener(v -> onTeamClicked(v));

        Group2 group = AppContext.getInstance().getSession().getGroup();

        coverView = (MXCoverView) view.findViewById(IdRes.kb);
        nameView = (TextView) view.findViewById(IdRes.rb);
        subtitleView = (TextView) view.findViewById(IdRes.pb);

        qrTeamRow = view.findViewById(IdRes.ct);
        supportDivider = view.findViewById(IdRes.Y4);
        supportText = (TextView) view.findViewById(IdRes.oe);
        View myIssueRowView = view.findViewById(IdRes.ii);
        // Gives the issue row the Material level-1 surface colour for the current theme.
        myIssueRowView.setBackgroundColor(SurfaceColors.SURFACE_1.getColor(requireContext()));
        privacyRowView = view.findViewById(IdRes.qb);
        // This row and privacyView both open the privacy page.
        privacyRowView.setOnClickListener(v -> onPrivacyRowClicked(v));

        contactSupportView = view.findViewById(IdRes.lb);
        contactSupportView.setOnClickListener(v -> onSupportClicked(v));
        termsView = view.findViewById(IdRes.tb);
        termsView.setOnClickListener(v -> onTermsClicked(v));
        privacyView = view.findViewById(IdRes.Tq);
        privacyView.setOnClickListener(v -> onPrivacyRowClicked(v));
        sectionView = view.findViewById(IdRes.C8);

        scanView = view.findViewById(IdRes.ub);
        scanView.setOnClickListener(v -> onScanClicked(v));

        archivedView = view.findViewById(IdRes.jb);
        // Legacy mode hides the archived row, but its click handler is still attached.
        if (FeatureFlags.isLegacyMode()) {
            archivedView.setVisibility(View.GONE);
        }
        archivedView.setOnClickListener(v -> onArchivedClicked(v));
        logoutView = view.findViewById(IdRes.Oq);
        // isArchivedHidden always returns false, so logout is visible here.
        logoutView.setVisibility(isArchivedHidden() ? View.GONE : View.VISIBLE);
        logoutView.setOnClickListener(v -> onLogoutClicked(v));

        qrCodeView = (ImageView) view.findViewById(IdRes.Pp);
        MeetingPageLauncher.showAvatar(qrCodeView, UserProfileManager.getCurrentUser());
        qrCodeView.setOnClickListener(v -> onQrCodeClicked(v));
        // The QR/avatar image is hidden when the device helper reports that photos are disabled.
        qrCodeView.setVisibility(DeviceHelper.getInstance().isPhotoDisabled() ? View.GONE : View.VISIBLE);

        // Applies the current group state before registering for changes, so the screen is correct
        // before any callback arrives. The presenters are attached last.
        onUpdated();
        group.addListener(this);

        presenter.attach(this);
        badgePresenter.attach(badgeListener);
    }

    /**
     * Opens the archived list in the container for id 8, using the class name as the fragment and
     * the simple name as its tag.
     */
    private void openArchived() {
        ActivityNavigator.openFragment(requireActivity(), BinderNavigator.getContainerId(8), ClientArchivedFragment.class.getName(), null, "ClientArchivedFragment");
    }

    /**
     * Always returns false, so logoutView is never hidden by this check.
     */
    private boolean isArchivedHidden() {
        return false;
    }

    /**
     * Opens the team list in the same container, id 8, that openArchived uses.
     */
    private void onTeamClicked(View v) {
        ActivityNavigator.openFragment(requireActivity(), BinderNavigator.getContainerId(8), YourTeamFragment.class.getName(), null, "YourTeamFragment");
    }

    private void onPrivacyRowClicked(View v) {
        PhoneNumberChecker.openPrivacy(getContext());
    }

    private void onSupportClicked(View v) {
        SupportActivity.start(getHostActivity(), false);
    }

    private void onTermsClicked(View v) {
        PhoneNumberChecker.openTerms(getContext());
    }

    /**
     * Each of these click handlers only forwards to the matching action, so the view argument is
     * unused.
     */
    private void onScanClicked(View v) {
        startQrScanner();
    }

    private void onArchivedClicked(View v) {
        openArchived();
    }

    private void onLogoutClicked(View v) {
        showLogoutDialog();
    }

    private void onQrCodeClicked(View v) {
        MeetingPageLauncher.openMeetingPage(getHostActivity(), true);
    }

    /**
     * Asks the account manager for the count and writes it into badgeView if the menu has built
     * it. Errors are ignored, so the badge keeps its last number.
     */
    private void refreshBadge() {
        AccountManager.getInstance().fetchBadgeCount(new ResultCallback<Integer>() {
            @Override
            public void onSuccess(final Integer count) {
                Log.v(TAG, "Update badge number {}", count);

                if (badgeView != null) {
                    badgeView.setBadgeCount(count);
                }
            }

            @Override
            public void onError3(int code, String message) {

            }
        });
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, boolean isRounded) {

    }

    /**
     * Clears the stored SSO login flag by writing false under "tag_sso_login".
     */
    @Override
    public void onSsoLoginReset() {
        Preferences.putValue(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    /**
     * The default methods send up-navigation to onClose and the header action to onOpenProfile, so
     * implementers only need the two abstract methods.
     */
    public interface NavigationListener {
        // ProfileDetailsActivity names these onClose and onOpenProfile.
        void onClose();

        void onOpenProfile();

        default void onNavigateUp() {
            onClose();
        }

        default void onActionClicked() {
            onOpenProfile();
        }
    }

    /**
     * May be left unset or set to null; both places that use it check for null first.
     */
    public void setNavigationListener(final NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    /**
     * Asks for the feature flags to be refreshed through the host activity.
     */
    @Override
    public void onRefreshRequested() {
        FeatureFlags.refreshFlags(getHostActivity());
    }

    /**
     * The remaining view callbacks have empty bodies, so these events do not change this screen.
     */
    @Override
    public void onProfileRefreshed() {

    }

    @Override
    public void onFlowsLoaded(List<FlowItem> flows) {

    }

    @Override
    public void onFlowCountChanged(int count) {

    }

    @Override
    public void onError(int code, String message) {

    }

    @Override
    public void onUnreadCountChanged(int count) {

    }

    @Override
    public void onFlowsUpdated(List<FlowItem> flows) {

    }

    @Override
    public void onPresenceChanged(PresenceApi.PresenceStatus status) {

    }

    @Override
    public void onBindersUpdated(Collection<UserBinder> binders) {

    }

    @Override
    public void onMemberPresenceChanged(PresenceApi.PresenceStatus status, Account2 account) {

    }

    @Override
    public void onFeedsUpdated(List<Feed> feeds) {

    }

    @Override
    public void onFlowsDeleted(List<FlowItem> flows) {

    }
}
