/*
 * Hosts the form for creating a new e-sign action on the shared base action screen, backed by an
 * ESignViewModel scoped to the activity, so the preview screen it opens reads the same state.
 * Pressing next stores the inputs and submits. After that, the view model's streams drive what
 * happens: a COMMITTED sign state swaps in the preview fragment, and a COMMITTED action status
 * notifies listeners and closes the activity. All observers are registered before template data is
 * loaded.
 */
package app.binder.signee

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.binder.signee.ESignViewModel.ESignState
import app.config.ColorRes
import app.config.DrawableRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import com.belrazo.binder.ui.action.BaseActionFragment
import com.belrazo.binder.ui.action.CommitStatus
import com.belrazo.binder.ui.action.showCommitErrorDialog
import com.belrazo.util.Log
import event.BusEvent
import org.greenrobot.eventbus.EventBus
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class NewESignFragment : BaseActionFragment<ESignViewModel>() {

    override fun requestFrom() = "NEW_ESIGN"

    override fun getLayoutId(): Int {
        return LayoutRes.fragment_new_action
    }

    override fun createViewModel(): ESignViewModel {
        // Scoped to the activity rather than this fragment, so the view model and its state
        // outlive this fragment when the preview replaces it.
        return ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
    }

    fun hasMenu(): Boolean {
        return false
    }

    override fun onNextButtonClicked() {
        // Inputs are saved first so that submit works on the latest field values.
        saveInputs()
        viewModel.submit()
    }

    override fun onToggleDetails() {
        if (isDetailsExpanded) {
            setDetailsExpanded(false)
        } else {
            setDetailsExpanded(true)
        }
    }

    override fun labelText(): String {
        return when {
            // Both review cases show the same review label; any other state asks the user to add
            // details.
            viewModel.isReviewRequested -> {
                requireContext().getString(StringRes.review_details)
            }

            viewModel.isReviewCompleted -> {
                requireContext().getString(StringRes.review_details)
            }

            else -> {
                requireContext().getString(StringRes.Add_details)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no context the attribute is never resolved and bg.data stays 0, giving a
        // transparent background.
        val bg = TypedValue()
        context?.apply {
            this.theme?.resolveAttribute(ColorRes.background_color, bg, true)
        }
        view.setBackgroundColor(bg.data)

        // The activity-scoped state is reset before observing because LiveData hands its current
        // value to a new observer; a COMMITTED left over from an earlier submit would otherwise
        // open the preview again at once.
        viewModel.stateLiveData.setValue(ESignState.NONE)
        viewModel.stateLiveData.observe(viewLifecycleOwner) {
            if (it == ESignState.COMMITTED) {
                parentFragmentManager.beginTransaction().replace(
                    IdRes.container,
                    ESignPreviewFragment.newInstance(
                        viewModel.item?.id,
                        viewModel.document,
                        viewModel.binderId,
                        viewModel.selectedDocument?.id
                    ),
                    "Esign_preview"
                )
                    .addToBackStack(null).commit()
            }
        }

        viewModel.actionStateLiveData.observe(viewLifecycleOwner) {
            when (it) {
                CommitStatus.COMMITTING -> {
                    nextMenuItem?.setActionView(LayoutRes.action_progress)
                }

                CommitStatus.FAILED -> {
                    nextMenuItem?.actionView = null
                }

                CommitStatus.COMMITTED -> {
                    // Notifies subscribers, tells a content library page to close through a local
                    // broadcast, then ends the whole activity rather than just popping this
                    // fragment.
                    EventBus.getDefault().post(BusEvent(this, 213))
                    //Close from content library
                    LocalBroadcastManager.getInstance(requireContext())
                        .sendBroadcast(Intent("action_close_page_from_content_library"))
                    requireActivity().finish()
                }

                else -> {}
            }
        }

        viewModel.actionResultLiveData.observe(viewLifecycleOwner) {
            showCommitErrorDialog(it, requireContext(), viewModel)
        }

        // Runs after every observer above is attached, so changes made while loading reach them.
        loadDataFromTemplate()
    }

    override fun initViewModel() {
        super.initViewModel()

        viewModel.dueDateLiveData.observe(viewLifecycleOwner) {
            Log.d(TAG, "initViewModel: custom due date -> $it")

            // Each emitted due date, custom ones included, is copied into the action data before
            // the time interval is recomputed from it.
            viewModel.actionData.dueDate = it
            updateTimeInterval()
        }
    }

    companion object {
        private const val TAG = "NewESignFragment"

        fun newInstance(binderId: String?): NewESignFragment {

            val args = Bundle()
            // The binder id goes in under dest_binder_id; a null id is stored as is.
            args.putString("dest_binder_id", binderId)
            val fragment = NewESignFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
