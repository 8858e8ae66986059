/*
 * Hosts the signer-picking step of a new envelope: a list of signers backed by the
 * NewEnvelopeViewModel, which is shared across the activity. Editing a row launches the
 * reassign-member chooser through resultLauncher. handleContactResult takes the picked contact,
 * may run a reassign check, then hands it to addUser. addUser stores the contact against the
 * signer id read back from the result. The toolbar Next button validates the recipients and, when
 * they pass, pushes NewEsignFragment onto the e-sign container.
 */
package app.docusign

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.FeatureFlags
import app.config.R
import app.meet.ResultCallback
import app.meet.SessionManager
import app.model.Room
import app.model.User
import app.contacts.ContactItem
import app.util.BinderActionUtil
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import com.belrazo.util.Log
import contract.ContactPickContract
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import parcel.ParcelUtils
import model.DSRecipientList
import base.BaseFragment

class SelectSignerFragment : BaseFragment(), SignerAdapter.OnSignerActionListener {
    private lateinit var viewModel: NewEnvelopeViewModel
    private lateinit var recyclerView: RecyclerView
    private lateinit var signersAdapters: SignerAdapter
    /**
     * Registered while the fragment is constructed, as the Activity Result API requires before the
     * fragment is started; every result goes to handleContactResult.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ContactPickContract(), ::handleContactResult)
    /**
     * Assigned in onCreateOptionsMenu; setNextEnabled toggles this item's custom action view, not
     * the item itself.
     */
    private lateinit var mNext: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_signers, container, false)
    }

    // the default logic to add user to adapter.
    private fun addUser(user: User, result: ActivityResult, isBoardMember: Boolean, isTeamBoardMember: Boolean) {
        // A user with no email is refused with a warning, and no signer changes.
        if (TextUtils.isEmpty(user.email)) {
            AndroidUtils.showWarningDialog(requireContext())
            return
        }
        // There are three paths. An existing member is assigned at once. A non-board member is
        // assigned only from inside the confirm dialog's listener. A board member is assigned
        // directly, after an info dialog for team-board members. Every path needs the signer_id
        // extra in the result and assigns nothing without it.
        val isExist = viewModel.containsMember(user)
        Log.d("DSSelectSignerFragment", "addUser: isExist=$isExist")
        if (isExist) {
            val signerId = result.data?.getStringExtra("signer_id")
            signerId?.let {
                signersAdapters.putMember(it, user)
            }
        } else if (!isBoardMember) {
            AndroidUtils.showDeleteConfirmDialog(requireContext(), DialogInterface.OnClickListener { _, _ ->
                result.data?.getStringExtra("signer_id")?.let {
                    signersAdapters.putMember(it, user)
                }
            })
        } else {
            if (isTeamBoardMember) {
                AndroidUtils.showInfoDialog(requireContext(), user.isServiceAccount)
            }

            val signerId = result.data?.getStringExtra("signer_id")
            signerId?.let {
                signersAdapters.putMember(it, user)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The activity scope makes this the same view model instance that other fragments in the
        // activity receive, holding the draft and member choices.
        viewModel = ViewModelProvider(requireActivity())[NewEnvelopeViewModel::class.java]
        signersAdapters = SignerAdapter(viewModel)
        signersAdapters.listener = this
        // the layout's other views are the e-sign screen's signer page
        view.findViewById<View>(R.id.sign_signers_layout).visibility = View.GONE
        recyclerView = view.findViewById(R.id.select_signers_recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = signersAdapters
        // Order numbers are shown only when hasMultipleRoutes is true.
        signersAdapters.showOrderNumber = viewModel.hasMultipleRoutes()
        signersAdapters.reset()
        viewModel.preloadDocuments()
    }

    private fun handleContactResult(result: ActivityResult?) {
        // Cancelled picks and results without data are dropped with no message.
        if (result == null || result.resultCode != Activity.RESULT_OK || result.data == null) {
            return
        }
        val isBoardMember = result.data!!.getBooleanExtra("is_board_member", false)
        val isTeamBoardMember = result.data!!.getBooleanExtra("is_team_board_member", false)
        val contactItem = result.data!!.getParcelableExtra<ContactItem<*>>("contact")!!
        val user = contactItem.getData() as User?

        if (!Room(viewModel.draftId).isUserType &&
            user != null) {
            // For a room that is not a user type, the pick first goes through checkCanReassign.
            // Any success callback proceeds to addUser, whatever its Boolean. An error shows the
            // unavailable dialog and adds nothing. User-type rooms skip the check.
            BinderActionUtil.checkCanReassign(requireActivity(), user, object :
                ResultCallback<Boolean> {
                override fun onSuccess(data: Boolean) {
                    addUser(user, result, isBoardMember, isTeamBoardMember)
                }

                override fun onError(errorCode: Int, errorMsg: String?) {
                    AndroidUtils.showUnavailableDialog(requireContext())
                }
            })
        } else {
            addUser(user!!, result, isBoardMember, isTeamBoardMember)
        }
    }

    companion object {
        /**
         * The arguments bundle is empty; the fragment reads its state from the shared view model
         * instead.
         */
        fun newInstance(): SelectSignerFragment {
            val bundle = Bundle()
            val fragment = SelectSignerFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Called by SignerAdapter through the listener set in onViewCreated; the chooser's result
     * returns through handleContactResult.
     */
    override fun onEditSigner(signer: DSRecipientList.Item) {
        Log.d("DSSelectSignerFragment", "onAction: signer=$signer")
        val intent = createReassignIntent(signer)
        resultLauncher.launch(intent)
    }

    /**
     * Builds the chooser's extras. signer_id is the value addUser later reads from the result to
     * decide which row receives the picked user.
     */
    private fun createReassignIntent(signer: DSRecipientList.Item): Intent {
        val context = requireContext()
        val intent = Intent(context, ReassignMemberActivity::class.java)
        val bundle = Bundle()
        bundle.putInt("invite_type", 28)
        bundle.putBoolean("is_create_edit", true)
        val currentMember = viewModel.getMember(signer)
        bundle.putString("current_assignee_user_id", currentMember?.userId)
        // BinderObjectVO is attached only when the draft id is non-empty.
        if (!TextUtils.isEmpty(viewModel.draftId)) {
            bundle.putParcelable(
                "BinderObjectVO",
                ParcelUtils.wrap(BinderObjectVO.from(Room(viewModel.draftId)))
            )
        }
        bundle.putString("signer_id", signer.getId())
        bundle.putBoolean("is_role_supprot", viewModel.canCommitDirectly())
        bundle.putBoolean("is_role_enable", false)
        intent.putExtras(bundle)
        return intent
    }

    /**
     * Turning a selection on always enables Next. Turning one off keeps Next enabled only while
     * some signer is not yet completed.
     */
    override fun onSignerSelectionChanged(enabled: Boolean) {
        Log.d("DSSelectSignerFragment", "enableSigner: enabled=$enabled")
        if (enabled) {
            setNextEnabled(true)
        } else {
            setNextEnabled(!viewModel.allSignersCompleted())
        }
    }

    override fun onCreateOptionsMenu(
        menu: Menu,
        inflater: MenuInflater
    ) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing first removes any items already in the menu, so only the Next item is left.
        menu.clear()
        inflater.inflate(R.menu.menu_esign_next, menu)
        val item = menu.findItem(R.id.menu_esign_next)
        mNext = item
        // A custom action view replaces the item's normal rendering, so its click is routed by
        // hand into the same handling as selecting the item.
        val view = MenuButton(requireContext())
        view.text = getString(R.string.Next)
        view.setOnClickListener { v: View? -> onNextClicked(mNext) }
        item.actionView = view
        setNextEnabled(true)
    }

    private fun setNextEnabled(enabled: Boolean) {
        mNext.actionView?.let { it.isEnabled = enabled }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The checks run in order. With missing recipients, the confirm dialog opens if
        // self-signing is enabled, otherwise the info dialog. If every signer is completed, Next
        // is disabled. Otherwise the next screen opens when there are multiple routes or no
        // duplicate members. Duplicates in a single route get the unavailable dialog.
        if (item.itemId == R.id.menu_esign_next) {
            if (!viewModel.hasAllRecipients()) {
                if (FeatureFlags.isSelfSignerEnabled()) {
                    showConfirmDialog()
                } else {
                    showInfoDialog()
                }
            } else if (viewModel.allSignersCompleted()) {
                setNextEnabled(false)
            } else if (viewModel.hasMultipleRoutes() || !viewModel.hasDuplicateMembers()) {
                // Using add with addToBackStack keeps this fragment beneath the new one, so Back
                // returns here.
                parentFragmentManager.beginTransaction()
                    .add(R.id.esign_container, NewEsignFragment.newInstance(viewModel.draftId), "fragment_new_envelope")
                    .addToBackStack(null).commit()
            } else {
                AndroidUtils.showUnavailableDialog(requireContext())
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun onNextClicked(item: MenuItem) {
        onOptionsItemSelected(item)
    }

    private fun showConfirmDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.esign_confirm_title)
            .setMessage(R.string.esign_confirm_message)
            .setPositiveButton(R.string.esign_confirm_positive) { dialog, which -> confirmSigners(dialog, which) }
            .setNegativeButton(R.string.esign_confirm_negative, null)
            .show()
    }

    private fun confirmSigners(dialog: DialogInterface?, i: Int) {
        // Each unlocked signer with no member entry gets the current session user, keyed by signer
        // id. For example, with signer A locked and empty, B unlocked and empty, and C unlocked
        // and assigned, only B is filled.
        viewModel.signers.forEach { signer ->
            if (!signer.isLocked() && viewModel.membersByEmail[signer.getId()] == null) {
                viewModel.membersByEmail[signer.getId()!!] = SessionManager.getInstance().currentUser
            }
        }

        // Order numbering restarts from zero before the adapter is reset with the new assignments.
        signersAdapters.orderCounter = 0
        signersAdapters.reset()

        // Re-runs the Next checks on the filled-in signers; passing mNext sends it down the same
        // path as a toolbar tap.
        onOptionsItemSelected(mNext)
    }

    /**
     * Shown instead of the confirm dialog when self-signing is off; it only offers dismissal and
     * leaves the signers untouched.
     */
    private fun showInfoDialog() {
        val builder = context?.let { MaterialAlertDialogBuilder(it) }
        builder!!.setTitle(R.string.esign_missing_signers_title)
            .setMessage(R.string.esign_missing_signers_message)
            .setNegativeButton(R.string.esign_missing_signers_dismiss, null)
        builder.show()
    }
}
