/*
 * A login screen for a single organization collects either an email address or an E.164 phone
 * number and asks the view model to send a verification code for it. onCreate copies the domain
 * and preset contact values from the arguments. onViewCreated then binds the views and starts the
 * org-info fetch, whose result resets the title, the email/phone switch and the SSO buttons.
 * submitLogin fills the shared loginData before calling requestVerificationCode. Its outcome comes
 * back through the observed actionsState or the onLoginDataState and onErrorCode overrides, which
 * either hand off to SignupHost.showNextStep or show an inline error or dialog.
 */
package com.belrazo.mepwl.login

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.util.Log
import app.model.BinderUpdate
import links.SignupHost
import app.model.Account
import app.model.Group2
import app.model.SsoOption
import app.util.LinkUtils
import dialog.AlertDialogBuilder
import resource.DataResource
import app.data.Resource
import phone.PhoneNumber
import wm.LoginStatusUtils

class SingleOrgLoginFragment : BaseLoginFragment() {
    companion object {
        private const val TAG = "SingleOrgLoginFragment"

        @JvmStatic
        fun newInstance(args: Bundle?): SingleOrgLoginFragment {
            return SingleOrgLoginFragment().apply {
                Bundle().also { bundle ->
                    if (args != null && !args.isEmpty) {
                        bundle.putAll(args)
                    }
                }.let { bundle ->
                    arguments = bundle
                }
            }
        }
    }

