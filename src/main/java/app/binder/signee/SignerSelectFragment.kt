/*
 * Lets the user give an owner to each signer of a signature file, then asks the presenter to start
 * signing. onCreate reads the binder and file ids from the arguments. onViewCreated fills a
 * SigneeAdapter2 with the file's ordered signees, and a signee row can open a picker whose result
 * comes back to resultLauncher and is written through adapter.assignMember, keyed by "signer_id".
 * The Next action checks owners, then calls presenter.startSigning. ESignViewModel is shared with
 * the host activity. onCreate and onCreateOptionsMenu must run before the code that reads the
 * lateinit fields they set.
 */
package app.binder.signee

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.chooser.selectmembers.ReassignMemberActivity
import contract.ContactPickContract
import app.config.FeatureFlags
import app.config.LayoutRes
import app.config.MenuRes
import app.config.R
import app.dateformat.DateFormatter
import app.meet.SessionManager2
import app.model.Document2
import app.model.Room
import app.model.SigningRequest
import app.model.User
import app.model.WorkflowRole
import app.contacts.ContactItem
import app.util.BinderActionUtil
import dialog.AlertDialogBuilder
import parcel.ParcelUtils
import app.core.AppContext
import base.BaseActivity
import mvp.MvpFragment

/**
 * Acts as the adapter's action listener, as the presenter's SignatureView and as a dialog listener
 * of the host activity.
 */
