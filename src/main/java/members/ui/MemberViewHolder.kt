/*
 * Binds one member-request row with an avatar, a short name and an email, plus decline and approve
 * buttons that pass the user to a UserActionListener. Both buttons are hidden when BinderUtil
 * reports the room as restricted, but their click handlers are set either way.
 */
package members.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import app.config.LayoutRes
import app.config.ResourceIds
import app.model.BinderMember
import app.model.Room
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import app.util.BinderUtil
import app.util.UserNameUtil

internal class MemberViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.item_member_request, parent, false)
) {
    private val divider: View = itemView.findViewById(IdRes.divider)
    private val avatarView: MXCoverView = itemView.findViewById(IdRes.cv_avatar)
    private val titleView: TextView = itemView.findViewById(IdRes.tv_title)
    private val subtitleView: TextView = itemView.findViewById(IdRes.tv_subtitle)
    private val declineButton: Button = itemView.findViewById(IdRes.btn_decline)
    private val approveButton: Button = itemView.findViewById(IdRes.btn_approve)

    fun bind(
        startUser: Boolean,
        user: BinderMember,
        binderObject: Room,
        listener: UserActionListener
    ) {
        // startUser is false only for the first row in MemberListAdapter, so no divider appears
        // above the top request.
        divider.visibility = if (startUser) View.VISIBLE else View.GONE

        val userId = user.userId
        // A null or empty id falls back to a plain color cover instead of loading the user's
        // image.
        if (userId.isNullOrEmpty()) {
            CoverViewHelper.loadColorCover(avatarView, intArrayOf(ResourceIds.avatar_background))
        } else {
            CoverViewHelper.loadItemCover(avatarView, user, false)
        }
        titleView.text = UserNameUtil.getShortName(user)
        subtitleView.text = getEmail(user)

        // Handlers are reset on every bind and capture this row's user, so a recycled row acts on
        // the right member.
        declineButton.setOnClickListener { onDeclineClick(listener, user, it) }
        approveButton.setOnClickListener { onApproveClick(listener, user, it) }

        declineButton.visibility =
            if (BinderUtil.isConversationRestricted(binderObject)) View.GONE else View.VISIBLE
        approveButton.visibility =
            if (BinderUtil.isConversationRestricted(binderObject)) View.GONE else View.VISIBLE
    }

    /**
     * A missing email becomes an empty string, so a recycled row never keeps the previous user's
     * address.
     */
    private fun getEmail(user: BinderMember): String = user.email ?: ""

    private fun onDeclineClick(listener: UserActionListener, user: BinderMember, v: View) {
        listener.onDecline(user)
    }

    private fun onApproveClick(listener: UserActionListener, user: BinderMember, v: View) {
        listener.onApprove(user)
    }
}
