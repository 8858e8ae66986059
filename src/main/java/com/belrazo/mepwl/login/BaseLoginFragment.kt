/*
 * Runs the sign-in machinery shared by login and add-account pages. A page fills loginData, or an
 * SSO redirect does, and this class routes it by loginType to one login call. That call goes
 * through accountViewModel when multi-domain is enabled and through loginViewModel otherwise.
 * Outcomes come back through LiveData observers bound in onViewCreated, which show or hide
 * progress, turn completions into onLoginSuccess or onAddAccountSuccess, and turn failures into
 * dialogs or overridable hooks. The loginData instance and the pendingSso flag are shared state:
 * the observers and the LoginCallback handed to mBiometricPromptHelper both read and rewrite them
 * before showMainPage finishes the activity.
 */
package com.belrazo.mepwl.login

import android.app.Activity
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import biometric.BiometricPromptHelper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.summitven.R
import com.belrazo.binder.ui.common.ProgressDialogHelper
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.account.AccountViewModel
import com.belrazo.mepsdk.account.LoadingActivity
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log
import app.config.AppServices
import app.config.FeatureFlags
import app.util.Preferences
import app.meet.BinderControllerImpl
import cf.FeatureUtils
import app.common.PendingTask
import app.util.LinkUtils
import app.model.Account
import app.model.BinderUpdate
import onboarding.OnBoardingPromptDialog
import org.json.JSONException
import org.json.JSONObject
import resource.DataResource
import resource.DomainsResult
import app.data.Resource
import app.core.AppContext
import session.SessionResult
import user.UserManager

/**
 * Base fragment for the login and add-account flows.
 */
