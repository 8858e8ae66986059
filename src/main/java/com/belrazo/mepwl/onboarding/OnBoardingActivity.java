/*
 * Hosts the unlock, login, signup and business-card pages as fragments stacked in one container.
 * The static create*Intent factories write the extras that pick the page. onCreate and onNewIntent
 * both pass the intent to handleIntent2, which may clear the back stack and then calls one show*
 * method. Most show* methods add a page under a tag that also names its back-stack entry, and they
 * record the page the user came from. Back presses use that recorded tag: the sentinel
 * PAGE_TAG_ACTIVITY finishes the activity, and any other tag pops back to that entry. A back-stack
 * listener re-tints the status bar for each new top fragment, and the static stayOnLoginPage flag
 * stays set from creation until the activity finishes.
 */
package com.belrazo.mepwl.onboarding;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import androidx.activity.OnBackPressedCallback;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.twofa.VerifyVerificationCodeFragment;

import cf.FeatureUtils;
import app.common.PendingTask;

import cn.ActivityResolver;

import com.talmelor.summitven.R;
import com.belrazo.binder.ui.util.ActivityNavigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.GlobalLoginFragment;
import com.belrazo.mepwl.login.LoginHost;
import com.belrazo.mepwl.login.LoginData;
import com.belrazo.mepwl.login.PortalListFragment;
import com.belrazo.mepwl.login.InputPortalUrlFragment;
import com.belrazo.mepwl.login.PwdLoginFragment;
import com.belrazo.mepwl.login.SingleOrgLoginFragment;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.login.SamlSsoLoginFragment;
import com.belrazo.mepwl.login.M0SamlSsoLoginFragment;
import com.belrazo.mepwl.login.SsoLoginResultHandler;
import com.belrazo.mepwl.onboarding.invitation.UnlockingFragment;
import com.belrazo.util.Log;

import app.model.OrgConfig;
import app.model.BinderUpdate;
import app.model.SsoOption;

import app.config.AppServices;
import app.config.FeatureFlags;

import app.meet.BinderLoader;
import app.links.GroupJoinHandler;
import app.links.PhoneNumberChecker;

import hn.MeetLinkListener;

import java.util.ArrayList;
import java.util.List;

import app.businesscard.BusinessCardFragment;

import config.AppConfig;

import uk.Portal;

import base.BaseFragment.DialogListener;
import zf.BasePageActivity;
import base.PageFragment;

import app.util.Preferences;

import app.signup.SignupData;
import app.signup.SignupFragment;
import app.signup.PendingUserPromptFragment;
import app.signup.ExistingUserSignupFragment;
import app.signup.InvalidUserTypeFragment;
import app.signup.ConfirmSignupFragment;
import app.signup.ConfirmSignupFragment2;
import app.signup.SingleOrgSignupFragment;

import livechat.ClientDelegate;

import wm.LoginStatusUtils;

import app.core.AppContext;

public class OnBoardingActivity extends BasePageActivity implements LoginHost {
    /**
     * Static, so it outlives any one instance. It is set true at the end of onCreate and cleared
     * in onDestroy only when the activity is finishing, so recreation after a configuration change
     * leaves it true. It is read through isStayOnLoginPage.
     */
    private static boolean stayOnLoginPage;

