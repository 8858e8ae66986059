/*
 * Caches the views of one unarchived-chat row, namely two cover views, the title, subtitle,
 * selection checkbox and divider, each looked up by id once at construction so that binding code
 * only sets their contents.
 */
package app.chatsearch

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import com.belrazo.mepsdk.widget.MXCoverView
import config.R

class UnarchivedChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val chatCover: MXCoverView = itemView.findViewById(R.id.unarchived_chat_cover)
    /**
     * A separate cover for flow chats next to the regular chat cover.
     */
    val flowChatCover: MXCoverView = itemView.findViewById(R.id.unarchived_flow_chat_cover)

    val titleView: TextView = itemView.findViewById(R.id.unarchived_chat_title)
    val subtitleView: TextView = itemView.findViewById(R.id.unarchived_chat_subtitle)

    /**
     * Selection box for the row.
     */
    val checkBox: MaterialCheckBox = itemView.findViewById(R.id.unarchived_chat_check)

    val divider: View = itemView.findViewById(R.id.unarchived_divider)
}