abstract class BaseLoginFragment : BaseFragment(), SsoResultHandler {
    /**
     * Set by LoginCallback just before it replays a login from stored values. While it is true,
     * the success paths skip the authenticate hand-off and go straight to showMainPage. It is
     * cleared by both response handlers and at the end of both success paths.
     */
    protected var pendingSso = false
    /**
     * Assigned in onCreate; every success path calls authenticate on it, so those paths must not
     * run before onCreate.
     */
    protected lateinit var mBiometricPromptHelper: BiometricPromptHelper
    /**
     * The single LoginData every observer reads and writes, so results always apply to this
     * instance, whatever object a page passed to login. Throughout this class its email field
     * holds the portal domain (performLogin passes it as domain), while the user's address goes in
     * account.
     */
    protected val loginData = LoginData(0)
    /**
     * Lazily created and scoped to this fragment by ViewModelProvider with a BinderControllerImpl
     * factory, so every access after the first returns the same SignupPresenter; the single-domain
     * login calls go through it.
     */
    protected val loginViewModel: SignupPresenter by lazy { ViewModelProvider(this, BinderControllerImpl()).get(SignupPresenter::class.java) }
    /**
     * Same scoping as loginViewModel; the multi-domain login calls, logout, account switching and
     * the session, switch and operation states all go through this one.
     */
    protected val accountViewModel: AccountViewModel by lazy { ViewModelProvider(this, BinderControllerImpl()).get(AccountViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "onCreate(), currentTag=${currentTag()}")
        // Built from the host activity, which is attached by the time onCreate runs.
        mBiometricPromptHelper = BiometricPromptHelper(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.v(TAG, "onCreateView(), currentTag=${currentTag()}")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.v(TAG, "onViewCreated(), currentTag=${currentTag()}")
        // Bound here rather than in onCreate because lifecycleOwner defaults to
        // viewLifecycleOwner, which exists only once a view has been created; each new view gets a
        // fresh set of observers that ends with it.
        bindObservers()
    }

    /**
     * The fragment tag, used only in log lines.
     */
    protected fun currentTag(): String? = tag

    protected open fun getLogTag(): String = TAG

    /**
     * Replaces null with an empty string. The JvmName keeps this property's getter from clashing
     * on the JVM with the getDefaultDomain() function below.
     */
    @get:JvmName("defaultDomainValue")
    protected val defaultDomain: String
        get() = getDefaultDomain() ?: ""

    /** The page the next one returns to: this one. */
    protected fun getEntrySource(): String? = tag

    /** A portal not signed in on this device yet: keep it as the app's portal and sign in there. */
    protected fun redirectToDomain(domain: String) {
        // The domain is stored before anything else. The password page then gets a copy of this
        // page's arguments (or an empty Bundle) with the domain under "domain". When the host is
        // not a LoginHost, only the save happens.
        saveDomain(domain)
        (activity as? LoginHost)?.showPwdLoginFragment(Bundle(arguments ?: Bundle()).apply { putString("domain", domain) }, tag)
    }

    /** A member found for the sign-in: checked, then signed in. */
    protected fun handleActions(member: BinderUpdate?, loginData: LoginData) {
        // Delegates with tempLogin left false, so an email or SMS login started here is never an
        // add-account one.
        verifyMemberBeforeLoginOrAddAccount(member, loginData)
    }

    /** The accounts changed under this page (one switched or logged out): sign in with what it holds. */
    protected fun handleAccountOperation(loginData: LoginData) {
        // Distinct from the private handleAccountOperation(AccountOperationState?) that the
        // operationState observer calls. This overload only logs in after checkDomainBeforeLogin
        // passes, so an empty domain or one already signed in (multi-domain) goes no further.
        if (checkDomainBeforeLogin(loginData.email)) {
            performLogin(loginData)
        }
    }

    /** The page a password sign-in opened from here goes back to: this one. */
    protected val presetLoginType: String?
        get() = tag

    /** Where a sign-up from this page started: the caller's source, else this page. */
    protected fun signupSource(): String? = arguments?.getString("signup_source") ?: tag

    /**
     * Read-only view of pendingSso for subclasses.
     */
    protected val ssoPending: Boolean
        get() = pendingSso

    /**
     * Exposed to Java as loginModel(), since the JVM getter of the loginViewModel property already
     * takes the name getLoginViewModel.
     */
    @JvmName("loginModel")
    protected fun getLoginViewModel(): SignupPresenter = loginViewModel

    /**
     * Exposed to Java as biometricHelper().
     */
    @JvmName("biometricHelper")
    protected fun getBiometricPromptHelper(): BiometricPromptHelper = mBiometricPromptHelper

    /** Whether this sign-in may go on (a switch of accounts turns it off). */
    protected fun isEnabled(): Boolean = loginData.enabled

    /** Signs in with what the page filled into loginData, on the page's portal. */
    protected fun login(loginData: LoginData) {
        // With no domain filled in, the default portal is used. If that is empty too,
        // checkDomainBeforeLogin logs a warning and no login starts.
        if (loginData.email.isNullOrEmpty()) {
            loginData.email = getDefaultDomain()
        }
        if (checkDomainBeforeLogin(loginData.email)) {
            performLogin(loginData)
        }
    }

    /** The default portal's SSO sign-in page; none while the app has no default portal. */
    protected fun buildSsoUri(): Uri? = buildSsoLoginUri(getDefaultDomain(), null, "", null).takeIf { it != Uri.EMPTY }

    /**
     * Thin protected entry to buildM1SsoLoginUri for subclasses.
     */
    protected fun buildM1SsoLoginUri2(orgId: String?, idpId: String, meetingLink: Uri?): Uri =
        buildM1SsoLoginUri(orgId, idpId, meetingLink)

    /** Later observers of a page, bound after the shared ones. */
    protected open fun bindObservers2() {
    }

    /**
     * Each LiveData gets exactly one handler here. An override that does not call super loses all
     * of them, including the result handling that leads to showMainPage.
     */
    protected open fun bindObservers() {
        Log.v(TAG, "bindObservers()")

        // Completion leads to onLoginSuccess and failure to the SAML response handler, both using
        // the loginData field.
        loginViewModel.loginResult.observe(lifecycleOwner) { result ->
            handleLoginResult(result)
        }
        loginViewModel.signInDataState.observe(lifecycleOwner) { result ->
            handleSignInDataState(result)
        }
        loginViewModel.accountDomains.observe(lifecycleOwner) { result ->
            handleAccountDomains(result)
        }
        // A completed list reaches onAccountListLoaded, which by default forwards it to
        // onLogoutAccountsSuccess.
        loginViewModel.accountList.observe(lifecycleOwner) { result ->
            handleAccountList(result)
        }

        // A completed session either adds the account during a live meet or starts a switch to it;
        // a failure goes to handleLoginResponse.
        accountViewModel.sessionResult.observe(lifecycleOwner){result ->
            handleSessionState(result)
        }
        accountViewModel.switchResult.observe(lifecycleOwner) { result ->
            handleSwitchResult(result)
        }
        // Only SWITCHED, LOGGEDOUT and DELETED reach the onAccountOperationState hook.
        accountViewModel.operationState.observe(lifecycleOwner){result ->
            handleAccountOperation(result)
        }
        bindObservers2()
    }

    protected open fun getDefaultDomain(): String? {
        // In M0 builds the default is whatever loginData.email currently holds, possibly null;
        // other builds read the configured domain from FeatureFlags.
        return if (isM0App) loginData.email else FeatureFlags.getDefaultDomain()
    }

    /**
     * Called when the domain lookup fails, with the looked-up domain keys and the error code; the
     * base does nothing.
     */
    protected open fun onDomainsFound(domains: List<String>, code: Int) {
    }

    /**
     * Called when signInDataState completes, with the shared loginData.
     */
    protected open fun onLoginDataState(loginData: LoginData, dataState: DataResource<Void>) {
    }

    /**
     * Called with the failure code of signInDataState.
     */
    protected open fun onErrorCode(code: Int) {
    }

    /**
     * Called by handleTwoFactorRequired when the 2FA data holds both an email and a phone; the
     * base does nothing, so such a login stops here unless a page overrides it.
     */
    protected open fun loginWithEmailAndPhone(
        loginData: LoginData,
        userId: String?,
        email: String?,
        phone: String?
    ) {
    }

    override fun onSsoLoginResult(uri: Uri) {
        // The whole redirect is percent-decoded once and re-parsed, so query values that arrived
        // encoded inside the string become readable through getQueryParameter.
        val uri1 = Uri.parse(Uri.decode(uri.toString()))
        // The query may carry tokens, so only the part before it is logged
        Log.d(TAG, "onSSOLoginResult(), uri=${uri1.buildUpon().clearQuery().build()}")
        val service = uri1.getQueryParameter("service")
        // Maps service "google" to 500 and "apple" to 600. Any other value, including a missing
        // one, gives 200, the token path.
        val loginType: Int = when (service) {
            "google" -> 500
            "apple" -> 600
            else -> 200
        }
        if (loginType == 200) {
            // A missing or empty token parameter falls back to access_token; if both are absent
            // the redirect is ignored.
            var token: String? = uri1.getQueryParameter("token")
            if (token.isNullOrEmpty()) {
                token = uri1.getQueryParameter("access_token")
            }
            // The portal comes from the redirect host, falling back to the default portal when the
            // host is empty.
            var domain: String? = uri1.host
            val url: String? = uri1.getQueryParameter("url")
            if (token != null) {
                var pendingTask: PendingTask? = null
                // A url parameter becomes a PendingTask stored in arguments under "pending_task",
                // creating the Bundle if there is none. These arguments are what showMainPage
                // later passes to LoginRouter.routeAfterLogin.
                if (!url.isNullOrEmpty()) {
                    val parse = Uri.parse(url)
                    pendingTask = PendingTask(200, parse)
                }
                if (pendingTask != null) {
                    if (arguments == null) {
                        arguments = Bundle()
                    }
                    arguments?.putParcelable("pending_task", pendingTask)
                }
                if (domain.isNullOrEmpty()) {
                    domain = getDefaultDomain()
                }
                // The fields are filled so a later replay can rebuild the login. onLoginSuccess
                // passes password and nickname to authenticate as type 300, and LoginCallback maps
                // type 300 back into password and nickname before calling startLoginWithToken
                // again.
                loginData.email = domain
                loginData.loginType = 200
                loginData.nickname = token
                loginData.password = "hybrid_sso_login_user_id"
                startLoginWithToken(domain, token)
            }
        } else {
            val success = uri1.getQueryParameter("success")
            // Only a success value of "true", in any case, is acted on; anything else ends the
            // method silently.
            if (success.equals("true", ignoreCase = true)) {
                val json = uri1.getQueryParameter("result")
                if (json != null) {
                    // The result must be a JSON object whose data object carries id_token, and the
                    // payload LinkUtils decodes from that token must itself parse as JSON.
                    val jsonresult = JSONObject(json)
                    val data = jsonresult.optJSONObject("data")
                    if (data != null) {
                        val id_token = data.optString("id_token")
                        val decodeToken = LinkUtils.decodeIdTokenPayload(id_token)
                        val decodedJson = JSONObject(decodeToken)
                        // optString yields "" rather than null for a missing key, so email and
                        // name are empty strings when the payload lacks them.
                        val email: String? = decodedJson.optString("email")
                        val name: String? = decodedJson.optString("name")
                        Log.d(
                            TAG,
                            "onSSOLoginResult(), loginType=" + loginType + ", domain=" + loginData.email
                        )
                        if (loginType == 500) {
                            // For Google the id_token goes into redirectUrl, which performLogin
                            // type 500 later passes to loginWithCode; the email goes into account
                            // and the name into callbackUrl.
                            loginData.loginType = loginType
                            loginData.redirectUrl = id_token
                            loginData.account = email
                            loginData.callbackUrl = name
                            // In M0 with no portal chosen yet, sign-in targets buildAppDomain()
                            // with the app client id. Otherwise the default portal is used and
                            // also written to loginData.email, so the results apply to it.
                            if (isM0App && loginData.email.isNullOrEmpty()) {
                                loginViewModel.loginWithGoogleApp(buildAppDomain(), id_token, AppContext.getClientId())
                            } else {
                                loginData.email = getDefaultDomain()
                                loginViewModel.loginWithGoogle(getDefaultDomain(), id_token)
                            }
                        } else {
                            loginData.loginType = loginType
                            // For Apple the id_token goes into deviceId, which performLogin type
                            // 600 later passes to loginWithUserId.
                            loginData.deviceId = id_token
                            loginData.account = email
                            if (isM0App && loginData.email.isNullOrEmpty()) {
                                loginViewModel.loginWithSsoApp(buildAppDomain(), id_token, AppContext.getClientId())
                            } else {
                                loginData.email = getDefaultDomain()
                                loginViewModel.loginWithSso(getDefaultDomain(), id_token)
                            }
                        }
                    }
                }
            }
        }
    }

    protected fun startLoginWithToken(domain: String?, token: String) {
        // Multi-domain logins pass an empty second argument and leave the saved domain alone here;
        // the single-domain path saves the domain before submitting. This split repeats in every
        // login helper below.
        if (AppServices.isMultiDomainEnabled()) {
            accountViewModel.loginWithToken(domain, "", token)
        } else {
            saveDomain(domain)
            loginViewModel.submitTokenLogin(domain, token)
        }
    }

    protected fun loginWithUserId(domain: String?, userId: String?) {
        // Same split as startLoginWithToken; the user id reaches either view model unchanged.
        if (AppServices.isMultiDomainEnabled()) {
            accountViewModel.loginWithUserId(domain, userId)
        } else {
            saveDomain(domain)
            loginViewModel.submitUserLogin(domain, userId)
        }
    }

    protected fun loginWithEmail(
        domain: String?, email: String?, code: String?,
        region: String?, addAccount: Boolean
    ) {
        // The multi-domain call gets the device id and the "email" channel name. The single-domain
        // call also sends the client id string resource, and is skipped when email or code is
        // null.
        if (AppServices.isMultiDomainEnabled()) {
            accountViewModel.loginWithVerification(
                domain, email, code, false, ActivityNavigator.getDeviceId(context), addAccount, region, "email"
            )
        } else {
            saveDomain(domain)
            if (email != null && code != null) {
                loginViewModel.submitEmailLogin(
                    domain, email, code, getString(R.string.moxo_client_id),
                    ActivityNavigator.getDeviceId(
                        context
                    ), addAccount, region, "email"
                )
            }
        }
    }

    protected fun loginWithPassword(domain: String?, email: String?) {
        // In single-domain mode the domain is saved before the password login is submitted.
        if (AppServices.isMultiDomainEnabled()) {
            accountViewModel.loginWithPassword(domain, email)
        } else {
            saveDomain(domain)
            loginViewModel.submitPasswordLogin(domain, email)
        }
    }

    protected fun loginWithCode(domain: String?, code: String?) {
        // performLogin type 500 routes the Google id_token here as the code.
        if (AppServices.isMultiDomainEnabled()) {
            accountViewModel.loginWithCode(domain, code)
        } else {
            saveDomain(domain)
            loginViewModel.submitCodeLogin(domain, code)
        }
    }

    protected fun loginWithSms(
        domain: String?,
        code: String?,
        phone: String?,
        countryIso: String?,
        addAccount: Boolean
    ) {
        if (AppServices.isMultiDomainEnabled()) {
            // The multi-domain call gets the "sms" channel name with its flag set to true. The
            // single-domain call is skipped when code or phone is null.
            accountViewModel.loginWithVerification(
                domain, code, phone, true, ActivityNavigator.getDeviceId(context), addAccount, countryIso, "sms"
            )
        } else {
            saveDomain(domain)
            if (code != null && phone != null) {
                loginViewModel.submitSmsLogin(
                    domain, code, phone, getString(R.string.moxo_client_id), ActivityNavigator.getDeviceId(
                        context
                    ), addAccount, countryIso, "sms"
                )
            }
        }
    }

    protected fun loginWithCredentials(domain: String?, email: String?, phone: String?, region: String?) {
        // performLogin type 400 passes loginData.verificationCode as phone.
        if (AppServices.isMultiDomainEnabled()) {
            accountViewModel.loginWithCredentials(domain, email, phone, region)
        } else {
            saveDomain(domain)
            loginViewModel.submitCredentials(domain, email, phone, region)
        }
    }

    override fun showProgress() {
        // requireContext throws when the fragment is detached, so progress must only be shown
        // while attached.
        ProgressDialogHelper.showProgress(requireContext(), false)
    }

    override fun hideProgress() {
        ProgressDialogHelper.hideProgress()
    }

    /** Shows a generic failure dialog, or a connection hint when the device is offline. */
    protected fun showRequestFailedDialog() {
        // The network check runs when the dialog is built. The dialog cannot be cancelled; OK only
        // dismisses it.
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setCancelable(false)
        if (AndroidUtils.isNetworkConnected(requireContext())) {
            builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.OK, null)
        } else {
            builder.setTitle(R.string.No_Internet_Connection)
                .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                .setPositiveButton(R.string.OK, null)
        }
        builder.show()
    }