    private lateinit var mTitleTv: TextView
    private lateinit var mEmailLayout: TextInputLayout
    private lateinit var mEmailEditText: TextInputEditText
    private lateinit var mPhoneEditView: EditPhoneNumberView
    private lateinit var mEmailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var mLoginBtn: Button
    private lateinit var mErrorTv: TextView
    private lateinit var mErrorGroup: Group
    private lateinit var mGoogleLoginBtn: Button
    private lateinit var mAppleLoginBtn: Button
    private lateinit var mSSODivider: View
    private lateinit var mAlertLayout: View
    /**
     * Values read once from the arguments in onCreate and pushed into the fields by bindViews;
     * they are not cleared afterwards.
     */
    private var presetEmail: String? = null
    private var presetPhone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Try to restore the domain name
        arguments?.apply {
            // loginData.domain is overwritten only when a "domain" argument is present, so any
            // earlier value otherwise stays.
            getString("domain")?.let {
                loginData.domain = it
            }
            presetEmail = getString("email")
            presetPhone = getString("phone")
        }
        Log.d(TAG, "Initial domain=${loginData.domain}, email=$presetEmail, phone=$presetPhone")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state can be saved before bindViews has run, and reading the lateinit field then
        // would throw. Empty text is not saved, so no "email" key is written for it.
        if (::mEmailEditText.isInitialized) mEmailEditText.text.toString().let {
            if (!it.isNullOrEmpty()) {
                outState.putString("email", it)
            }
        }
    }

    override fun onDestroyView() {
        // The decor view outlives this fragment's view, and the listener set in bindViews holds
        // the fragment's layout, so it is removed here before the view goes away.
        activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_single_org_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // bindViews must run first, because the observers for this fetch write into the bound
        // views.
        loginViewModel.fetchOrgInfo(defaultDomain)
        // This runs after bindViews has applied presetEmail, so a saved email from a recreated
        // view replaces the preset one.
        savedInstanceState?.run {
            getString("email")?.let { email ->
                mEmailEditText.setText(email)
            }
        }
    }

    override fun bindObservers2() {
        super.bindObservers2()
        // COMPLETED and FAILED both reach updateTitle, which also resets the switch to email mode
        // and refreshes the SSO buttons.
        loginViewModel.orgInfo.observe(viewLifecycleOwner) {
            handleAccountState(it)
        }
        loginViewModel.actionsState.observe(viewLifecycleOwner) {
            handleOperationState(it)
        }
    }

    private fun bindViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { v ->
            onBackClick(v)
        }
        mTitleTv = view.findViewById(R.id.login_title)
        mEmailLayout = view.findViewById(R.id.layout_email_login)
        mEmailEditText = view.findViewById(R.id.login_email)
        mPhoneEditView = view.findViewById(R.id.phone_number_view_login)
        mEmailOrPhoneSwitch = view.findViewById(R.id.switch_email_or_phone)
        mLoginBtn = view.findViewById(R.id.btn_login)
        mErrorTv = view.findViewById(R.id.text_error_msg)
        mErrorGroup = view.findViewById(R.id.group_error_msg)
        mGoogleLoginBtn = view.findViewById(R.id.btn_log_in_with_google)
        mAppleLoginBtn = view.findViewById(R.id.btn_log_in_with_apple)
        mSSODivider = view.findViewById(R.id.divider_sso)
        mAlertLayout = view.findViewById(R.id.layout_alert)

        // onEditorAction returns false, so the IME's default next action moves focus on its own.
        mEmailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        mEmailEditText.setOnEditorActionListener { v, actionId, event ->
            onEditorAction(v, actionId, event)
        }
        mEmailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButton(mEmailOrPhoneSwitch.isPhoneSelected())
                // Any edit hides a previously shown inline error.
                mErrorGroup.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        presetEmail?.let {
            mEmailEditText.setText(it)
        }

        mPhoneEditView.setFragmentManager(parentFragmentManager)
        mPhoneEditView.setPhoneNumberWatcher { phone ->
            onPhoneNumberChanged(phone)
        }
        // The number must already be in E.164 form; setting it goes through the phone view, whose
        // watcher may then call onPhoneNumberChanged.
        presetPhone?.let {
            mPhoneEditView.setE164PhoneNumber(it)
        }
        mEmailOrPhoneSwitch.setOnClickListener { v -> onSwitchClick(v) }
        mEmailOrPhoneSwitch.setOnSelectedListener { selected ->
            onLoginModeChanged(selected)
        }
        mLoginBtn.setOnClickListener { v ->
            onLoginClick(v)
        }
        view.findViewById<TextView>(R.id.tv_pwd_log_in_hint).let {
            val hint = getString(R.string.We_ll_email_you_a_magic_code_for_password_free_log_in_Or_you_can)
            val hint2 = getString(R.string.log_in_with_password_instead)
            val ssb = SpannableString("$hint $hint2")
            // The span covers the space and the second string. For example, a 40-character hint
            // and a 24-character hint2 give a 65-character text, and the span runs from 40 to 65.
            // Tapping it passes the same arguments and presetLoginType to the host's password
            // login.
            ssb.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    (activity as? SignupHost)?.showPasswordLogin(
                        arguments,
                        presetLoginType
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }
            }, hint.length, ssb.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            it.text = ssb
            it.movementMethod = LinkMovementMethod.getInstance()
        }
        mGoogleLoginBtn.setOnClickListener { view ->
            openGoogleLogin(view)
        }
        mAppleLoginBtn.setOnClickListener { view ->
            openAppleLogin(view)
        }
        // Both are set from data already available when the view is bound. updateTitle refreshes
        // the SSO buttons again once org info arrives.
        updateSsoButtons()
        updateSsoAlert()
        // Handle IME insets
        val layout = view.findViewById<ViewGroup>(R.id.layout_root)
        // The listener is set on the activity's decor view rather than on this layout, so it must
        // be cleared in onDestroyView.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView) { v, insets ->
            applyImeInsets(layout, v, insets)
        }
    }

    private fun onBackClick(v: View?) {
        (activity as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Returning false means the action is never consumed here.
        return false
    }

    private fun onPhoneNumberChanged(number: PhoneNumber?) {
        // Phone edits always re-check in phone mode, whichever mode the switch currently shows.
        updateLoginButton(true)
    }

    private fun onSwitchClick(v: View?) {
        // This toggles the switch from what is on screen: while the email field is visible it
        // selects phone, and otherwise it selects email.
        mEmailOrPhoneSwitch.setPhoneSelected(mEmailLayout.isShown)
    }

    private fun onLoginClick(v: View?) {
        submitLogin()
    }

    private fun onLoginModeChanged(isPhoneMode: Boolean) {
        if (isPhoneMode) {
            mEmailLayout.visibility = View.GONE
            mPhoneEditView.visibility = View.VISIBLE
        } else {
            mEmailLayout.visibility = View.VISIBLE
            mPhoneEditView.visibility = View.GONE
        }
        updateLoginButton(isPhoneMode)
    }

    /**
     * Statuses other than COMPLETED and FAILED, such as a request in progress, leave the title
     * unchanged.
     */
    private fun handleAccountState(resource: Resource<Group2>) {
        when (resource.status) {
            Resource.Status.COMPLETED -> {
                updateTitle(resource.data)
            }
            Resource.Status.FAILED -> {
                updateTitle(null)
            }
            else -> {}
        }
    }

    /**
     * Every status other than REQUESTING hides the progress, so a spinner shown for a request is
     * always dismissed once a result arrives.
     */
    private fun handleOperationState(resource: Resource<BinderUpdate?>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> {
                showProgress()
            }
            Resource.Status.COMPLETED -> {
                hideProgress()
                handleActions(resource.data, loginData)
            }
            Resource.Status.FAILED -> {
                hideProgress()
                // The action resolved from the current loginData is passed as the status argument
                // of showErrorDialog.
                val action = loginData.resolveAction()
                showErrorDialog(action, resource.errorCode)
            }
            else -> {
                hideProgress()
            }
        }
    }

    private fun openGoogleLogin(view: View?) {
        // The Google and Apple buttons differ only in the value passed to buildOAuthUri. The
        // resulting URL is opened outside this fragment through ActivityNavigator.
        val url = buildOAuthUri(500)
        Log.d(TAG, "Open google login url: $url")
        ActivityNavigator.openUrl(requireContext(), url)
    }

    private fun openAppleLogin(view: View?) {
        val url = buildOAuthUri(600)
        Log.d(TAG, "Open apple login url: $url")
        ActivityNavigator.openUrl(requireContext(), url)
    }

    private fun applyImeInsets(
        view: ViewGroup,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Asking for both types at once returns the larger inset per side. For example, a 900px
        // keyboard over a 48px navigation bar gives a bottom padding of 900, and once the keyboard
        // is hidden the padding falls back to 48. The left and right padding are kept.
        val type = WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.systemBars()
        val imeInsets = insets.getInsets(type)
        view.setPadding(
            view.paddingLeft, imeInsets.top,
            view.paddingRight, imeInsets.bottom
        )
        return insets
    }

    private fun submitLogin() {
        // When there is no network, the call returns false and the submit stops here. The retry
        // callback re-enters through retrySubmit and runs the whole submit again.
        if (!AndroidUtils.checkNetworkWithRetry(context) { retrySubmit() }) {
            return
        }
        AndroidUtils.hideSoftKeyboard(activity, view)
        // These fields of the shared loginData must be set before the request, because later steps
        // read them back, including onLoginDataState and showErrorDialog's use of loginData.email.
        loginData.loginType = 400
        loginData.domain = defaultDomain
        // Email mode wins whenever the org config disallows phone login, even if the switch shows
        // phone selected. Phone mode needs both the config flag and the switch.
        val emailMode = !isPhoneLoginAllowed() || !mEmailOrPhoneSwitch.isPhoneSelected()
        var tmpEmail: String? = null
        var tmpPhone: String? = null
        if (emailMode) {
            tmpEmail = mEmailEditText.getText().toString()
            loginData.account = tmpEmail
            loginData.verificationCode = null
            loginData.sessionId = "email"
        } else {
            tmpPhone = mPhoneEditView.getE164Number()
            loginData.verificationCode = tmpPhone
            loginData.account = null
            loginData.sessionId = "sms"
        }
        // Only one of tmpEmail and tmpPhone is non-null. The last argument is true only for a
        // non-empty email, so phone mode always passes false.
        loginViewModel.requestVerificationCode(defaultDomain, null, tmpEmail, tmpPhone, !(tmpEmail.isNullOrEmpty()))
    }

    /**
     * This reads orgConfig on every call, so the answer follows the view model's current config
     * rather than a cached value.
     */
    private fun isPhoneLoginAllowed(): Boolean {
        return loginViewModel.orgConfig.isPhoneLoginEnabled
    }

    override fun onAccountOperationState(operationState: AccountOperationState, account: Account) {
        handleAccountOperation(loginData)
    }

    override fun onErrorCode(errorCode: Int) {
        showSubmitError(errorCode)
    }

    private fun showSubmitError(error: Int) {
        val builder = AlertDialogBuilder(requireContext())
        var title = R.string.Something_went_wrong
        var message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var buttonTitle = R.string.OK
        // A 429 or 413 changes all three texts. A 3000 changes only the title and message, and
        // only while no network is connected. Every other code keeps the generic texts with an OK
        // button.
        if (error == 429) {
            title = R.string.Too_many_attempts
            message = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons
            buttonTitle = R.string.Dismiss
        } else if (error == 413) {
            title = R.string.Too_Many_Requests
            message = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
            buttonTitle = R.string.Dismiss
        } else if (error == 3000) {
            if (!AndroidUtils.isNetworkConnected(activity)) {
                title = R.string.No_Internet_Connection
                message = R.string.Please_try_again_once_you_have_a_network_connection
            }
        }
        builder.setTitle(title).setMessage(message).setPositiveButton(buttonTitle, null)
        builder.show()
    }

    private fun updateSsoAlert() {
        // From API 33 the typed getParcelable is used. On older versions the untyped value is
        // cast, and anything that is not an SsoOption becomes null.
        val ssoOption: SsoOption? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("sso_option", SsoOption::class.java)
        } else {
            arguments?.getParcelable<Parcelable>("sso_option") as? SsoOption
        }
        val status = LoginStatusUtils.getStatus(ssoOption)
        val emailSsoMode = arguments?.getBoolean("use_saml_sso") ?: false
        // The alert shows only when "use_saml_sso" is true and the status is 0. A missing flag
        // counts as false.
        val show = emailSsoMode && status == 0
        mAlertLayout.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    private fun updateTitle(group: Group2?) {
        // The switch's visibility follows the group's phone-signup flag, while submitLogin checks
        // orgConfig.isPhoneLoginEnabled. A null group hides the switch.
        val title = getString(R.string.Log_in_to_x, group?.displayName)
        mTitleTv.text = title
        val phoneSignupEnabled = group?.isPhoneSignUpEnabled ?: false
        // Resets to email mode; the switch shows only when the org enables phone signup.
        mEmailOrPhoneSwitch.setPhoneSelected(false)
        mEmailOrPhoneSwitch.visibility = if (phoneSignupEnabled) View.VISIBLE else View.GONE
        updateSsoButtons()
    }

    private fun updateLoginButton(phoneMode: Boolean) {
        if (phoneMode) {
            // The phone view decides validity here. In email mode the text is trimmed before
            // LinkUtils.isEmail, so surrounding spaces do not disable the button.
            mLoginBtn.isEnabled = mPhoneEditView.isValidNumber()
        } else {
            mLoginBtn.isEnabled = LinkUtils.isEmail(
                mEmailEditText.getText().toString().trim().toString())
        }
    }

    private fun updateSsoButtons() {
        val gEnable = loginViewModel.orgConfig.isGoogleLoginEnabled
        mGoogleLoginBtn.setVisibility(if (gEnable) View.VISIBLE else View.GONE)
        val aEnable = loginViewModel.orgConfig.isAppleLoginEnabled
        mAppleLoginBtn.setVisibility(if (aEnable) View.VISIBLE else View.GONE)
        // isShown also checks the ancestors, so the divider depends on whether either button is
        // actually on screen and not only on its own visibility flag.
        mSSODivider.setVisibility(
            if (mGoogleLoginBtn.isShown || mAppleLoginBtn.isShown) View.VISIBLE else View.GONE
        )
    }

    /**
     * This is the callback handed to checkNetworkWithRetry, so a retry runs the same checks and
     * writes to loginData again.
     */
    private fun retrySubmit() {
        submitLogin()
    }

    override fun onLoginDataState(
        loginData: LoginData,
        dataState: DataResource<Void>
    ) {
        Log.d(TAG, "onRequestVerificationCodeSuccess()")
        (activity as? SignupHost)?.apply {
            arguments?.apply {
                // The request code 100 is written into this fragment's own arguments before they
                // are passed to the next step. onFragmentResult matches on that same 100.
                putInt("arg_request_code", 100)
            }
            showNextStep(arguments, 600, loginData, null)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        // Only request 100 with result 200 shows an error. If "error_code" is missing, getInt
        // returns 0, and showErrorDialog falls through to the generic message.
        if (requestCode == 100) {
            if (resultCode == 200) {
                data?.let { args ->
                    val errorCode = args.getInt("error_code")
                    showErrorDialog(0, errorCode)
                }
            }
        }
    }

    override fun getLogTag(): String = TAG

    override fun showErrorDialog(status: Int, errorCode: Int) {
        // Codes 80000 and 80010 open the onboarding prompt and return before any inline error view
        // is changed.
        if (errorCode == 80000) {
            showOnboardingPrompt(1)
            return
        } else if (errorCode == 80010) {
            showOnboardingPrompt(2)
            return
        }
        // The SSO alert and the inline error are not shown together, so showing an error always
        // hides the alert first.
        mAlertLayout.visibility = View.GONE
        mErrorGroup.setVisibility(View.VISIBLE)
        val errorMsg: String
        when (errorCode) {
            403 -> {
                errorMsg = getString(R.string.Access_denied)
            }
            // The message is formatted with loginData.email, which this fragment does not set
            // itself.
            2000 -> {
                errorMsg = getString(
                    R.string.The_account_associated_with_X_is_no_longer_active,
                    loginData.email
                )
            }
            2010 -> {
                errorMsg = resources.getString(R.string.Msg_org_expired)
            }
            2083 -> {
                errorMsg = resources.getString(R.string.invalid_account_type_for_this_app_please_contact_your_administrator)
            }
            2080 -> {
                errorMsg = getString(R.string.The_account_has_been_locked_please_try_again_later)
            }
            2081 -> {
                errorMsg = getString(R.string.There_isnot_an_account_tied_to_X, loginData.email)
            }
            else -> {
                errorMsg = getString(R.string.Something_went_wrong)
            }
        }
        mErrorTv.setText(errorMsg)
    }

}
