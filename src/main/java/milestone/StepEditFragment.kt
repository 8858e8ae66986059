/*
 * Screen for creating or editing a workflow step's title and description in a binder.
 * onViewCreated fills the view model from fragment arguments, then observes its commit status and
 * error results. It also sets the toolbar title by whether an existing item is being edited, and
 * prefills the inputs. The menu's save button copies the input text into the view model's action
 * data and calls commit. The status observer then shows progress, closes the activity on success,
 * or rebuilds the menu on failure.
 */
package milestone

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.action.ActionCommitError
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.binder.ui.vo.WorkflowMilestoneVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.binder.ui.widget.MenuButton
import app.config.IdRes
import app.config.LayoutRes
import app.config.MenuRes
import app.config.StringRes
import app.model.Room
import parcel.ParcelUtils

class StepEditFragment : BaseFragment(), TextWatcher {

    companion object

    /**
     * Assigned in onViewCreated. onCreateOptionsMenu and submit read it, so they depend on that
     * having run first.
     */
    private lateinit var viewModel: MilestoneViewModel
    private lateinit var titleInput: TextInputEditText
    private lateinit var descriptionInput: TextInputEditText

    /**
     * Null until the menu is inflated. Status handling uses a safe call, so a COMMITTING status
     * that arrives earlier changes nothing.
     */
    private var saveMenuItem: MenuItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.fragment_step_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Enables onCreateOptionsMenu, where the save or create button is placed.
        setHasOptionsMenu(true)

        // The view model is scoped to this fragment. initViewModel must run before the title check
        // and input prefill below, which read activeItem.
        viewModel = ViewModelProvider(this)[MilestoneViewModel::class.java]
        initViewModel()

        viewModel.getStatus().observe(viewLifecycleOwner) { onStatusChanged(it) }
        viewModel.actionResult.observe(viewLifecycleOwner) { actionResult(it) }

        val appBarLayout = view.findViewById<Toolbar>(IdRes.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(appBarLayout)
        (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        appBarLayout.setNavigationOnClickListener { onNavigateBack(it) }

        // A non-null activeItem, built from the action_obj argument, means edit mode; null means a
        // new item.
        if (viewModel.activeItem != null) {
            appBarLayout.title = getString(StringRes.title_edit)
        } else {
            appBarLayout.title = getString(StringRes.title_new)
        }

        val titleInputLayout = view.findViewById<TextInputLayout>(IdRes.til_title)
        titleInputLayout.hint = getString(StringRes.hint_title) + "*"

        titleInput = view.findViewById(IdRes.et_title)
        descriptionInput = view.findViewById(IdRes.et_description)

        val activeItem = viewModel.activeItem
        if (activeItem != null) {
            titleInput.setText(activeItem.name)
            descriptionInput.setText(activeItem.description)
        }

        // Listeners are added after the prefill, so setting the existing text does not reach them.
        titleInput.addTextChangedListener(this)
        descriptionInput.addTextChangedListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first keeps only this fragment's items in the menu.
        menu.clear()
        inflater.inflate(MenuRes.menu_step_edit, menu)
        saveMenuItem = menu.findItem(IdRes.menu_submit)

        val context = requireContext()
        // The submit item shows a custom MenuButton labelled Save when editing and Create when
        // new. Its clicks go to onSaveClick.
        val actionView = MenuButton(context)
        val titleRes = if (viewModel.activeItem != null) StringRes.Save else StringRes.Create
        actionView.text = getString(titleRes)

        actionView.setOnClickListener { onSaveClick(it) }
        // The non-null assertion requires menu_step_edit to contain menu_submit; otherwise this
        // throws.
        saveMenuItem!!.setActionView(actionView)
        setupMenu()
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun setupMenu() {

    }

    private fun onStatusChanged(status: CommitStatus?) {
        when (status) {
            // COMMITTING swaps the button for a progress layout. FAILED invalidates the menu so
            // onCreateOptionsMenu rebuilds the button. COMMITTED closes the host activity. Null or
            // any other status is only logged.
            CommitStatus.COMMITTING -> saveMenuItem?.setActionView(LayoutRes.menu_item_progress)
            CommitStatus.COMMITTED -> requireActivity().finish()
            CommitStatus.FAILED -> activity?.invalidateOptionsMenu()
            else -> android.util.Log.d("", "onViewCreated: unknown status!")
        }
    }

    private fun onSaveClick(view: View?) {
        submit()
    }

    private fun submit() {

        Log.d("", "performCreate: ")
        // Both fields are copied even when unchanged or empty.
        viewModel.getActionData().title = titleInput.text.toString()
        viewModel.getActionData().description = descriptionInput.text.toString()

        // The outcome arrives through the getStatus and actionResult observers, not as a return
        // value.
        viewModel.commit()
    }

    private fun actionResult(error: ActionCommitError?) {
        val context = requireContext()
        // The error is shown through showCommitErrorDialog with the view model; its callback
        // closes the activity.
        showCommitErrorDialog(error, context, viewModel) {
            requireActivity().finish()
        }
    }

    private fun onNavigateBack(view: View?) {
        requireActivity().finish()
    }

    private fun initViewModel() {
        Log.d("", "initViewModel: ")
        // Arguments arrive wrapped as Parcelables and are unwrapped, then cast. A missing argument
        // leaves activeItem or pendingStep null.
        val actionObj = ParcelUtils.unwrap(getActionObject()) as WorkflowMilestoneVO?
        viewModel.activeItem = actionObj?.toMilestone()
        val step = ParcelUtils.unwrap(getCurrentStep()) as WorkflowStepVO?
        viewModel.pendingStep = step?.toWorkflowStep()

        // Defaults apply when the arguments are absent: position 100 when new_step_position is
        // missing, and an empty binder id when dest_binder_id is missing.
        viewModel.newStepPosition = getNewStepPosition()
        viewModel.binder = Room(getDestBinderId())
    }

    private fun getDestBinderId(): String {
        return requireArguments().getString("dest_binder_id", "")
    }

    private fun getActionObject(): Parcelable? {
        val args = requireArguments()
        // API 33 adds the typed getParcelable overload; older releases use the untyped one.
        return if (Build.VERSION.SDK_INT >= 33) {
            args.getParcelable("action_obj", Parcelable::class.java)
        } else {
            args.getParcelable<Parcelable?>("action_obj") as? Parcelable?
        }
    }

    private fun getCurrentStep(): Parcelable? {
        val args = requireArguments()
        // Same version split as getActionObject, for the current_step key.
        return if (Build.VERSION.SDK_INT >= 33) {
            args.getParcelable("current_step", Parcelable::class.java)
        } else {
            args.getParcelable<Parcelable?>("current_step") as? Parcelable?
        }
    }

    private fun getNewStepPosition(): Int {
        val args = requireArguments()
        return args.getInt("new_step_position", 100)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
    }
}