    /**
     * Only code 3000 picks the connection text; every other code gets the generic dialog. The
     * handlers pass loginData.resolveAction() as action.
     */
    protected open fun showErrorDialog(action: Int, code: Int) {
        val builder = MaterialAlertDialogBuilder(requireContext())
            .setCancelable(false)
        if (code == 3000) {
            builder.setTitle(R.string.No_Internet_Connection)
                .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                .setPositiveButton(R.string.OK) { _, _ -> }
        } else {
            builder.setTitle(R.string.Something_went_wrong)
                .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                .setPositiveButton(R.string.OK) { _, _ -> }
        }
        builder.show()
    }

    /**
     * Null or empty domains are ignored, so an earlier saved base domain survives a login whose
     * domain is unknown.
     */
    private fun saveDomain(domain: String?) {
        Log.v(TAG, "saveDomain(), domain=$domain")
        // Save domain only when it's not null or empty
        if (!domain.isNullOrEmpty()) {
            Preferences.put(
                context,
                "key_pref_app_base_domain",
                domain
            )
        }
    }

    /**
     * Acts only when the host is an AddAccountActivity; elsewhere it does nothing.
     */
    protected fun setLoadingState(enable: Boolean) {
        val activity = activity
        if (activity is AddAccountActivity) {
            val addAccountActivity = activity
            addAccountActivity.setNeedUpdateMainPage(enable)
        }
    }

