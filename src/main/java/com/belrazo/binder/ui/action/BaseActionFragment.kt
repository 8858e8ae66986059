/*
 * Provides the base screen where a new action is written: its title, description, attachments and
 * due date. Subclasses supply the view model and can change the layout, label, icon and whether
 * files can be added. onViewCreated calls initViewModel first, so every listener, picker and
 * observer after it works on that one view model. LiveData observers keep the attachment list and
 * the Next button in step with the view model's file events. File sources picked in the child
 * selector go through onFileEntryClick to a permission request, a picker, the camera, the scanner
 * or another screen, and their results end in the view model's upload methods. Next saves the
 * inputs and stacks ActionSettingsFragment on the parent's overlay container, which is the first
 * of the two later steps defined at the end.
 */
package com.belrazo.binder.ui.action

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.ActivityClassProvider
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.scan.DocScanActivity
import app.media.MediaPicker.ImageInfo
import app.media.MediaPicker.VideoInfo
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.widget.MenuButton
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log
import acknowledgement.AdditionalOptionsFragment
import base.BaseFragment
import contentlibrary.ContentLibraryListFragment
import app.core.AppContext
import datepicker.DueDatePicker
import esign.TitledFragment
import app.config.FeatureFlags
import fileimport.FileImportFragment
import fileimport.FileSelectorFragment
import app.flow2.FileInfo
import app.model.BinderFile
import app.model.Room
import res.R
import selectbinder.SelectBinderFragment
import app.dateformat.DateFormatter
import utils.ActivityResultHelper
import app.util.CameraUtils
import app.util.DateFormatUtils
import app.util.FilePicker
import utils.FragmentUtils
import app.util.LinkUtils
import permission.PermissionHelper
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * The type parameter lets a subclass reach its own view model type through viewModel. The fragment
 * is also the TextWatcher for both text fields and the ActionFileListener for the attachment
 * adapter, so edits and row taps come back to its own methods.
 */
abstract class BaseActionFragment<T : ActionViewModel<*>> : BaseFragment(), FileSelectorFragment.OnFileEntryListener, TextWatcher, ActionFileListener, TitledFragment {
    /**
     * Subclasses can read this field, but only this class assigns it. The trimmed title alone
     * decides whether Next is enabled, through updateNextMenuState and isInputEmpty.
     */
    protected var titleEditText: TextInputEditText? = null
        private set
    private var descriptionEditText: TextInputEditText? = null
    private lateinit var labelView: TextView
    protected lateinit var typeIconView: ImageView
    private lateinit var addFileButton: Button
    protected lateinit var addFileGroup: Group
    private var fileSelectorFragment: FileSelectorFragment? = null
    /**
     * This stays null until onCreateOptionsMenu runs, so updateNextMenu does nothing before the
     * menu exists.
     */
    protected var nextMenuItem: MenuItem? = null
        private set
    lateinit var attachmentsRecyclerView: RecyclerView
    protected lateinit var attachmentsAdapter: ActionFileAdapter
    lateinit var dueDateEditText: TextInputEditText
    protected lateinit var additionalOptions: MaterialButton
    private var showAddFile = true
    /**
     * initViewModel assigns this from createViewModel. Reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var viewModel: T
    /**
     * Each fragment has one Room. Its id comes from the "dest_binder_id" argument, and
     * initViewModel hands it to the view model.
     */
    private val binder: Room = Room()
    /**
     * This is read only through isBlackListEnabled, which subclasses may override. It decides
     * whether addFromConversation passes a page type black list.
     */
    private val enableBlackList = true

    override fun showAddButton(tag: String, show: Boolean) {
        Log.d("NewActionFragment", "showAddButton: show={}", show)
        showAddFile = show
        // The button shows only when the selector asks for it and the subclass allows files.
        // addFileButton is lateinit, so this throws if it is called before onViewCreated.
        addFileButton.visibility = if (show && canAddFiles()) View.VISIBLE else View.GONE
    }

    override fun onFileEntryClick(listener: View.OnClickListener?, id: Int, view: View?, extra: Bundle?) {
        Log.d("NewActionFragment", "onFileEntryClick: id=" + id)
        // Every id except 500 first flips the selector panel's visibility. An id not listed below
        // only flips the panel. Id 500 leaves the panel as it is and passes extra on to the file
        // import screen.
        if (id != 500) {
            toggleFileSelector()
        }
        when (id) {
            8 -> {
                openContentLibrary()
            }
            9 -> {
                addFromConversation()
            }
            300 -> {
                pickPhotos()
            }
            310 -> {
                pickVideos()
            }
            320 -> {
                takePhoto()
            }
            330 -> {
                takeVideo()
            }
            370 -> {
                showAddWebsiteDialog(null)
            }
            40 -> {
                openLocalStorage()
            }
            11 -> {
                scanDoc()
            }
            500 -> {
                openFileImport(extra)
            }
        }
    }

