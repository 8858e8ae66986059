/*
 * Binds one role row in the item_role layout, showing a placeholder avatar, the role label and a
 * plural member count, and opens a popup menu from the more button. The menu ids 2 and 3 set in
 * showMenu are matched in onMenuItemSelected, which forwards change or remove to the
 * RoleActionListener. Without a listener the button is hidden.
 */
package members.ui

import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.config.AppPlurals
import app.config.ColorRes2
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView

internal class MemberItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.item_role, parent, false)
) {
    private val avatarView: MXCoverView = itemView.findViewById(IdRes.iv_avatar)
    private val titleView: TextView = itemView.findViewById(IdRes.tv_title)
    private val subtitleView: TextView = itemView.findViewById(IdRes.tv_subtitle)
    private val moreButton: ImageView = itemView.findViewById(IdRes.iv_more)

    init {
        // the row is shared with the roles page, whose name field and remove button this one has no use for
        itemView.findViewById<View>(IdRes.til_role_name).visibility = View.GONE
        itemView.findViewById<View>(IdRes.btn_remove_role).visibility = View.GONE
    }

    fun bind(ctx: Context, item: RoleItemData, listener: RoleActionListener?) {
        CoverViewHelper.loadPlaceholder(avatarView)
        titleView.text = item.role.roleLabel
        // count is both the plural selector and the number formatted into the text.
        subtitleView.text = ctx.resources.getQuantityString(AppPlurals.role_member_count, item.count, item.count)
        // The handler is cleared as well as hidden, so a recycled row cannot keep the previous
        // item's click handler.
        if (listener == null) {
            moreButton.visibility = View.GONE
            moreButton.setOnClickListener(null)
        } else {
            moreButton.visibility = View.VISIBLE
            moreButton.setOnClickListener { showMenu(ctx, item, listener, it) }
        }
    }

    private fun showMenu(ctx: Context, item: RoleItemData, listener: RoleActionListener, v: View) {
        val popupMenu = PopupMenu(ctx, v)
        popupMenu.menu.add(0, 2, 0, StringRes.change_role)
        // Remove is offered only for a role with no members. For example, a count of 2 gives a
        // menu with only the change-role entry.
        if (item.count == 0) {
            val title = SpannableString(ctx.getString(StringRes.remove_role))
            // The span runs from 0 to the title's length, so the whole label is drawn in the
            // destructive color.
            title.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(ctx, ColorRes2.destructive)),
                0,
                title.length,
                0
            )
            popupMenu.menu.add(0, 3, 0, title)
        }
        popupMenu.setOnMenuItemClickListener { onMenuItemSelected(listener, item, it) }
        popupMenu.show()
    }

    private fun onMenuItemSelected(
        listener: RoleActionListener,
        item: RoleItemData,
        menuItem: MenuItem
    ): Boolean {
        when (menuItem.itemId) {
            2 -> listener.onChangeRole(item.role)
            3 -> listener.onRemoveRole(item.role)
        }
        // Returning true marks every click as handled, including ids other than 2 and 3.
        return true
    }
}
