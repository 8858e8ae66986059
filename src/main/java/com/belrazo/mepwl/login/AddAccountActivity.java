/*
 * Hosts the add-account login flow in a single fragment container. On first creation it picks the
 * starting page from the launching intent's extras. Each show method adds its page under a tag
 * that doubles as the back-stack name, or pops back to an instance that already exists. Back
 * presses follow each AuthBaseFragment's back-page tag, so a page can return to a named earlier
 * page or close the activity. A data uri with action=login is forwarded to the current page when
 * that page takes SSO results. A static flag tells other code whether this activity is open. When
 * the activity finishes, it opens the main page, or starts the logout onboarding intent when no
 * session is active.
 */
package com.belrazo.mepwl.login;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import config.ExtFeatureFlags;
import app.config.AppServices;
import app.config.FeatureFlags;
import app.model.BinderUpdate;
import app.model.OrgConfig;
import app.model.SsoOption;
import app.signup.ConfirmSignupFragment;
import app.signup.ConfirmSignupFragment2;
import app.signup.SignupData;
import app.twofa.VerifyVerificationCodeFragment;
import app.util.Preferences;

import com.talmelor.summitven.R;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import uk.Portal;

import wm.LoginStatusUtils;

import base.AuthBaseFragment;
import base.BaseActivity;

public class AddAccountActivity extends BaseActivity implements LoginHost {
    private Fragment currentFragment;

    /**
     * Set through setNeedUpdateMainPage and read only in onDestroy while finishing, where it
     * selects opening the main page over the logout check.
     */
    private boolean needUpdateMainPage = false;
    /**
     * Static, so it is shared by every instance. It becomes true in onCreate and onNewIntent and
     * false only when a finishing instance is destroyed.
     */
    private static boolean stayOnAddAccountPage = false;

