/*
 * Runs the screen where files are added to a file request and then submitted. onCreate reads a
 * parcelled transaction from the arguments. onViewCreated then sets up the toolbar, the file list,
 * the add-file controls and the event-bus registration, and creates the activity-scoped
 * FileRequestViewModel that holds the transaction, the uploaded files and the commit status.
 * LiveData observers keep the list, the Submit item and the activity's lifetime in step with that
 * view model. Bus events that carry this screen's transaction or workflow step open dialogs, and
 * confirming any of them posts code 222 and finishes the activity.
 */
package filerequest

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.action.ActionObjectSubscriber
import app.config.IdRes
import app.config.LayoutRes
import app.config.ResourceIds
import app.config.StringRes
import event.BusEvent
import app.flow2.FileInfo
import app.model.BinderTransaction
import app.model.Room
import app.model.WorkflowStep
import app.util.BinderActionUtil
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.action.ActionFileAdapter
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.util.Log
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

class FileRequestUploadFilesFragment : BaseActionFragment<FileRequestViewModel>() {

    private lateinit var descriptionView: TextView
    private lateinit var actionButton: Button
    private lateinit var toolbar: Toolbar
    /**
     * Created and subscribed to the transaction at the end of onViewCreated, and unsubscribed in
     * onDestroyView; the safe call there does nothing if it was never created.
     */
    private var fileUploadHelper: ActionObjectSubscriber? = null
    /**
     * Set in onCreate only when the arguments hold the BinderTransactionVO key; every later use
     * expects it set, because reading an unset lateinit property throws.
     */
    lateinit var binderTransaction: BinderTransaction

    private fun showExitDialog() {
        // The flag passed says whether the transaction has a workflow step; confirming posts code
        // 222 and closes the activity.
        BinderActionUtil.showTypeAlert(requireContext(), binderTransaction.workflowStep != null, getString(StringRes.File_Request)) { _, _ ->
            EventBus.getDefault().post(BusEvent(222))
            requireActivity().finish()
        }
    }

    private fun showDeletedDialog() {
        BinderActionUtil.showWarningAlert(requireContext()) {
            EventBus.getDefault().post(BusEvent(222))
            requireActivity().finish()
        }
    }

    /**
     * While any file is still unprocessed, only the dialog is shown and nothing else changes.
     * Otherwise the add button is disabled, autoCommit is turned off and the rows are redrawn
     * before submitStep runs; the outcome arrives through actionState, where FAILED undoes these
     * three steps.
     */
    fun submit() {
        if (viewModel.hasUnprocessedFiles()) {
            showUnprocessedDialog()
        } else {
            actionButton.isEnabled = false
            viewModel.autoCommit = false
            adapter.notifyDataSetChanged()
            viewModel.submitStep()
        }
    }

