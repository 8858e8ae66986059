/*
 * Shows a login screen where the user enters an email or a phone number, then starts a login
 * through loginViewModel or hands off to Google, Apple or SSO flows through URLs and the LoginHost
 * activity. initViews wires every control once the view exists, and its click handlers fill the
 * shared loginData before calling the view model. The view model's LiveData results come back
 * through bindObservers2, which toggles progress, shows error dialogs or passes the arguments and
 * loginData to the host. The login button stays disabled until the visible input is valid, and it
 * is rechecked on every text, phone or switch change.
 */
package com.belrazo.mepwl.login

import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import resource.DataResource
import app.data.Resource
import util.EmailUtils

class GlobalLoginFragment : BaseLoginFragment() {

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): GlobalLoginFragment {
            // Copies the caller's bundle into a new one, so later puts such as use_saml_sso change
            // only this fragment's arguments. A null args still yields an empty, non-null bundle.
            val instance = GlobalLoginFragment()
            var arguments = Bundle()
            if (args != null) {
                arguments.putAll(args)
            }
            instance.arguments = arguments
            return instance
        }
    }

    //region Views
    private lateinit var mEmailLayout: TextInputLayout
    private lateinit var mEmailEditText: TextInputEditText
    private lateinit var mPhoneEditView: EditPhoneNumberView
    private lateinit var mEmailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var mLoginBtn: MaterialButton
    //endregion

    private var initialEmail: String? = null
    /**
     * Together with initialEmail, holds prefill values read from the "email" and "phone" argument
     * keys in onCreate and applied in initViews. A null value leaves the matching input empty.
     */
    private var initialPhone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read initial data from the arguments
        arguments?.let {
            initialEmail = it.getString("email")
            initialPhone = it.getString("phone")
        }
        Log.d("GlobalLoginFragment", "Initial email=$initialEmail, phone=$initialPhone")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_global_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    override fun getLogTag(): String {
        return "GlobalLoginFragment"
    }

    override fun onDestroyView() {
        // The insets listener lives on the activity's decor view, which outlives this view;
        // clearing it stops padding updates to the destroyed appbar and root views.
        activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        super.onDestroyView()
    }

    //region Init
    private fun initViews(view: View) {
        // Toolbar
        val toolbar: Toolbar = view.findViewById(R.id.toolbar_login)
        toolbar.setTitle(R.string.get_started)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }

        // Email input
        mEmailLayout = view.findViewById(R.id.input_layout_email_login)
        mEmailEditText = view.findViewById(R.id.edit_email_login)

        // Phone input
        mPhoneEditView = view.findViewById(R.id.phone_number_view_login)

        // Switch of email/phone
        mEmailOrPhoneSwitch = view.findViewById(R.id.switch_email_or_phone)

        // Login
        mLoginBtn = view.findViewById(R.id.btn_login)

        // Initialize email
        mEmailEditText.imeOptions = EditorInfo.IME_ACTION_NEXT
        // Every view must be looked up before this point, because the prefill setText below fires
        // onTextChanged, and updateLoginButtonState reads the lateinit switch, phone view and
        // button.
        mEmailEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateLoginButtonState()
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        initialEmail?.let { mEmailEditText.setText(it) }

        // Initialize phone
        mPhoneEditView.setFragmentManager(parentFragmentManager)
        mPhoneEditView.setPhoneNumberWatcher {
            updateLoginButtonState()
        }
        initialPhone?.let { mPhoneEditView.setE164PhoneNumber(it) }

        // Email or phone switch
        mEmailOrPhoneSwitch.setOnClickListener {
            // Switch to the other input
            mEmailOrPhoneSwitch.isPhoneSelected = !mEmailOrPhoneSwitch.isPhoneSelected
        }
        // Shows only the input for the selected mode and rechecks the button, because validity
        // depends on which input is in use.
        mEmailOrPhoneSwitch.setOnSelectedListener { isPhone ->
            if (isPhone) {
                mEmailLayout.visibility = View.GONE
                mPhoneEditView.visibility = View.VISIBLE
            } else {
                mEmailLayout.visibility = View.VISIBLE
                mPhoneEditView.visibility = View.GONE
            }
            updateLoginButtonState()
        }

        // Initialize login button
        updateLoginButtonState()
        mLoginBtn.setOnClickListener {
            // Each branch clears the other mode's field, so values from an earlier attempt do not
            // linger in loginData.
            loginData.loginType = 400
            var email: String? = null
            var phone: String? = null
            // For a phone login the e164 number goes into verificationCode with sessionId "sms",
            // and for an email login the trimmed text goes into account with sessionId "email".
            // Only the matching local variable is non-null.
            if (mEmailOrPhoneSwitch.isPhoneSelected) {
                // Phone
                phone = mPhoneEditView.e164Number
                loginData.verificationCode = phone
                loginData.account = null
                loginData.sessionId = "sms"
            } else {
                // Email
                email = mEmailEditText.text.toString().trim()
                loginData.account = email
                loginData.verificationCode = null
                loginData.sessionId = "email"
            }
            // Log in with the app domain or the default domain
            if (isEnabled()) {
                // The request is sent only when isEnabled() is true. An empty loginData.email uses
                // buildAppDomain, and anything else uses defaultDomain, whose last flag is true
                // exactly when an email was entered.
                if (loginData.email.isNullOrEmpty()) {
                    loginViewModel.loginWithAppDomain(buildAppDomain(), email, phone)
                } else {
                    loginViewModel.loginWithDefaultDomain(defaultDomain, null, email, phone, !email.isNullOrEmpty())
                }
            }
        }

        // Log in manually
        val tvHint: TextView = view.findViewById(R.id.tv_log_in_manually_hint)
        val hint = getString(R.string.We_ll_email_you_a_magic_code_for_password_free_log_in_Or_you_can)
        val action = getString(R.string.log_in_with_password_instead)
        val hintText = "$hint $action"
        // The span starts at hint.length, so it covers the space and the action. For example, a
        // 10-character hint and a 5-character action give the range 10 to 16 of the 16-character
        // text.
        val hintSpan = SpannableString("$hint $action")
        hintSpan.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                var host = activity
                if (host is LoginHost) {
                    val args = arguments
                    // Marks this fragment's own arguments with use_saml_sso set to false before
                    // handing them to the host. The SSO button below does the same with true.
                    args?.putBoolean("use_saml_sso", false)
                    host.openLoginMethod(args, buildSsoUri())
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false // Remove underline of the span
            }
        }, hint.length, hintText.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        tvHint.text = hintSpan
        // Without LinkMovementMethod, the TextView would not deliver taps to the ClickableSpan.
        tvHint.movementMethod = LinkMovementMethod.getInstance()

        // Log in with google
        view.findViewById<Button>(R.id.btn_log_in_with_google).setOnClickListener {
            // Google passes 500 and Apple passes 600, the same values the org query observer
            // compares with loginData.loginType.
            val uri = buildOAuthUri(500)
            Log.d("GlobalLoginFragment", "Open google login url: $uri")
            ActivityNavigator.openUrl(requireContext(), uri)
        }

        // Log in with Apple
        view.findViewById<Button>(R.id.btn_log_in_with_apple).setOnClickListener {
            val uri = buildOAuthUri(600)
            Log.d("GlobalLoginFragment", "Open apple login url: $uri")
            ActivityNavigator.openUrl(requireContext(), uri)
        }

        // Log in with SSO
        view.findViewById<Button>(R.id.btn_log_in_with_sso).setOnClickListener {
            val host = activity
            if (host is LoginHost) {
                val args = arguments
                args?.putBoolean("use_saml_sso", true)
                host.openLoginMethod(args, buildSsoUri())
            }
        }

        // Padding for the system bars and the keyboard
        val layoutRoot: ViewGroup = view.findViewById(R.id.layout_root)
        val appbar: AppBarLayout = view.findViewById(R.id.appbar_layout)
        // Requesting systemBars and ime together gives the larger inset on each side. For example,
        // with a 63 px status bar, a 42 px nav bar and an 800 px keyboard, the appbar top becomes
        // 63 and the root bottom becomes 800, falling back to 42 when the keyboard closes. Insets
        // are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView) { root, insets ->
            val sysBarsAndIme = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            val imeInsets = insets.getInsets(sysBarsAndIme)
            appbar.setPadding(appbar.getPaddingLeft(), imeInsets.top, appbar.getPaddingRight(), appbar.getPaddingBottom())
            layoutRoot.setPadding(layoutRoot.getPaddingLeft(), layoutRoot.getPaddingTop(), layoutRoot.getPaddingRight(), imeInsets.bottom)
            insets
        }
    }
    //endregion

    //region Observers
    override fun bindObservers2() {
        super.bindObservers2()

        // Request login data of email or phone number
        loginViewModel.loginState().observe(viewLifecycleOwner) { r: Resource<Void?>? ->
            when (r?.status) {
                Resource.Status.REQUESTING -> showProgress()
                Resource.Status.COMPLETED -> {
                    hideProgress()
                    val host = activity
                    if (host is LoginHost) {
                        // Proceed log in the username
                        host.proceed(arguments, 200, loginData, null)
                    }
                }
                Resource.Status.FAILED -> {
                    hideProgress()
                    showErrorDialog(r.code)
                }
                else -> hideProgress()
            }
        }

        // Query orgs
        loginViewModel.orgQueryState().observe(viewLifecycleOwner) { r ->
            when (r.status) {
                Resource.Status.REQUESTING -> showProgress()
                Resource.Status.COMPLETED -> {
                    Log.d("GlobalLoginFragment", "Query orgs completed")
                    hideProgress()
                    val context = requireContext()
                    // An org is chosen by redirectUrl when loginType is 500 or by deviceId when it
                    // is 600. Any other type, or a null field, selects nothing.
                    val orgs = loginViewModel.convertGroups(r.data, context)
                    if (loginData.loginType == 500) {
                        loginData.redirectUrl?.let {
                            loginViewModel.selectOrgByRedirect(it, orgs)
                        }
                    } else if (loginData.loginType == 600) {
                        loginData.deviceId?.let {
                            loginViewModel.selectOrgByDevice(it, orgs)
                        }
                    }
                }
                else -> hideProgress()
            }
        }

        // Load login data
        loginViewModel.loginDataState().observe(viewLifecycleOwner) { r: Resource<List<LoginData>>? ->
            if (r != null) {
                when (r.status) {
                    Resource.Status.REQUESTING -> showProgress()
                    Resource.Status.COMPLETED -> {
                        hideProgress()
                        val host = activity
                        if (host is LoginHost) {
                            host.onAccountsLoaded(arguments, loginData, r.data)
                        }
                    }
                    else -> hideProgress()
                }
            }
        }
    }
    //endregion

    private fun updateLoginButtonState() {
        // Only the selected mode's input decides. The email is trimmed first, matching the value
        // the click handler sends.
        if (mEmailOrPhoneSwitch.isPhoneSelected) {
            mLoginBtn.isEnabled = mPhoneEditView.isPhoneNumberValid()
        } else {
            mLoginBtn.isEnabled = EmailUtils.isValidEmail(mEmailEditText.text.toString().trim())
        }
    }

    fun clearEmail() {
        // Fires the TextWatcher, so the button is rechecked against the empty text.
        mEmailEditText.setText("")
    }

    override fun onErrorCode(errorCode: Int) {
        showErrorDialog(errorCode)
    }

    private fun showErrorDialog(errorCode: Int) {
        var title: Int = R.string.Something_went_wrong
        var message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var button = R.string.OK
        // The dialog starts from generic wording and an OK button. 413 and 429 get their own title
        // and message with Dismiss, 3000 changes title and message only when offline, and other
        // codes keep the generic dialog.
        when (errorCode) {
            413 -> {
                title = R.string.Too_Many_Requests
                message = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                button = R.string.Dismiss
            }
            429 -> {
                title = R.string.Too_many_attempts
                message = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons
                button = R.string.Dismiss
            }
            3000 -> {
                if (!AndroidUtils.isNetworkConnected(activity)) {
                    title = R.string.No_Internet_Connection
                    message = R.string.Please_try_again_once_you_have_a_network_connection
                }
            }
        }
        val builder = AlertDialogBuilder(requireContext())
        builder.setTitle(title).setMessage(message).setPositiveButton(button, null)
        builder.show()
    }

    override fun onLoginDataState(loginData: LoginData, dataState: DataResource<Void>) {
        // Proceed log in the username
        val host = activity
        if (host is LoginHost) {
            // The loginState observer proceeds with 200, but this callback proceeds with 600 and
            // the passed-in loginData; dataState is not read.
            host.proceed(arguments, 600, loginData, null)
        }
    }
}
