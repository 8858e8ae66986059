package com.belrazo.mepwl.login;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import app.model.BinderUpdate;
import uk.Portal;
import app.signup.SignupData;

/**
 * An activity that hosts the sign-in and sign-up pages (OnBoardingActivity, AddAccountActivity).
 * The pages ask it to go on ("proceed", "navigateTo", "showPasswordLogin" ...); it shows the next
 * page. Where the two hosts name a page differently, each name leads to the other.
 */
public interface LoginHost {

    // ---- pages every host shows

    void showPwdLoginFragment(Bundle args, String previousPageTag);

    void showGlobalLoginFragment(Bundle args, boolean clearEmail);

    void showSamlSsoLoginFragment(Bundle args, String previousPageTag);

    void showV8SamlSsoLoginFragment(Bundle args, String previousPageTag);

    void showPortalListFragment(Bundle args, LoginData loginData, List<Portal> portals);

    void showConfirmSignupFragment(Bundle args, SignupData signupData, BinderUpdate invitedBy, String previousPageTag);

    void showV8ConfirmSignupFragment(Bundle args, SignupData signupData, BinderUpdate invitedBy);

    /** Opens an identity provider's sign-in page. */
    void openSsoLoginUrl(Uri ssoLoginUrl);

    // ---- pages the two hosts name differently

    default void showVerifyVerificationCodeFragment(Bundle args, int action, LoginData loginData, SignupData signupData) {
        showVerifyCodeFragment(args, action, loginData, signupData);
    }

    default void showVerifyCodeFragment(Bundle args, int action, LoginData loginData, SignupData signupData) {
        showVerifyVerificationCodeFragment(args, action, loginData, signupData);
    }

    default void showSingleOrgLoginFragment(Bundle args, String previousPageTag) {
        showSingleOrgLoginFragment2(args, previousPageTag);
    }

    default void showSingleOrgLoginFragment2(Bundle args, String previousPageTag) {
        showSingleOrgLoginFragment(args, previousPageTag);
    }

    default void showInputPortalUrlFragment(Bundle args, String previousPageTag) {
        showInputPortalUrlPage(args, previousPageTag);
    }

    default void showInputPortalUrlPage(Bundle args, String previousPageTag) {
        showInputPortalUrlFragment(args, previousPageTag);
    }

    /** A result for the page on top from a screen it opened. */
    default void forwardActivityResult(int requestCode, int resultCode, Bundle data) {
        onFragmentActivityResult(requestCode, resultCode, data);
    }

    default void onFragmentActivityResult(int requestCode, int resultCode, Bundle data) {
        forwardActivityResult(requestCode, resultCode, data);
    }

    // ---- sign-up outcomes; a host without its own pages for them signs the person in instead

    /** The person has an account already: sign in to the portal with it. */
    default void showExistingUserSignupFragment(SignupData signupData) {
        showPwdLoginFragment(signInArgs(signupData), null);
    }

    /** The person can't sign up to this portal as the kind of user asked for: sign in instead. */
    default void showInvalidUserTypeFragment(SignupData signupData) {
        showPwdLoginFragment(signInArgs(signupData), null);
    }

    /** The person was invited and is pending: confirm the sign-up for that invitation. */
    default void showPendingUserPromptFragment(SignupData signupData, BinderUpdate invitedBy) {
        showConfirmSignupFragment(new Bundle(), signupData, invitedBy, null);
    }

    default void onSignupComplete(SignupData signupData, BinderUpdate invitedBy) {
        onLoginComplete(signupData);
    }

    default void onVerifyComplete(SignupData signupData) {
        onLoginComplete(signupData);
    }

    /** Signed in: the sign-in pages are done. */
    default void onLoginComplete(SignupData signupData) {
        if (this instanceof Activity) {
            ((Activity) this).finish();
        }
    }

    // ---- what the pages ask for

    /** After a code was sent (action 200 sign-in, 600 password-free sign-in, 700 sign-up): enter it. */
    default void proceed(Bundle args, int action, LoginData loginData, SignupData signupData) {
        showVerifyVerificationCodeFragment(args, action, loginData, signupData);
    }

    default void navigateTo(Bundle args, int action, LoginData loginData, SignupData signupData) {
        showVerifyVerificationCodeFragment(args, action, loginData, signupData);
    }

    /**
     * Another way to sign in: with "use_saml_sso" set, straight to ssoUri when the app has a
     * default portal; otherwise first typing the portal's address, whose page goes on through
     * the portal's SSO.
     */
    default void openLoginMethod(Bundle args, Uri ssoUri) {
        if (args != null && args.getBoolean("use_saml_sso", false) && ssoUri != null) {
            openSsoLoginUrl(ssoUri);
        } else {
            showInputPortalUrlFragment(args, null);
        }
    }

    /**
     * The accounts an email or phone has: with one, sign in to its portal with a password;
     * otherwise type the portal's address.
     */
    default void onAccountsLoaded(Bundle args, LoginData loginData, List<LoginData> accounts) {
        Bundle next = args != null ? new Bundle(args) : new Bundle();
        if (accounts != null && accounts.size() == 1 && accounts.get(0).getEmail() != null) {
            next.putString("domain", accounts.get(0).getEmail());
            if (loginData != null && loginData.getAccount() != null) {
                next.putString("email", loginData.getAccount());
            }
            showPwdLoginFragment(next, null);
        } else {
            showInputPortalUrlFragment(next, null);
        }
    }

    default void showPasswordLogin(Bundle args, String previousPageTag) {
        showPwdLoginFragment(args, previousPageTag);
    }

    default void showM0SamlSsoLogin(Bundle args, String previousPageTag) {
        showSamlSsoLoginFragment(args, previousPageTag);
    }

    default void showV8M0SamlSsoLogin(Bundle args, String previousPageTag) {
        showV8SamlSsoLoginFragment(args, previousPageTag);
    }

    default void showSsoLogin(Bundle args, String previousPageTag) {
        showV8SamlSsoLoginFragment(args, previousPageTag);
    }

    /** The SSO page's "sign in another way" for the people the portal's IdP doesn't cover. */
    default void requestM0Login(Bundle args, String previousPageTag) {
        showPwdLoginFragment(args, previousPageTag);
    }

    default void requestSamlLogin(Bundle args, String previousPageTag) {
        showPwdLoginFragment(args, previousPageTag);
    }

    default void onTryDifferentAccount(Bundle args, boolean clearEmail) {
        showGlobalLoginFragment(args, clearEmail);
    }

    /** Join a portal found for the person: confirm the sign-up there. */
    default void joinPortal(Bundle args, SignupData signupData, BinderUpdate member) {
        showV8ConfirmSignupFragment(args, signupData, member);
    }

    default void joinFreemiumPortal(Bundle args, SignupData signupData, BinderUpdate member, String source) {
        showConfirmSignupFragment(args, signupData, member, source);
    }

    static Bundle signInArgs(SignupData signupData) {
        Bundle args = new Bundle();
        if (signupData != null) {
            args.putString("domain", signupData.getDomain());
            args.putString("email", signupData.getEmail());
            args.putString("phone", signupData.getPhoneNumber());
        }
        return args;
    }
}