class SignerSelectFragment : MvpFragment<SignersPresenter>(),
        SigneeAdapter2.ActionListener,
        SignatureView, BaseActivity.DialogListener {
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: SigneeAdapter2

    private lateinit var orgBinderId: String
    private lateinit var dstBinderId: String
    private lateinit var signatureFileId: String
    lateinit var signatureFile: Document2
    private lateinit var dstBinder: Room
    private lateinit var nextItem: MenuItem
    private lateinit var viewModel: ESignViewModel

    /**
     * Goes on only for an OK result that carries data. For a binder that is not user type and a
     * non-null user, checkCanReassign runs first. Success goes on to applyContactSelection. An
     * error goes to setProgressVisible, whose flag is true only for error code 3000, and that flag
     * picks which of two dialogs is shown.
     */
    private val resultLauncher = registerForActivityResult(ContactPickContract()) {
        if (it != null && it.resultCode == Activity.RESULT_OK && it.data != null) {
            val isBoardMember =
                    it.data!!.getBooleanExtra("is_board_member", false)
            val isTeamBoardMember =
                    it.data!!.getBooleanExtra("is_team_board_member", false)
            val contact = it.data!!.getParcelableExtra<ContactItem<*>>("contact")
            val user = contact!!.getObject() as User?
            if (!dstBinder.isUserType() && user != null) {
                BinderActionUtil.checkCanReassign(requireActivity(), user, object : app.meet.ResultCallback<Boolean> {
                    override fun onSuccess(response: Boolean?) {
                        applyContactSelection(user, it, isBoardMember, isTeamBoardMember)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        setProgressVisible(errorCode == 3000)
                    }
                })
            } else {
                applyContactSelection(user, it, isBoardMember, isTeamBoardMember)
            }
        }
    }

    /**
     * Checks whether all signers are assigned.
     */
    private fun allSignersAssigned(signees: List<SigningRequest>): Boolean {
        // True when no signer is both unsubmitted and without an owner, so submitted signers count
        // as assigned whatever their owner. An empty list gives true.
        return !signees.any { !it.isSubmittedFlag && it.owner == null }
    }

    /**
     * The positive button gives every unsubmitted, unowned signer the current session user and
     * sets orderCount to 0. It then redraws every row and runs the Next handling again, so the
     * check sees the new owners.
     */
    private fun showAssignRemainingDialog() {
        AlertDialogBuilder(requireContext()).setTitle(R.string.unassigned_signers_title)
                .setMessage(R.string.unassigned_signers_message)
                .setPositiveButton(R.string.assign_to_me) { dialog, which ->
                    adapter.signees.forEach { signer ->
                        if (!signer.isSubmittedFlag && signer.owner == null) {
                            signer.owner = SessionManager2.getInstance().getCurrentUser()
                        }
                    }
                    adapter.orderCount = 0
                    adapter.notifyItemRangeChanged(0, adapter.itemCount)
                    onOptionsItemSelected(nextItem)
                }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Shown instead when assign-to-self is turned off. It has only a close button, so the user
     * must assign each signer by hand.
     */
    private fun showSignerRequiredDialog() {
        AlertDialogBuilder(context!!).setTitle(R.string.signer_required_title)
                .setMessage(R.string.signer_required_message)
                .setNegativeButton(R.string.close, null).show()
    }

    /**
     * There are three paths, and each needs a "signer_id" extra or nothing changes. A user who
     * already owns a signer in the list, or a WorkflowRole, is assigned at once. For example, if
     * u1 owns signer A, picking u1 for signer B gives no dialog. Anyone else who is not a board
     * member is assigned only after the confirm dialog. A board member is assigned at once, after
     * an info dialog when they are also a team board member.
     */
    private fun applyContactSelection(
        user: User?,
        it: ActivityResult,
        isBoardMember: Boolean,
        isTeamBoardMember: Boolean
    ) {
        if (adapter.signees.any { it.owner != null && it.owner?.userId == user?.userId } || user is WorkflowRole) {
            val signerId = it.data?.getStringExtra("signer_id")
            if (signerId != null) {
                adapter.assignMember(signerId, user!!)
            }
        } else {
            if (!isBoardMember) {
                AndroidUtils.showDeleteConfirmDialog(requireContext()) { dialog, which ->
                    val signerId = it.data?.getStringExtra("signer_id")
                    if (signerId != null) {
                        adapter.assignMember(signerId, user!!)
                    }
                }
            } else {
                if (isTeamBoardMember) {
                    AndroidUtils.showInfoDialog(requireContext(), user != null && user.isServiceAccount)
                }
                val signerId = it.data?.getStringExtra("signer_id")
                if (signerId != null) {
                    adapter.assignMember(signerId, user!!)
                }
            }
        }
    }

    /**
     * Builds the extras for ReassignMemberActivity: the current owner's id (null when unassigned),
     * the destination binder wrapped as a parcelable, and the signer id so the result can be
     * routed back. Whether roles can be picked comes from viewModel.canCommitDirectly().
     */
    private fun createReassignIntent(signee: SigningRequest): Intent {
        val intent = Intent(getHostActivity(), ReassignMemberActivity::class.java)
        val bundle: Bundle = Bundle()
        bundle.putInt("invite_type", 28)
        bundle.putBoolean("is_create_edit", true)
        bundle.putString("current_assignee_user_id", signee.owner?.userId)
        bundle.putParcelable("BinderObjectVO", ParcelUtils.wrap(BinderObjectVO.from(dstBinder)))
        bundle.putString("signer_id", signee.id)
        bundle.putBoolean("is_role_supprot", viewModel.canCommitDirectly())
        bundle.putBoolean("is_role_enable", true)
        intent.putExtras(bundle)
        return intent
    }


    /**
     * Checks whether all signers are in locked state.
     */
    private fun allSignersLocked(signees: List<SigningRequest>): Boolean {
        // True when every signer is submitted, which leaves no one to send to. An empty list also
        // gives true.
        return !signees.any { !it.isSubmittedFlag }
    }

    /**
     * Opens the reassign picker for this signee, and its result comes back to resultLauncher.
     */
    override fun onSigneeRemoved(signee: SigningRequest) {
        val intent = createReassignIntent(signee)
        intent.putExtra("signer_id", signee.id)
        resultLauncher.launch(intent)
    }

    /**
     * Checking a row always enables Next. Unchecking leaves Next enabled only while at least one
     * signer is unsubmitted.
     */
    override fun onSigneeToggled(checked: Boolean) {
        if (checked) { // set Next to enabled
            setNextEnabled(true)
        } else {
            setNextEnabled(!allSignersLocked(adapter.signees))
        }
    }

    /**
     * Picks a title and message from two string pairs by the flag. Its proceed button still calls
     * startSigning with the current signees and the same arguments as the Next path.
     */
    override fun setProgressVisible(show: Boolean) {
        val title = if (show) {
            AppContext.getString(R.string.reassign_dismissed_title)
        } else AppContext.getString(R.string.reassign_failed_title)
        val message = if (show) {
            AppContext.getString(R.string.reassign_dismissed_message)
        } else AppContext.getString(R.string.reassign_failed_message)
        AlertDialogBuilder(context!!).setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.close, null)
                .setPositiveButton(R.string.proceed) { dialog, which ->
                    presenter.startSigning(orgBinderId, dstBinderId, signatureFileId, adapter.signees, signatureFile.name, viewModel.isDueDateFixed())
                }.show()
    }

    /**
     * Presenter callback that ends the whole flow by finishing the host activity.
     */
    override fun refreshSignees() {
        getHostActivity()?.finish()
    }

    /**
     * Stores the file, its ids and a fresh Room in the shared view model. Name, description and
     * due date are copied into actionData only on first load, so coming back later does not
     * overwrite them.
     */
    override fun showFile(signatureFile: Document2) {
        viewModel.setSignatureFile(signatureFile)
        viewModel.setSignatureFileId(signatureFileId)
        viewModel.setOrgBinderId(orgBinderId)
        viewModel.binder = Room(dstBinderId)
        if (viewModel.isFirstLoad()) {
            viewModel.setFirstLoad(false)
            val actionData = viewModel.actionData()
            actionData.name = signatureFile.name
            actionData.description = signatureFile.description
            // A due date of 0 leaves actionData's due date unset.
            if (signatureFile.dueDate != 0L) {
                if (viewModel.isDueTimeEnabled()) {
                    actionData.dueDate = signatureFile.dueDate
                } else {
                    // A fixed date is kept as it is. Otherwise the value is an offset: for
                    // example, 86400000 ms becomes now plus one day, passed through
                    // DateFormatter.normalize.
                    if (viewModel.isDueDateFixed()) {
                        actionData.dueDate = signatureFile.dueDate
                    } else {
                        // the due date is an offset from now
                        actionData.dueDate = DateFormatter.normalize(System.currentTimeMillis() + signatureFile.dueDate)
                    }
                }
            }
        }
        // Goes on to NewESignFragment and adds this step to the back stack, so Back returns to
        // signer selection.
        parentFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, NewESignFragment.newInstance(dstBinderId), "new_Esign")
                .addToBackStack(null)
                .commit()
    }

    /**
     * Handles only an OK result for request code 142. It reads the BinderMemberVO parcelable with
     * the typed getter on API 33 and above, or the untyped one before that. It then assigns the
     * unwrapped member to the returned signer id.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 142) {
            var parcelable: Parcelable? = null
            if (data != null) {
                if (Build.VERSION.SDK_INT >= 33) {
                    parcelable = data.getParcelableExtra(BinderMemberVO.NAME, Parcelable::class.java)
                } else {
                    val parcelableExtra = data.getParcelableExtra<Parcelable>(BinderMemberVO.NAME)
                    if (parcelableExtra is Parcelable) {
                        parcelable = parcelableExtra
                    }
                }
            }
            val memberVO: BinderMemberVO = ParcelUtils.unwrap(parcelable)
            if (data != null) {
                val signerId = data.getStringExtra("signer_id")
                if (signerId != null) {
                    adapter.assignMember(signerId, memberVO.toBinderMember())
                }
            }
        }
    }

    /**
     * The view model is scoped to the activity, so fragments of the same activity share this
     * state. Missing ids become "". signatureFile starts as a Document2 holding only its binder id
     * and item id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        val args = arguments
        viewModel = ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
        presenter = SignersPresenter().also {
            it.attach(null)
        }
        orgBinderId = args?.getString("extra_args_content_library_orginal_binder_id", "") ?: ""
        dstBinderId = args?.getString("extra_args_content_library_dst_binder_id", "") ?: ""
        viewModel.setDstBinderId(dstBinderId)
        signatureFileId = args?.getString("extra_args_content_library_esign_file_id", "") ?: ""
        signatureFile = Document2().apply {
            setBinderId(orgBinderId)
            setItemId(signatureFileId)
        }
        dstBinder = Room(dstBinderId)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_select_signer, container, false)
    }

    /**
     * Clears entries left by other fragments. The Next item gets a MenuButton as its action view,
     * and the button's click is routed into onOptionsItemSelected by hand, because a menu item
     * with an action view sends its clicks to that view. Next starts enabled.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        inflater.inflate(MenuRes.select_signer, menu)

        nextItem = menu.findItem(R.id.menu_content_library_esign_next)
        nextItem.also { menuItem ->
            val button = MenuButton(requireContext())
            button.text = getString(R.string.Next)
            button.setOnClickListener {
                onOptionsItemSelected(nextItem)
            }
            menuItem.actionView = button
            setNextEnabled(true)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.detach()
    }

    /**
     * The order is: unassigned signers first lead to the assign-remaining dialog or the
     * signer-required dialog, depending on FeatureFlags. If some signer is still unsubmitted,
     * signing starts. If all are submitted, Next is disabled instead. The result of super is
     * always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_content_library_esign_next) {
            adapter.signees.also { signees ->
                val allSignersAssigned = allSignersAssigned(signees)

                if (!allSignersAssigned) {
                    if (FeatureFlags.isAssignToSelfEnabled()) {
                        showAssignRemainingDialog()
                    } else {
                        showSignerRequiredDialog()
                    }
                } else {
                    if (!allSignersLocked(signees)) {
                        presenter.startSigning(orgBinderId, dstBinderId, signatureFileId, signees, signatureFile.name, viewModel.isDueDateFixed())
                    } else {
                        setNextEnabled(false)
                    }
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Does nothing when the item has no action view.
     */
    private fun setNextEnabled(enabled: Boolean) {
        val actionView = nextItem.actionView
        actionView?.let { v ->
            v.isEnabled = enabled
        }
    }

    /**
     * The adapter gets dstBinder as its callback and shows order numbers only when the file is
     * signed by order. It gets the signees in their stored order. The presenter gets this view
     * only after the adapter exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.select_signer_recycler)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = SigneeAdapter2().also {
            recyclerView.adapter = it
            it.actionListener = this
            it.callback = dstBinder
            it.numbersVisible = signatureFile.isSignByOrder
            it.addSignees(signatureFile.orderedSignees)
        }

        presenter.setView(this)
    }

    /**
     * Back navigation is always allowed from this step.
     */
    override fun canNavigateBack(): Boolean {
        return true
    }

    companion object {
        /**
         * Copies the caller's mappings into a new Bundle, so later puts on the caller's Bundle do
         * not reach this fragment.
         */
        fun newInstance(args: Bundle): SignerSelectFragment {
            val fragment = SignerSelectFragment()
            fragment.arguments = Bundle().also {
                it.putAll(args)
            }
            return fragment
        }
    }
}
