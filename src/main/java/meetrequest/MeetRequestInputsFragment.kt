package meetrequest

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import app.config.IdRes
import app.config.LayoutRes
import com.belrazo.binder.ui.meetingrequest.MeetRequestViewModel

/**
 * The page after a meeting request's assignees: how long the meeting is (minutes, kept when the
 * field is empty or not a positive number); Send builds the request and sends it.
 */
class MeetRequestInputsFragment : Fragment() {
    lateinit var viewModel: MeetRequestViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(LayoutRes.ga_meet_request_inputs, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val duration = view.findViewById<EditText>(IdRes.meet_request_inputs_duration)
        duration.setText(viewModel.meetRequest.duration.toString())
        view.findViewById<View>(IdRes.action_inputs_send).setOnClickListener {
            val minutes = duration.text.toString().trim().toIntOrNull()
            if (minutes != null && minutes > 0) {
                viewModel.meetRequest.duration = minutes
            }
            viewModel.prepareAction()
            viewModel.commit()
        }
    }

    companion object {
        const val TAG = "meet_request_inputs_fragment"

        @JvmStatic
        fun create(viewModel: MeetRequestViewModel): MeetRequestInputsFragment =
            MeetRequestInputsFragment().also { it.viewModel = viewModel }
    }
}