    protected fun showOnboardingPrompt(messageId: Int) {
        // Reads the signed-in session's user, so this is meant for after a login has completed.
        val accountType = UserManager.getInstance().session.user.accountType

        // Shown only when site names are enabled and the account type is 200 or 300; continuing
        // opens onboarding through its logout intent.
        if (AndroidUtils.isSiteNameEnabled(context) && (accountType == 200 || accountType == 300)) {
            val dialog = OnBoardingPromptDialog.newInstance(messageId)
            dialog.setOnContinue {
                openOnBoarding()
            }
            dialog.show(requireActivity().supportFragmentManager)
        }
    }

    private fun openOnBoarding() {
        startActivity(OnBoardingActivity.createLogoutIntent(context, true))
    }

    protected fun showLoggedInDialog(domain: String?, negativeListener: DialogInterface.OnClickListener? = null) {
        // M0 names the existing account for the domain; if findAccount finds none, a null name
        // goes into the plural string, formatted with quantity 1.
        val message: String = if (isM0App) {
            val account = AccountManager.getInstance().findAccount(domain)
            val accountName = account?.displayName
            resources.getQuantityString(
                R.plurals.You_need_to_log_out_of_X_before_you_can_log_in_with_a_different_account,
                1,
                accountName
            )
        } else {
            getString(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account)
        }
        // Not cancellable. Log Out signs that domain out; Cancel runs negativeListener, which may
        // be null.
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.You_are_already_logged_in)
            .setMessage(message)
            .setPositiveButton(R.string.Log_Out) { dialog, which ->
                logoutAndLogin(
                    domain,
                    dialog,
                    which
                )
            }
            .setNegativeButton(R.string.Cancel, negativeListener)
            .setCancelable(false)
        builder.show()
    }

    /**
     * The dialog and which arguments go unused. It clears the AddAccountActivity update flag and
     * logs the domain out; any LOGGEDOUT state that follows reaches onAccountOperationState
     * through the operationState observer.
     */
    private fun logoutAndLogin(
        domain: String?, dialog: DialogInterface?,
        which: Int
    ) {
        setLoadingState(false)
        accountViewModel.logoutAccount(domain)
    }

    // ===============================================================
    // Login
    // ===============================================================

    protected fun performLogin(loginData: LoginData, tempLogin: Boolean = false) {
        // loginData.email is the portal; every branch below forwards it as domain.
        val domain = loginData.email
        Log.d(TAG, "performLogin(). domain=$domain, loginType=${loginData.loginType}")
        // Type 100 splits on resolveAction: 100 is email (account as address, token as code) and
        // 200 is SMS (verificationCode and token). Types 200 and 300 reuse nickname as the token
        // and do nothing when it is null; 400 sends credentials, 500 redirectUrl, 600 deviceId and
        // 700 credential. Any other type starts nothing. tempLogin reaches only the type 100
        // branches, as the addAccount flag.
        when (loginData.loginType) {
            100 -> {
                if (loginData.resolveAction() == 100) {
                    loginWithEmail(
                        domain, loginData.account, loginData.token, loginData.region, tempLogin
                    )
                } else if (loginData.resolveAction() == 200) {
                    loginWithSms(
                        domain, loginData.verificationCode, loginData.token, loginData.region, tempLogin
                    )
                }
            }

            200, 300 -> {
                loginData.nickname?.let { startLoginWithToken(domain, it) }
            }

            400 -> {
                loginWithCredentials(domain, loginData.account, loginData.verificationCode, loginData.region)
            }

            500 -> {
                loginWithCode(domain, loginData.redirectUrl)
            }

            600 -> {
                loginWithUserId(domain, loginData.deviceId)
            }

            700 -> {
                loginWithPassword(domain, loginData.credential)
            }
        }
    }

    /**
     * Check the domain before login.
     * @return false if the domain is empty or already exists in multi-domain mode, else true
     */
    protected fun checkDomainBeforeLogin(
        domain: String?,
        negativeListener: DialogInterface.OnClickListener? = null
    ): Boolean {
        // Returning false from either check means the caller starts no login. In multi-domain mode
        // the already-logged-in dialog is shown as a side effect, so callers should not show their
        // own.
        if (domain.isNullOrEmpty()) {
            Log.w(TAG, "checkDomainBeforeLogin() domain is null")
            return false
        }

        if (AppServices.isMultiDomainEnabled() && !accountViewModel.isNewDomain(domain)) {
            Log.i(TAG, "checkDomainBeforeLogin() domain[$domain] is existed")
            showLoggedInDialog(domain, negativeListener)
            return false
        }
        return true
    }

    protected open fun onAccountListLoaded(accountList: List<Account>) {
        // Forwards to onLogoutAccountsSuccess, so a page that overrides only that hook still
        // receives the list.
        onLogoutAccountsSuccess(accountList)
    }

    /** The accounts left once those of the chosen portals were signed out. */
    protected open fun onLogoutAccountsSuccess(accountList: List<Account>) {
    }

    protected open fun onAccountOperationState(operationState: AccountOperationState, account: Account) {
    }

    private fun handleLoginResponse(loginData: LoginData, result: Resource<Account>) {
        // Session failures clear pendingSso first. Code 1 shows the logged-in dialog for
        // loginData.email; 2087 starts two-factor handling only for type 100 and shows nothing for
        // other types; every other code gets the error dialog.
        pendingSso = false
        when (result.code) {
            1 -> showLoggedInDialog(loginData.email)
            2087 -> {
                Log.i(TAG, "2FA required")
                if (loginData.loginType == 100) {
                    handleTwoFactorRequired(loginData, result.message)
                }
            }
            else -> showErrorDialog(loginData.resolveAction(), result.code)
        }
    }

    private fun handleSamlLoginResponse(loginData: LoginData, result: Resource<Void>) {
        pendingSso = false
        val code = result.code
        when (code) {
            // Code 6 opens the SSO web page saved under "key_sso_login_url" only for token (type
            // 200) logins; for other types code 6 falls to the error dialog.
            6 -> if (loginData.loginType == 200) {
                val url = Preferences.get(context,
                        "key_sso_login_url", ""
                )
                showSamlWebPage(Uri.parse(url as String))
            } else {
                showErrorDialog(loginData.resolveAction(), code)
            }

            2087 -> {
                if (loginData.loginType == 100) {
                    handleTwoFactorRequired(loginData, result.message)
                }
            }
            else -> showErrorDialog(loginData.resolveAction(), code)
        }
    }

    private fun onLoginSuccess(loginData: LoginData) {
        Log.d(TAG, "onLoginSuccess()")

        // The domain is saved before anything else, so a login that continues through the
        // biometric callback has already stored it.
        saveDomain(loginData.email)
        val callback = LoginCallback(true, false, null)
        when (loginData.loginType) {
            // With pendingSso false on a first SSO login, onSsoLoginResult has set password to its
            // fixed value, so type 300 goes to authenticate and this method returns. The main page
            // then depends on LoginCallback, and pendingSso stays as it is. After a replay,
            // pendingSso is true and execution falls through to showMainPage.
            200 -> {
                Preferences.put(context, "tag_sso_login", true)
                if (!pendingSso && loginData.password != null) {
                    mBiometricPromptHelper.authenticate(
                        loginData.email, loginData.password, loginData.nickname,
                        300, callback
                    )
                    return
                }
            }
            // The email action hands account and token to authenticate as type 100; the SMS action
            // hands verificationCode and token as type 200.
            100 -> {
                if (loginData.resolveAction() == 100) {
                    if (!pendingSso) {
                        mBiometricPromptHelper.authenticate(
                            loginData.email, loginData.account, loginData.token,
                            100, callback
                        )
                        return
                    }
                } else if (loginData.resolveAction() == 200) {
                    if (!pendingSso) {
                        mBiometricPromptHelper.authenticate(
                            loginData.email, loginData.verificationCode, loginData.token,
                            200, callback
                        )
                        return
                    }
                }
            }
        }

        // Remove pending SSO status
        pendingSso = false
        // isLoggingIn is true, so the main page is launched directly instead of through the
        // add-account branch.
        showMainPage(true, false, null)
    }

    private fun handleLoginResult(result: Resource<Void>?) {
        // A null result or any other status only hides progress. COMPLETED and FAILED both read
        // the loginData field, not a copy.
        when (result?.status) {
            Resource.Status.REQUESTING -> showProgress()
            Resource.Status.COMPLETED -> {
                hideProgress()
                onLoginSuccess(loginData)
            }
            Resource.Status.FAILED -> {
                hideProgress()
                handleSamlLoginResponse(loginData, result!!)
            }
            else -> hideProgress()
        }
    }

    // ===============================================================
    // Observer
    // ===============================================================

    private fun handleSignInDataState(result: DataResource<Void>?) {
        // Completion and failure are handed to the page hooks; this class takes no other action.
        when (result?.status) {
            Resource.Status.REQUESTING -> showProgress()
            Resource.Status.COMPLETED -> {
                hideProgress()
                onLoginDataState(loginData, result!!)
            }
            Resource.Status.FAILED -> {
                hideProgress()
                onErrorCode(result!!.code)
            }
            else -> hideProgress()
        }
    }

    private fun handleAccountDomains(result: DomainsResult?) {
        // COMPLETED without an account is an add-account result, counted as switched when
        // switchedAccount is non-null. With an account, its domain becomes loginData.email before
        // the full login success path runs.
        when (result?.status) {
            Resource.Status.REQUESTING -> showProgress()
            Resource.Status.COMPLETED -> {
                hideProgress()
                if (result!!.account == null) {
                    onAddAccountSuccess(
                        loginData,
                        result.switchedAccount != null, result.switchedAccount
                    )
                } else {
                    loginData.email = result.account?.domain
                    onLoginSuccess(loginData)
                }
            }

            Resource.Status.FAILED -> {
                hideProgress()
                // Only the keys of the domains map reach onDomainsFound.
                val domains: List<String> = result!!.domains.keys.toList()
                onDomainsFound(domains, result.code)
            }
            else -> {}
        }
    }

    private fun handleAccountList(result: Resource<List<Account>>?) {
        when (result?.status) {
            Resource.Status.REQUESTING -> showProgress()
            Resource.Status.COMPLETED -> {
                hideProgress()
                onAccountListLoaded(result!!.data)
            }
            Resource.Status.FAILED -> hideProgress()
            else -> {}
        }
    }

    private fun handleAccountOperation(result: AccountOperationState?) {
        // SWITCHED also sets the AddAccountActivity update flag before the hook runs; LOGGEDOUT
        // and DELETED only call the hook.
        when (result?.type) {
            AccountOperationState.Type.SWITCHED -> {
                setLoadingState(true)
                onAccountOperationState(result!!, result.lastAccount)
            }
            AccountOperationState.Type.LOGGEDOUT, AccountOperationState.Type.DELETED ->
                onAccountOperationState(result!!, result.lastAccount)
            else -> {}
        }
    }

    private fun handleSessionState(result: SessionResult?) {
        // The session data is the newly signed-in account.
        when (result?.status) {
            Resource.Status.REQUESTING ->showProgress()
            Resource.Status.COMPLETED ->{
                hideProgress()
                val account = result!!.data
                // During a live meet the account is added without switching and the state is
                // reset. Otherwise loginData.enabled is turned off (isEnabled() becomes false) and
                // a switch to the account starts; handleSwitchResult then handles switchResult.
                if (LiveMeetManager.isMeetInProgress()) {
                    onAddAccountSuccess(loginData, false, null)
                    accountViewModel.resetState()
                } else {
                    loginData.enabled = false
                    accountViewModel.switchAccount(account, false)
                }
            }
            Resource.Status.FAILED ->{
                hideProgress()
                handleLoginResponse(loginData, result!!)
            }
            else -> {}
        }
    }

    private fun handleTwoFactorRequired(loginData: LoginData, message: String?) {
        // The message must be JSON with user_id, email and phone_number; a missing key reads as
        // "", and a null message or malformed JSON ends here without a request.
        if (message == null) {
            return
        }
        try {
            val errorData = JSONObject(message)
            val userId = errorData.optString("user_id")
            val email = errorData.optString("email")
            val phone = errorData.optString("phone_number")
            // Phone only: sessionId becomes "sms" and a code is requested by phone, with the flag
            // false. Email only: sessionId becomes "email" and the flag is true. Both present: the
            // loginWithEmailAndPhone hook runs. Neither: nothing happens.
            if (email.isNullOrEmpty() && !phone.isNullOrEmpty()) {
                this.loginData.sessionId = "sms"
                loginViewModel.requestVerificationCode(
                    loginData.email, userId, null,
                    phone, false
                )
            } else if (phone.isNullOrEmpty() && !email.isNullOrEmpty()) {
                this.loginData.sessionId = "email"
                loginViewModel.requestVerificationCode(
                    loginData.email, userId, email,
                    null, true
                )
            } else if (!email.isNullOrEmpty() && !phone.isNullOrEmpty()) {
                loginWithEmailAndPhone(loginData, email, phone, userId)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private fun handleSwitchResult(result: Resource<Account>?) {
        when (result?.status) {
            Resource.Status.REQUESTING ->showProgress()
            Resource.Status.COMPLETED ->{
                hideProgress()
                // Success is reported only while sessionResult still holds a value, which
                // handleSessionState leaves in place before switching. resetState then follows, so
                // a later switch with no session value completes silently.
                val sessionResult = accountViewModel.sessionResult.value
                val account = result!!.data
                if (sessionResult!=null) {
                    onAddAccountSuccess(loginData, true, account)
                    accountViewModel.resetState()
                }
            }
            Resource.Status.FAILED ->{
                hideProgress()
                // A failed switch closes the host activity without a dialog.
                activity?.finish()
            }
            else -> {}
        }
    }

    companion object {
// ===============================================================
// Constants
// ===============================================================
        private const val TAG = "BaseLoginFragment"

        /**
         * Read from FeatureUtils on every access, so it reflects the current feature state.
         */
        val isM0App: Boolean
            get() = FeatureUtils.isM0Enabled()

        /** Portals pick their SSO option on the portal page (M0), not from the app's own org. */
        fun isSsoSupported(): Boolean = isM0App

    }

    /**
     * Mirrors onLoginSuccess, but the callback carries isLogin false with the switch details, and
     * pendingSso is cleared before every early return.
     */
    private fun onAddAccountSuccess(loginData: LoginData, switchedAccount: Boolean, account1: Account?) {
        Log.d(TAG, "onAddAccountSuccess(), isSwitched=$switchedAccount, account=$account1")
        if (switchedAccount) {
            // The domain is saved only for a switched account, taken from that account rather than
            // from loginData.
            saveDomain(account1?.domain)
        }
        val callback = LoginCallback(false, switchedAccount, account1)
        when (loginData.loginType) {
            200 -> {
                Preferences.put(context, "tag_sso_login", true)
                if (!pendingSso && loginData.password != null) {
                    mBiometricPromptHelper.authenticate(
                        loginData.email, loginData.password, loginData.nickname,
                        300, callback
                    )
                    pendingSso = false
                    return
                }
            }
            100 -> {
                if (loginData.resolveAction() == 100) {
                    // Both email and SMS add-account paths set tag_sso_login to false; the token
                    // path sets it to true.
                    Preferences.put(context, "tag_sso_login", false)
                    if (!pendingSso) {
                        mBiometricPromptHelper.authenticate(
                            loginData.email, loginData.account, loginData.token,
                            100, callback
                        )
                        pendingSso = false
                        return
                    }
                } else if (loginData.resolveAction() == 200) {
                    Preferences.put(context, "tag_sso_login", false)
                    if (!pendingSso) {
                        mBiometricPromptHelper.authenticate(
                            loginData.email, loginData.verificationCode, loginData.token,
                            200, callback
                        )
                        pendingSso = false
                        return
                    }
                }
            }
        }

        // Remove pending SSO status
        pendingSso = false
        // isLoggingIn is false, so showMainPage either reports RESULT_OK during a live meet or
        // goes through the add-account branch.
        showMainPage(false, switchedAccount, account1)
    }

    protected fun showMainPage(isLoggingIn: Boolean, switchedAccount: Boolean, account1: Account?) {
        Log.d(TAG, "showMainPage(), isLoggingIn=$isLoggingIn, isSwitched=$switchedAccount")

        // The login path routes the arguments, launches the main page and finishes, without
        // checking for a live meet.
        if (isLoggingIn) {
            // open main page, and then close this page
            LoginRouter.routeAfterLogin(arguments)
            FeatureFlags.launchMain(activity)
            activity?.finish()
        } else {
            // During a live meet the host is finished with RESULT_OK and no routing or main page.
            if (LiveMeetManager.isMeetInProgress()) {
                activity?.setResult(Activity.RESULT_OK, null)
                activity?.finish()
            } else {
                setLoadingState(false)
                LoginRouter.routeAfterLogin(arguments)
                // A plain add launches the main page, using the application context when the
                // activity is gone. A switch clears the account's pending action and starts
                // LoadingActivity with it.
                if (!switchedAccount) {
                    // simple add account
                    FeatureFlags.launchMain(activity ?: AppContext.getAppContext())
                } else {
                    account1?.setPendingAction(null)
                    LoadingActivity.startLoadingActivity(activity, account1)
                }
                activity?.finish()
            }
        }
    }

    protected fun buildSsoLoginUri(
        domain: String?,
        orgId: String?,
        idpId: String,
        meetingLink: Uri?
    ): Uri {
        Log.d(TAG, "buildSSOLoginUri() meetingLink=$meetingLink")
        // With no domain the result is Uri.EMPTY, which buildSsoUri turns into null.
        if (domain.isNullOrEmpty()) {
            return Uri.EMPTY
        }
        val baseDomain =
            if (domain.startsWith("http://") || domain.startsWith("https://")) domain else "https://$domain"
        val builder = StringBuilder(FeatureFlags.getSsoBaseUrl())
        builder.append(domain)
        builder.append("?action=login")
        // The meeting link is encoded once into target, and appendQueryParameter encodes the whole
        // target again. For domain "portal" with no link, target is the SSO base URL followed by
        // "portal?action=login".
        if (meetingLink != null) {
            builder.append("&url=")
            builder.append(Uri.encode(meetingLink.toString()))
        }
        val uriBuilder = Uri.parse(baseDomain).buildUpon()
        uriBuilder.appendPath("sp").appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", builder.toString())
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId ?: "")
        // The result is the portal base plus /sp/startSSO with type=android, target, idpid, and
        // orgid set to "" when null.
        return uriBuilder.build()
    }

    protected fun buildM1SsoLoginUri(
        orgId: String?,
        idpId: String,
        meetingLink: Uri?
    ): Uri {
        Log.d(TAG, "buildM1SsoLoginUri() meetingLink=$meetingLink")
        // Unlike buildSsoLoginUri there is no domain check and no domain in target; the base comes
        // from AppContext's baseUrl, so this never returns Uri.EMPTY.
        val builder = StringBuilder(FeatureFlags.getSsoBaseUrl())
        builder.append("?action=login")
        if (meetingLink != null) {
            builder.append("&url=")
            builder.append(Uri.encode(meetingLink.toString()))
        }
        val uriBuilder = Uri.parse(AppContext.getInstance().baseUrl).buildUpon()
        uriBuilder.appendPath("sp").appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", builder.toString())
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId ?: "")
        return uriBuilder.build()
    }

    protected fun buildOAuthUri(loginType: Int): Uri {
        // 500 gives "google" and 600 gives "apple"; any other type leaves service empty.
        val service: String = if (loginType == 500) {
            "google"
        } else if (loginType == 600) {
            "apple"
        } else {
            ""
        }
        val domain: String? = if (isM0App) {
            buildAppDomain()
        } else {
            getDefaultDomain()
        }
        // The target uses the app scheme with the domain as host and action=login&service=..., the
        // shape onSsoLoginResult reads back: its service value picks 500 or 600.
        val target = FeatureFlags.getUriScheme() + "://" + domain + "?action=login&service=" + service
        // A fixed authorize endpoint with the service as its last path segment and client=android.
        val uriBuilder = Uri.parse("https://auth.example/oauth2/authorize").buildUpon().appendPath(service)
        uriBuilder.appendQueryParameter("client", "android")
                .appendQueryParameter("target", target)
        return uriBuilder.build()
    }

    protected open fun showSamlWebPage(uri: Uri?) {
        Log.d(TAG, "showSAMLSSOWebPage(), uri=$uri")
        val activity = activity
        // Opens the page only when the host is a LoginHost and the URI is non-null; otherwise just
        // logs.
        if (activity is LoginHost && uri != null) {
            activity.openSsoLoginUrl(uri)
        }
    }

    protected fun verifyMemberBeforeLoginOrAddAccount(member: BinderUpdate?, loginData: LoginData, tempLogin: Boolean = false) {
        Log.d(TAG, "verifyMemberBeforeLoginOrAddAccount(), member=$member, loginType=${loginData.loginType}")
        // A null member shows error 2081 and a disabled one 2000, with no login. A pending member
        // is only logged and still goes on to the domain check.
        if (member == null) {
            Log.w(TAG, "Group member is null.")
            showErrorDialog(loginData.resolveAction(), 2081)
        } else if (member.isDisabled) {
            Log.w(TAG, "Group member is disabled.")
            showErrorDialog(loginData.resolveAction(), 2000)
        } else {
            if (member.isPending) {
                Log.i(TAG, "Group member isPending")
            }
            // Login after checking Domain
            if (checkDomainBeforeLogin(loginData.email)) {
                performLogin(loginData, tempLogin)
            }
        }
    }

    /**
     * Read by bindObservers, so an override must already be valid when onViewCreated runs.
     */
    protected open val lifecycleOwner: LifecycleOwner
        get() = viewLifecycleOwner

    protected fun buildAppDomain(): String {
        // The app-wide portal used by M0 sign-ins when no portal has been chosen.
        return "app" + resources.getString(R.string.moxo_domain_suffix)
    }

    /**
     * isLogin picks the showMainPage branch; isSwitched and account are passed to it unchanged
     * when the main page is requested.
     */
    inner class LoginCallback(
        private val isLogin: Boolean,
        private val isSwitched: Boolean,
        private val account: Account?
    ) : BiometricPromptHelper.Callback {
        override fun onVerificationResult(
            email: String?,
            account: String?,
            token: String?,
            loginType: Int
        ) {
            // Without a network it returns, and the lambda given to checkNetworkWithRetry calls
            // this method again with the same values.
            if (!AndroidUtils.checkNetworkWithRetry(context) {
                    onVerificationResult(email, account, token, loginType)
                }) {
                return
            }
            // Set before replaying, so the success path that follows skips authenticate and shows
            // the main page.
            pendingSso = true
            when (loginType) {
                // Type 100 restores the email login: account as the address and token as the code.
                100 -> {
                    loginData.email = email
                    loginData.loginType = 100
                    loginData.account = account
                    loginData.token = token
                    loginWithEmail(email, account, token, null, false)
                }
                // Type 200 came from the SMS branch and restores verificationCode and token, with
                // loginType set to 100 as that branch expects.
                200 -> {
                    loginData.email = email
                    loginData.loginType = 100
                    loginData.verificationCode = account
                    loginData.token = token
                    loginWithSms(email, account, token, null, false)
                }
                // Type 300 came from a token login: account holds the stored password value and
                // token the SSO token, put back into password and nickname.
                300 -> {
                    loginData.email = email
                    loginData.loginType = 200
                    loginData.password = account
                    loginData.nickname = token
                    startLoginWithToken(email, token!!)
                }
            }
        }

        override fun onMainPageRequested() {
            // Uses the flags captured when onLoginSuccess or onAddAccountSuccess built this
            // callback.
            showMainPage(isLogin, isSwitched, account)
        }
    }

}