    /**
     * Decides in order. The global login page finishes the activity. An AuthBaseFragment whose
     * back tag is "previous_page_tag_activity" also finishes it. Any other non-null tag pops back
     * to the entry with that name. Every other case falls through to the default back handling.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof GlobalLoginFragment) {
                finish();
                return;
            } else if (fragment instanceof AuthBaseFragment) {
                String tag = ((AuthBaseFragment) fragment).getBackPageTag();

                if ("previous_page_tag_activity".equals(tag)) {
                    finish();
                    return;
                } else if (tag != null) {
                    navigateToFragment2(tag);
                    return;
                }
            }
            // The callback is disabled while the dispatcher runs the default back action, so the
            // dispatcher does not call it again. It is re-enabled so the next back press comes
            // here first.
            backPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            backPressedCallback.setEnabled(true);
        }
    };
    
    /**
     * Decides the starting page. With no domain, password-free mode shows global login and
     * otherwise the portal URL input page. With a domain and show_input_domain_page set, the
     * portal URL input page is shown. Otherwise the SSO type picks the page. For example, a
     * domain, a confirmed org, password-free mode and SSO type 1 give the SAML SSO page. The same
     * extras with no org make isFreemium false, so type 1 falls to default and shows the password
     * page.
     */
    private void showMainPage2(Intent intent) {
        String prevDomain = intent.getStringExtra("domain");
        OrgConfig orgConfig = intent.getParcelableExtra("org");
        SsoOption ssoOption = intent.getParcelableExtra("sso_option");
        int samlSSOType = LoginStatusUtils.getSamlSsoType(ssoOption);
        boolean isFreemium = orgConfig != null && orgConfig.isConfirmed();
        boolean isPasswordFreeEnabled = AndroidUtils.isPasswordFreeEnabled();
        String previousPageTag = getPreviousPageTag();
        // The container is empty on the first launch, so the tag is null. The activity tag then
        // makes back from the first page close the activity.
        if (previousPageTag == null) {
            previousPageTag = "previous_page_tag_activity";
        }
        boolean showInputPortalUrlPage = intent.getBooleanExtra("show_input_domain_page", false);

        Log.d(TAG, "showMainPage(), domain={}, isFreemium={}, isPasswordFreeEnabled={}, previousPageTag={}, showInputPortalUrlPage={}, samlSSOType={}",
                prevDomain, isFreemium, isPasswordFreeEnabled, previousPageTag, showInputPortalUrlPage, samlSSOType);

        if (TextUtils.isEmpty(prevDomain)) {
            if (isPasswordFreeEnabled) {
                showGlobalLoginFragment(intent.getExtras(), false);
            } else {
                showInputPortalUrlPage(intent.getExtras(), previousPageTag);
            }
        } else if (showInputPortalUrlPage){
            showInputPortalUrlPage(intent.getExtras(), previousPageTag);
        } else {
            if (isFreemium && isPasswordFreeEnabled) {
                switch (samlSSOType) {
                    case 1:
                    case 2:
                    case 4: {
                        showSamlSsoLoginFragment(intent.getExtras(), previousPageTag);
                        break;
                    }

                    // SSO type 3 shows no page here.
                    case 3: {
                        break;
                    }

                    default: {
                        showSingleOrgLoginFragment2(intent.getExtras(), previousPageTag);
                        break;
                    }
                }
            } else {
                switch (samlSSOType) {
                    case 2:
                    case 4: {
                        showV8SamlSsoLoginFragment(intent.getExtras(), previousPageTag);
                        break;
                    }

                    case 3: {
                        break;
                    }

                    default: {
                        showPwdLoginFragment(intent.getExtras(), previousPageTag);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the previous-page tag of the page in the container. The result is null when the
     * container is empty or holds a page that is not an AuthBaseFragment.
     */
    private String getPreviousPageTag() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        String tag = null;
        if (fragment instanceof AuthBaseFragment) {
            AuthBaseFragment f = (AuthBaseFragment) fragment;
            tag = f.getPreviousPageTag();
        }
        return tag;
    }

    private void handleLoginAction(Uri uri) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Only a page implementing SsoLoginResultHandler can take the result. Otherwise the login uri is
        // dropped with a warning.
        if (fragment instanceof SsoLoginResultHandler) {
            ((SsoLoginResultHandler) fragment).onSsoLoginResult(uri);
        } else {
            Log.w(TAG, "unable to continue login flow, can not find fragment");
        }
    }

    public static boolean isStayOnAddAccountPage() {
        Log.i(TAG, "isStayOnAddAccountPage: isStayOnAddAccountPage={}", stayOnAddAccountPage);
        return stayOnAddAccountPage;
    }

    /**
     * Flag 0 pops every entry above the one named by tag and keeps that entry, so it becomes the
     * visible page. The pop is queued, not run at once.
     */
    private void navigateToFragment2(String tag) {
        Log.d(TAG, "navigateToFragment(), tag={}", tag);
        getSupportFragmentManager().popBackStack(tag, 0);
    }

    /**
     * These LoginHost completions take no action in this activity.
     */
    @Override
    public void onSignupComplete(SignupData signupData, BinderUpdate binderUpdate) {

    }

    @Override
    public void onLoginComplete(SignupData signupData) {

    }

    @Override
    public void onVerifyComplete(SignupData signupData) {

    }

    /**
     * Reuses the page by tag. If a password page already exists, the stack is popped back to it
     * and no second copy is added. The tag and the back-stack name match, so navigateToFragment2
     * can find the entry.
     */
    @Override
    public void showPwdLoginFragment(Bundle args, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        currentFragment = fm.findFragmentByTag("PwdLoginFragment");
        if (currentFragment == null) {
            currentFragment = PwdLoginFragment.newInstance(args);
            ((PwdLoginFragment) currentFragment).setPreviousPageTag(previousPageTag);

            ft.add(R.id.fragment_container, currentFragment, "PwdLoginFragment")
                    .addToBackStack("PwdLoginFragment");
            // Commits even after the activity state has been saved. The transaction can then be
            // lost if the activity is recreated.
            ft.commitAllowingStateLoss();
        } else {
            navigateToFragment2("PwdLoginFragment");
        }
    }

    @Override
    public void showGlobalLoginFragment(Bundle args, boolean clearEmail) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag("GlobalLoginFragment");
        if (fragment == null) {
            fragment = GlobalLoginFragment.newInstance(args);
            ((GlobalLoginFragment) fragment).setPreviousPageTag(getPreviousPageTag());

            ft.add(R.id.fragment_container, fragment, "GlobalLoginFragment")
                    .addToBackStack("GlobalLoginFragment");
            ft.commitAllowingStateLoss();
        }  else {
            navigateToFragment2("GlobalLoginFragment");
            if (clearEmail) {
                ((GlobalLoginFragment) fragment).clearEmail();
            }
        }
    }

    @Override
    public void showVerifyCodeFragment(Bundle args, int verifyCodeType, LoginData loginData, SignupData signupData) {
        Log.d(TAG, "showVerifyLoginVerificationCodeFragment()");
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("VerifyVerificationCodeFragment");
        FragmentTransaction ft = fm.beginTransaction();
        if (fragment != null) {
            ft.remove(fragment);
        }

        currentFragment = VerifyVerificationCodeFragment.newInstance(verifyCodeType, loginData, signupData, args);
        ((VerifyVerificationCodeFragment) currentFragment).setPreviousPageTag(getPreviousPageTag());
        ((VerifyVerificationCodeFragment) currentFragment).setLoginMode(true);

        ft.add(R.id.fragment_container, currentFragment, "VerifyVerificationCodeFragment")
                .addToBackStack("VerifyVerificationCodeFragment");
        ft.commitAllowingStateLoss();
    }

    @Override
    public void showConfirmSignupFragment(Bundle args, SignupData signupData, BinderUpdate binderUpdate, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("ConfirmSignupFragment");
        if (fragment == null) {
            fragment = ConfirmSignupFragment2.newInstance(signupData, binderUpdate, args);
            ((ConfirmSignupFragment2) fragment).setPreviousPageTag(previousPageTag);

            fm.beginTransaction().add(R.id.fragment_container, fragment, "ConfirmSignupFragment")
                    .addToBackStack("ConfirmSignupFragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void showV8SamlSsoLoginFragment(Bundle args, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("V8M0SAMLSSOLoginFragment");
        if (fragment == null) {
            fragment = SamlSsoLoginFragment.newInstance(args);
            ((SamlSsoLoginFragment) fragment).setPreviousPageTag(previousPageTag);

            fm.beginTransaction().add(R.id.fragment_container, fragment, "V8M0SAMLSSOLoginFragment")
                    .addToBackStack("V8M0SAMLSSOLoginFragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void showV8ConfirmSignupFragment(Bundle args, SignupData signupData, BinderUpdate binderUpdate) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("V8ConfirmSignupFragment");
        if (fragment == null) {
            fragment = ConfirmSignupFragment.newInstance(signupData, binderUpdate, args);
            ((ConfirmSignupFragment) fragment).setPreviousPageTag(getPreviousPageTag());

            fm.beginTransaction().add(R.id.fragment_container, fragment, "V8ConfirmSignupFragment")
                    .addToBackStack("V8ConfirmSignupFragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void showSingleOrgLoginFragment2(Bundle args, String previousPageTag) {
        Log.d(TAG, "showSingleOrgLoginFragment()");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag("SingleOrgLoginFragment");
        if (fragment == null) {
            fragment =  SingleOrgLoginFragment.newInstance(args);
            ((SingleOrgLoginFragment) fragment).setPreviousPageTag(previousPageTag);

            ft.add(R.id.fragment_container, fragment, "SingleOrgLoginFragment")
                    .addToBackStack("SingleOrgLoginFragment");
            ft.commitAllowingStateLoss();
        } else {
            navigateToFragment2("SingleOrgLoginFragment");
        }
    }

    /**
     * Adds the input page only when absent. If it exists, nothing changes, so the current page
     * stays visible.
     */
    @Override
    public void showInputPortalUrlPage(Bundle args, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        currentFragment = fm.findFragmentByTag("InputPortalUrlFragment");
        if (currentFragment == null) {
            currentFragment = InputPortalUrlFragment.newInstance(args);
            ((InputPortalUrlFragment) currentFragment).setPreviousPageTag(previousPageTag);

            ft.add(R.id.fragment_container, currentFragment, "InputPortalUrlFragment")
                    .addToBackStack("InputPortalUrlFragment");
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void showSamlSsoLoginFragment(Bundle args, String previousPageTag) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("M0SAMLSSOLoginFragment");
        if (fragment == null) {
            fragment = M0SamlSsoLoginFragment.newInstance(args);
            ((M0SamlSsoLoginFragment) fragment).setPreviousPageTag(previousPageTag);

            fm.beginTransaction().add(R.id.fragment_container, fragment, "M0SAMLSSOLoginFragment")
                    .addToBackStack("M0SAMLSSOLoginFragment")
                    .commitAllowingStateLoss();
        }
    }

    /**
     * The URL is saved under key_sso_login_url before it is opened. The embed flag chooses between
     * the in-app SSO web activity and ActivityNavigator.openUrl.
     */
    @Override
    public void openSsoLoginUrl(Uri loginUrl) {
        Log.d(TAG, "open sso login url: " + loginUrl);
        Preferences.putString(this, "key_sso_login_url", loginUrl.toString());
        boolean usingEmbedSso = ExtFeatureFlags.getInstance().isEnabled(R.bool.sso_using_embed);
        if (usingEmbedSso) {
            SSOWebActivity.start(this, loginUrl);
        } else {
            ActivityNavigator.openUrl(this, loginUrl);
        }
    }

    /**
     * Forwards only to the current page, and only when that page is an AuthBaseFragment. Otherwise
     * the result is dropped.
     */
    @Override
    public void onFragmentActivityResult(int requestCode, int resultCode, Bundle data) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof AuthBaseFragment) {
            ((AuthBaseFragment) fragment).onFragmentResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void showPortalListFragment(Bundle args, LoginData loginData, List<Portal> portals) {
        FragmentManager fm = getSupportFragmentManager();
        currentFragment = fm.findFragmentByTag("PortalListFragment");
        if (currentFragment == null) {
            // The portal list is copied into an ArrayList for newInstance. The page is added only
            // when no portal list page exists.
            currentFragment = PortalListFragment.newInstance(loginData, new ArrayList<>(portals), args);
            ((PortalListFragment) currentFragment).setPreviousPageTag(getPreviousPageTag());
            fm.beginTransaction().add(R.id.fragment_container, currentFragment, "PortalListFragment")
                    .addToBackStack("PortalListFragment")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // Lets content draw behind the system bars, and makes the status bar transparent where the
        // API allows it.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_add_account);

        Intent intent = getIntent();
        // A missing intent is replaced by an empty one, whose lookups return defaults. The empty
        // domain then leads to global login or the portal URL input page.
        if (intent == null) {
            intent = new Intent();
        }
        // Runs only on first creation, because the fragment manager restores pages after
        // recreation. The pending transaction is run right away so that handleLoginAction below
        // finds the new page in the container.
        if (savedInstanceState == null) {
            showMainPage2(intent);
            getSupportFragmentManager().executePendingTransactions();
        }
        stayOnAddAccountPage = true;

        // A login uri is handled only on first creation. After recreation the same intent would
        // otherwise be delivered twice.
        if (savedInstanceState == null && intent.getData() != null) {
            Uri uri = intent.getData();
            String action = uri.getQueryParameter("action");
            if ("login".equalsIgnoreCase(action)) {
                handleLoginAction(uri);
            }
        }

        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A login uri goes to the current page and leaves the page stack as it is. Any other
        // intent re-runs the start-page choice with the new extras, which reuses or pops to pages
        // that already exist.
        if (intent == null) {
            intent = new Intent();
        }

        if (intent.getData() != null) {
            Uri uri = intent.getData();
            String action = uri.getQueryParameter("action");
            if ("login".equalsIgnoreCase(action)) {
                handleLoginAction(uri);
                return;
            }
        }
        showMainPage2(intent);
        stayOnAddAccountPage = true;
    }

    @Override
    protected void onDestroy() {
        // Only a real finish counts, not a destroy caused by a configuration change.
        if (isFinishing()) {
            stayOnAddAccountPage = false;
            Log.d(TAG, "onDestroy(), needUpdateMainPage={}", needUpdateMainPage);
            if (needUpdateMainPage) {
                FeatureFlags.openMainPage(this);
            } else if (!AppServices.isSessionActive() && !OnBoardingActivity.isStayOnLoginPage()){
                startActivity(OnBoardingActivity.createLogoutIntent(this, false));
            }
        }
        super.onDestroy();
    }

    public void setNeedUpdateMainPage(boolean needUpdateMainPage) {
        this.needUpdateMainPage = needUpdateMainPage;
    }

    private static final String TAG = AddAccountActivity.class.getSimpleName();
}
