package app.binder.signee

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.dateformat.DateFormatter
import app.model.Document2
import app.util.UserNameUtil

/**
 * The review of a new signing request before it is sent: the name, due date and signers of the
 * copy in the destination binder; Send sends it (ESignViewModel.submit once reviewed).
 */
class ESignPreviewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(LayoutRes.fragment_esign_preview, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
        val args = requireArguments()
        val document = Document2().apply {
            setBinderId(args.getString(ARG_BINDER_ID))
            setItemId(args.getString(ARG_DOCUMENT_ID))
        }
        val data = viewModel.actionData
        view.findViewById<TextView>(IdRes.esign_preview_name).text = data.title
        view.findViewById<TextView>(IdRes.esign_preview_due).text =
            if (data.dueDate == 0L) getString(StringRes.No_Due_Date) else DateFormatter.formatDateTime(data.dueDate)
        view.findViewById<TextView>(IdRes.esign_preview_signers).text =
            document.orderedSignees.mapNotNull { it.actor?.let { user -> UserNameUtil.plainName(user) } }.joinToString("\n")
        view.findViewById<View>(IdRes.esign_preview_send).setOnClickListener {
            viewModel.isReviewCompleted = true
            viewModel.submit()
        }
    }

    companion object {
        private const val ARG_ITEM_ID = "item_id"
        private const val ARG_DOCUMENT_ID = "document_id"
        private const val ARG_BINDER_ID = "binder_id"
        private const val ARG_SOURCE_ID = "source_document_id"

        fun newInstance(itemId: String?, document: Document2?, binderId: String, sourceDocumentId: String?): ESignPreviewFragment =
            ESignPreviewFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_ITEM_ID, itemId)
                    putString(ARG_DOCUMENT_ID, document?.id)
                    putString(ARG_BINDER_ID, binderId)
                    putString(ARG_SOURCE_ID, sourceDocumentId)
                }
            }
    }
}