    fun updateSubmitState() {
        val localFileList = viewModel.uploadedFiles
        // For example, with zero uploaded files (or a null map) Submit stays disabled, and the
        // first file added through fileAddedEvents enables it.
        val submitEnable = !localFileList.isNullOrEmpty()
        setSubmitEnabled(submitEnable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (requireArguments().containsKey("BinderTransactionVO")) {
            // API 33 and above use the typed getParcelable; older versions use the untyped
            // overload.
            val argObj: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requireArguments().getParcelable("BinderTransactionVO", Parcelable::class.java)
            } else {
                requireArguments().getParcelable("BinderTransactionVO")
            }
            // Parcels.unwrap returns the wrapped BinderTransactionVO, which is converted to the
            // model the rest of the screen compares against.
            binderTransaction = (Parcels.unwrap(argObj) as BinderTransactionVO).toBinderTransaction()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Replaces the item's view with a MenuButton so that clicks go to submit() instead of the
        // plain menu-item handling.
        submitMenuItem?.apply {
            val menuButton = MenuButton(requireContext())
            menuButton.text = getString(StringRes.Submit)
            menuButton.setOnClickListener {
                submit()
            }
            this.actionView = menuButton
        }
        // The menu items exist only from this point, so the enabled state computed earlier by the
        // file observers is applied again here.
        updateSubmitState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(LayoutRes.fragment_file_request_upload_files, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so no bus events reach this fragment
        // after its view is gone.
        EventBus.getDefault().unregister(this)
        fileUploadHelper?.unsubscribe()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home finishes the activity straight away, with no exit dialog, and still passes the
            // item to super.
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        // Each case acts only when the event's data equals this screen's own transaction or step;
        // any other code or object is ignored.
        when (event.code) {
            223 -> {
                val transaction = event.data as BinderTransaction
                if (transaction == binderTransaction) {
                    BinderActionUtil.showDeleteConfirmAlert(requireContext(),
                        StringRes.File_Request) {
                        EventBus.getDefault().post(BusEvent(222))
                        requireActivity().finish()
                    }
                }
            }
            224 -> {
                val step = event.data as WorkflowStep
                if (step == binderTransaction.workflowStep) {
                    BinderActionUtil.showDeleteAlert(requireContext()) {
                        EventBus.getDefault().post(BusEvent(222))
                        requireActivity().finish()
                    }
                }
            }
            227 -> {
                // Code 227 for this transaction opens the warning dialog, which also posts 222 and
                // finishes.
                if (event.data as BinderTransaction == binderTransaction) {
                    showDeletedDialog()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        toolbar = view.findViewById(IdRes.toolbar)
        // The toolbar becomes the support action bar, and the options menu is requested only when
        // that action bar exists.
        val appCompatActivity = hostActivity as AppCompatActivity?
        appCompatActivity?.apply {
            setSupportActionBar(toolbar)
            supportActionBar?.apply {
                setDisplayHomeAsUpEnabled(true)
                title = this@FileRequestUploadFilesFragment.getString(StringRes.Upload_Files)
                setHasOptionsMenu(true)
            }
        }
        EventBus.getDefault().register(this)
        // initTempBinder assigns viewModel, so it has to run before any viewModel access below it,
        // including the next line.
        initTempBinder()
        viewModel.transaction = binderTransaction

        descriptionView = view.findViewById(IdRes.tv_description)

        actionButton = view.findViewById(IdRes.tv_add_file)

        //file list
        initAttachmentsView(view.findViewById(IdRes.rv_attachments))
        // The !! holds because initAttachmentsView has just assigned the field.
        attachmentsView!!.layoutManager = LinearLayoutManager(requireContext())
        initAdapter(ActionFileAdapter(requireContext(), viewModel, true, this))
        attachmentsView!!.adapter = adapter

        //add file dropdown box
        initAddFileGroup(view.findViewById(IdRes.add_file_group))
        // The add-file choices start hidden; openFilePicker toggles them.
        addFileGroup!!.visibility = View.GONE

        view.findViewById<Button>(IdRes.add_file_button).setOnClickListener {
            openFilePicker()
        }

        actionButton.setOnClickListener {
            // The checks run in order: upload limit first, then readiness of the temporary
            // conversation, and only then the picker.
            if (viewModel.isUploadLimitReached) {
                showUploadLimitDialog()
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(viewModel.tempBinder.name)) {
                Log.w("FileRequestUploadFilesFragment", "onViewCreated: temp binder is not ready!")
                // When the temporary conversation has no name yet, confirming the dialog starts
                // creating it again instead of opening the picker.
                AndroidUtils.showConfirmDialog(appCompatActivity!!, false, DialogInterface.OnClickListener { _, _ ->
                    viewModel.createTempConversation()
                }, null)
                return@setOnClickListener
            }

            openFilePicker()
        }

        // The description is shown only when it is non-empty.
        descriptionView.visibility = if (!TextUtils.isEmpty(binderTransaction.description)) View.VISIBLE else View.GONE
        descriptionView.text = binderTransaction.description
        viewModel.restoreAttachments()

        viewModel.actionState.observe(viewLifecycleOwner) {
            when (it) {
                CommitStatus.COMMITTING -> {
                    submitMenuItem?.apply {
                        // While the commit is running, a progress view replaces the Submit button.
                        setActionView(LayoutRes.layout_action_progress)
                    }
                }
                CommitStatus.COMMITTED -> requireActivity().finish()
                // COMMITTING replaced the action view, so a new Submit button is built here; the
                // add button, autoCommit and the rows are then restored to their state before
                // submit().
                CommitStatus.FAILED -> {
                    submitMenuItem?.apply {
                        val menuButton = MenuButton(requireContext())
                        menuButton.text = getString(StringRes.Submit)
                        menuButton.setOnClickListener {
                            submit()
                        }
                        actionView = menuButton
                    }
                    actionButton.isEnabled = true
                    viewModel.autoCommit = true
                    adapter.notifyDataSetChanged()
                }
                CommitStatus.FLOW_STEP_INVALID_STATUS ->
                    showExitDialog()
                else -> {}
            }
        }

        observeFiles()
        fileUploadHelper = ActionObjectSubscriber()
        fileUploadHelper?.subscribe(binderTransaction)
    }

    override fun onFileClick(fileInfo: FileInfo) {
        // Only files already present in uploadedFiles under this key open; a file with no entry
        // there does nothing when clicked.
        val item = viewModel.uploadedFiles[fileInfo.getFileKey()]
        if (item != null) {
            // The Room passed to the navigator carries only the file's name.
            val binder = Room()
            binder.name = item.name
            BinderNavigator.openBinderFile(hostActivity, binder, viewModel.transaction, item, null, true, true,
                false,
                false,
                true,
            )
        }
    }

    override fun createViewModel(): FileRequestViewModel {
        // Scoped to the activity, so other fragments of the same activity get the same instance
        // and its state survives configuration changes.
        return ViewModelProvider(requireActivity())[FileRequestViewModel::class.java]
    }

    fun getAddFileTag(): String {
        return "FILE_REQUEST_ADD_FILE"
    }

    override fun getLayoutId(): Int {
        return ResourceIds.file_request_icon
    }

    fun getSubtitle(): String {
        return ""
    }

    /** The files list's adapter and view, and the add-file choices, once the view is made. */
    lateinit var adapter: ActionFileAdapter
    private var attachmentsView: RecyclerView? = null

    /** The Submit item of the menu (the editor's Next item, with its own button). */
    private val submitMenuItem: MenuItem?
        get() = nextMenuItem

    private fun initAttachmentsView(view: RecyclerView) {
        // Keeps this fragment's reference and the base class field pointing at the same list view.
        attachmentsView = view
        attachmentsRecyclerView = view
    }

    private fun initAdapter(fileAdapter: ActionFileAdapter) {
        adapter = fileAdapter
        // The adapter is likewise stored both here and in the base class field.
        attachmentsAdapter = fileAdapter
    }

    private fun initAddFileGroup(group: Group) {
        addFileGroup = group
    }

    /** The view model, and the conversation the picked files are uploaded into before they go on the request. */
    private fun initTempBinder() {
        viewModel = createViewModel()
        viewModel.createTempConversation()
        val binder = Room()
        // A dest_binder_id argument takes precedence; when it is absent, the transaction's own
        // binderId is used.
        binder.setBinder(requireArguments().getString("dest_binder_id") ?: binderTransaction.binderId)
        viewModel.binder = binder
    }

    /** Opens the add-file choices (the editor's file sources), or closes them when open. */
    private fun openFilePicker() {
        // The selector fragment is created the first time only; later calls just toggle its
        // visibility.
        if (childFragmentManager.findFragmentById(IdRes.fragment_container_files) == null) {
            createFileSelector()
        }
        toggleFileSelector()
    }

    private fun showUploadLimitDialog() {
        showMaxFilesLimitAlert()
    }

    /** Files still uploading or failed: the request can't be submitted until they are done or removed. */
    private fun showUnprocessedDialog() {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(StringRes.info)
            .setMessage(StringRes.file_request_files_processing)
            .setPositiveButton(StringRes.OK, null)
            .show()
    }

    /** The add-file choices say whether they have any entry; the button opens them. */
    override fun showAddButton(tag: String, show: Boolean) {
        // After the view is destroyed, view is null and the call has no effect.
        view?.findViewById<View>(IdRes.add_file_button)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun setSubmitEnabled(enabled: Boolean) {
        // Both are set because the custom action view receives the clicks itself, so disabling
        // only the item would leave the button active.
        submitMenuItem?.isEnabled = enabled
        submitMenuItem?.actionView?.isEnabled = enabled
    }

    /** The list follows the files picked, uploaded and removed, and Submit follows the list. */
    private fun observeFiles() {
        viewModel.fileAddedEvents.observe(viewLifecycleOwner) {
            adapter.notifyDataSetChanged()
            updateSubmitState()
        }
        viewModel.fileUpdatedEvents.observe(viewLifecycleOwner) {
            adapter.notifyDataSetChanged()
            updateSubmitState()
        }
        viewModel.fileRemovedEvents.observe(viewLifecycleOwner) { fileInfo ->
            viewModel.attachedFiles.remove(fileInfo)
            adapter.notifyDataSetChanged()
            updateSubmitState()
        }
    }
}
