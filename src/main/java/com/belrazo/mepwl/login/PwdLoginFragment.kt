/*
 * Shows the password login screen for one portal: the user enters an email or phone number and a
 * password, or picks the SAML SSO or biometric route instead. onCreate reads the "domain",
 * "email", "phone", "sso_option" and "org_id" arguments. onViewCreated binds the views and asks
 * the login view model to load the group. The group observer then runs updateUiForAccount, which
 * sets the email/phone switch, the password toggle, the logo and the version text. Text watchers
 * keep loginBtn enabled only for valid input. attemptLogin writes the inherited loginData and
 * calls login(); failures come back through showErrorDialog, and a second step opens
 * TwoFAActivity.
 */
package com.belrazo.mepwl.login

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider

import app.common.PendingTask

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.mepwl.password.ForgotPasswordActivity
import com.belrazo.mepwl.twofa.TwoFAActivity
import com.belrazo.util.Log

import app.links.MeetingPageLauncher
import app.links.SsoViewModel
import app.links.SsoViewModel2
import app.model.Group2
import app.model.SsoOption
import app.util.LinkUtils
import app.util.ViewModelFactory

import app.core.AppContext

import resource.DataResource
import app.data.Resource

import phone.PhoneNumber

import app.config.FeatureFlags

import util.LoginUtils

import wm.LoginStatusUtils

/**
 * Relies on inherited state and helpers: loginData, login(), the login view model, the biometric
 * helper and the SSO URI builders.
 */
class PwdLoginFragment : BaseLoginFragment() {
    private lateinit var titleTv: TextView
    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailEditText: TextInputEditText
    private lateinit var phoneEditView: EditPhoneNumberView
    private lateinit var pwdLayout: TextInputLayout
    private lateinit var pwdEditText: TextInputEditText
    private lateinit var emailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var loginBtn: Button
    private lateinit var forgotPwdBtn: Button
    private lateinit var errorTv: TextView
    private lateinit var errorGroup: Group
    private lateinit var employeeSamlLoginBtn: Button
    private lateinit var fingerprintBtn: ImageButton
    private lateinit var poweredByLogoIv: ImageView
    private lateinit var versionTv: TextView

    /**
     * Prefill values from the arguments; in updateUiForAccount a non-empty initialEmail wins over
     * initialPhone when choosing the switch position.
     */
    private var initialEmail: String? = null
    private var initialPhone: String? = null

    /**
     * When non-null, this argument option takes precedence over both view models in
     * getSsoOptionType, getLoginType, buildSsoUriForIdp, buildDefaultSsoUri and
     * onSamlLoginClicked.
     */
    private var ssoOption: SsoOption? = null

    /**
     * Read only when ssoOption is non-null; in that case a missing "org_id" stays null and does
     * not fall back to ssoViewModel.orgId.
     */
    private var orgId: String? = null

    /**
     * Activity-scoped, so other fragments of the same activity share it; lazy creation means
     * requireActivity() throws if first touched while detached.
     */
    private val ssoViewModel: SsoViewModel by lazy {
        ViewModelProvider(requireActivity())[SsoViewModel::class.java]
    }

    /**
     * Also activity-scoped, but built through the ViewModelFactory singleton, unlike ssoViewModel,
     * which uses the default factory.
     */
    private val loginViewModel2: SsoViewModel2 by lazy {
        ViewModelProvider(
            requireActivity(),
            ViewModelFactory.getInstance()
        )[SsoViewModel2::class.java]
    }

    /**
     * Used by isSsoEnabled when isSsoSupported() is true.
     */
    private fun getSsoOptionType(): Int {
        val option = ssoOption ?: ssoViewModel.ssoOption
        return LoginStatusUtils.getSsoType(option)
    }

