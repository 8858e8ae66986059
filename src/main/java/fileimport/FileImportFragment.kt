package fileimport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.config.StringRes
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.mepsdk.actions.ActionsFragment

/**
 * The panel for adding content to a binder (REQUEST_FROM tells whose list asked for it): one
 * button a kind of action; a tap hands the add menu's entry id to the binder screen (the parent),
 * which opens its editor, and closes the panel. A form has no entry id, so its button opens the
 * new-action screen for a form (type 50) itself.
 */
class FileImportFragment : Fragment() {
    /** The binder screen, which runs the add menu's entries. */
    interface ParentCallback : AddFileEntryListener

    private var callback: ParentCallback? = null

    fun setCallback(callback: ParentCallback?) {
        this.callback = callback
    }

    /** The panel holds nothing to drop when its list hides it. */
    fun close() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val panel = LinearLayout(requireContext())
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundColor(0xFFFFFFFF.toInt())
        for (i in ENTRY_IDS.indices) {
            val button = Button(requireContext())
            button.setText(ENTRY_LABELS[i])
            button.setOnClickListener { v -> onEntry(ENTRY_IDS[i], v) }
            panel.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return panel
    }

    private fun onEntry(id: Int, v: View) {
        val args = requireArguments()
        if (id == 50) {
            startActivity(NewActionActivity.createActionIntent(requireContext(), args.getString("binder_id")!!, 50))
        } else {
            callback?.onEntryClick(null, id, v, Bundle(args))
        }
        (parentFragment as? ActionsFragment)?.onBackPressed()
    }

    companion object {
        /** The add menu's action entries (to-do, approval, acknowledgement, file request, meeting
         * request, content library, DocuSign, Jumio) and a form. */
        private val ENTRY_IDS = intArrayOf(35, 31, 32, 33, 50, 34, 8, 36, 37)
        private val ENTRY_LABELS = intArrayOf(StringRes.files_new_todo, StringRes.files_new_approval,
            StringRes.files_new_acknowledgement, StringRes.files_new_file_request, StringRes.files_new_form,
            StringRes.files_new_meeting_request, StringRes.files_content_library, StringRes.files_docusign,
            StringRes.files_jumio)

        @JvmStatic
        fun newInstance(callback: ParentCallback?, binderId: String?, pickFolder: Boolean, args: Bundle?): FileImportFragment =
            FileImportFragment().also {
                it.arguments = Bundle(args ?: Bundle()).apply {
                    putString("binder_id", binderId)
                    putBoolean("pick_folder", pickFolder)
                }
                it.callback = callback
            }
    }
}