    /**
     * registerForActivityResult has to run before the fragment is created, so the launcher is a
     * field initializer. OpenMultipleDocuments returns the chosen URIs, and the list is empty when
     * the user backs out, which ends here.
     */
    private val openLocalStorageLauncher = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uriList ->
        Log.d("NewActionFragment", "Pick files, {}", uriList)
        if (uriList.isEmpty()) {
            return@registerForActivityResult
        }
        // The FileInfo list is built and uploaded only inside the confirm dialog's callback.
        // Nothing is uploaded until the dialog reports a choice.
        AndroidUtils.showUploadConfirmDialog(context, true, null, null) { _, _ ->
            val files = ArrayList<FileInfo>(uriList.size)
            uriList.forEach { uri ->
                if (uri != null) {
                    val fileInfo = FileInfo.create(requireContext(), uri)
                    // An entry that came back without an id gets a random UUID, so every entry
                    // sent to uploadMultiFiles carries one.
                    if (TextUtils.isEmpty(fileInfo.getId())) {
                        fileInfo.setId(UUID.randomUUID().toString())
                    }
                    files.add(fileInfo)
                }
            }
            viewModel.uploadMultiFiles(files)
        }
    }

    override fun onFileRemove(data: FileInfo) {
        viewModel.removeAttachment(data)
    }

    override fun onFileClick(fileInfo: FileInfo) {
        // The view model's uploadedFiles is indexed by the file key of the tapped row.
        // FileViewHolder.openFile opens whatever that lookup returns.
        val file = viewModel.uploadedFiles[fileInfo.getFileKey()]
        FileViewHolder.openFile(requireContext(), file)
    }

    /**
     * Callbacks for activity result
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("NewActionFragment", "onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        // Any result other than RESULT_OK returns here. A cancelled scan, camera or picker
        // therefore reaches neither the scan branch nor ActivityResultHelper.
        resultCode == Activity.RESULT_OK || return
        // A scan result is uploaded only after the confirm dialog. Because there is no return
        // after this branch, the same result also goes on to ActivityResultHelper below.
        if (requestCode == REQUEST_CODE_SCAN_DOC) {
            AndroidUtils.showUploadConfirmDialog(context, true, null, null) { _, _ ->
                onDocScanned(data)
            }
        }
        // Camera and picker results are passed to the helper together with handleActivityMessage
        // as its callback. Uploads for those sources start from that callback.
        ActivityResultHelper.handleActivityResult(requireActivity(), this::handleActivityMessage, requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // The menu is cleared first so that Next is the only item this fragment shows, whatever
        // was inflated into the menu before.
        menu.clear()
        menuInflater.inflate(R.menu.menu_next_button, menu)
        // custom view for "Next" button, so we could disable menu item
        nextMenuItem = menu.findItem(R.id.action_next)
        nextMenuItem?.let { item ->
            val button = MenuButton(requireContext()).apply {
                text = getString(R.string.Next)
                setOnClickListener { onNextButtonClicked() }
            }
            // Once the item has an action view, taps reach the MenuButton's listener rather than
            // onOptionsItemSelected, so the button calls onNextButtonClicked itself.
            // updateNextMenu also toggles this view to grey Next out.
            item.actionView = button
        }
        // The menu can be created after the title was filled, so the enabled state is set from the
        // current text straight away.
        updateNextMenuState()
        super.onCreateOptionsMenu(menu, menuInflater)
    }

    override fun onDestroyView() {
        // Both fields registered this fragment as their watcher in onViewCreated. The watchers are
        // removed before the view goes, so the old fields stop calling updateNextMenuState.
        titleEditText?.removeTextChangedListener(this)
        descriptionEditText?.removeTextChangedListener(this)
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // This path runs when the item is selected through the menu itself rather than through its
        // action view button.
        if (menuItem.itemId == R.id.action_next) {
            onNextButtonClicked()
        }
        return super.onOptionsItemSelected(menuItem)
    }

    /**
     * Create the view for the fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // rootView is kept so onNextButtonClicked can clear focus from the whole page.
        rootView = inflater.inflate(getLayoutId(), container, false)
        return rootView
    }

    /**
     * Initialize the view
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this call onCreateOptionsMenu is never invoked, and the Next button never
        // appears.
        super.setHasOptionsMenu(true)

        // This must come before every line below that reads viewModel. It also observes with
        // viewLifecycleOwner, which exists only once the view has been created.
        initViewModel()

        labelView = view.findViewById(R.id.tv_action_title)
        labelView.text = labelText()
        labelView.setOnClickListener { onToggleDetails() }
        typeIconView = view.findViewById(R.id.iv_action_type)
        typeIconView.setImageResource(typeIconRes())
        if (!isToolbarEnabled()) {
            labelView.visibility = View.GONE
            typeIconView.visibility = View.GONE
        }

        // The "*" on the hint marks the title as required; an empty title keeps Next disabled.
        view.findViewById<TextInputLayout>(R.id.input_layout_title).hint = getString(
            R.string.Name
        ) + "*"
        titleEditText = view.findViewById(R.id.input_title)
        titleEditText?.addTextChangedListener(this)
        // The watcher is already attached, so setText here also refreshes Next. commitBinderId is
        // cleared after use, so a rebuilt view does not fill the title from it again.
        if (!TextUtils.isEmpty(viewModel.commitBinderId)) {
            titleEditText?.setText(viewModel.commitBinderId)
            viewModel.commitBinderId = null
        }

        descriptionEditText = view.findViewById(R.id.input_description)
        // While a finger is down, the parent is asked not to intercept touches, so a long
        // description scrolls inside the field rather than moving the page. ACTION_UP hands
        // touches back to the parent. Returning false lets the field handle the touch as usual.
        descriptionEditText?.setOnTouchListener { v, event ->
            v.parent.requestDisallowInterceptTouchEvent(true)
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
            }
            false
        }
        descriptionEditText?.addTextChangedListener(this)
        // Same one-shot rule as the title: binderViewToken fills the description once and is then
        // cleared.
        if(!TextUtils.isEmpty(viewModel.binderViewToken)) {
            descriptionEditText?.setText(viewModel.binderViewToken)
            viewModel.binderViewToken = null
        }

        addFileButton = view.findViewById(R.id.btn_add_file)
        addFileButton.setOnClickListener {
            // hide keyboard
            ActivityNavigator.hideKeyboard(getAttachedActivity())
            // show menu options
            if (viewModel.isFileLimitReached()) {
                showMaxFilesLimitAlert()
                return@setOnClickListener
            }
            // An empty temp binder id means the createTempConversation started in initViewModel
            // has not produced its id yet. The retry dialog starts it again, and the user has to
            // tap Add file again afterwards. The file limit is checked before this point.
            if (TextUtils.isEmpty(viewModel.tempBinder.getId())) {
                Log.w("NewActionFragment", "onViewCreated: temp binder is not ready!")
                AndroidUtils.showRetryDialog(requireActivity(), false, { _, _ ->
                    viewModel.createTempConversation()
                }, null)
                return@setOnClickListener
            }
            toggleFileSelector()
        }
        addFileGroup = view.findViewById(R.id.add_file_group)
        // The selector panel starts hidden. The Add file button, the hide button and most file
        // entries flip it through toggleFileSelector.
        addFileGroup.visibility = View.GONE
        val hideFileMenuButton = view.findViewById<Button>(R.id.hide_file_menu)
        hideFileMenuButton.setOnClickListener { toggleFileSelector() }

        attachmentsRecyclerView = view.findViewById(R.id.rv_attachments)
        attachmentsRecyclerView.layoutManager = FixedLinearLayoutManager(requireContext())
        // The adapter gets this fragment as its ActionFileListener, so row removal and taps come
        // back to onFileRemove and onFileClick. The observers in initViewModel notify it by
        // positions in viewModel.attachedFiles.
        attachmentsAdapter = ActionFileAdapter(requireContext(), viewModel, true, this)
        attachmentsRecyclerView.adapter = attachmentsAdapter

        dueDateEditText = view.findViewById(R.id.et_action_due_date)
        dueDateEditText.setOnClickListener {
            Log.d("NewActionFragment", "onViewCreated: set due date")
            // While a submission is in progress, the due date is chosen as a relative option from
            // a list. Otherwise it is chosen as a calendar date.
            if (viewModel.isSubmissionInProgress) {
                Log.d("NewActionFragment", "onViewCreated: show time interval")
                showTimeIntervalDialog()
            } else {
                // The picker opens on the stored due date or on now, whichever is later. A due
                // date of 0, meaning none, opens on today.
                val dueCal: Calendar = Calendar.getInstance().apply {
                    timeInMillis = viewModel.actionData.dueDate
                        .coerceAtLeast(System.currentTimeMillis())
                        .coerceAtLeast(viewModel.actionData.dueDate)
                }
                showDatePicker(dueCal)
            }
        }

        additionalOptions = view.findViewById(R.id.additional_options)
        val workflow = viewModel.workflow
        // The options button shows only when there is a workflow and that workflow is not read
        // only.
        additionalOptions.visibility = when {
            workflow != null && !workflow.isReadOnly() -> View.VISIBLE
            else -> View.GONE
        }
        additionalOptions.setOnClickListener {
            titleEditText?.clearFocus()
            descriptionEditText?.clearFocus()
            // Focus is cleared from both fields before the options page covers them. The page goes
            // on the back stack, so Back removes it.
            parentFragmentManager.beginTransaction()
                .add(R.id.fragment_container_overlay, AdditionalOptionsFragment.newInstance(viewModel), "fragment_additional_opts")
                .addToBackStack(null)
                .commit()
        }

        // migrate view models for existing fragments if possible
        parentFragmentManager.let { fm ->
            (fm.findFragmentByTag(ActionSettingsFragment.fragmentTag()) as? ActionSettingsFragment)?.let { fragment ->
                fragment.updateViewModel(viewModel)
            }
            (fm.findFragmentByTag(ActionReviewFragment.fragmentTag()) as? ActionReviewFragment)?.let { fragment ->
                fragment.updateViewModel(viewModel)
            }
            (fm.findFragmentByTag("fragment_additional_opts") as? AdditionalOptionsFragment)?.let { fragment ->
                fragment.updateViewModel(viewModel)
            }
            (fm.findFragmentByTag("fragment_custom_due_date") as? CustomDueDateFragment)?.let { fragment ->
                fragment.updateViewModel(viewModel)
            }
        }

        // By this point the block above has handed the new view model to any settings, review,
        // options or custom due date page that was still stacked by tag from before the view was
        // rebuilt. When files are not allowed, no selector child is created and the add button and
        // list are hidden.
        if (canAddFiles()) {
            createFileSelector()
        } else {
            addFileButton.visibility = View.GONE
            attachmentsRecyclerView.visibility = View.GONE
        }
    }

    /**
     * Any edit in either field re-checks Next, though only the title affects the result.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateNextMenuState()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}

    // initialize view model
    open fun initViewModel() {
        Log.d("NewActionFragment", "initViewModel: ")
        // createViewModel runs every time the view is created. That is why the stacked pages are
        // handed the view model again in onViewCreated.
        viewModel = createViewModel()
        // The temp conversation is started at once. The Add file button refuses to open the
        // selector until its id exists.
        viewModel.createTempConversation()
        // The id comes from the "dest_binder_id" argument, or "" when there is no argument.
        binder.setId(destBinderId())
        viewModel.binder = binder
        // Every observer here is tied to viewLifecycleOwner. They stop with the view and are added
        // again for the next view.
        viewModel.alertEvents.observe(
            viewLifecycleOwner
        ) { type ->
            when (type) {
                AlertType.LARGE_FILE_ALERT -> {
                    showLargeFileAlert()
                }
                AlertType.DISMISS_LARGE_FILE_ALERT -> {
                    hideLargeFileAlert()
                }
                AlertType.CONTENT_LENGTH_NOT_ALLOWED -> {
                    showContentLengthAlert()
                }
                AlertType.CONTENT_TYPE_NOT_ALLOWED -> {
                    showContentTypeAlert()
                }
                null -> {}
            }
        }
        viewModel.errorEvents.observe(
            viewLifecycleOwner
        ) { info: AlertInfo? ->

        }
        viewModel.limitEvents.observe(
            viewLifecycleOwner
        ) { filesOverLimitInfo: FilesNumOverLimitInfo? ->
            if (filesOverLimitInfo != null) {
                showFileLimitReachedAlert(filesOverLimitInfo.count)
            }
        }
        viewModel.fileAddedEvents.observe(
            viewLifecycleOwner
        ) { fileInfo ->
            Log.d("NewActionFragment", "onChanged: one local file is added -> $fileInfo")
            // The position is looked up after the file is already in attachedFiles. If the file is
            // not found (-1), the adapter is not notified, but Next is still re-checked.
            val newPos = viewModel.attachedFiles.indexOf(fileInfo)
            if (newPos != -1) {
                attachmentsAdapter.notifyItemInserted(newPos)
            }
            updateNextMenuState()
        }
        // An update event carries only the FileInfo, so the whole list is redrawn rather than a
        // single row.
        viewModel.fileUpdatedEvents.observe(
            viewLifecycleOwner
        ) { fileInfo ->
            attachmentsAdapter.notifyDataSetChanged()
            updateNextMenuState()
        }
        viewModel.fileRemovedEvents.observe(
            viewLifecycleOwner
        ) { fileInfo ->
            val pos = viewModel.attachedFiles.indexOf(fileInfo)
            // This observer removes the file from attachedFiles itself, after reading its
            // position, so notifyItemRemoved gets the row index it had. If the file is not in the
            // list, nothing is removed or notified.
            if (pos != -1) {
                viewModel.attachedFiles.remove(fileInfo)
                attachmentsAdapter.notifyItemRemoved(pos)
            }
            updateNextMenuState()
        }
        viewModel.pendingEvents.observe(
            viewLifecycleOwner
        ) { state ->
            when (state) {
                // INIT shows the progress indicator. SUCCESS hides it and copies the template's
                // data into the fields. FAILURE only hides the indicator.
                LoadState.INIT -> {
                    showProgress()
                }
                LoadState.SUCCESS -> {
                    hideProgress()
                    loadDataFromTemplate()
                }
                LoadState.FAILURE -> {
                    hideProgress()
                }
                null -> {}
            }
        }
        viewModel.expiryEvents.observe(
            viewLifecycleOwner
        ) { daysInMillis ->
            Log.d("NewActionFragment", "initViewModel: custom due date -> $daysInMillis")
            // A null value from the custom due date page is stored as 0, which updateTimeInterval
            // shows as No due date.
            viewModel.actionData.dueDate = daysInMillis ?: 0L
            updateTimeInterval()
        }
    }

    /**
     * Enable or disable "Next" button
     */
    open fun updateNextMenu(enabled: Boolean) {
        Log.d("NewActionFragment", "updateNextMenu: enabled=$enabled")
        // The enabled state lives on the MenuButton action view, not on the MenuItem. This does
        // nothing before the menu exists.
        nextMenuItem?.actionView?.isEnabled = enabled
    }

    open fun updateTimeInterval() {
        val daysInMillis = viewModel.actionData.dueDate
        Log.d("NewActionFragment", "updateTimeInterval: daysInMillis=$daysInMillis")
        // Here dueDate is read as a length of time for formatDuration, not as a timestamp. A value
        // of 0 means no due date.
        if (daysInMillis == 0L) {
            dueDateEditText.setText(R.string.No_Due_Date)
        } else {
            dueDateEditText.setText(
                getString(
                    R.string.Due_in,
                    DateFormatUtils.formatDuration(context, daysInMillis)
                )
            )
        }
    }

    /**
     * Callback when "Next" button is clicked
     */
    open fun onNextButtonClicked() {
        // Focus is cleared and the keyboard hidden before saveInputs, so the saved text is what
        // the fields hold now.
        rootView?.clearFocus()
        // hide keyboard
        AndroidUtils.hideSoftKeyboard(requireContext(), titleEditText)
        saveInputs()
        // While unprocessed files remain, the page stays put and only the alert is shown.
        if (viewModel.hasUnprocessedFiles()) {
            showNoBinderAlert()
            return
        }
        // The settings page gets this same view model instance and goes on the back stack, so Back
        // returns here.
        parentFragmentManager.beginTransaction()
            .add(R.id.fragment_container_overlay, ActionSettingsFragment.newInstance(viewModel), ActionSettingsFragment.fragmentTag())
            .addToBackStack(null)
            .commit()
    }

    open fun updateNextMenuState() {
        // For a title of "   ", the trimmed text is empty, so Next is disabled. A title of " a "
        // enables it. A null field gives null text, which TextUtils.isEmpty also counts as empty.
        val text = titleEditText?.text?.trim()
        if (TextUtils.isEmpty(text)) {
            updateNextMenu(false)
        } else {
            updateNextMenu(true)
        }
    }

    /**
     * Load data from template
     */
    open fun loadDataFromTemplate() {
        Log.d("NewActionFragment", "loadDataFromTemplate: actionData=" + viewModel.actionData)
        // setText fires the text watchers, so Next is re-checked from the template's title.
        titleEditText?.setText(viewModel.actionData.title)
        descriptionEditText?.setText(viewModel.actionData.description)
        // In submission mode the due date is shown as a duration. Otherwise a non-zero due date is
        // shown as a numeric date with the year, and a 0 due date leaves the field as it was.
        if (viewModel.isSubmissionInProgress) {
            updateTimeInterval()
        } else {
            if (viewModel.actionData.dueDate != 0L) {
                Log.d("NewActionFragment", "loadDataFromTemplate: show real timestamp")
                dueDateEditText.setText(
                    DateUtils.formatDateTime(
                        requireContext(),
                        viewModel.actionData.dueDate,
                        DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE
                    )
                )
            }
        }
    }

    /**
     * A subclass that returns false gets no selector child, and the add button and attachment list
     * are hidden.
     */
    open fun canAddFiles(): Boolean {
        return true
    }

    /**
     * Create the view model
     */
    abstract fun createViewModel(): T

    /** The source the screen was opened for, as newInstance stored it ("NEW_APPROVAL" ...). */
    open fun requestFrom(): String = arguments?.getString("REQUEST_FROM") ?: ""

    /** The label above the title field; none unless a subclass gives one. */
    open fun labelText(): String = ""

    /** The screen's layout: the plain editor unless a subclass adds to it. */
    open fun getLayoutId(): Int = R.layout.fragment_new_action

    /** The part of the layout a subclass shows once its view is made (hidden in the plain editor). */
    val contentView: View
        get() = requireView().findViewById(R.id.action_content)

    /** The toolbar names the screen by its action label unless a subclass says otherwise. */
    override fun getToolbarTitle(): String = labelText()

    /** Whether the optional details (description, attachments) show below the title. */
    var isDetailsExpanded = true
        private set

    /**
     * The attachment list is shown or hidden only when files are allowed, because otherwise it
     * must stay hidden. Calling this before the view exists throws on the lateinit list.
     */
    fun setDetailsExpanded(expanded: Boolean) {
        isDetailsExpanded = expanded
        val visibility = if (expanded) View.VISIBLE else View.GONE
        descriptionEditText?.visibility = visibility
        if (canAddFiles()) attachmentsRecyclerView.visibility = visibility
    }

    /** A tap on the label folds the details away or shows them again. */
    open fun onToggleDetails() = setDetailsExpanded(!isDetailsExpanded)

    /** Whether the editor shows its header (label and type icon) above the fields. */
    open fun isToolbarEnabled(): Boolean = true

    /** The action type's icon; none (0) unless a subclass gives one. */
    open fun typeIconRes(): Int = 0

    open fun isBlackListEnabled(): Boolean {
        return enableBlackList
    }

    private fun destBinderId(): String {
        // A missing argument bundle and a missing key both give "".
        return arguments?.getString("dest_binder_id", "") ?: ""
    }

    private fun showLargeFileAlert() {
        Log.d("NewActionFragment", "showLargeFileAlert: ")
    }

    private fun hideLargeFileAlert() {
        Log.d("NewActionFragment", "hideLargeFileAlert: ")
    }

    /**
     * Save the input for name and description
     */
    open fun saveInputs() {
        // The values are copied straight from the fields into actionData. onNextButtonClicked
        // calls this before the settings page reads actionData.
        viewModel.actionData.title = titleEditText?.text?.toString() ?: "null"
        viewModel.actionData.description = descriptionEditText?.text?.toString() ?: "null"
    }

    /**
     * Show or hide the file selector
     */
    protected fun toggleFileSelector() {
        Log.d("NewActionFragment", "showOrHideFileSelector: ")
        // Only VISIBLE counts as shown; GONE or INVISIBLE both become VISIBLE.
        if (addFileGroup.visibility == View.VISIBLE) {
            addFileGroup.visibility = View.GONE
        } else {
            addFileGroup.visibility = View.VISIBLE
        }
    }

    /**
     * Create file selector
     */
    protected fun createFileSelector() {
        Log.d("NewActionFragment", "createFileSelector: ")
        // After recreation, the child manager may already hold a restored selector. Reusing it
        // avoids adding a second one to the same container.
        fileSelectorFragment = FragmentUtils.findFragment(
            childFragmentManager,
            R.id.fragment_container_files
        ) as? FileSelectorFragment
        if (fileSelectorFragment == null) {
            val args = Bundle().apply {
                putString("REQUEST_FROM", requestFrom())
            }
            // A new selector gets this fragment as its entry listener and carries REQUEST_FROM in
            // its arguments.
            fileSelectorFragment = FileSelectorFragment.newInstance(
                this,
                "",
                false,
                args
            )
            FragmentUtils.addFragment(childFragmentManager, fileSelectorFragment!!, null, R.id.fragment_container_files)
        }
    }

    val isInputEmpty: Boolean
        get() {
            val text = titleEditText?.text?.trim()
            return TextUtils.isEmpty(text)
        }

    // Show no-binder alert
    protected fun showNoBinderAlert() {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        builder.setTitle(R.string.No_Binder)
        builder.setMessage(R.string.Alert_Message_No_Binder)
        builder.setNegativeButton(R.string.CANCEL, null)
        builder.show()
    }

    // Show max files limit alert
    protected fun showMaxFilesLimitAlert() {
        Log.d("NewActionFragment", "showMaxFilesLimitAlert: ")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.task_max_files_limit_alert_title)
        builder.setMessage(
            getString(
                R.string.task_max_files_limit_alert_message,
                50,
                50
            )
        )
        builder.setNegativeButton(R.string.CANCEL, null).show()
    }

    // Take a photo via Camera app
    private fun takePhoto() {
        Log.d("NewActionFragment", "takePhoto: ")
        // The camera starts only in the permission callback, and only while the fragment still has
        // an activity, since the grant can arrive later. The photo comes back to onActivityResult
        // with REQUEST_CODE_TAKE_PHOTO.
        PermissionHelper.requestPermission(
            requireActivity(),
            20170
        ) {
            if (getAttachedActivity() == null) {
                Log.w("NewActionFragment", "takePhoto: original fragment is destroyed!!")
                return@requestPermission
            }
            Log.d("NewActionFragment", "takePhoto()")
            CameraUtils.takePicture(this, REQUEST_CODE_TAKE_PHOTO)
        }
    }

    // Take a video via Camera app
    private fun takeVideo() {
        Log.d("NewActionFragment", "takeVideo: ")
        PermissionHelper.requestPermission(
            requireActivity(),
            20171
        ) {
            if (getAttachedActivity() == null) {
                Log.w("NewActionFragment", "takeVideo: original fragment is destroyed!!")
                return@requestPermission
            }
            Log.d("NewActionFragment", "takeVideo()")
            CameraUtils.recordVideo(this, REQUEST_CODE_TAKE_VIDEO)
        }
    }

    // Open local storage to pick files
    private fun openLocalStorage() {
        Log.d("NewActionFragment", "openLocalStorage: ")
        PermissionHelper.requestPermission(
            requireActivity(),
            20150
        ) {
            if (getAttachedActivity() == null) {
                Log.w("NewActionFragment", "openLocalStorage: original fragment is destroyed!!")
                return@requestPermission
            }
            openLocalStorageLauncher.launch(arrayOf("*/*"))
        }
    }

    // Open content library to pick files
    private fun openContentLibrary() {
        // The content library is opened for the temp binder, with its e-sign, transaction and
        // to-do options turned off through the extras.
        val extras = Bundle()
        extras.putString("binder_id", viewModel.tempBinder.getId())
        extras.putString("REQUEST_FROM", requestFrom())
        extras.putBoolean("arg_enable_esign_in_content_library", false)
        extras.putBoolean("arg_is_support_transaction", false)
        extras.putBoolean("arg_enable_todo_in_content_library", false)
        ActivityNavigator.startFragmentWithTag(
            requireContext(),
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.name,
            extras,
            ContentLibraryListFragment::class.java.name
        )
    }

    // Pick files from binders
    private fun addFromConversation() {
        val extras = Bundle()
        extras.putString("sourceBoardId", viewModel.tempBinder.getId())
        extras.putBoolean("show_files", true)
        extras.putBoolean("show_create_binder", false)
        extras.putBoolean("show_current_binder", true)
        Log.d("NewActionFragment", "addFromConversation: enableBlackList=" + isBlackListEnabled())
        // The page type black list is passed only when isBlackListEnabled is true. A subclass
        // override can drop it.
        if (isBlackListEnabled()) {
            val blackList = ArrayList<Int>()
            blackList.add(0)
            blackList.add(20)
            extras.putIntegerArrayList("page_type_black_list", blackList)
        }
        extras.putInt("action_id", 216)
        // From API 33 the typed getParcelable overload is used, and the untyped one before that.
        // requireArguments throws IllegalStateException if the fragment has no arguments.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.putParcelable(
                "UserBinderVO", requireArguments().getParcelable(
                    "UserBinderVO", Parcelable::class.java
                )
            )
        } else {
            extras.putParcelable(
                "UserBinderVO", requireArguments().getParcelable(
                    "UserBinderVO"
                )
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extras.putParcelable(
                "BinderFolderVO", requireArguments().getParcelable(
                    "BinderFolderVO", Parcelable::class.java
                )
            )
        } else {
            extras.putParcelable(
                "BinderFolderVO", requireArguments().getParcelable(
                    "BinderFolderVO"
                )
            )
        }
        ActivityNavigator.startFragmentWithTag(
            requireContext(),
            MXStackActivity::class.java,
            SelectBinderFragment::class.java.name,
            extras,
            "select_binder_fragment"
        )
    }

    // Show add website dialog
    private fun showAddWebsiteDialog(initialText: String?) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.TITLE_PASTE_URL)
        // The dialog layout is inflated with no parent, because the builder attaches it with
        // setView.
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.linear_website_dlg, null)
        val editText = view.findViewById<TextInputEditText>(R.id.websiteEdit)
        if (!(TextUtils.isEmpty(initialText))) {
            editText.setText(initialText)
        }
        builder.setView(view)
        builder.setPositiveButton(
            R.string.Add
        ) { _, _ ->
            // Add weblink action
            var urlString = editText.text.toString().trim()
            Log.d("NewActionFragment", "addWebsite: url=$urlString")
            when {
                TextUtils.isEmpty(urlString) ->
                    return@setPositiveButton
                !urlString.lowercase(Locale.getDefault()).startsWith("http") -> urlString = "https://$urlString"
            }
            if (!LinkUtils.isUrl(urlString)) {
                // The alert keeps the raw text as typed, so Edit reopens the dialog with what the
                // user entered.
                showInvalidWebsiteAlert(editText.text.toString())
                return@setPositiveButton
            }
            viewModel.createUrlFile(urlString)
        }
        builder.setNegativeButton(
            android.R.string.cancel
        ) { _, _ ->

        }
        builder.setCancelable(true)
        // The keyboard is hidden whenever the dialog closes, whether through Add, Cancel or a tap
        // outside.
        builder.setOnDismissListener { dialog ->
            ActivityNavigator.hideSoftInput(
                requireContext(),
                editText
            )
        }
        builder.show()
        // Showing the keyboard is posted to the current looper so it runs after the dialog is
        // shown. The !! assumes this runs on a thread that has a looper.
        android.os.Handler(Looper.myLooper()!!).post { ActivityNavigator.showSoftInput(requireContext(), editText) }
    }

    private fun showInvalidWebsiteAlert(url: String) {
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.Invalid_URL)
            .setMessage(R.string.Invalid_URL_save_tip)
        // Edit reopens the website dialog prefilled with the rejected text.
        builder.setNegativeButton(R.string.CANCEL, null)
            .setPositiveButton(
                R.string.Edit
            ) { _, which -> showAddWebsiteDialog(url) }
            .show()
    }

    // Pick photos from local storage
    private fun pickPhotos() {
        Log.d("NewActionFragment", "pickPhotos: ")
        PermissionHelper.requestPermission(
            requireActivity(),
            20151
        ) {
            if (getAttachedActivity() == null) {
                Log.w("NewActionFragment", "pickPhotos: original fragment is destroyed!!")
                return@requestPermission
            }
            // The result comes back to onActivityResult with REQUEST_CODE_PICK_PHOTO and reaches
            // the upload through ActivityResultHelper.
            FilePicker.openImagePicker(this, REQUEST_CODE_PICK_PHOTO, true)
        }
    }

    // Pick videos from local storage
    private fun pickVideos() {
        Log.d("NewActionFragment", "pickVideos: ")
        PermissionHelper.requestPermission(
            requireActivity(),
            20152
        ) {
            if (getAttachedActivity() == null) {
                Log.w("NewActionFragment", "pickVideos: original fragment is destroyed!!")
                return@requestPermission
            }
            Log.d("NewActionFragment", "pickVideos()")
            FilePicker.openVideoPicker(this, REQUEST_CODE_PICK_VIDEO, false)
        }
    }

    // Scan a document via in-app camera
    private fun scanDoc() {
        Log.d("NewActionFragment", "scanDoc()")
        // Below Lollipop the scan entry does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return
        }
        PermissionHelper.requestPermission(
            requireActivity(),
            20290
        ) {
            if (getAttachedActivity() == null) {
                Log.w("NewActionFragment", "scanDoc: original fragment is destroyed!!")
                return@requestPermission
            }
            // The scanner's result returns to onActivityResult with REQUEST_CODE_SCAN_DOC, where a
            // confirm dialog comes before the upload.
            startActivityForResult(Intent(
                requireActivity(),
                DocScanActivity::class.java
            ), REQUEST_CODE_SCAN_DOC)
        }
    }

    // Open file import page
    private fun openFileImport(extra: Bundle?) {
        // The class returned by ActivityClassProvider is cast unchecked to a MXStackActivity
        // subclass before the import page is started.
        val activityClass = ActivityClassProvider.getActivityClass(8) as Class<out MXStackActivity>
        ActivityNavigator.startFragment(
            requireContext(),
            activityClass,
            FileImportFragment::class.java.name,
            extra
        )
    }

    private fun onDocScanned(data: Intent?) {
        // The scanned file's path arrives in the "file_name" extra. If it is missing or empty,
        // nothing is uploaded.
        val filename = data?.getStringExtra("file_name")
        Log.d("NewActionFragment", "Doc Scan file created: $filename")
        if (!TextUtils.isEmpty(filename)) {
            val file = File(filename!!)
            viewModel.uploadScanDoc(file)
        }
    }

    // Handle processed media from activity results
    private fun handleActivityMessage(msg: Message) {
        // Only messages whose what is 1012 and that carry data are handled. arg1 picks the case
        // and obj is cast unchecked, so a mismatched type would throw ClassCastException. Case 4
        // goes to onPickVideos and case 5 to onTakeVideo.
        if (msg.what != 1012) {
            return
        }
        if (msg.data == null) {
            return
        }
        when (msg.arg1) {
            1 -> {
                val captureInfo = msg.obj as ImageInfo
                onTakePhoto(captureInfo)
            }
            2 -> {
                val albumInfo = msg.obj as List<ImageInfo>
                onPickPhotos(albumInfo)
            }
            4 -> {
                val videoInfo = msg.obj as VideoInfo
                onPickVideos(videoInfo)
            }
            5 -> {
                val videoInfo = msg.obj as VideoInfo
                onTakeVideo(videoInfo)
            }
        }
    }

    // Callback when photos from local storage are picked
    private fun onPickPhotos(imgList: List<ImageInfo>?) {
        Log.d("NewActionFragment", "onPickPhotos: ")
        // A null list is logged and dropped, with no upload.
        if (imgList == null) {
            Log.e("NewActionFragment", "Invalid parameters imgList=null")
            return
        }
        viewModel.uploadImageList(imgList)
    }

    // Callback when videos from local storage are picked
    private fun onPickVideos(videoInfo: VideoInfo?) {
        if (videoInfo == null) {
            return
        }
        Log.d("NewActionFragment", "onPickVideos: ")
        viewModel.uploadVideo(videoInfo)
    }

    // Callback when a photo is taken via Camera app
    private fun onTakePhoto(info: ImageInfo?) {
        if (info != null) {
            Log.d("NewActionFragment", "onTakePhoto: ")
            // A single photo is wrapped in a list so it uses the same upload path as picked
            // photos.
            viewModel.uploadImageList(listOf(info))
        }
    }

    // Callback when a video is taken via Camera app
    private fun onTakeVideo(info: VideoInfo?) {
        if (info == null) {
            return
        }
        Log.d("NewActionFragment", "onTakeVideo: ")
        viewModel.uploadVideo(info)
    }

    private fun showFileLimitReachedAlert(unattachedFilesCount: Int) {
        Log.d(
            "NewActionFragment",
            "showFileLimitReachedAlert: unattachedFilesCount=$unattachedFilesCount"
        )
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setTitle(R.string.task_max_files_limit_alert_title)
        // A count of 1 gets the singular message, and a count above 1 gets the count formatted
        // into the plural message. For 0 or less, the dialog shows only its title.
        if (unattachedFilesCount == 1) {
            builder.setMessage(R.string.sw_max_files_limit_alert_msg)
        } else if (unattachedFilesCount > 1) {
            builder.setMessage(
                getString(
                    R.string.sw_max_files_limit_alert_message,
                    unattachedFilesCount
                )
            )
        }
        builder.setNegativeButton(R.string.CANCEL, null).show()
    }

    private fun showContentLengthAlert() {
        Log.d("NewActionFragment", "showContentLengthAlert: ")
        // The size limit comes from FeatureFlags and is formatted for display in the message.
        val maxSize = AndroidUtils.formatFileSize(FeatureFlags.getInstance().getMaxContentLength())
        val errorMessage = getString(
            R.string.email_file_size_alert_message,
            maxSize
        )
        MXAlertDialog.showMessage(
            context,
            errorMessage
        ) {
        }
    }

    private fun showContentTypeAlert() {
        Log.d("NewActionFragment", "showContentTypeAlert: ")
        MXAlertDialog.showMessage(
            context,
            getString(R.string.email_not_show_message)
        ) {
        }
    }

    private fun showTimeIntervalDialog() {
        val originalDueDate = viewModel.actionData.dueDate
        Log.d("NewActionFragment", "showTimeIntervalDialog: original due date -> $originalDueDate")
        // The options are built around the current due date. If that value is not among them,
        // indexOf gives -1 and no item starts checked.
        val allDates: List<Long> = DueDateOptions.buildOptions(originalDueDate)
        Log.d("NewActionFragment", "showTimeIntervalDialog: all values -> $allDates")
        val allText = DueDateOptions.getOptionLabels(requireContext(), allDates)
        val selectedIndex = allDates.indexOf(originalDueDate)
        Log.d("NewActionFragment", "showTimeIntervalDialog: selectedIndex -> $selectedIndex")
        val builder = MaterialAlertDialogBuilder(requireContext())
        builder.setSingleChoiceItems(
            allText, selectedIndex
        ) { dialog, which ->
            val timestamp = allDates[which]
            // None stores 0. Custom opens the custom page and leaves dueDate alone until that
            // page's expiry event sets it. Any other option stores its value. updateTimeInterval
            // runs in every case.
            if (timestamp == DueDateOptions.noneValue) {
                Log.d("NewActionFragment", "showTimeIntervalDialog: NO_DUE_DATE clicked")
                viewModel.actionData.dueDate = 0L
            } else if (timestamp == DueDateOptions.customValue) {
                Log.d("NewActionFragment", "showTimeIntervalDialog: CUSTOM clicked")
                showCustomDueDate()
            } else {
                viewModel.actionData.dueDate = timestamp
            }
            updateTimeInterval()
            dialog.dismiss()
        }.show()
    }

    /**
     * The tag used here is the one onViewCreated looks up to hand a rebuilt view model to this
     * page.
     */
    private fun showCustomDueDate() {
        parentFragmentManager.beginTransaction().add(
            R.id.fragment_container_overlay,
            CustomDueDateFragment.newInstance(viewModel),
            "fragment_custom_due_date"
        ).addToBackStack(null).commit()
    }

    private fun showDatePicker(dueCal: Calendar) {
        // The earliest date the picker allows is today, so past dates cannot be chosen.
        val minCal: Calendar = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
        }
        DueDatePicker.Builder(requireContext())
            .setMode(1)
            .setAccentColor(
                MaterialColors.getColor(
                    requireContext(),
                    R.attr.colorPrimary,
                    0
                )
            )
            .setPositiveButton(
                AppContext.getString(R.string.OK).uppercase(
                    Locale.getDefault()
                ), null
            )
            .setNegativeButton(
                AppContext.getString(R.string.Cancel).uppercase(
                    Locale.getDefault()
                ), null
            )
            .setMinDate(minCal)
            .setSelectedDate(dueCal)
            .setTitle(AppContext.getString(R.string.Due_Date))
            .setNeutralButton(
                if (viewModel.actionData.dueDate != 0L
                ) AppContext.getString(R.string.Clear).uppercase(
                        Locale.getDefault()
                    ) else null, null
            )
            .setOnDateSetListener { year, month, dayOfMonth, dateSelected ->
                if (dateSelected) {
                    // A chosen date is shown as a numeric date with the year, and stored after
                    // passing through DateFormatter.endOfDay. Otherwise, when the date is cleared,
                    // the field is emptied and the due date is set to 0.
                    val cal: Calendar = Calendar.getInstance()
                    cal.set(year, month, dayOfMonth)
                    dueDateEditText.setText(
                        DateUtils.formatDateTime(
                            requireContext(),
                            cal.timeInMillis,
                            DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE
                        )
                    )
                    viewModel.actionData.dueDate = DateFormatter.endOfDay(cal.timeInMillis)
                } else {
                    dueDateEditText.setText("")
                    viewModel.actionData.dueDate = 0L
                }
            }
            .show()
    }

    /**
     * Each request code is distinct, so onActivityResult can pick out the scan result and
     * ActivityResultHelper can tell the camera and picker results apart.
     */
    companion object {
        //region REQUEST Code
        private const val REQUEST_CODE_SCAN_DOC = 2012
        private const val REQUEST_CODE_TAKE_PHOTO = 3
        private const val REQUEST_CODE_PICK_PHOTO = 12
        private const val REQUEST_CODE_TAKE_VIDEO = 6
        private const val REQUEST_CODE_PICK_VIDEO = 5
    }
}

