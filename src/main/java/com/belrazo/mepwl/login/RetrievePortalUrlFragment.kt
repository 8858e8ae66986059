/*
 * Runs a screen where the user enters an email address or a phone number and asks for their portal
 * URL. A switch shows one of the two inputs at a time, and text and number watchers keep the
 * continue button enabled only while the visible input validates. On continue, submit checks the
 * network, shows progress and passes the domain, the value and the mode to the activity-scoped
 * view model. On success the host activity is notified if it implements
 * PortalUrlHelpContract.IView; on failure an error dialog is chosen from the error code. The
 * domain is built in onCreate, which runs before any click can reach submit.
 */
package com.belrazo.mepwl.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import app.meet.ResultCallback
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView
import dialog.AlertDialogBuilder
import app.util.LinkUtils

class RetrievePortalUrlFragment : BaseFragment() {
    private lateinit var domain: String
    private lateinit var emailLayout: TextInputLayout
    private lateinit var emailEdit: TextInputEditText
    private lateinit var phoneNumberView: EditPhoneNumberView
    private lateinit var emailOrPhoneSwitch: EmailPhoneNumberSwitch
    private lateinit var continueButton: Button
    /**
     * Scoped to the activity, so every fragment of the same activity shares this instance. The
     * lazy block first runs when submit calls lookupAccount.
     */
    private val viewModel: AccountLookupViewModel by lazy {
        ViewModelProvider(requireActivity()).get(AccountLookupViewModel::class.java)
    }

    companion object {
        fun newInstance(): Fragment = createFragment()

        fun createFragment(): Fragment {
            return RetrievePortalUrlFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Formed by prefixing "app" to the suffix resource. It is read by both the lookup and the
        // success callback.
        domain = "app" + resources.getString(R.string.moxo_domain_suffix)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_retrieve_portal_url, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { v ->
            onNavigateBackClick(v)
        }
        emailLayout = view.findViewById(R.id.layout_retrieve_portal_url_email)
        emailEdit = view.findViewById(R.id.et_retrieve_portal_url_email)
        phoneNumberView = view.findViewById(R.id.epnv_retrieve_portal_url)
        emailOrPhoneSwitch = view.findViewById(R.id.email_phone_number_switch_retrieve_portal_url)
        continueButton = view.findViewById(R.id.btn_retrieve_portal_url_continue)
        // Each keystroke re-checks the button for whichever mode the switch currently shows.
        emailEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                refreshContinueButton(emailOrPhoneSwitch.isPhoneNumberSelected)
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        continueButton.setOnClickListener { v ->
            onContinueClick(v)
        }
        // Starts disabled because both inputs are empty until a watcher fires.
        continueButton.isEnabled = false
        emailOrPhoneSwitch.setOnClickListener { v ->
            onSwitchContainerClick(v)
        }
        emailOrPhoneSwitch.setOnSelectedListener { isChecked ->
            onSwitchToggled(isChecked)
        }
        emailOrPhoneSwitch.visibility = View.VISIBLE
        phoneNumberView.setFragmentManager(parentFragmentManager)
        // Number edits go through the same check, so either input can change the button.
        phoneNumberView.setPhoneNumberWatcher { _ ->
            refreshContinueButton(emailOrPhoneSwitch.isPhoneNumberSelected)
        }
    }

    private fun onNavigateBackClick(view: View) {
        activity?.onBackPressed()
    }

    private fun onContinueClick(v: View) {
        submit()
    }

    private fun onSwitchContainerClick(v: View) {
        // Acts as a toggle. While the email layout is on screen this selects phone mode, otherwise
        // it selects email mode.
        emailOrPhoneSwitch.selectPhoneNumber(emailLayout.isShown)
    }

    /**
     * Exactly one input is left visible. The button is then recomputed, because its old state
     * described the other input.
     */
    private fun onSwitchToggled(phoneNumberChecked: Boolean) {
        if (phoneNumberChecked) {
            emailLayout.visibility = View.GONE
            phoneNumberView.visibility = View.VISIBLE
        } else {
            phoneNumberView.visibility = View.GONE
            emailLayout.visibility = View.VISIBLE
        }
        refreshContinueButton(phoneNumberChecked)
    }

    private fun submit() {
        // Retries the submission once the network check allows it
        if (!AndroidUtils.checkNetworkWithRetry(context) { submit() }) {
            // A false result stops here. The retry lambda calls submit again, so it reads the
            // inputs as they are at that later moment.
            return
        }
        // Phone mode sends the E.164 form. Email mode sends the trimmed text that
        // refreshContinueButton validated.
        val emailOrPhone: String = if (emailOrPhoneSwitch.isPhoneNumberSelected) {
            phoneNumberView.e164Number
        } else {
            emailEdit.text.toString().trim()
        }
        val callback: ResultCallback<Void?> = object : ResultCallback<Void?> {
            override fun onSuccess(value: Void?) {
                hideProgress()
                // The value is captured when submit runs, but the mode flag is read again when the
                // callback fires. If the activity does not implement the contract, success only
                // hides progress.
                if (activity is PortalUrlHelpContract.IView) {
                    (activity as PortalUrlHelpContract.IView).onPortalUrlRequested(
                        domain,
                        emailOrPhone,
                        emailOrPhoneSwitch.isPhoneNumberSelected
                    )
                }
            }

            override fun onError3(errorCode: Int, errorMsg: String?) {
                hideProgress()
                showErrorDialog(errorCode, errorMsg) // show error prompt
            }
        }
        // Both callback branches hide this progress again.
        showProgress()
        viewModel.lookupAccount(domain, emailOrPhone, emailOrPhoneSwitch.isPhoneNumberSelected, callback)
        AndroidUtils.hideSoftKeyboard2(activity, emailEdit)
    }

    /**
     * Phone mode trusts the view's own validity flag. Email mode requires LinkUtils.isEmail on the
     * trimmed text, so blank or whitespace-only input keeps the button disabled.
     */
    private fun refreshContinueButton(phoneNumberChecked: Boolean) {
        if (phoneNumberChecked) {
            continueButton.isEnabled = phoneNumberView.isValidNumber
        } else {
            val email = emailEdit.text.toString().trim()
            continueButton.isEnabled = LinkUtils.isEmail(email)
        }
    }

    fun showErrorDialog(errorCode: Int, errorMsg: String?) {
        // Skips the dialog once the fragment is detached, since requireActivity would throw there.
        activity ?: return
        val builder = AlertDialogBuilder(requireActivity())

        // These defaults apply to any code not listed below, for example 500 gets the generic
        // title and message with an OK button.
        var title = R.string.Something_went_wrong
        var message = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var button = R.string.OK
        when (errorCode) {
            413 -> {
                title = R.string.Too_Many_Requests
                message = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                button = R.string.Dismiss
            }
            429 -> {
                title = R.string.Too_many_attempts
                message = R.string.Portal_URL_has_been_temporarily_disabled_for_security_reason
                button = R.string.Dismiss
            }
            // Code 3000 changes the title and message only when the device reports no connection,
            // and it keeps OK as the button. With a connection it shows the defaults.
            3000 -> {
                if (!AndroidUtils.isNetworkConnected(activity)) {
                    message = R.string.Please_try_again_once_you_have_a_network_connection
                    title = R.string.No_Internet_Connection
                }
            }
        }

        // show error prompt
        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(button, null)
        // The positive button has no listener attached, so it does nothing beyond the builder's
        // default handling.
        builder.show()
    }
}
