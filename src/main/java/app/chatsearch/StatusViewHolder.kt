/*
 * Finds the title, subtitle, clear button and create-workspace button of the status row once, so
 * StatusAdapter can bind them.
 */
package app.chatsearch

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes

class StatusViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val titleView: TextView = view.findViewById(IdRes.tv_title)
    val subtitleView: TextView = view.findViewById(IdRes.tv_subtitle)
    val clearButton: Button = view.findViewById(IdRes.btn_clear)
    val createWorkspaceButton: Button = view.findViewById(IdRes.btn_create_workspace)

}