// The two steps after the details page live here until this file joins the build (then each in its own file).
/**
 * The step after an action's details: who it is assigned to and in which order, shown by the
 * assignee picker inside this page. A recreated page gets its view model back by updateViewModel.
 */
class ActionSettingsFragment : Fragment() {
    /**
     * This has to be set before onViewCreated, where it is passed to the assignee picker.
     */
    lateinit var viewModel: ActionViewModel<*>

    // the picker's Next puts the preview in its manager's R.id.container: this page, whose picker it replaces
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { id = R.id.container }

    /**
     * commitNow adds the picker at once, so assignees() finds it straight afterwards. When the
     * child manager has restored a picker after recreation, no second picker is added.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (assignees() == null) {
            childFragmentManager.beginTransaction()
                .add(view.id, ActionMultipleAssigneesFragment.create(viewModel), ActionMultipleAssigneesFragment.TAG)
                .commitNow()
        }
    }

    /**
     * The picker also gets the new view model if it already exists. Before it is added, only this
     * page's field changes.
     */
    fun updateViewModel(vm: ActionViewModel<*>) {
        viewModel = vm
        assignees()?.viewModel = vm
    }

    /**
     * Returns null while no picker has been added under its tag.
     */
    private fun assignees() =
        childFragmentManager.findFragmentByTag(ActionMultipleAssigneesFragment.TAG) as? ActionMultipleAssigneesFragment

    companion object {
        @JvmStatic
        fun fragmentTag(): String = "fragment_action_settings"

        /**
         * The view model is set on the field directly, not through arguments.
         */
        @JvmStatic
        fun <T : ActionViewModel<*>> newInstance(viewModel: T): Fragment =
            ActionSettingsFragment().also { it.viewModel = viewModel }
    }
}

/** The last step of a new action: the preview of what is sent, under its own back-stack tag. */
class ActionReviewFragment : ActionPreviewFragment() {
    /**
     * Replaces the view model inherited from ActionPreviewFragment.
     * BaseActionFragment.onViewCreated calls this when it finds this page under its tag.
     */
    fun updateViewModel(vm: ActionViewModel<*>) {
        viewModel = vm
    }

    companion object {
        @JvmStatic
        fun fragmentTag(): String = "fragment_action_review"
    }
}
