/*
 * Collects a verification code, sends it for checking through loginViewModel, and moves the screen
 * through resend, error and success states. Arguments built by newInstance are read in onCreate
 * into loginData, signupData, userId and verificationAction, and verificationAction (600, 200 or
 * 700) then picks which view model call each step makes. onViewCreated binds the views and wires
 * the listeners, then starts either a short "sent" notice or the 60-second ResendCountdown on the
 * shared main-thread handler. A full code triggers verification, and the LiveData observers
 * registered in observeViewModel route each result to success handling, inline error text or a
 * dialog that ends the host.
 */
package app.twofa

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.summitven.R
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.widget.MXVerifyCodeView
import com.belrazo.mepwl.login.AddAccountActivity
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.LoginHost
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.mepwl.twofa.TwoFAActivity
import com.belrazo.util.Log
import app.model.Account
import app.model.BinderUpdate
import app.model.Group2
import app.signup.BaseFragment
import app.signup.SignupData
import resource.DataResource
import app.data.Resource
import app.core.AppContext
import uk.Portal

class VerifyVerificationCodeFragment : BaseFragment() {


    companion object {
        @JvmStatic
        fun newInstance(verificationCodeAction: Int, loginData: LoginData?, signupData: SignupData?, extras: Bundle?): VerifyVerificationCodeFragment {
            val fragment = VerifyVerificationCodeFragment()
            val fragmentArgs = Bundle()
            fragmentArgs.putInt("verification_code_action", verificationCodeAction)
            if (extras != null) {
                fragmentArgs.putAll(extras)
            }
            if (loginData != null) {
                fragmentArgs.putParcelable("login_data", loginData)
            }
            if (signupData != null) {
                fragmentArgs.putParcelable("signup_data", signupData)
            }
            fragment.arguments = fragmentArgs
            return fragment
        }
    }

    /**
     * These lateinit views are bound in onViewCreated. Any observer, listener or handler callback
     * that reaches them before then throws UninitializedPropertyAccessException.
     */
    private lateinit var verifyCodeView: MXVerifyCodeView
    private lateinit var confirmedView: View
    private lateinit var sendCodeView: TextView
    private lateinit var errorTextView: TextView
    private lateinit var countBackwardsView: TextView
    private lateinit var sentView: TextView
    /**
     * Holds 0 only until onCreate runs, which falls back to 600 when the argument is absent.
     */
    private var verificationAction = 0
    private var userId: String? = null
    /**
     * Bound to the main looper, so every posted countdown, delay and confirmation runnable runs on
     * the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the ResendCountdown that is currently ticking, or null when none is; showResendCode
     * clears it, and onDestroyView uses it to cancel.
     */
    private var countdownRunnable: Runnable? = null
    /**
     * Filled by onSignupDataChanged and read in showVerifySuccess2 to decide whether the
     * trust-device dialog is offered.
     */
    private var pendingAccount: Group2? = null

