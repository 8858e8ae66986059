/*
 * Final confirmation screen for deleting the account. The delete button enables only while all
 * three note switches are on. Tapping it reads email, phone and code from the arguments written by
 * newInstance and passes them to AccountViewModel.deleteAccount. The fragment observes
 * deleteResult: REQUESTING shows the progress bar and locks the switches, FAILED unlocks them and
 * shows an error dialog, and COMPLETED signs the account out, removes it and opens the onboarding
 * sign-in flow.
 */
package app.accountdelete

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import app.data.Resource
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.util.ViewModelFactory

class DeleteAccountFragment : BaseFragment() {

    private lateinit var note1Switch: MaterialSwitch
    private lateinit var note2Switch: MaterialSwitch
    private lateinit var note3Switch: MaterialSwitch
    private lateinit var deleteButton: Button
    private lateinit var progressBar: View

    /**
     * Scoped to this fragment, so this AccountViewModel is a separate instance from the one
     * VerifyAccountFragment uses; only the arguments carry data from that step.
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

        // Description text with the group's display name
        val emailView = view.findViewById<TextView>(IdRes.description_text)
        val email = viewModel.group.displayName
        emailView.text = resources.getString(StringRes.delete_account_description, email)

        // Note switches
        note1Switch = view.findViewById(IdRes.delete_account_note1_switch)
        note2Switch = view.findViewById(IdRes.delete_account_note2_switch)
        note3Switch = view.findViewById(IdRes.delete_account_note3_switch)

        note1Switch.setOnCheckedChangeListener(this::onNote1Changed)
        note2Switch.setOnCheckedChangeListener(this::onNote2Changed)
        note3Switch.setOnCheckedChangeListener(this::onNote3Changed)

        // Delete button
        deleteButton = view.findViewById(IdRes.btn_delete_account_delete)
        deleteButton.setOnClickListener(this::onDeleteClicked)
        // Run once after the switches are bound, so the button starts disabled unless all three
        // already report checked.
        updateDeleteButtonState()

        // Registering the observer before these lateinit views are set works because LiveData
        // delivers only after the view lifecycle starts, which is after onViewCreated returns;
        // showLoading and hideLoading need progressBar, deleteButton and all three switches.
        progressBar = view.findViewById(IdRes.delete_account_progressbar)
    }

    private fun observeViewModel() {
        viewModel.deleteResult.observe(viewLifecycleOwner, this::observeDeleteState)
    }

    private fun observeDeleteState(state: Resource<Void>?) {
        // A null state has a null status and falls through to the else branch, which only hides
        // loading.
        when (state?.status) {
            Resource.Status.REQUESTING -> {
                showLoading()
            }

            // Loading stays shown, so the button stays hidden and the switches stay locked. A
            // second delete cannot be started. The account is gone: it is signed out and left
            // off this device, and sign-in starts over, saying so.
            Resource.Status.COMPLETED -> {
                // logout runs even when currentAccount is null; only deleteAccount is guarded by
                // the null check, and it is passed activity, which is nullable.
                val accounts = AccountManager.getInstance()
                val account = accounts.currentAccount
                accounts.logout(account, null)
                account?.let { accounts.deleteAccount(activity, it) }
                Toast.makeText(requireContext(), StringRes.wl_account_deleted, Toast.LENGTH_LONG).show()
                startActivity(OnBoardingActivity.createLogoutIntent(requireContext(), true))
            }

            // The dialog is generic: the errorCode and message carried by the Resource are not
            // used here, unlike in VerifyAccountFragment.
            Resource.Status.FAILED -> {
                hideLoading()
                MaterialAlertDialogBuilder(requireContext())
                    .setTitle(StringRes.Something_went_wrong)
                    .setMessage(StringRes.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                    .setPositiveButton(StringRes.OK, null).show()
            }

            else -> {
                hideLoading()
            }
        }
    }

    /**
     * These keys must match the ones written in newInstance; email or phone left out there come
     * back as null and are passed on as null.
     */
    private fun onDeleteClicked(view: View) {
        val email = arguments?.getString("email")
        val phone = arguments?.getString("phone")
        val code = arguments?.getString("verification_code")
        viewModel.deleteAccount(email, phone, code)
    }

    private fun onBackClicked(view: View) {
        activity?.onBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_delete_account, container, false)
    }

    // ===== Switch listeners =====
    private fun onNote1Changed(view: CompoundButton, checked: Boolean) {
        // The new checked value is ignored; each listener recomputes from all three switches, so
        // the order of toggling doesn't matter.
        updateDeleteButtonState()
    }

    private fun onNote2Changed(view: CompoundButton, checked: Boolean) {
        updateDeleteButtonState()
    }

    private fun onNote3Changed(view: CompoundButton, checked: Boolean) {
        updateDeleteButtonState()
    }

    private fun updateDeleteButtonState() {
        // For example, with switches on, on and off the button is disabled, and turning on the
        // third enables it.
        deleteButton.isEnabled =
            note1Switch.isChecked && note2Switch.isChecked && note3Switch.isChecked
    }

    // ===== Loading UI =====
    override fun showLoading() {
        // The button is hidden rather than disabled, so the enabled state set by
        // updateDeleteButtonState is left untouched and still applies when hideLoading shows it
        // again.
        progressBar.visibility = View.VISIBLE
        deleteButton.visibility = View.GONE
        note1Switch.isEnabled = false
        note2Switch.isEnabled = false
        note3Switch.isEnabled = false
    }

    override fun hideLoading() {
        progressBar.visibility = View.GONE
        deleteButton.visibility = View.VISIBLE
        // Re-enabling leaves each switch's checked state as it was, so the button comes back
        // exactly as enabled as before loading.
        note1Switch.isEnabled = true
        note2Switch.isEnabled = true
        note3Switch.isEnabled = true
    }

    companion object {
        fun newInstance(
            email: String?,
            phoneNumber: String?,
            verificationCode: String
        ): Fragment {
            // Email and phone are stored only when non-null, so a missing one reads back as null;
            // the code is always stored.
            val frag: Fragment = DeleteAccountFragment()
            val args = Bundle().apply {
                email?.let { putString("email", it) }
                phoneNumber?.let { putString("phone", it) }
                putString("verification_code", verificationCode)
            }
            frag.arguments = args
            return frag
        }
    }
}
