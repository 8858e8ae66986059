/*
 * Builds a portal SSO start URI, opens it, or sends a meeting or sign-in link into an account
 * flow. openSsoLogin takes the nullable URI that buildSsoLoginUri returns and does nothing on
 * null. Otherwise it stores the URI in preferences and opens it in an embedded web screen or
 * through BrowserUtils. joinMeetingOrLogin chooses between AccountLauncher and the onboarding
 * login screen.
 */
package login

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.BrowserUtils
import com.belrazo.mepwl.login.SSOWebActivity
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import config.AppConfig
import app.config.AppServices
import cf.FeatureUtils
import app.common.PendingTask
import app.config.FeatureFlags
import app.links.AccountLauncher
import app.model.OrgConfig
import app.model.SsoOption
import com.belrazo.binder.ui.util.ActivityNavigator
import app.util.Preferences

/** Sign-in through a portal's SSO, and joining a meeting or signing in from a link. */
object SsoLoginHelper {
@JvmStatic
fun buildSsoLoginUri(domain: String, orgId: String, idpId: String, meetingLink: Uri?): Uri? {
    Log.d("GuideToLoginBeforeJoinMeetingFragment", "buildSSOLoginUri() meetingLink={}", meetingLink)
    if (!TextUtils.isEmpty(domain)) {
        val realDomain = if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
            "https://$domain"
        } else {
            domain
        }

        // Put SSO into 'action=login' type
        val ssoReturnUrlBuilder = StringBuilder(AppConfig.getSsoTargetPrefix())
        // The return target uses domain as passed, not realDomain. For "portal.example" it is the
        // prefix followed by "portal.example?action=login".
        ssoReturnUrlBuilder.append(domain)
        ssoReturnUrlBuilder.append("?action=login")

        // If meetingLink is not null then login meeting link after SSO
        if (meetingLink != null) {
            // The link is encoded here so its own ? and & stay inside the url value.
            // appendQueryParameter below then encodes the whole target again.
            ssoReturnUrlBuilder.append("&url=")
            ssoReturnUrlBuilder.append(Uri.encode(meetingLink.toString()))
        }

        // Build SSO uri
        val uriBuilder = Uri.parse(realDomain).buildUpon()
        // With idpId "i1" and orgId "o1", the result is realDomain +
        // "/sp/startSSO?type=android&target=<encoded target>&idpid=i1&orgid=o1".
        uriBuilder.appendPath("sp")
            .appendPath("startSSO")
            .appendQueryParameter("type", "android")
            .appendQueryParameter("target", ssoReturnUrlBuilder.toString())
            .appendQueryParameter("idpid", idpId)
            .appendQueryParameter("orgid", orgId)
        return uriBuilder.build()
    }
    return null
}

@JvmStatic
fun joinMeetingOrLogin(
    context: Context,
    url: String?,
    orgInfo: OrgConfig?,
    pendingTask: PendingTask?,
    ssoOption: SsoOption?,
    isMeeting: Boolean,
) {
    // Both the feature check and service availability must pass to use AccountLauncher. Otherwise
    // the onboarding login screen is started, with the pending task attached as an extra only when
    // it is non-null.
    if (FeatureUtils.isSupported() && AppServices.isAvailable()) {
        AccountLauncher.launch(context, url, orgInfo, pendingTask, ssoOption)
    } else {
        // OnBoardingActivity is finished through the navigator before a new login intent for it is
        // started.
        ActivityNavigator.getInstance().finishActivity(OnBoardingActivity::class.java)
        val intent = OnBoardingActivity.createLoginIntent(context, url, orgInfo, null, null, false, isMeeting, ssoOption, false)
        if (pendingTask != null) {
            intent.putExtra("pending_task", pendingTask)
        }
        context.startActivity(intent)
    }
}

@JvmStatic
fun openSsoLogin(context: Context, ssoLoginUri: Uri?) {
    // A null URI, as returned for an empty domain, is ignored without saving or opening anything.
    if (ssoLoginUri == null) {
        return
    }

    // save the SSO login URL
    Preferences.putString(context, "key_sso_login_url", ssoLoginUri.toString())

    // sso using embed
    if (FeatureFlags.getInstance().getBoolean(R.bool.sso_using_embed)) {
        // The sso_using_embed flag selects the in-app SSO web screen; without it, BrowserUtils
        // opens the URI.
        SSOWebActivity.start(context, ssoLoginUri)
    } else {
        BrowserUtils.openUri(context, ssoLoginUri)
    }
}
}