    override fun getDisplayedAccount(): String? {
        return loginData.email
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_verify_login_verification_code, container, false)
    }

    override fun getFragmentTag(): String {
        return "VerifyVerificationCodeFragment"
    }

    /**
     * Parcelables are read with the typed getParcelable overload on API 33 (TIRAMISU) and newer,
     * where that overload exists. Older versions use the untyped call with a safe cast, so a value
     * of the wrong type becomes null and is ignored. Values are copied into the existing loginData
     * and signupData objects rather than replacing them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragmentArgs = requireArguments()
        verificationAction = fragmentArgs.getInt("verification_code_action", 600)
        val loginData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            fragmentArgs.getParcelable("login_data", LoginData::class.java)
        } else {
            fragmentArgs.getParcelable<Parcelable>("login_data") as? LoginData
        }
        if (loginData != null) {
            this.loginData.copyFrom(loginData)
        }
        userId = fragmentArgs.getString("user_id")
        val signupData = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            fragmentArgs.getParcelable("signup_data", SignupData::class.java)
        } else {
            fragmentArgs.getParcelable<Parcelable>("signup_data") as? SignupData
        }
        if (signupData != null) {
            this.signupData.copyFrom(signupData)
        }
    }

    /**
     * The insets listener is cleared only for the two host types that installed it in
     * onViewCreated, so the decor view does not keep a lambda that points at this destroyed view.
     * The pending countdown is removed so that it stops rewriting countBackwardsView once the view
     * is gone.
     */
    override fun onDestroyView() {
        if (activity is OnBoardingActivity || activity is AddAccountActivity) {
            ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView, null)
        }
        super.onDestroyView()
        val runnable = countdownRunnable
        if (runnable != null) {
            handler.removeCallbacks(runnable)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(this::onNavigateUpClicked)
        val subtitleView = view.findViewById<TextView>(R.id.tv_verify_verification_code_subtitle)
        verifyCodeView = view.findViewById(R.id.verify_code_view)
        confirmedView = view.findViewById(R.id.tv_verify_verification_code_confirmed)
        sendCodeView = view.findViewById(R.id.tv_verify_verification_code_send)
        errorTextView = view.findViewById(R.id.tv_verify_verification_code_error)
        countBackwardsView = view.findViewById(R.id.tv_verify_verification_code_count_backwards)
        sentView = view.findViewById(R.id.tv_verify_verification_code_sent)
        verifyCodeView.setOnChildFocusChangeListener(this::onVerifyCodeFocusChanged)
        val fragmentArgs = requireArguments()
        // Both values are captured by the listeners below. When both are null or empty,
        // onCodeChanged and onSendCodeClicked use the loginData fallback branch instead.
        var displayAccount = fragmentArgs.getString("displayed_email")
        val displayedPhone = fragmentArgs.getString("displayed_phone_number")
        verifyCodeView.setOnCodeChangeListener { oldText, newText ->
            this.onCodeChanged(displayAccount, displayedPhone, oldText, newText)
        }
        sendCodeView.setOnClickListener { v: View? ->
            this.onSendCodeClicked(
                displayAccount,
                displayedPhone,
                v
            )
        }
        // Picks the destination shown in the subtitle. Action 700 shows signupData.account for
        // email signups and signupData.region otherwise. For the other actions the order is
        // displayed_email, then displayed_phone_number, then loginData.account, then
        // loginData.verificationCode. For example, with displayed_email empty, no phone and a
        // non-empty loginData.account, the account is shown.
        val displayedId = when (verificationAction) {
            700 -> if (signupData.loginType == "email") signupData.account else signupData.region
            else -> {
                if (displayAccount.isNullOrEmpty()) {
                    if (!displayedPhone.isNullOrEmpty()) displayedPhone
                    else if (!loginData.account.isNullOrEmpty()) loginData.account
                    else loginData.verificationCode
                } else {
                    displayAccount
                }
            }
        }
        // Only action 600 with loginType 100 gets the "for your security" wording; every other
        // case uses the email wording with the same displayedId.
        subtitleView.text = if (verificationAction == 600 && loginData.loginType == 100) {
            getString(R.string.For_your_security_we_just_sent_a_verification_code_to, displayedId)
        } else {
            getString(R.string.We_just_sent_a_verification_code_to_your_email, displayedId)
        }
        verifyCodeView.isFocusable = true
        // Clears any code left from before. Email verification then shows the resend link at once
        // with no countdown, while other channels start the 60-second countdown.
        resetCodeInput()
        if (isEmailVerification) {
            showResendCode()
        } else {
            startResendCountdown()
        }
        // Prefills the view model with the email from whichever data object the action uses, but
        // only when that email is non-empty.
        if (verificationAction == 700) {
            if (!signupData.email.isNullOrEmpty()) {
                loginViewModel.prefillEmail(signupData.email)
            }
        } else {
            if (!loginData.email.isNullOrEmpty()) {
                loginViewModel.prefillEmail(loginData.email)
            }
        }
        val activity = activity
        // Only these hosts get IME padding. The root layout is captured once here and padded on
        // every insets dispatch through applyImeInsets.
        if (activity is OnBoardingActivity || activity is AddAccountActivity) {
            val rootLayout = view.findViewById<ViewGroup?>(R.id.layout_root)
            val window = requireActivity().getWindow()
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v: View, _insets: WindowInsetsCompat ->
                return@setOnApplyWindowInsetsListener this.applyImeInsets(
                    rootLayout,
                    v,
                    _insets
                )
            }
        }
    }

    /**
     * The builder is non-cancelable, so the user must press the button. Each shown dialog ends the
     * host through finishHostActivity when dismissed.
     */
    override fun showRequestError(requestCode: Int, errorCode: Int) {
        val dialogBuilder = MaterialAlertDialogBuilder(requireContext()).setCancelable(false)
        when (errorCode) {
            2000, 2081 -> {
                // With a request code the error is handed back to the host instead of shown here
                val requestId = arguments?.takeIf { it.containsKey("arg_request_code") }?.getInt("arg_request_code")
                // Checking containsKey first keeps an absent key apart from a stored request code
                // of 0, because getInt would return 0 for both.
                if (requestId != null) {
                    val host = activity
                    if (host is LoginHost) {
                        // Ends the host first, then reports the error to the host under the
                        // request id with result code 200 and an "error_code" extra. A host that
                        // is not a LoginHost gets neither call.
                        finishHostActivity()
                        val extras = Bundle()
                        extras.putInt("error_code", errorCode)
                        host.onFragmentActivityResult(requestId, 200, extras)
                    }
                } else {
                    dialogBuilder.setTitle(R.string.Something_went_wrong)
                        .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                        .setPositiveButton(
                            R.string.OK
                        ) { dialog: DialogInterface?, which: Int ->
                            this.onMissingRequestDismissed(
                                dialog,
                                which
                            )
                        }
                    dialogBuilder.show()
                }
            }

            3000 -> {
                dialogBuilder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                    .setPositiveButton(R.string.OK) { dialog, which ->
                        this.onNoInternetDismissed(
                            dialog,
                            which
                        )
                    }
                dialogBuilder.show()
            }

            // Error 2070 here is shown as an expired session with a Log In button, unlike
            // handleVerifyFailure, where the same code becomes inline "code expired" text.
            2070 -> {
                dialogBuilder.setTitle(R.string.Session_expired)
                    .setMessage(R.string.You_session_has_expired_due_to_inactivity_Please_log_in_again_to_continue)
                    .setPositiveButton(R.string.Log_In) { dialog, which ->
                        this.onSessionExpiredDismissed(
                            dialog,
                            which
                        )
                    }
                    .setCancelable(false)
                dialogBuilder.show()
            }

            else -> {
                dialogBuilder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(R.string.OK) { dialog, which ->
                        this.onServerErrorDismissed(
                            dialog,
                            which
                        )
                    }
                dialogBuilder.show()
            }
        }
    }

    /**
     * The observers are tied to viewLifecycleOwner, so they stop when the view is destroyed and
     * are registered again for a new view, never touching unbound views.
     */
    override fun observeViewModel() {
        super.observeViewModel()
        loginViewModel.signupDataResult.observe(viewLifecycleOwner) { this.onSignupDataChanged(it) }
        loginViewModel.resendCodeResult.observe(viewLifecycleOwner) { this.onResendCodeState(it) }
        loginViewModel.verifyResult.observe(viewLifecycleOwner) { this.onVerifyResultState(it) }
        loginViewModel.orgListResult.observe(viewLifecycleOwner) { this.onOrgListState(it) }
        loginViewModel.codeSentResult.observe(viewLifecycleOwner) { this.onCodeSentState(it) }
    }

    /**
     * Clears the entered code and restarts the email notice or the countdown, matching the state
     * after a successful resend in onResendCodeState.
     */
    override fun onLoginSuccess(loginData: LoginData, dataResource: DataResource<Void>) {
        resetCodeInput()
        startResendCountdown()
    }

    /**
     * The same reset as a failed resend: a dialog for the code, an empty input and the resend link
     * shown again.
     */
    override fun onLoginError(errorCode: Int) {
        showErrorForCode(errorCode)
        resetCodeInput()
        showResendCode()
    }

    /**
     * Proceeds to login only for action 600 with a loginType other than 100; every other
     * combination ignores the result.
     */
    override fun onOperationResult(state: AccountOperationState, account: Account) {
        if (verificationAction != 600 || loginData.loginType == 100) {
            return
        }
        proceedToLogin(loginData)
    }

    private fun onResendTimerExpired() {
        showResendCode()
    }

    /**
     * Focusing the input again wipes the previous code and any error, so the user starts a fresh
     * entry.
     */
    private fun onVerifyCodeFocusChanged(hasFocus: Boolean) {
        if (hasFocus && verifyCodeView.isInputFocused) {
            resetCodeInput()
        }
    }

    /**
     * Hides the confirmed, sent and error notices but leaves the countdown and resend link as they
     * are; the callers set those right after.
     */
    private fun resetCodeInput() {
        verifyCodeView.clearCode()
        verifyCodeView.isEnabled = true
        verifyCodeView.setErrorEnabled(false)
        errorTextView.visibility = View.GONE
        confirmedView.visibility = View.GONE
        sentView.visibility = View.GONE
    }

    // Email codes show a short "sent" notice; other codes show a resend countdown
    private fun startResendCountdown() {
        if (isEmailVerification) {
            countBackwardsView.visibility = View.GONE
            sentView.visibility = View.VISIBLE
            // The 2000 ms delay keeps the "sent" notice up briefly, and onResendTimerExpired then
            // swaps it for the resend link.
            handler.postDelayed(
                { this.onResendTimerExpired() },
                2000L
            )
        } else {
            countBackwardsView.visibility = View.VISIBLE
            // A new instance is built on every call, so each countdown starts again from 60.
            // Posting it without a delay shows "60" at once.
            countdownRunnable = ResendCountdown()
            handler.post(countdownRunnable!!)
        }
        // The resend link stays hidden and disabled on both paths until showResendCode brings it
        // back.
        sendCodeView.visibility = View.GONE
        sendCodeView.isEnabled = false
    }

    /**
     * Signup (action 700) judges by signupData.loginType, and all other actions compare
     * loginData.sessionId against "email". Putting the literal first means a null sessionId yields
     * false.
     */
    private val isEmailVerification: Boolean
        get() {
            return if (verificationAction == 700) {
                signupData.loginType == "email"
            } else {
                "email" == loginData.sessionId
            }
        }

    /**
     * Nothing is sent until the code length equals verifyCodeView.getmEtNumber(); shorter input
     * only clears the error state. Once a full code is sent, the input and resend link stay
     * disabled until handleVerifyFailure turns them back on.
     */
    private fun onCodeChanged(
        accountEmail: String?,
        displayedPhone: String?,
        oldText: String,
        newText: String
    ) {
        errorTextView.visibility = View.GONE
        if (newText.length != verifyCodeView.getmEtNumber()) {
            verifyCodeView.setErrorEnabled(false)
        } else {
            verifyCodeView.isEnabled = false
            sendCodeView.isEnabled = false
            when (verificationAction) {
                600 -> {
                    // The entered code is stored in loginData.region, which onOrgListState later
                    // passes to proceedWithOrgs.
                    loginData.region = newText
                    // With no displayed email or phone, the call falls back to loginData.account
                    // and verificationCode, and the flag is true whenever the account is
                    // non-empty.
                    if (accountEmail.isNullOrEmpty() && displayedPhone.isNullOrEmpty()) {
                        loginViewModel.verifyCode(
                            this.loginData.email,
                            userId,
                            this.loginData.account,
                            this.loginData.verificationCode,
                            !this.loginData.account.isNullOrEmpty(),
                            newText
                        )
                    } else {
                        // The flag says where the code was sent: the email or the phone picked.
                        loginViewModel.verifyCode(
                            this.loginData.email,
                            userId,
                            accountEmail,
                            displayedPhone,
                            isEmailVerification,
                            newText
                        )
                    }
                }

                200 -> {
                    loginData.region = newText
                    // A fresh request id is generated for each full-code attempt.
                    val requestId: String? = AppContext.generateRequestId()
                    loginViewModel.verifyCodeForDomain(
                        buildAppDomain(),
                        loginData.account,
                        loginData.verificationCode,
                        newText,
                        requestId
                    )
                }

                700 -> {
                    signupData.verificationCode = newText
                    // This local shadows the accountEmail parameter. Here it is the boolean
                    // channel flag, true for email signups.
                    val accountEmail = signupData.loginType == "email"
                    loginViewModel.verifyCode(
                        signupData.email,
                        null,
                        signupData.account,
                        signupData.region,
                        accountEmail,
                        newText
                    )
                }
            }
        }
    }

    /**
     * Uses the same branching as onCodeChanged for each action, but requests a new code instead of
     * checking one.
     */
    private fun onSendCodeClicked(accountEmail: String?, displayedPhone: String?, source: View?) {
        when (verificationAction) {
            600 -> if (accountEmail.isNullOrEmpty() && displayedPhone.isNullOrEmpty()) {
                this.loginViewModel.sendLoginCode(
                    this.loginData.email,
                    userId,
                    this.loginData.account,
                    this.loginData.verificationCode,
                    !this.loginData.account.isNullOrEmpty()
                )
            } else {
                this.loginViewModel.sendLoginCode(
                    this.loginData.email,
                    userId, accountEmail, displayedPhone,
                    isEmailVerification
                )
            }

            200 -> this.loginViewModel.sendCodeForDomain(
                this.buildAppDomain(),
                this.loginData.account,
                this.loginData.verificationCode
            )

            // signupData.loginType must be non-null here, or the !! throws.
            700 -> this.loginViewModel.sendSignupCode(
                signupData.email, null, signupData.account, signupData.region,
                signupData.loginType!!
            )
        }
    }

    /**
     * On completion the confirmation is shown and input is frozen. After 1500 ms the result data
     * goes to the host as a list of Portal. Null states are ignored.
     */
    private fun onCodeSentState(dataState: Resource<*>?) {
        if (dataState == null) {
            return
        }
        when (dataState.status) {
            Resource.Status.COMPLETED -> {
                hideProgress()
                confirmedView.visibility = View.VISIBLE
                verifyCodeView.isEnabled = false
                sendCodeView.isEnabled = false
                handler.postDelayed(
                    {
                        this.notifyCodeConfirmed(
                            dataState
                        )
                    },
                    1500L
                )
            }

            Resource.Status.REQUESTING -> showProgress()
            Resource.Status.FAILED -> {
                hideProgress()
                handleVerifyFailure(dataState.code)
            }

            else -> hideProgress()
        }
    }

    private fun notifyCodeConfirmed(dataState: Resource<*>) {
        val host = activity
        // A host that is not a LoginHost receives nothing, and the screen stays frozen in its
        // confirmed state.
        if (host is LoginHost) {
            host.showPortalListFragment(arguments, loginData, dataState.data as List<Portal>)
        }
    }

    /**
     * A null dataState gives a null status and falls to the else branch. This is why the !! in
     * FAILED cannot fail: a non-null status implies a non-null dataState.
     */
    private fun onResendCodeState(dataState: Resource<*>?) {
        when (dataState?.status) {
            Resource.Status.COMPLETED -> {
                hideProgress()
                resetCodeInput()
                startResendCountdown()
            }

            Resource.Status.REQUESTING -> showProgress()
            Resource.Status.FAILED -> {
                hideProgress()
                showErrorForCode(dataState!!.code)
                resetCodeInput()
                showResendCode()
            }

            else -> hideProgress()
        }
    }

    /**
     * A completed verification must carry a BinderUpdate as its data, or the cast in
     * showVerifySuccess2's call throws.
     */
    private fun onVerifyResultState(dataState: Resource<*>?) {
        if (dataState == null) {
            return
        }
        when (dataState.status) {
            Resource.Status.COMPLETED -> {
                hideProgress()
                showVerifySuccess2(dataState.data as BinderUpdate)
            }

            Resource.Status.REQUESTING -> showProgress()
            Resource.Status.FAILED -> {
                hideProgress()
                handleVerifyFailure(dataState.code)
            }

            else -> hideProgress()
        }
    }

    /**
     * The organisation list is built from the result and passed on only when loginData.region
     * holds a code; if it is null, proceedWithOrgs is skipped.
     */
    private fun onOrgListState(dataState: Resource<*>) {
        when (dataState.status) {
            Resource.Status.COMPLETED -> {
                hideProgress()
                val orgs = loginViewModel.buildOrgList(dataState.data as List<Group2>?, requireContext())
                Log.d("VerifyVerificationCodeFragment", "Org list size is " + orgs.size)
                loginData.region?.let {
                    loginViewModel.proceedWithOrgs(loginData.account, loginData.verificationCode, it, orgs)
                }
            }

            Resource.Status.REQUESTING -> showProgress()
            Resource.Status.FAILED -> {
                hideProgress()
                handleVerifyFailure(dataState.code)
            }

            else -> hideProgress()
        }
    }

    /**
     * Freezes the input, then routes by action. Action 200 verifies the member at once. Action 600
     * with loginType 100 offers the trust dialog unless the account is known to have trust
     * disabled. Other 600 logins verify at once. Action 700 finishes signup after 1500 ms so the
     * confirmation stays visible.
     */
    private fun showVerifySuccess2(data: BinderUpdate) {
        Log.d("VerifyVerificationCodeFragment", "showVerifySuccess()")
        confirmedView.visibility = View.VISIBLE
        verifyCodeView.isEnabled = false
        sendCodeView.isEnabled = false
        when (verificationAction) {
            200 -> verifyMemberBeforeLogin(data, loginData)
            600 -> if (loginData.loginType == 100) {
                // Offer to trust the device unless the account is known to have it turned off
                if (pendingAccount != null && !pendingAccount!!.isTrustDevice2faEnabled) {
                    verifyMemberBeforeLogin(data, loginData)
                } else {
                    showTrustDeviceDialog(requireContext(), data)
                }
            } else {
                verifyMemberBeforeLogin(data, loginData)
            }
            700 -> handler.postDelayed({ this.proceedAfterVerify(data) }, 1500L)
        }
    }

    /**
     * A null state leaves pendingAccount unchanged. Any state other than COMPLETED clears it.
     */
    private fun onSignupDataChanged(dataState: Resource<*>?) {
        if (dataState != null) {
            pendingAccount = if (dataState.status == Resource.Status.COMPLETED) {
                dataState.data as Group2?
            } else {
                null
            }
        }
    }

    /**
     * Input and resend are re-enabled first so the user can retry. 400 and 2070 show inline text.
     * Any other code, for example 429, shows a dialog whose button ends the host, and also marks
     * the input red.
     */
    private fun handleVerifyFailure(errorCode: Int) {
        verifyCodeView.isEnabled = true
        sendCodeView.isEnabled = true
        when (errorCode) {
            400 -> showIncorrectCodeError()
            2070 -> showCodeExpiredError()
            else -> {
                showErrorForCode(errorCode)
                showCodeInputError()
            }
        }
    }

    private fun showCodeInputError() {
        verifyCodeView.setErrorEnabled(true)
        verifyCodeView.isEnabled = true
    }

    private fun showIncorrectCodeError() {
        errorTextView.setText(R.string.Incorrect_verification_code_Please_try_again)
        errorTextView.visibility = View.VISIBLE
        showCodeInputError()
    }

    private fun showCodeExpiredError() {
        errorTextView.setText(R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue)
        errorTextView.visibility = View.VISIBLE
        showCodeInputError()
    }

    private fun proceedAfterVerify(data: BinderUpdate) {
        completeSignup(data, signupData)
    }

    /**
     * A TwoFAActivity host is finished outright; any other host gets a back press, which may only
     * pop this fragment.
     */
    private fun finishHostActivity() {
        if (activity is TwoFAActivity) {
            activity?.finish()
        } else {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    /**
     * Email verification only hides the sent notice. Otherwise the running countdown is cancelled
     * and dropped, so the next startResendCountdown builds a new one. Both paths hide the
     * countdown text and re-enable the resend link.
     */
    fun showResendCode() {
        if (isEmailVerification) {
            sentView.visibility = View.GONE
        } else {
            if (countdownRunnable != null) {
                handler.removeCallbacks(countdownRunnable!!)
            }
            countdownRunnable = null
        }
        countBackwardsView.visibility = View.GONE
        sendCodeView.visibility = View.VISIBLE
        sendCodeView.isEnabled = true
    }

    /**
     * Both buttons call verifyMemberBeforeLogin, differing only in the trust flag (true or false).
     * The dialog cannot be cancelled, so one choice is required.
     */
    private fun showTrustDeviceDialog(context: Context, data: BinderUpdate) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.Trust_this_device_)
            .setMessage(R.string.By_trusting_this_device_you_can_skip_this_verification_step_for_the_next)
            .setPositiveButton(R.string.Trust_This_Device) { dialog, which ->
                this.onTrustDeviceConfirmed(
                    data,
                    dialog,
                    which
                )
            }
            .setNegativeButton(R.string.Cancel) { dialog, which ->
                this.onTrustDeviceDeclined(
                    data,
                    dialog,
                    which
                )
            }
            .setCancelable(false)
            .show()
    }

    private fun showErrorDialog(title: Int, message: Int, buttonText: Int) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                buttonText
            ) { dialog: DialogInterface?, which: Int ->
                this.onErrorDialogOk(dialog, which)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * 429 gets a Dismiss button, while 413, 3000 and any unknown code such as 500 get OK. Every
     * one of these dialogs ends the host through onErrorDialogOk.
     */
    private fun showErrorForCode(errorCode: Int) {
        when (errorCode) {
            429 -> showErrorDialog(
                R.string.Too_many_attempts,
                R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons,
                R.string.Dismiss
            )

            413 -> showErrorDialog(
                R.string.Too_Many_Requests,
                R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code,
                R.string.OK
            )

            3000 -> showErrorDialog(
                R.string.No_Internet_Connection,
                R.string.Please_try_again_once_you_have_a_network_connection,
                R.string.OK
            )

            else -> showErrorDialog(
                R.string.Something_went_wrong,
                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                R.string.OK
            )
        }
    }

    private fun applyImeInsets(
        rootLayout: ViewGroup?,
        v: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Combining ime and systemBars takes the larger value per side. With the keyboard open,
        // the bottom padding equals the keyboard height, which keeps the code input above it.
        val barInsets = insets.getInsets(
            WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.systemBars()
        )
        // The root must exist in the layout or the !! throws. Left and right padding are kept, and
        // only top and bottom follow the insets.
        rootLayout!!.setPadding(
            rootLayout.paddingLeft,
            barInsets.top,
            rootLayout.paddingRight,
            barInsets.bottom
        )
        // The insets are returned unconsumed, so child views still receive them.
        return insets
    }

    private fun onNavigateUpClicked(v: View) {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    /**
     * This and the four dismiss handlers below all end the host the same way; they differ only in
     * which dialog calls them.
     */
    private fun onErrorDialogOk(dialog: DialogInterface?, which: Int) {
        finishHostActivity()
    }

    private fun onNoInternetDismissed(dialog: DialogInterface?, which: Int) {
        finishHostActivity()
    }

    private fun onSessionExpiredDismissed(dialog: DialogInterface?, which: Int) {
        finishHostActivity()
    }

    private fun onMissingRequestDismissed(dialog: DialogInterface?, which: Int) {
        finishHostActivity()
    }

    private fun onServerErrorDismissed(dialog: DialogInterface?, which: Int) {
        finishHostActivity()
    }

    /**
     * Confirming trusts the device by passing true as the third argument; declining passes false.
     */
    private fun onTrustDeviceConfirmed(data: BinderUpdate, dialog: DialogInterface?, which: Int) {
        verifyMemberBeforeLogin(data, loginData, true)
    }

    private fun onTrustDeviceDeclined(data: BinderUpdate, dialog: DialogInterface?, which: Int) {
        verifyMemberBeforeLogin(data, loginData, false)
    }

    // Counts down the seconds until a new code may be requested
    inner class ResendCountdown : Runnable {
        /**
         * Each run shows the current value, decrements it and reposts itself after 1 s, so the
         * text reads 60 down to 1. The 61st run sees 0 and reveals the resend link, about 60
         * seconds after start.
         */
        private var remainingSeconds: Int = 60

        /**
         * Reposts through countdownRunnable rather than this, so the chain ends once
         * showResendCode has set that field to null and removed pending callbacks.
         */
        override fun run() {
            if (remainingSeconds <= 0) {
                showResendCode()
                return
            }
            countBackwardsView.text = resources.getString(R.string.Resend_in_xs, remainingSeconds)
            remainingSeconds--
            handler.postDelayed(countdownRunnable!!, 1000L)
        }
    }
}
