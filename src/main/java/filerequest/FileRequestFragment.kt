/*
 * Hosts the screen for creating or viewing a file request on BaseActionFragment, supplying its
 * layout, a shared FileRequestViewModel and a toolbar title that depends on whether the view model
 * already holds an item.
 */
package filerequest

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.action.BaseActionFragment
import app.config.ResourceIds
import app.config.StringRes

class FileRequestFragment : BaseActionFragment<FileRequestViewModel>() {
    override fun requestFrom(): String = "NEW_FILE_REQUEST"

    override fun getLayoutId(): Int = ResourceIds.fragment_file_request

    /**
     * Scoped to the activity, so every fragment of that activity gets the same view model
     * instance.
     */
    override fun createViewModel(): FileRequestViewModel =
        ViewModelProvider(requireActivity()).get(FileRequestViewModel::class.java)


    override fun canAddFiles(): Boolean = false

    override fun getToolbarTitle(): String {
        return if (viewModel.sourceItem == null && !viewModel.hasActiveItem()) {
            requireContext().getString(StringRes.describe_your_file_request)
        } else {
            requireContext().getString(StringRes.file_request_details)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contentView.visibility = View.VISIBLE
    }

    companion object {
        fun newInstance(binderIdFrom: String?): Fragment {
            val fragment: Fragment = FileRequestFragment()
            val args = Bundle()
            // A null binder id is stored as an empty string; REQUEST_FROM repeats the value
            // requestFrom returns.
            args.putString("dest_binder_id", binderIdFrom ?: "")
            args.putString("REQUEST_FROM", "NEW_FILE_REQUEST")
            fragment.setArguments(args)
            return fragment
        }
    }
}
