package fileimport

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.config.StringRes

/**
 * The attach panel of an action editor: one row per file source; a tap tells the listener the
 * row's id (11 scan, 40 files, 320 take photo, 300 photos, 310 videos, 330 take video, 370 website,
 * 9 from a conversation, 8 content library). The conversation row is left out inside a chat.
 */
class FileSelectorFragment : Fragment() {
    interface OnFileEntryListener {
        fun showAddButton(tag: String, show: Boolean)
        fun onFileEntryClick(listener: View.OnClickListener?, id: Int, view: View?, extra: Bundle?)
    }

    private var listener: OnFileEntryListener? = null
    private var selectorTag = ""
    private var isChat = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // After a recreation the listener is the hosting fragment.
        val target = listener ?: parentFragment as? OnFileEntryListener
        val list = LinearLayout(inflater.context)
        list.orientation = LinearLayout.VERTICAL
        val entries = ENTRIES.filter { !(isChat && it.first == 9) }
        for ((id, label) in entries) {
            val row = TextView(inflater.context)
            row.setText(label)
            row.setPadding(32, 24, 32, 24)
            row.setOnClickListener { v -> target?.onFileEntryClick(null, id, v, arguments) }
            list.addView(row)
        }
        target?.showAddButton(selectorTag, entries.isNotEmpty())
        return list
    }

    companion object {
        private val ENTRIES = listOf(
            11 to StringRes.selector_scan, 40 to StringRes.selector_files,
            320 to StringRes.selector_take_photo, 300 to StringRes.selector_gallery,
            310 to StringRes.selector_pick_video, 330 to StringRes.selector_take_video,
            370 to StringRes.selector_website, 9 to StringRes.selector_conversation,
            8 to StringRes.selector_content_library
        )

        @JvmStatic
        fun newInstance(listener: OnFileEntryListener, tag: String, isChat: Boolean, args: Bundle?): FileSelectorFragment =
            FileSelectorFragment().apply {
                this.listener = listener
                this.selectorTag = tag
                this.isChat = isChat
                arguments = args
            }
    }
}
