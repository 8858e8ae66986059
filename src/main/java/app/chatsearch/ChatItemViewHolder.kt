/*
 * Holds the chat item view, found by id in the row layout, for one row of a chat list.
 */
package app.chatsearch

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import com.belrazo.mepsdk.timeline.ChatItemView

class ChatItemViewHolder(
    view: View,
) : RecyclerView.ViewHolder(view) {

    val chatItemView: ChatItemView = view.findViewById(IdRes.civ_chat)

}