    /**
     * Runs after every back-stack change and reads whichever fragment is now in the container. A
     * light status bar appearance means dark icons. The controller is only written when the value
     * has to change, so an unchanged page costs one read.
     */
    private final FragmentManager.OnBackStackChangedListener fragmentCallbacks = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            final FragmentManager fm = getSupportFragmentManager();
            Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
            Window window = getWindow();
            WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
            boolean isAppearanceLightStatusBars = insetsController.isAppearanceLightStatusBars();
            Log.d(TAG, "current isAppearanceLightStatusBars={}, fragment={}", isAppearanceLightStatusBars, currentFragment);
            if (currentFragment instanceof UnlockingFragment) {
                boolean isFingerprintEnabled = ((UnlockingFragment) currentFragment).isFingerprintEnabled();
                boolean isBiometricAvailable = ((UnlockingFragment) currentFragment).isBiometricAvailable();
                // The unlocking page gets light icons (false) only when both the fingerprint and
                // biometric checks pass; in any other case the current appearance is left
                // untouched.
                if (isFingerprintEnabled && isBiometricAvailable) {
                    insetsController.setAppearanceLightStatusBars(false);
                }
            } else {
                // Every other page follows the theme: a dark theme gives false (light icons) and a
                // light theme gives true (dark icons), because the window draws behind a
                // transparent status bar (see onCreate).
                if (AndroidUtils.isDarkTheme(OnBoardingActivity.this)) {
                    if (isAppearanceLightStatusBars) {
                        insetsController.setAppearanceLightStatusBars(false);
                    }
                } else {
                    if (!isAppearanceLightStatusBars) {
                        insetsController.setAppearanceLightStatusBars(true);
                    }
                }
            }
        }
    };

    /**
     * Enabled from creation and registered in onCreate with the activity as lifecycle owner. The
     * checks run in this order: an open dialog in the top fragment consumes the press first, then
     * a PageFragment's recorded previous page decides, and only otherwise does default handling
     * run.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            final FragmentManager fm = getSupportFragmentManager();
            Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
            Log.v(TAG, "handleOnBackPressed(), current fragment={}", currentFragment);

            // onBackPressed returning true means the fragment has handled the press itself, so
            // nothing else happens for this press.
            if (currentFragment instanceof DialogListener && ((DialogListener) currentFragment).onBackPressed()) {
                return;
            }

            if (currentFragment instanceof PageFragment) {
                String previousPageTag = ((PageFragment) currentFragment).getPreviousPageTag();
                Log.v(TAG, "handleOnBackPressed(), previousPageTag={}", previousPageTag);

                // The sentinel marks a page that the caller opened as the first step, so back
                // leaves the whole activity instead of popping to an earlier page.
                if (OnBoardingActivity.PAGE_TAG_ACTIVITY.equals(previousPageTag)) {
                    finish();
                    return;
                } else if (previousPageTag != null) {
                    // Pops every entry above the named one. For example, back on a
                    // verification-code page whose previous tag is TAG_PWD_LOGIN_FRAGMENT returns
                    // to the password page with its state intact.
                    navigateToFragment(previousPageTag);
                    return;
                }
            }
            // Disabling this callback during the dispatch lets the dispatcher fall through to the
            // next handler, such as the fragment back stack or finishing the activity. Without
            // this, the call would re-enter this method. The callback is re-enabled right after so
            // the next press reaches it again.
            backPressedCallback.setEnabled(false);
            getOnBackPressedDispatcher().onBackPressed();
            backPressedCallback.setEnabled(true);
        }
    };

    /**
     * Sentinel stored as a page's previous page tag. It never names a back-stack entry;
     * handleOnBackPressed finishes the activity when it sees it.
     */
    public static final String PAGE_TAG_ACTIVITY = "previous_page_tag_activity";

    private static final String TAG = "OnBoardingActivity";
    /**
     * Extra keys written by the static factories and read back in handleIntent2, so each key must
     * be the same on both sides.
     */
    private static final String ARG_PAGE = "page";
    private static final String ARG_DOMAIN = "domain";
    private static final String ARG_ORGANIZATION = "org";
    private static final String ARG_SSO_OPTION = "sso_option";
    private static final String ARG_SIGNUP_DATA = "signup_data";
    private static final String ARG_EMAIL = "email";
    private static final String ARG_PHONE = "phone";
    private static final String ARG_FRAGMENT_ARGS = "fragment_args";
    private static final String ARG_GROUP_MEMBER = "group_member";
    /**
     * Boolean put into the unlocking page's arguments by showUnlockingFragment for a plain launch.
     */
    private static final String ARG_SHOULD_HANDLE_FINGERPRINT = "key_handle_fingerprint";
    private static final String ARG_QR_TOKEN = "qr_token";
    private static final String ARG_IS_QR_CODE = "is_qr_code";
    private static final String ARG_OBJECT_ID = "object_id";
    private static final String ARG_ITEM_ID = "item_id";
    /**
     * When true, handleIntent2 empties the whole back stack before it shows the requested page.
     */
    private static final String ARG_POP_BACK_STACK = "pop_back_stack";
    /**
     * Login-only extras: the first makes the login page's previous tag the PAGE_TAG_ACTIVITY
     * sentinel, and the second forces the portal URL page when a domain is known.
     */
    private static final String BACK_TO_LAST_ACTIVITY = "back_to_last_activity";
    private static final String SHOW_INPUT_DOMAIN_PAGE = "show_input_domain_page";
    /**
     * Values of ARG_PAGE. Any other value, or none, sends handleIntent2 to the intent's data URI
     * instead.
     */
    private static final String PAGE_LOGIN = "login";
    private static final String PAGE_SIGNUP = "signup";
    private static final String PAGE_BUSINESS_CARD = "business_card";
    /**
     * Fragment tags. For pages added with addToBackStack, the same string also names the
     * back-stack entry, which is what navigateToFragment and previous page tags refer to.
     */
    private static final String TAG_UNLOCKING_FRAGMENT = "UnlockingFragment";
    private static final String TAG_PORTAL_LIST_FRAGMENT = "PortalListFragment";
    private static final String TAG_PWD_LOGIN_FRAGMENT = "PwdLoginFragment";
    private static final String TAG_SINGLE_ORG_LOGIN_FRAGMENT = "SingleOrgLoginFragment";
    private static final String TAG_GLOBAL_LOGIN_FRAGMENT = "GlobalLoginFragment";
    private static final String TAG_V8_SAML_SSO_LOGIN_FRAGMENT = "V8M0SAMLSSOLoginFragment";
    private static final String TAG_SAML_SSO_LOGIN_FRAGMENT = "M0SAMLSSOLoginFragment";
    private static final String TAG_INPUT_PORTAL_URL_FRAGMENT = "InputPortalUrlFragment";
    private static final String TAG_PENDING_USER_PROMPT_FRAGMENT = "PendingUserPromptFragment";
    private static final String TAG_EXISTING_USER_SIGNUP_FRAGMENT = "ExistingUserSignupFragment";
    private static final String TAG_INVALID_USER_TYPE_FRAGMENT = "InvalidUserTypeFragment";
    private static final String TAG_VERIFY_VERIFICATION_CODE_FRAGMENT = "VerifyVerificationCodeFragment";
    private static final String TAG_V8_CONFIRM_SIGNUP_FRAGMENT = "V8ConfirmSignupFragment";
    private static final String TAG_CONFIRM_SIGNUP_FRAGMENT = "ConfirmSignupFragment";
    private static final String TAG_SINGLE_ORG_SIGNUP_FRAGMENT = "SingOrgSignupFragment";

    /**
     * Written by createPendingTaskIntent and createSignupDataIntent when a task is given.
     */
    private static final String ARG_PENDING_TASK = "pending_task";

    /**
     * Adds the page at most once per fragment manager: an instance already found by tag is left as
     * it is. The transaction has no addToBackStack, so popping the back stack does not remove the
     * page, including handleIntent2's full pop.
     */
    private void showUnlockingFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag(TAG_UNLOCKING_FRAGMENT);
        if (fragment == null) {
            fragment = new UnlockingFragment();
            // Arguments are set only for a plain launch. An intent with a data URI, or one whose
            // arg_from_logout extra is true (the extra createLogoutIntent writes), leaves the
            // fragment without arguments, so ARG_SHOULD_HANDLE_FINGERPRINT is absent.
            if (getIntent() != null && getIntent().getData() == null) {
                boolean fromLogout = getIntent().getBooleanExtra("arg_from_logout", false);
                if (!fromLogout) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean(ARG_SHOULD_HANDLE_FINGERPRINT, true);
                    // from_tag is the extra createDataIntent writes for a title. It is copied only
                    // when present.
                    String tagFrom = getIntent().getStringExtra("from_tag");
                    if (tagFrom != null) {
                        bundle.putString("from_tag", tagFrom);
                    }
                    fragment.setArguments(bundle);
                }
            }
            final FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.fragment_container, fragment, TAG_UNLOCKING_FRAGMENT);
            ft.commit();
        }
    }

    /**
     * Flags 0 keep the entry named tag and pop only the entries above it. The pop is queued rather
     * than run at once, and a name that is not on the stack pops nothing.
     */
    private void navigateToFragment(String tag) {
        Log.d(TAG, "navigateToFragment(), tag={}", tag);
        final FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(tag, 0);
    }

    /**
     * Returns the tag of the page now in the container, or null when the container is empty or its
     * top fragment is not a PageFragment. Callers store it as the new page's previous tag, so they
     * must read it before their own transaction runs.
     */
    private String getCurrentPageTag() {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof PageFragment) {
            return ((PageFragment) currentFragment).getPageTag();
        }
        return null;
    }

    public static Intent createUriIntent(Context context, Uri uri) {
        return createDataIntent(context, uri, null);
    }

    /**
     * A non-null title is stored under from_tag. The intent carries no ARG_PAGE, so handleIntent2
     * takes its data-URI branch.
     */
    public static Intent createDataIntent(Context context, Uri uri, String title) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        intent.setData(uri);
        if (title != null) {
            intent.putExtra("from_tag", title);
        }
        return intent;
    }

    /**
     * With a null task the intent has no extras and no data, so handleIntent2 shows nothing, and
     * only the unlock page appears when the app is locked.
     */
    public static Intent createPendingTaskIntent(Context context,
                                                 PendingTask task) {

        Intent ret = new Intent();
        ret.setClass(context, OnBoardingActivity.class);
        if (task != null) {
            ret.putExtra(ARG_PENDING_TASK, task);
        }
        return ret;
    }

    /**
     * Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK, which is why
     * the factories below repeat the same check.
     */
    public static Intent createBusinessCardIntent(Context context, String domain, String qrToken, BinderUpdate binderUpdate, boolean isQrCode) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(ARG_PAGE, PAGE_BUSINESS_CARD);
        intent.putExtra(ARG_DOMAIN, domain);
        intent.putExtra(ARG_QR_TOKEN, qrToken);
        // Only the two ids travel as extras. handleIntent2 rebuilds a BinderUpdate from them only
        // when both are non-empty.
        if (binderUpdate != null) {
            intent.putExtra(ARG_OBJECT_ID, binderUpdate.getObjectId());
            intent.putExtra(ARG_ITEM_ID, binderUpdate.getId());
        }
        intent.putExtra(ARG_IS_QR_CODE, isQrCode);
        // The card replaces any open pages, because handleIntent2 clears the back stack before
        // adding it.
        intent.putExtra(ARG_POP_BACK_STACK, true);
        return intent;
    }

    public static Intent createSignupAppLinkIntent(Context context, String domain, Bundle appLinkBundle) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The SignupFragment arguments are built here and carried whole under ARG_FRAGMENT_ARGS,
        // with the app-link bundle nested under app_link. handleIntent2 passes them on unchanged
        // when the org is not confirmed.
        Bundle fragmentArgs = SignupFragment.newInstance(domain, null, false);
        fragmentArgs.putBundle("app_link", appLinkBundle);
        intent.putExtra(ARG_PAGE, PAGE_SIGNUP);
        intent.putExtra(ARG_FRAGMENT_ARGS, fragmentArgs);
        return intent;
    }

    public static Intent createSignupIntent(Context context, String domain, String email, boolean hasOK) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle fragmentArgs = SignupFragment.newInstance(domain, email, hasOK);
        intent.putExtra(ARG_PAGE, PAGE_SIGNUP);
        intent.putExtra(ARG_FRAGMENT_ARGS, fragmentArgs);
        return intent;
    }

    public static Intent createSignupWithMemberIntent(Context context, String domain, String email, BinderUpdate groupMember, String orgName, Bundle appLinkBundle) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle fragmentArgs = SignupFragment.newInstance(domain, email, groupMember, orgName, appLinkBundle);
        intent.putExtra(ARG_PAGE, PAGE_SIGNUP);
        intent.putExtra(ARG_FRAGMENT_ARGS, fragmentArgs);
        // Unlike the plain signup intents, this one clears any pages already stacked before the
        // signup page opens.
        intent.putExtra(ARG_POP_BACK_STACK, true);
        return intent;
    }

    /**
     * Empty domain, email and phone are left out rather than stored, and handleIntent2 treats a
     * missing domain the same as an empty one. The flags map as follows: withBackStack false sets
     * ARG_POP_BACK_STACK true; pageTag sets BACK_TO_LAST_ACTIVITY; showPortalUrlPage forces the
     * portal URL page when a domain is given.
     */
    public static Intent createLoginIntent(Context context, String domain, OrgConfig orgConfig, String email, String phone, boolean withBackStack, boolean pageTag,
                                           SsoOption ssoOption, boolean showPortalUrlPage) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(ARG_PAGE, PAGE_LOGIN);
        if (!TextUtils.isEmpty(domain)) {
            intent.putExtra(ARG_DOMAIN, domain);
        }
        if (orgConfig != null) {
            intent.putExtra(ARG_ORGANIZATION, orgConfig);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ARG_EMAIL, email);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra(ARG_PHONE, phone);
        }
        if (ssoOption != null) {
            intent.putExtra(ARG_SSO_OPTION, ssoOption);
        }
        // The org id is also stored as a flat extra under org_id, next to the parcelled OrgConfig.
        if (orgConfig != null) {
            intent.putExtra("org_id", orgConfig.getOrgId());
        }
        intent.putExtra(ARG_POP_BACK_STACK, !withBackStack);
        intent.putExtra(BACK_TO_LAST_ACTIVITY, pageTag);
        intent.putExtra(SHOW_INPUT_DOMAIN_PAGE, showPortalUrlPage);
        return intent;
    }

    public static Intent createLoginIntentSimple(Context context, String domain, OrgConfig orgConfig, String email,
                                                 String phone, boolean withBackStack) {
        // Defaults: the previous page tag stays null, so back on the login page gets default
        // handling; no SSO option, so null reaches LoginStatusUtils.getSamlSsoType; and no forced
        // portal URL page.
        return createLoginIntent(context, domain, orgConfig, email, phone, withBackStack, false, null, false);
    }

    /**
     * Targets whatever activity class ActivityResolver returns for 1001, which need not be this
     * one. fromLogin travels as arg_from_logout. When this activity receives it as true,
     * showUnlockingFragment gives the unlock page no fingerprint arguments.
     */
    public static Intent createLogoutIntent(Context context, boolean fromLogin) {
        Intent intent = new Intent(context, ActivityResolver.getActivityClass(1001));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("arg_from_logout", fromLogin);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Each non-null argument becomes an extra. handleIntent2 reads ARG_SIGNUP_DATA and
     * ARG_GROUP_MEMBER only when the OrgConfig is confirmed. Otherwise it looks for
     * ARG_FRAGMENT_ARGS, which this intent never sets, so SignupFragment gets an empty Bundle.
     */
    public static Intent createSignupDataIntent(Context context, OrgConfig orgConfig, SignupData signupData,
                                                BinderUpdate groupMember, PendingTask pendingTask) {
        Intent intent = new Intent(context, OnBoardingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (orgConfig != null) {
            intent.putExtra(ARG_ORGANIZATION, orgConfig);
        }
        if (signupData != null) {
            intent.putExtra(ARG_SIGNUP_DATA, signupData);
        }
        if (groupMember != null) {
            intent.putExtra(ARG_GROUP_MEMBER, groupMember);
        }
        if (pendingTask != null) {
            intent.putExtra(ARG_PENDING_TASK, pendingTask);
        }

        intent.putExtra(ARG_PAGE, PAGE_SIGNUP);
        return intent;
    }

    /**
     * Shared by onCreate and onNewIntent, so one intent works the same for a fresh launch and for
     * redelivery to a running instance. It dispatches on ARG_PAGE to the login, signup or
     * business-card page, and with no known page it falls back to the data URI.
     */
    private void handleIntent2(Intent intent) {
        boolean popBackStack = intent.getBooleanExtra(ARG_POP_BACK_STACK, false);
        if (popBackStack) {
            FragmentManager fm = getSupportFragmentManager();
            // executePendingTransactions runs the pop immediately. Without it, the show* calls
            // below, which look pages up by tag, would still find the popped pages and skip them
            // or pop back to them instead of adding fresh ones.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fm.executePendingTransactions();
        }
        String page = intent.getStringExtra(ARG_PAGE);
        if (PAGE_LOGIN.equals(page)) {
            String domain = intent.getStringExtra(ARG_DOMAIN);
            OrgConfig orgConfig = intent.getParcelableExtra(ARG_ORGANIZATION);
            SsoOption ssoOption = intent.getParcelableExtra(ARG_SSO_OPTION);
            int samlSSOType = LoginStatusUtils.getSamlSsoType(ssoOption);
            // Whether the org is confirmed decides the single-org path, both here and in the
            // signup branch.
            boolean isFreemium = orgConfig != null && orgConfig.isConfirmed();
            // This value comes from AndroidUtils.isPasswordFreeDisabled(). When it is true it
            // sends the no-domain case to the global login page, and together with a confirmed org
            // it selects the single-org and M0 SAML pages.
            boolean isPasswordFreeEnabled = AndroidUtils.isPasswordFreeDisabled();
            boolean backToLastActivity = intent.getBooleanExtra(BACK_TO_LAST_ACTIVITY, false);
            // Previous page tag for the page shown below: the sentinel when the caller asked for
            // back to leave the activity, otherwise null so back gets default handling.
            String previousPageTag = backToLastActivity ? OnBoardingActivity.PAGE_TAG_ACTIVITY : null;
            boolean showInputPortalUrlPage = intent.getBooleanExtra(SHOW_INPUT_DOMAIN_PAGE, false);
            Log.d(TAG, "show login page, domain={}, isFreemium={}, isPasswordFreeEnabled={}, backToLastActivity ={}, previousPageTag={}, showInputPortalUrlPage={}, samlSSOType={}",
                    domain, isFreemium, isPasswordFreeEnabled, backToLastActivity, previousPageTag, showInputPortalUrlPage, samlSSOType);
            // Example with portals enabled, a domain set and no forced URL page. A confirmed org,
            // the flag true and samlSSOType 4 give the M0 SAML page. The same with an unconfirmed
            // org gives the V8 SAML page. Type 1 with an unconfirmed org gives the password page.
            if (FeatureUtils.isPortalEnabled()) {
                // With no domain, the global login page asks for the address when the flag is
                // true; otherwise the user first enters a portal URL.
                if (TextUtils.isEmpty(domain)) {
                    if (isPasswordFreeEnabled) {
                        // Passes false, so an existing global login page keeps its email. That
                        // page takes its previous tag from the current top page, not from
                        // previousPageTag.
                        showGlobalLoginFragment(intent.getExtras(), false);
                    } else {
                        showInputPortalUrlFragment(intent.getExtras(), previousPageTag);
                    }
                } else {
                    // SAML SSO type 3 opens no login page here
                    if (showInputPortalUrlPage) {
                        showInputPortalUrlFragment(intent.getExtras(), previousPageTag);
                    } else if (isFreemium && isPasswordFreeEnabled) {
                        if (samlSSOType == 1 || samlSSOType == 2 || samlSSOType == 4) {
                            showSamlSsoLoginFragment(intent.getExtras(), previousPageTag);
                        } else if (samlSSOType != 3) {
                            showSingleOrgLoginFragment(intent.getExtras(), previousPageTag);
                        }
                    } else if (samlSSOType == 2 || samlSSOType == 4) {
                        showV8SamlSsoLoginFragment(intent.getExtras(), previousPageTag);
                    } else if (samlSSOType != 3) {
                        showPwdLoginFragment(intent.getExtras(), previousPageTag);
                    }
                }
            } else {
                // Without portals, types 2, 3 and 4 show no page at all. Every other type shows
                // the single-org or the password page, depending on FeatureFlags, which onCreate
                // initialises before calling here.
                if (samlSSOType != 2 && samlSSOType != 3 && samlSSOType != 4) {
                    boolean enableSingleOrg = FeatureFlags.isSingleOrgEnabled();
                    if (enableSingleOrg) {
                        showSingleOrgLoginFragment(intent.getExtras(), previousPageTag);
                    } else {
                        // This path always passes a null previous tag, so BACK_TO_LAST_ACTIVITY
                        // has no effect here.
                        showPwdLoginFragment(intent.getExtras(), null);
                    }
                }
            }
        } else if (PAGE_SIGNUP.equals(page)) {
            OrgConfig orgConfig = intent.getParcelableExtra(ARG_ORGANIZATION);
            boolean isFreemium = orgConfig != null && orgConfig.isConfirmed();
            Log.d(TAG, "show signup page, isFreemium={}", isFreemium);
            if (isFreemium) {
                SignupData signupData = intent.getParcelableExtra(ARG_SIGNUP_DATA);
                BinderUpdate groupMember = intent.getParcelableExtra(ARG_GROUP_MEMBER);
                String previousTag = null;
                // When the app is already unlocked, back from this first signup page leaves the
                // activity. While locked, the tag stays null and back gets default handling.
                if (AppServices.isUnlocked()) {
                    previousTag = PAGE_TAG_ACTIVITY;
                }
                // A group member means the user was invited. The confirm page then shows with that
                // member as the inviter; without one, the single-org signup page opens.
                if (groupMember == null) {
                    showSingOrgSignupFragment(intent.getExtras(), signupData, previousTag);
                } else {
                    showConfirmSignupFragment(intent.getExtras(), signupData, groupMember, previousTag);
                }
            } else {
                // Intents from createSignupIntent and its variants carry prebuilt SignupFragment
                // arguments. An empty Bundle is used when none are present.
                Bundle args = intent.getBundleExtra(ARG_FRAGMENT_ARGS);
                if (args == null) {
                    args = new Bundle();
                }
                showSignupFragment(args);
            }
        } else if (PAGE_BUSINESS_CARD.equals(page)) {
            String domain = intent.getStringExtra(ARG_DOMAIN);
            String qrToken = intent.getStringExtra(ARG_QR_TOKEN);
            String objectId = intent.getStringExtra(ARG_OBJECT_ID);
            String itemId = intent.getStringExtra(ARG_ITEM_ID);
            boolean isQrCode = intent.getBooleanExtra(ARG_IS_QR_CODE, false);
            BinderUpdate binderUpdate = null;
            // For example, objectId set but itemId empty leaves binderUpdate null, and the card
            // opens without it.
            if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId)) {
                binderUpdate = new BinderUpdate(objectId, itemId);
            }
            showBusinessCardFragment(domain, qrToken, binderUpdate, isQrCode);
        } else {
            // Reached by data-only intents such as those from createUriIntent and
            // createDataIntent. Without a URI there is nothing to do.
            Uri data = intent.getData();
            Log.d(TAG, "handleIntent(), data={}", data);
            if (data == null) {
                return;
            }
            String action = data.getQueryParameter("action");
            // Only action=login or action=register, in any letter case, continues a login flow.
            // The whole URI goes to the fragment now on top, which must implement
            // SsoLoginResultHandler. All other URIs are ignored here.
            if ("login".equalsIgnoreCase(action)
                    || "register".equalsIgnoreCase(action)) {
                final FragmentManager fm = getSupportFragmentManager();
                Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
                if (currentFragment instanceof SsoLoginResultHandler) {
                    ((SsoLoginResultHandler) currentFragment).onSsoLoginResult(data);
                } else {
                    Log.w(TAG, "unable to continue login flow, can not find fragment");
                }
            }
        }
    }

    /**
     * Not checked by tag and added under an unnamed back-stack entry, so repeated calls stack
     * cards and navigateToFragment cannot return to one by name. The translucent animations apply
     * on both push and pop.
     */
    private void showBusinessCardFragment(String domain, String qrToken,
            BinderUpdate binderUpdate, boolean isQrCode) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = BusinessCardFragment.newInstance(domain, qrToken, binderUpdate, isQrCode);
        final FragmentTransaction transaction = fm.beginTransaction()
                .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit)
                .add(R.id.fragment_container, fragment, BusinessCardFragment.TAG)
                .addToBackStack(null);
        transaction.commit();
    }

    /**
     * True from the end of onCreate until an instance is destroyed while finishing. Every call is
     * logged.
     */
    public static boolean isStayOnLoginPage() {
        Log.i(TAG, "isStayOnLoginPage: isStayOnLoginPage={}", stayOnLoginPage);
        return stayOnLoginPage;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws behind the system bars, and status bar color 0 is fully transparent. This
        // is why fragmentCallbacks has to choose the icon color per page.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0);
        }
        super.setContentView(R.layout.wl_activity_on_boarding);
        // Phone layouts are locked to portrait; other layouts keep the default orientation.
        if (AndroidUtils.isPhoneLayout(this)) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final FragmentManager fm = getSupportFragmentManager();
        // Registered before handleIntent2 adds a page, so the first back-stack change already
        // adjusts the status bar.
        fm.addOnBackStackChangedListener(fragmentCallbacks);

        final Intent intent = getIntent();
        // Must run before handleIntent2, whose non-portal login path reads
        // FeatureFlags.isSingleOrgEnabled().
        FeatureFlags.initialize();
        // show the unlock screen while the app is locked
        if (!AppServices.isUnlocked()) {
            // Committed before handleIntent2's transactions, so the unlock page enters the
            // container first and the requested page is added after it.
            showUnlockingFragment();
        }

        if (intent != null) {
            handleIntent2(intent);
        }
        // Set after the intent is handled, and set again on each recreation, since onCreate runs
        // again.
        stayOnLoginPage = true;

        // Tied to this activity's lifecycle, so the dispatcher drops the callback when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);
    }

    @Override
    protected void onDestroy() {
        // A destroy for recreation, where isFinishing is false, keeps the flag; only a real finish
        // clears it.
        if (isFinishing()) {
            stayOnLoginPage = false;
        }
        final FragmentManager fm = getSupportFragmentManager();
        // Paired with the registration in onCreate so the listener does not outlive this instance.
        fm.removeOnBackStackChangedListener(fragmentCallbacks);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        // setIntent comes first, so getIntent() in showUnlockingFragment and in
        // processPendingRedirect during the next onResume sees the new intent rather than the
        // launch one.
        setIntent(intent);
        handleIntent2(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AppContext tracks the foreground activity. It is cleared here and set again in onResume.
        AppContext.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        // Set before the pending redirect runs, so any code reached from the meet-link listener
        // sees this activity as current.
        AppContext.setCurrentActivity(this);
        // Runs on every resume, so a link intent is checked again each time the activity returns,
        // until the activity finishes.
        processPendingRedirect(this);
        super.onResume();
    }

    /**
     * Acts only on intents that PhoneNumberChecker.isFromLink accepts. While BinderLoader has not
     * loaded, the client delegate's meet-link listener gets this activity, and nothing happens if
     * no listener exists. Once loaded, only a meeting or group-join URI is acted on. Any other
     * intent is left alone.
     */
    private void processPendingRedirect(Context activity) {
        if (PhoneNumberChecker.isFromLink(getIntent()) && !BinderLoader.getInstance().isLoaded()) {
            MeetLinkListener<Context> meetLinkListener = AppServices.getClientDelegate().getMeetLinkDetectedListener();
            if (meetLinkListener != null) {
                meetLinkListener.handle(OnBoardingActivity.this);
            }
        } else if (PhoneNumberChecker.isFromLink(getIntent()) && (MoxoSchemeActivity.isMeetingLink(getIntent().getData())
                || GroupJoinHandler.isJoinUri(getIntent().getData()))) {
            // Signed in: the meeting or group-join link opens as the app's own links do (SessionApp's
            // link listener), in place of the sign-in page.
            GroupJoinHandler.openUri(this, getIntent().getData());
            finish();
        }
    }

    /**
     * An existing single-org page is reused by popping back to its entry. A new page gets the
     * caller's previous tag, not the current page tag.
     */
    @Override
    public void showSingleOrgLoginFragment(Bundle loginArgs, String previousPageTag) {
        Log.d(TAG, "showSingleOrgLoginFragment()");
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        final Fragment loginFragment = fm.findFragmentByTag(TAG_SINGLE_ORG_LOGIN_FRAGMENT);
        if (loginFragment == null) {
            final PageFragment fragment = SingleOrgLoginFragment.newInstance(loginArgs);
            fragment.setPreviousPageTag(previousPageTag);
            transaction.add(R.id.fragment_container, fragment, TAG_SINGLE_ORG_LOGIN_FRAGMENT)
                    .addToBackStack(TAG_SINGLE_ORG_LOGIN_FRAGMENT);
            transaction.commit();
        } else {
            navigateToFragment(TAG_SINGLE_ORG_LOGIN_FRAGMENT);
        }
    }

    /**
     * Unlike the login pages, an existing signup page is neither reused nor navigated to, so a
     * second call does nothing. It is not a LoginHost override; handleIntent2 calls it directly.
     */
    public void showSingOrgSignupFragment(Bundle signupArgs, SignupData signupData, String previousPageTag) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment signupFragment = fm.findFragmentByTag(TAG_SINGLE_ORG_SIGNUP_FRAGMENT);
        if (signupFragment == null) {
            final PageFragment fragment = SingleOrgSignupFragment.newInstance(signupData, signupArgs);
            fragment.setPreviousPageTag(previousPageTag);
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, TAG_SINGLE_ORG_SIGNUP_FRAGMENT)
                    .addToBackStack(TAG_SINGLE_ORG_SIGNUP_FRAGMENT).commit();
        }
    }

    /**
     * The previous tag comes from whatever page is on top at the time of the call. With an
     * existing page, isShowBackBtn true also clears its email once the pop is queued; both act on
     * the same instance.
     */
    @Override
    public void showGlobalLoginFragment(Bundle loginArgs, boolean isShowBackBtn) {
        Log.d(TAG, "showGlobalLoginFragment()");
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        final Fragment loginFragment = fm.findFragmentByTag(TAG_GLOBAL_LOGIN_FRAGMENT);
        if (loginFragment == null) {
            final PageFragment fragment = GlobalLoginFragment.newInstance(loginArgs);
            fragment.setPreviousPageTag(getCurrentPageTag());
            transaction.add(R.id.fragment_container, fragment, TAG_GLOBAL_LOGIN_FRAGMENT)
                    .addToBackStack(TAG_GLOBAL_LOGIN_FRAGMENT);
            transaction.commit();
        } else {
            navigateToFragment(TAG_GLOBAL_LOGIN_FRAGMENT);
            if (isShowBackBtn) {
                ((GlobalLoginFragment) loginFragment).clearEmail();
            }
        }
    }

    /**
     * Always adds a new SignupFragment, even if one is already shown, under an unnamed back-stack
     * entry, so back on it uses default popping.
     */
    private void showSignupFragment(Bundle args) {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction()
                .setCustomAnimations(R.anim.translucent_enter, R.anim.translucent_exit, R.anim.translucent_enter, R.anim.translucent_exit)
                .add(R.id.fragment_container, SignupFragment.newInstance(args), SignupFragment.TAG)
                .addToBackStack(null);
        transaction.commit();
    }

    /**
     * Results reach only a PageFragment on top of the container; with any other top fragment they
     * are dropped without notice.
     */
    @Override
    public void forwardActivityResult(int requestCode, int resultCode, Bundle args) {
        final FragmentManager fm = getSupportFragmentManager();
        Fragment currentFragment = fm.findFragmentById(R.id.fragment_container);
        if (currentFragment instanceof PageFragment) {
            ((PageFragment) currentFragment).onFragmentResult(requestCode, resultCode, args);
        }
    }

    /**
     * The URL is saved under key_sso_login_url before control leaves this activity, so it can be
     * read again later. ssoLoginUrl must not be null, since toString() is called on it.
     */
    @Override
    public void openSsoLoginUrl(Uri ssoLoginUrl) {
        Log.d(TAG, "open sso login url: " + ssoLoginUrl);
        Preferences.setString(this, "key_sso_login_url", ssoLoginUrl.toString());

        // The app config boolean sso_using_embed selects the in-app SSOWebActivity; otherwise the
        // URI opens outside the app through ActivityNavigator.
        boolean useWebView = AppConfig.getInstance().getBoolean(R.bool.sso_using_embed);
        if (useWebView) {
            SSOWebActivity.start(this, ssoLoginUrl);
        } else {
            ActivityNavigator.openUri(this, ssoLoginUrl);
        }
    }

    /**
     * Adds SamlSsoLoginFragment at most once. A second call while it exists does nothing, unlike
     * the password page, which pops back to itself.
     */
    @Override
    public void showV8SamlSsoLoginFragment(Bundle args, String previousPageTag) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_V8_SAML_SSO_LOGIN_FRAGMENT) == null) {
            final Fragment loginFragment = SamlSsoLoginFragment.newInstance(args);
            ((SamlSsoLoginFragment) loginFragment).setPreviousPageTag(previousPageTag);
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, loginFragment, TAG_V8_SAML_SSO_LOGIN_FRAGMENT)
                    .addToBackStack(TAG_V8_SAML_SSO_LOGIN_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Same shape as the V8 variant, but with M0SamlSsoLoginFragment under its own tag.
     * handleIntent2 picks it for a confirmed org with SAML types 1, 2 or 4.
     */
    @Override
    public void showSamlSsoLoginFragment(Bundle loginArgs, String previousPageTag) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_SAML_SSO_LOGIN_FRAGMENT) == null) {
            final Fragment loginFragment = M0SamlSsoLoginFragment.newInstance(loginArgs);
            ((M0SamlSsoLoginFragment) loginFragment).setPreviousPageTag(previousPageTag);
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, loginFragment, TAG_SAML_SSO_LOGIN_FRAGMENT)
                    .addToBackStack(TAG_SAML_SSO_LOGIN_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Example: the non-portal path calls this with a null previous tag. A later call, after the
     * user has moved on, finds the page by tag and pops everything above it instead of adding a
     * duplicate.
     */
    @Override
    public void showPwdLoginFragment(Bundle loginArgs, String previousPageTag) {
        Log.d(TAG, "showPwdLoginFragment(), previousPageTag={}", previousPageTag);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        final Fragment loginFragment = fm.findFragmentByTag(TAG_PWD_LOGIN_FRAGMENT);
        if (loginFragment == null) {
            PageFragment fragment = PwdLoginFragment.newInstance(loginArgs);
            fragment.setPreviousPageTag(previousPageTag);
            transaction.add(R.id.fragment_container, fragment, TAG_PWD_LOGIN_FRAGMENT)
                    .addToBackStack(TAG_PWD_LOGIN_FRAGMENT);
            transaction.commit();
        } else {
            navigateToFragment(TAG_PWD_LOGIN_FRAGMENT);
        }
    }

    /**
     * portals is copied into a new ArrayList before it is handed over, so later changes to the
     * caller's list do not reach the page. A null list throws.
     */
    @Override
    public void showPortalListFragment(Bundle args, LoginData signupData, List<Portal> portals) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_PORTAL_LIST_FRAGMENT) == null) {
            PageFragment fragment = PortalListFragment.newInstance(signupData, new ArrayList<>(portals), args);
            fragment.setPreviousPageTag(getCurrentPageTag());
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, TAG_PORTAL_LIST_FRAGMENT)
                    .addToBackStack(TAG_PORTAL_LIST_FRAGMENT)
                    .commit();
        }
    }

    /**
     * When the page already exists, nothing happens: there is no pop back to it, so pages above it
     * stay on top.
     */
    @Override
    public void showInputPortalUrlFragment(Bundle args, String previousPageTag) {
        Log.d(TAG, "showInputPortalUrlFragment(), previousPageTag={}", previousPageTag);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();
        final Fragment fragment = fm.findFragmentByTag(TAG_INPUT_PORTAL_URL_FRAGMENT);
        if (fragment == null) {
            PageFragment inputFragment = InputPortalUrlFragment.newInstance(args);
            inputFragment.setPreviousPageTag(previousPageTag);
            transaction.add(R.id.fragment_container, inputFragment, TAG_INPUT_PORTAL_URL_FRAGMENT)
                    .addToBackStack(TAG_INPUT_PORTAL_URL_FRAGMENT);
            transaction.commit();
        }
    }

    /**
     * The only show method that replaces an existing page. An earlier verification page is removed
     * in the same transaction before a fresh one is added, so a second request restarts it. The
     * previous tag is read before the commit, so it names the page underneath.
     */
    @Override
    public void showVerifyVerificationCodeFragment(Bundle args, int type, LoginData loginData, SignupData signupData) {
        Log.d(TAG, "showVerifyVerificationCodeFragment()");
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentByTag(TAG_VERIFY_VERIFICATION_CODE_FRAGMENT);
        final FragmentTransaction transaction = fm.beginTransaction();
        if (fragment != null) {
            transaction.remove(fragment);
        }
        PageFragment f = VerifyVerificationCodeFragment.newInstance(type, loginData, signupData, args);
        f.setPreviousPageTag(getCurrentPageTag());
        f.setReplaceOnBack(true);
        transaction.add(R.id.fragment_container, f, TAG_VERIFY_VERIFICATION_CODE_FRAGMENT)
                .addToBackStack(TAG_VERIFY_VERIFICATION_CODE_FRAGMENT)
                .commit();
    }

    /**
     * Shows ConfirmSignupFragment2 with the caller's previous tag. The V8 variant below shows
     * ConfirmSignupFragment with the current page tag instead.
     */
    @Override
    public void showConfirmSignupFragment(Bundle args, SignupData signupData, BinderUpdate invitedBy, String previousPageTag) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_CONFIRM_SIGNUP_FRAGMENT) == null) {
            PageFragment fragment = ConfirmSignupFragment2.newInstance(signupData, invitedBy, args);
            fragment.setPreviousPageTag(previousPageTag);
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, TAG_CONFIRM_SIGNUP_FRAGMENT)
                    .addToBackStack(TAG_CONFIRM_SIGNUP_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Added at most once under its own tag, with back returning to whichever page was on top when
     * it was requested.
     */
    @Override
    public void showV8ConfirmSignupFragment(Bundle args, SignupData signupData, BinderUpdate invitedBy) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_V8_CONFIRM_SIGNUP_FRAGMENT) == null) {
            PageFragment fragment = ConfirmSignupFragment.newInstance(signupData, invitedBy, args);
            fragment.setPreviousPageTag(getCurrentPageTag());
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, TAG_V8_CONFIRM_SIGNUP_FRAGMENT)
                    .addToBackStack(TAG_V8_CONFIRM_SIGNUP_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Added once, with the page now on top as its previous page, so back returns there by name.
     */
    @Override
    public void showExistingUserSignupFragment(SignupData signupData) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_EXISTING_USER_SIGNUP_FRAGMENT) == null) {
            PageFragment fragment = ExistingUserSignupFragment.newInstance(signupData);
            fragment.setPreviousPageTag(getCurrentPageTag());
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, TAG_EXISTING_USER_SIGNUP_FRAGMENT)
                    .addToBackStack(TAG_EXISTING_USER_SIGNUP_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Same add-once pattern: a repeat call while the page exists is ignored, and back pops to the
     * page that requested it.
     */
    @Override
    public void showInvalidUserTypeFragment(SignupData signupData) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_INVALID_USER_TYPE_FRAGMENT) == null) {
            PageFragment fragment = InvalidUserTypeFragment.newInstance(signupData);
            fragment.setPreviousPageTag(getCurrentPageTag());
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, TAG_INVALID_USER_TYPE_FRAGMENT)
                    .addToBackStack(TAG_INVALID_USER_TYPE_FRAGMENT)
                    .commit();
        }
    }

    /**
     * Shows the prompt for a pending user together with the inviter. It is added once, and back
     * returns to the page that was on top at the call.
     */
    @Override
    public void showPendingUserPromptFragment(SignupData signupData, BinderUpdate invitedBy) {
        final FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_PENDING_USER_PROMPT_FRAGMENT) == null) {
            PageFragment fragment = PendingUserPromptFragment.newInstance(signupData, invitedBy);
            fragment.setPreviousPageTag(getCurrentPageTag());
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.fragment_container, fragment, TAG_PENDING_USER_PROMPT_FRAGMENT)
                    .addToBackStack(TAG_PENDING_USER_PROMPT_FRAGMENT)
                    .commit();
        }
    }
}
