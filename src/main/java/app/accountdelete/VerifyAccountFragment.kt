/*
 * First step of account deletion: asks for a verification code to be sent to the current user's
 * email, or to their phone number when no email is set. Tapping send calls
 * requestVerificationCode, and the observer on verificationResult reacts to each state. It shows
 * loading while requesting. On success it hands the same email or phone choice to the host
 * activity through VerificationCallback, and on failure it shows a dialog chosen by the error
 * code.
 */
package app.accountdelete

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import com.belrazo.binder.ui.util.AndroidUtils
import app.data.Resource
import dialog.AlertDialogBuilder
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.util.ViewModelFactory

class VerifyAccountFragment : BaseFragment() {

    /**
     * Scoped to this fragment, so this is a different AccountViewModel instance from the one
     * DeleteAccountFragment uses.
     */
    private val viewModel by lazy {
        ViewModelProvider(this, ViewModelFactory.getInstance())
            .get(AccountViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observe LiveData
        observeViewModel()

        view.findViewById<Toolbar>(IdRes.toolbar)
            .setNavigationOnClickListener(this::onBackClicked)

        val display = view.findViewById<TextView>(IdRes.description_text)
        val email = viewModel.group.displayName
        display.text = resources.getString(StringRes.verify_account_description, email)

        view.findViewById<Button>(IdRes.btn_send_code)
            .setOnClickListener(this::onSendCodeClicked)
    }

    private fun observeViewModel() {
        viewModel.verificationResult.observe(viewLifecycleOwner, this::observeVerificationState)
    }

    private fun observeVerificationState(state: Resource<Void>?) {
        when (state?.status) {
            Resource.Status.REQUESTING -> {
                showLoading()
            }

            Resource.Status.COMPLETED -> {
                hideLoading()
                // Email and phone are recomputed from currentUser when the result arrives, using
                // the same rule as onSendCodeClicked.
                val email = viewModel.currentUser.email
                val phone =
                    if (email.isNullOrEmpty()) viewModel.currentUser.phoneNumber else null
                // If the host activity doesn't implement VerificationCallback, success only hides
                // loading and the flow goes no further.
                if (activity is VerificationCallback) {
                    (activity as VerificationCallback).onVerificationCodeSent(email, phone)
                }
            }

            Resource.Status.FAILED -> {
                hideLoading()
                // state is non-null here because its status matched FAILED.
                showErrorDialog(state.errorCode)
            }

            else -> {
                hideLoading()
            }
        }
    }

    private fun onSendCodeClicked(view: View) {
        val email = viewModel.currentUser.email
        // For example, an email of "" with a phone number set passes "" plus the phone, and the
        // ViewModel then takes the phone path because "" counts as empty.
        val phone = if (email.isNullOrEmpty()) viewModel.currentUser.phoneNumber else null

        viewModel.requestVerificationCode(email, phone)
    }

    private fun showErrorDialog(errorCode: Int) {
        val builder = AlertDialogBuilder(requireContext())

        // Each branch below assigns all three exactly once, which lets them stay vals without
        // initial values.
        val titleRes: Int
        val messageRes: Int
        val positiveRes: Int

        when (errorCode) {
            // 429 and 413 share the limit button label but differ in title and message.
            429 -> {
                titleRes = StringRes.too_many_requests_title
                messageRes = StringRes.too_many_requests_message
                positiveRes = StringRes.limit_dialog_button
            }

            413 -> {
                titleRes = StringRes.request_limit_title
                messageRes = StringRes.request_limit_message
                positiveRes = StringRes.limit_dialog_button
            }

            // Code 3000 gets the no-connection text only when the device reports no network;
            // otherwise it falls back to the same generic text as the else branch.
            3000 -> {
                if (!AndroidUtils.isNetworkConnected(activity)) {
                    titleRes = StringRes.no_connection_title
                    messageRes = StringRes.no_connection_message
                } else {
                    titleRes = StringRes.error_title
                    messageRes = StringRes.error_message
                }
                positiveRes = StringRes.error_dialog_button
            }

            else -> {
                titleRes = StringRes.error_title
                messageRes = StringRes.error_message
                positiveRes = StringRes.error_dialog_button
            }
        }

        builder.setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(positiveRes, null)
        builder.show()
    }

    private fun onBackClicked(view: View) {
        activity?.onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_verify_account, container, false)
    }

    companion object {
        fun newInstance(): Fragment {
            return VerifyAccountFragment()
        }
    }
}