    /**
     * Example: ssoOption set with org_id "A" gives orgId "A"; ssoOption absent gives
     * ssoViewModel.orgId; the domain is always defaultDomain.
     */
    private fun buildSsoUriForIdp(idpId: String): Uri? {
        val domain = defaultDomain
        val ssoOrgId = when (ssoOption != null) {
            true -> orgId
            else -> ssoViewModel.orgId
        }
        // API 33+ uses the typed getParcelable; older versions use the untyped call, and the safe
        // cast turns a wrong type into null instead of throwing.
        val task = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(
                    "pending_task",
                    PendingTask::class.java
                )
            } else {
                it.getParcelable<Parcelable>("pending_task") as? PendingTask
            }
        }
        val pendingUri = LoginUtils.getPendingTaskUri(task)
        return buildSsoLoginUri(domain, ssoOrgId, idpId, pendingUri)
    }

    /**
     * Used by isSsoEnabled when isSsoSupported() is false; reads the LiveData's current value,
     * which is null until it has emitted.
     */
    private fun getLoginType(): Int {
        return when (ssoOption != null) {
            true -> LoginStatusUtils.getSsoType(ssoOption!!)
            else -> LoginStatusUtils.getSsoType(loginViewModel2.ssoOptionLiveData.value)
        }
    }

    /**
     * Three cases: an argument ssoOption uses orgId and its idp; otherwise a non-empty idp from
     * loginViewModel2 uses the current account's groupId; otherwise the moxo_sso_url string is
     * parsed, and an empty string yields null.
     */
    private fun buildDefaultSsoUri(): Uri? {
        val task = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("pending_task", PendingTask::class.java)
            } else {
                it.getParcelable<Parcelable>("pending_task") as? PendingTask
            }
        }
        val pendingUri = LoginUtils.getPendingTaskUri(task)
        var ssoUri: Uri? = null
        if (ssoOption != null) {
            ssoUri = buildM1SsoLoginUri2(orgId, ssoOption!!.internalIdpId, pendingUri)
        } else {
            val idpId = loginViewModel2.ssoOptionLiveData.value?.internalIdpId
            ssoUri = if (idpId.isNullOrEmpty()) {
                val ssoApiUrl = getString(R.string.moxo_sso_url)
                if (ssoApiUrl.isEmpty()) null else Uri.parse(ssoApiUrl)
            } else {
                val domain = AppContext.getInstance().getAccountManager().getCurrentAccount().groupId
                buildM1SsoLoginUri2(domain, idpId, pendingUri)
            }
        }
        return ssoUri
    }

    /**
     * Assigns every lateinit view field, so it must run before anything that touches them:
     * updateUiForAccount, updateFingerprintButton and the watchers.
     */
    private fun bindViews(view: View) {
        // Set up the toolbar.
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigationClicked)

        // Content
        titleTv = view.findViewById(R.id.login_title)

        emailLayout = view.findViewById(R.id.layout_email_login)
        emailEditText = view.findViewById(R.id.login_email)
        pwdLayout = view.findViewById(R.id.input_password)
        pwdEditText = view.findViewById(R.id.login_password)
        phoneEditView = view.findViewById(R.id.phone_number_view_login)
        emailOrPhoneSwitch = view.findViewById(R.id.switch_email_or_phone)
        forgotPwdBtn = view.findViewById(R.id.text_forget_password)
        loginBtn = view.findViewById(R.id.login_button)
        errorGroup = view.findViewById(R.id.group_error_msg)
        errorTv = view.findViewById(R.id.text_error_msg)
        employeeSamlLoginBtn = view.findViewById(R.id.btn_employee_smal_login)
        fingerprintBtn = view.findViewById(R.id.btn_fingerprint_login)
        poweredByLogoIv = view.findViewById(R.id.iv_powered_by_logo)

        versionTv = view.findViewById(R.id.tv_version)

        emailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        emailEditText.setOnEditorActionListener(this::onEmailEditorAction)
        // Each keystroke recomputes loginBtn for the current mode and hides any shown error, so a
        // stale error disappears as soon as the user edits.
        emailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButton(emailOrPhoneSwitch.isPhoneNumberSelected())
                errorGroup.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Set after the watcher is attached, so the prefill also triggers validation; this works
        // because emailOrPhoneSwitch and pwdEditText are already bound above.
        initialEmail?.let { emailEditText.setText(it) }

        pwdEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        pwdEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButton(emailOrPhoneSwitch.isPhoneNumberSelected())
                errorGroup.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        pwdEditText.setOnEditorActionListener(this::onPasswordEditorAction)

        phoneEditView.setFragmentManager(parentFragmentManager)
        phoneEditView.setPhoneNumberWatcher { phoneNumber -> onPhoneNumberChanged(phoneNumber) }
        // The initial phone is expected in E.164 form, the same form attemptLogin reads back
        // through e164Number.
        initialPhone?.let { phoneEditView.setE164PhoneNumber(it) }

        // The click listener flips the selection; the selected listener swaps the visible input in
        // onEmailPhoneSwitched.
        emailOrPhoneSwitch.setOnClickListener(this::onSwitchClicked)
        emailOrPhoneSwitch.setOnSelectedListener { isPhone -> onEmailPhoneSwitched(isPhone) }

        forgotPwdBtn.setOnClickListener(this::onForgotPasswordClicked)
        loginBtn.setOnClickListener(this::onLoginClicked)

        // Initial visibility only; onSamlOptionChanged recomputes it when loginBtn's SSO option
        // LiveData emits.
        employeeSamlLoginBtn.isVisible = isSsoEnabled
        employeeSamlLoginBtn.setOnClickListener(this::onSamlLoginClicked)
        fingerprintBtn.setOnClickListener(this::onFingerprintClicked)

        updateFingerprintButton()

        // Starting value from the feature flag alone; updateUiForAccount later also hides the logo
        // for freemium groups.
        poweredByLogoIv.isVisible = !FeatureFlags.getInstance().isEnabled(R.bool.hide_belrazo_logo)
        poweredByLogoIv.setOnClickListener(this::onLogoClicked)

        // Produces text such as "<version> (<build>)"; it stays hidden until updateUiForAccount
        // shows it for non-freemium groups or a failed group load.
        versionTv.text = "${
            AndroidUtils.getAppVersion(
                requireContext(),
                "9.0.10"
            )
        }" + " (${AndroidUtils.getBuildNumber(requireContext())})"
        versionTv.isVisible = false // Don't show the version string by default.

        val rootLayout = view.findViewById<ViewGroup>(R.id.layout_root)
        val appbarLayout = view.findViewById<AppBarLayout>(R.id.appbar_layout)
        // Registered on the activity's decor view, not the fragment view, so onDestroyView must
        // remove it or it would keep padding views that no longer exist.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView) { _, insets ->
            applyWindowInsets(appbarLayout, rootLayout, insets)
        }
    }

    /**
     * Computed on every read, so it tracks the current argument option and view model values.
     */
    private val isSsoEnabled: Boolean
        get() = when (BaseLoginFragment.isSsoSupported()) {
            true -> getSsoOptionType() == 1
            else -> getLoginType() == 1
        }

    private fun applyWindowInsets(
        layout: AppBarLayout,
        rootLayout: ViewGroup,
        insetsCompat: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Including ime() makes the bottom padding grow to the keyboard height, which keeps the
        // form above the keyboard; the top inset pads the app bar below the status bar.
        val systemInsets = insetsCompat.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
        )
        // Apply the insets paddings to the view.
        layout.setPadding(
            layout.paddingLeft,
            systemInsets.top,
            layout.paddingRight,
            layout.paddingBottom
        )
        rootLayout.setPadding(
            rootLayout.paddingLeft,
            rootLayout.paddingTop,
            rootLayout.paddingRight,
            systemInsets.bottom
        )

        // Returned unconsumed, so child views still receive the insets.
        return insetsCompat
    }

    private fun attemptLogin() {
        // Without a network the method stops here; the retry callback re-runs attemptLogin from
        // the start and reads the fields again.
        if (!AndroidUtils.checkNetworkWithRetry(context) { retryLogin() }) return
        AndroidUtils.hideSoftKeyboard2(getHostActivity(), view)
        loginData.loginType = 100
        loginData.region = defaultDomain
        // The password is trimmed, so "  secret " is sent as "secret".
        loginData.token = pwdEditText.text.toString().trim()
        // The switch only counts if the group allows phone login; otherwise the email path is used
        // even when the switch reads phone.
        val isPhone: Boolean = isPhoneLoginEnabled() && emailOrPhoneSwitch.isPhoneNumberSelected()
        // Exactly one identifier is set: phone mode stores the E.164 number in verificationCode
        // and clears account, and email mode does the reverse.
        if (isPhone) {
            val fullPhone = phoneEditView.e164Number
            loginData.verificationCode = fullPhone
            loginData.account = null
        } else {
            val email = emailEditText.text.toString()
            loginData.account = email
            loginData.verificationCode = null
        }
        login(loginData)
    }

    private fun retryLogin() {
        attemptLogin()
    }

    /**
     * Example: a password of "   " trims to length 0, so the button stays disabled whatever the
     * email or phone holds.
     */
    private fun updateLoginButton(forPhone: Boolean) {
        val pwdValid = pwdEditText.text.toString().trim().length > 0
        if (forPhone) {
            loginBtn.setEnabled(phoneEditView.isValidNumber() && pwdValid)
        } else {
            loginBtn.setEnabled(
                LinkUtils.isEmail(emailEditText.text.toString().trim()) && pwdValid
            )
        }
    }

    /**
     * A null group, from a failed load, hides the switch, enables the password toggle, uses only
     * the flag for the logo and shows the version.
     */
    private fun updateUiForAccount(group: Group2?) {
        val displayName = group?.displayName
        titleTv.text = getString(R.string.Log_in_to_x, displayName)

        // Two different flags: isPhoneNumberSignUpEnabled decides whether the switch exists, and
        // isPhoneSignUpEnabled only picks its default position.
        val enablePhoneSignUp = group?.isPhoneNumberSignUpEnabled == true
        val enablePhoneSignIn = group?.isPhoneSignUpEnabled == true
        val enableShowPwdButton = group == null || group.isPasswordShowButtonEnabled
        // Example: both flags true and no prefill puts the switch on phone; an initialEmail forces
        // email even so.
        if (enablePhoneSignUp) {
            emailOrPhoneSwitch.visibility = View.VISIBLE
            when {
                !TextUtils.isEmpty(initialEmail) -> emailOrPhoneSwitch.setPhoneNumberSelected(false)
                !TextUtils.isEmpty(initialPhone) -> emailOrPhoneSwitch.setPhoneNumberSelected(true)
                else -> emailOrPhoneSwitch.setPhoneNumberSelected(enablePhoneSignIn)
            }
        } else {
            // Reset to email before hiding, so the hidden switch cannot leave the form in phone
            // mode.
            emailOrPhoneSwitch.setPhoneNumberSelected(false)
            emailOrPhoneSwitch.visibility = View.GONE
        }
        pwdLayout.isPasswordVisibilityToggleEnabled = enableShowPwdButton

        val freemiumMode = group?.isFreemium ?: false

        val showBelrazoLogo =
            !FeatureFlags.getInstance()
                .isEnabled(R.bool.hide_belrazo_logo) && !freemiumMode
        poweredByLogoIv.isVisible = showBelrazoLogo
        versionTv.isVisible = !freemiumMode
    }

    /**
     * Biometric availability may differ after an SSO login, so the button is refreshed.
     */
    override fun onSsoLoginResult(uri: Uri) {
        super.onSsoLoginResult(uri)
        updateFingerprintButton()
    }

    override fun getLogTag(): String {
        return "PwdLoginFragment"
    }

    /** The portal typed on the first page (the "domain" argument). */
    override fun getDefaultDomain(): String? = loginData.region ?: super.getDefaultDomain()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "domain" leaves loginData.region as it was rather than clearing it.
        arguments?.let {
            it.getString("domain")?.let { domain ->
                loginData.region = domain
            }
            initialEmail = it.getString("email")
            initialPhone = it.getString("phone")
            ssoOption = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(
                    "sso_option",
                    SsoOption::class.java
                )
            } else {
                it.getParcelable<Parcelable>("sso_option") as? SsoOption
            }
            orgId = it.getString("org_id")
        }

        Log.d(
            "PwdLoginFragment",
            "Initial domain=${loginData.region}, email=$initialEmail, phone=$initialPhone" +
                ", ssoOption=${ssoOption}" + ", orgId=${orgId}"
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pwd_login, container, false)
    }

    /**
     * Re-checks on each resume, so enrolling a fingerprint elsewhere and returning shows the
     * button.
     */
    override fun onResume() {
        super.onResume()
        updateFingerprintButton()
    }

    override fun onDestroyView() {
        // Removes the listener set in bindViews before the view hierarchy goes away.
        activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This can run while no view exists, for example when the fragment is on the back stack;
        // the guard avoids reading an unassigned lateinit field.
        if (!::emailEditText.isInitialized) return

        val email = emailEditText.text.toString()
        // An empty email is not saved, so restore falls back to the "email" argument prefill.
        if (email.isNotEmpty()) {
            outState.putString("email", email)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Views must be bound before loadGroup, since the group result feeds updateUiForAccount
        // through the observer.
        bindViews(view)
        // Update the info.
        getLoginViewModel().loadGroup(defaultDomain)
        // Restoring after bindViews overrides the argument prefill with what the user had typed;
        // setText also fires the watchers.
        savedInstanceState?.let {
            it.getString("email")?.let { email ->
                emailEditText.setText(email)
            }

            it.getString("pwd")?.let { pwd ->
                pwdEditText.setText(pwd)
            }
        }
    }

    /**
     * Codes 80000 and 80010 open the onboarding prompt instead of the inline error; every other
     * code shows errorGroup, which the next keystroke hides again.
     */
    override fun showErrorDialog(statusCode: Int, errorCode: Int) {
        when (errorCode) {
            80000 -> showOnboardingPrompt(1)
            80010 -> showOnboardingPrompt(2)
            else -> {
                // Example: statusCode 200 with errorCode 2000 shows the phone-number inactive
                // message; any other statusCode shows the email version.
                val phoneLogin = statusCode == 200
                errorGroup.isVisible = true
                errorTv.text = when (errorCode) {
                    403 -> getString(R.string.Access_denied)
                    2010 -> resources.getString(R.string.Msg_org_expired)
                    2083 -> resources.getString(R.string.invalid_account_type_for_this_app_please_contact_your_administrator)
                    2000 -> if (phoneLogin) {
                        resources.getString(R.string.The_account_associated_with_this_phone_number_is_no_longer_active)
                    } else {
                        resources.getString(R.string.The_account_associated_with_this_email_address_is_no_longer_active)
                    }

                    2080 -> getString(R.string.The_account_has_been_locked_please_try_again_later)
                    else -> if (phoneLogin) {
                        resources.getString(R.string.Incorrect_phone_number_or_password)
                    } else {
                        resources.getString(R.string.Incorrect_Email_Or_Password)
                    }
                }
            }
        }
    }

    /**
     * Passes the email, phone and token carried by the result on to the TwoFAActivity launch.
     */
    override fun onLoginDataState(loginData: LoginData, dataState: DataResource<Void>) {
        loginWithEmailAndPhone(
            loginData,
            dataState.email,
            dataState.phone,
            dataState.token
        )
    }

    override fun bindObservers2() {
        super.bindObservers2()
        getLoginViewModel().getGroupLiveData().observe(viewLifecycleOwner) { resource ->
            onSsoStateChanged(resource)
        }
        loginViewModel2.ssoOptionLiveData.observe(viewLifecycleOwner) { option ->
            onSamlOptionChanged(option)
        }
    }

    override fun loginWithEmailAndPhone(
        loginData: LoginData,
        email: String?,
        phone: String?,
        token: String?
    ) {
        // The pending task is marked unhandled before it is passed on, so the next screen receives
        // it in that state.
        val pendingTask = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("pending_task", PendingTask::class.java)
            } else {
                it.getParcelable<Parcelable>("pending_task") as? PendingTask
            }
        }
        pendingTask?.setHandled(false)
        val intent =
            TwoFAActivity.createIntent(
                requireContext(),
                loginData,
                email!!,
                phone,
                token,
                pendingTask
            )
        intent.putExtra("login_by_biometric", ssoPending)
        intent.putExtra("is_phone_number_primary", isPhoneNumberPrimary)
        startActivity(intent)
    }

    /**
     * Shows exactly one input, drops focus from the password and re-validates for the new mode.
     */
    private fun onEmailPhoneSwitched(isPhone: Boolean) {
        if (isPhone) {
            emailLayout.visibility = View.GONE
            phoneEditView.visibility = View.VISIBLE
        } else {
            emailLayout.visibility = View.VISIBLE
            phoneEditView.visibility = View.GONE
        }
        pwdEditText.clearFocus()
        updateLoginButton(isPhone)
    }

    /**
     * Precedence: the argument ssoOption, then ssoViewModel's option when SSO is supported, then
     * buildDefaultSsoUri, which may give null.
     */
    private fun onSamlLoginClicked(view: View) {
        if (null != ssoOption) {
            showSamlWebPage(buildSsoUriForIdp(ssoOption!!.internalIdpId))
            return
        }
        if (BaseLoginFragment.isSsoSupported()) {
            val ssoOption = ssoViewModel.ssoOption
            val uri: Uri? = buildSsoUriForIdp(ssoOption.internalIdpId)
            showSamlWebPage(uri)
        } else {
            val uri: Uri? = buildDefaultSsoUri()
            showSamlWebPage(uri)
        }
    }

    private fun onSwitchClicked(view: View) {
        // Toggles: if the email field is currently shown, phone is selected; otherwise email.
        emailOrPhoneSwitch.setPhoneNumberSelected(emailLayout.isShown)
    }

    private fun onForgotPasswordClicked(view: View) {
        openForgotPassword()
    }

    private fun onLoginClicked(view: View) {
        attemptLogin()
    }

    private fun onFingerprintClicked(view: View) {
        getBiometricPromptHelper().authenticate(
            requireContext(), defaultDomain,
            FingerprintOptions(true, false, null)
        )
    }

    private fun onLogoClicked(view: View) {
        MeetingPageLauncher.launch(requireContext(), false)
    }

    /**
     * Goes through the dispatcher so any registered back callbacks run.
     */
    private fun onNavigationClicked(view: View) {
        val activity: ComponentActivity? = getHostActivity()
        if (activity != null) {
            activity.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /**
     * Returning false leaves the IME_ACTION_NEXT default in place, which moves focus to the next
     * field.
     */
    private fun onEmailEditorAction(view: TextView?, action: Int, event: KeyEvent?): Boolean {
        return false
    }

    /**
     * Done starts login; returning false still lets the default Done handling run.
     */
    private fun onPasswordEditorAction(view: TextView?, action: Int, event: KeyEvent?): Boolean {
        if (action == EditorInfo.IME_ACTION_DONE) {
            attemptLogin()
        }
        return false
    }

    /**
     * The number itself is ignored; any change just re-validates in phone mode.
     */
    private fun onPhoneNumberChanged(phoneNumber: PhoneNumber) {
        updateLoginButton(true)
    }

    /**
     * Same flag that makes the switch visible in updateUiForAccount.
     */
    private fun isPhoneLoginEnabled(): Boolean {
        val groupAdapter = getLoginViewModel().getGroup()
        return groupAdapter.isPhoneNumberSignUpEnabled
    }

    /**
     * Same flag that picks the switch's default position; it is passed to TwoFAActivity as
     * "is_phone_number_primary".
     */
    private val isPhoneNumberPrimary: Boolean
        get() {
            val groupAdapter = getLoginViewModel().getGroup()
            return groupAdapter.isPhoneSignUpEnabled
        }

    private fun openForgotPassword() {
        val intent: Intent = ForgotPasswordActivity.createIntent(getHostActivity(), defaultDomain)
        startActivity(intent)
    }

    /**
     * Called from bindViews, onResume and onSsoLoginResult, so fingerprintBtn must already be
     * bound.
     */
    private fun updateFingerprintButton() {
        fingerprintBtn.visibility =
            if (getBiometricPromptHelper().canAuthenticate()) View.VISIBLE else View.GONE
    }

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): PwdLoginFragment {
            val fragment = PwdLoginFragment()
            val newArgs = Bundle()
            if (null != args && !args.isEmpty) {
                newArgs.putAll(args)
            }
            fragment.arguments = newArgs
            return fragment
        }
    }

    /**
     * Only the final states update the UI; other states, such as loading, leave the current UI
     * unchanged.
     */
    private fun onSsoStateChanged(resource: Resource<Group2>) {
        when (resource.getState()) {
            Resource.Status.COMPLETED -> updateUiForAccount(resource.data)
            Resource.Status.FAILED -> updateUiForAccount(null)
            else -> {}
        }
    }

    /**
     * The emitted option is not used directly; isSsoEnabled re-reads it and the argument option.
     */
    private fun onSamlOptionChanged(option: SsoOption?) {
        employeeSamlLoginBtn.isVisible = isSsoEnabled
    }
}
