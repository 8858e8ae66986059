/*
 * Binds one row of a binder's member list and wires its popup menus. bind fills the row in one of
 * three ways: a group entry with a member count, the current user's pending row in an inbox, or a
 * single member with presence, status, owner icon and label. It then asks MemberPermissions which
 * actions apply. The more button shows only when some action is allowed and a listener exists. The
 * companion builds the menus and maps their item ids back to MemberActionListener callbacks.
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
import app.config.ColorRes
import app.config.FeatureConfig
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.core.AppContext
import app.links.FeatureChecks
import app.model.BinderMember
import app.model.Room
import dialog.AlertDialogBuilder
import app.util.BinderUtil
import app.util.UserNameUtil
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView

class TodoViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(LayoutRes.item_binder_member, parent, false)
) {
    /**
     * Views are looked up once per holder and then rebound for other members as RecyclerView
     * reuses it, which is why the branches reset visibilities explicitly.
     */
    private val contentLayout: View = itemView.findViewById(IdRes.cl_left_content)
    private val avatarView: MXCoverView = itemView.findViewById(IdRes.cv_avatar)
    private val extBadgeView: View = itemView.findViewById(IdRes.iv_ext_badge)
    private val titleView: TextView = itemView.findViewById(IdRes.tv_title)
    private val youView: View = itemView.findViewById(IdRes.tv_you)
    private val ownerView: View = itemView.findViewById(IdRes.iv_owner)
    private val subtitleView: TextView = itemView.findViewById(IdRes.tv_subtitle)
    private val labelLayout: View = itemView.findViewById(IdRes.ll_label)
    private val labelArrow: View = itemView.findViewById(IdRes.iv_label_arrow)
    private val moreButton: ImageView = itemView.findViewById(IdRes.iv_more)

    fun bind(
        ctx: Context,
        member: BinderMember,
        binderObject: Room,
        allowManage: Boolean,
        listener: MemberActionListener?,
    ) {
        // A missing self user becomes a new BinderMember, so the owner and permission checks below
        // run against its default flags instead of failing on null.
        val selfBoardUser = binderObject.selfBoardUser ?: BinderMember()
        val isConversationRestricted = BinderUtil.isConversationRestricted(binderObject)
        val isUserType = binderObject.isUserType
        // The plain-channel check applies only to binders that are not user type; for user-type
        // binders the flag is false.
        val isPlainChannel = !isUserType && BinderUtil.isPlainChannel(binderObject)

        ownerView.setOnClickListener { v: View ->
            showConfirmDialog(
                ctx,
                v
            )
        }

        if (member.isGroup) {
            // group member
            CoverViewHelper.loadPageCover(avatarView, member)
            titleView.text = member.name

            youView.visibility = View.GONE

            // update member count
            subtitleView.text = ctx.resources.getQuantityString(
                if (member.type == 20) AppPlurals.member_count_limited else AppPlurals.member_count,
                member.memberCount,
                member.memberCount
            )
            extBadgeView.visibility = View.GONE
            ownerView.visibility = View.GONE
            contentLayout.alpha = 1f
            labelLayout.visibility = View.GONE
        } else if (binderObject.isInbox && member.isPending) {
            CoverViewHelper.loadCurrentUserCover(avatarView, true)
            titleView.text = AppContext.instance().session().user().name

            youView.visibility = View.GONE
            subtitleView.setText(StringRes.inbox_pending_subtitle)
            extBadgeView.visibility = View.GONE
            // Here the owner icon is the inverse of the self user's owner flag: it is shown when
            // the current user is not the owner.
            ownerView.visibility =
                if (selfBoardUser.isOwner) View.GONE else View.VISIBLE
            contentLayout.alpha = 1f
            labelLayout.visibility = View.GONE
        } else {
            // enable user presence
            val enabled = FeatureConfig.isUserPresenceEnabled() && !FeatureConfig.isShowOOOOnly()
                    && !(member.isRemoved || member.isDeactivated || member.isExpired)
            CoverViewHelper.loadItemCover(avatarView, member, enabled)

            val memberName = UserNameUtil.getShortName(member)
            extBadgeView.visibility = if (FeatureChecks.isExternal(member)) View.VISIBLE else View.GONE
            titleView.text = memberName

            youView.visibility = if (member.isCurrentUser) View.VISIBLE else View.GONE
            // The owner icon needs the owner, not removed (or deactivated). In an
            // inbox, the current user must also not be the owner.
            val visible = (member.isOwner && (!member.isRemoved || member.isDeactivated)
                    && (!binderObject.isInbox || !selfBoardUser.isOwner))
            ownerView.visibility = if (visible) View.VISIBLE else View.GONE
            // Removed or deactivated members are dimmed to half opacity; all others render at full
            // opacity.
            contentLayout.alpha = if (!(member.isRemoved || member.isDeactivated)) 1f else 0.5f
            subtitleView.apply {
                if (!member.isDeactivated) {
                    text = FeatureChecks.getStatusText(member)
                } else {
                    // Deactivated members get a fixed status string, a separate one when also
                    // removed, instead of the status text from FeatureChecks.
                    if (member.isRemoved) setText(StringRes.member_deactivated_removed) else setText(StringRes.member_deactivated)
                }
            }

            // The label shows only in user-type or plain-channel binders that are not restricted,
            // and only for an active, non-removed member whose role is 10. Any single failing
            // condition hides it.
            val hideLabel =
                (!isUserType && !isPlainChannel) || BinderUtil.isConversationRestricted(binderObject) || member.isDeactivated ||
                        member.isRemoved || member.role != 10
            labelLayout.visibility = if (hideLabel) View.GONE else View.VISIBLE
            labelLayout.background.alpha = 20

            // update member label
            if (MemberPermissions.canAssignMember(
                    selfBoardUser,
                    member,
                    isUserType,
                    isPlainChannel
                ) && listener != null
            ) {
                labelArrow.visibility = View.VISIBLE
                labelLayout.setOnClickListener { v: View ->
                    showLabelMenu(
                        ctx, listener,
                        member, v
                    )
                }
            } else {
                labelArrow.visibility = View.GONE
                labelLayout.setOnClickListener(null)
            }
        }

        // These four flags are computed for every branch, groups and pending rows included, and
        // drive both the more button and its menu items.
        val canBeRemoved = MemberPermissions.canBeRemoved(member)
        val canStartWorkflow = MemberPermissions.canStartWorkflow(
            selfBoardUser, member,
            isConversationRestricted,
            isUserType,
            isPlainChannel
        )
        val isOwnerOfMember = MemberPermissions.isOwnerOfMember(member, binderObject)
        val canManageMember =
            MemberPermissions.canManageMember(
                selfBoardUser,
                member,
                binderObject,
                allowManage
            )
        // The more button hides when the conversation is restricted or carries a suspended tag, or
        // when none of the four actions is allowed.
        val hideMore = isConversationRestricted ||
                MemberPermissions.hasSuspendedTag(binderObject) ||
                (!canBeRemoved && !canStartWorkflow && !isOwnerOfMember && !canManageMember)
        moreButton.visibility = if (hideMore || listener == null) View.GONE else View.VISIBLE

        // update more menu
        if (listener == null) {
            // With no listener the row stays display-only: this call sets neither the more button
            // nor the row click handler.
            return
        }

        moreButton.setOnClickListener { v: View ->
            showMoreMenu(
                ctx, canBeRemoved, isOwnerOfMember,
                canStartWorkflow, canManageMember, listener, member, v
            )
        }

        // add click listener to the whole item
        if (canBeRemoved) {
            itemView.setOnClickListener { v: View ->
                this.onItemClick(
                    listener,
                    member,
                    v
                )
            }
        } else {
            itemView.setOnClickListener(null)
        }
    }

    private fun onItemClick(listener: MemberActionListener, member: BinderMember, v: View) {
        listener.onMemberRemoved(member)
    }

    companion object {
        private fun showConfirmDialog(ctx: Context, v: View) {
            val dlg = AlertDialogBuilder(ctx)
                .setTitle(StringRes.owner_info_title)
                .setMessage(StringRes.owner_info_message)
                .setPositiveButton(StringRes.dialog_ok, null)
            dlg.show()
        }

        private fun showLabelMenu(
            ctx: Context,
            listener: MemberActionListener,
            member: BinderMember,
            v: View
        ) {
            val popup = PopupMenu(ctx, v)
            val menu = popup.menu
            // There is one item, with id 1. The click handler ignores the id, so any other item
            // added here would also trigger a role change.
            menu.add(0, 1, 0, StringRes.change_label)
            popup.setOnMenuItemClickListener { item: MenuItem ->
                this.onLabelMenuItem(
                    listener,
                    member,
                    item
                )
            }
            popup.show()
        }

        /**
         * Items are added only for allowed actions, in the fixed order remove, owner, reassign,
         * manage. Their ids 2 to 5 are what onMoreMenuItem maps back to callbacks.
         */
        private fun showMoreMenu(
            ctx: Context,
            canDelete: Boolean,
            isOwnerOfMember: Boolean,
            canReassign: Boolean,
            canManage: Boolean,
            listener: MemberActionListener,
            member: BinderMember,
            v: View
        ) {
            val menu = PopupMenu(ctx, v)
            val menuItem: MenuItem
            if (canDelete) {
                menu.menu.add(0, 2, 0, StringRes.member_action_remove)
            }
            if (isOwnerOfMember) {
                menu.menu.add(0, 3, 0, StringRes.member_action_owner)
            }
            if (canReassign) {
                menu.menu.add(0, 4, 0, StringRes.member_action_reassign)
            }
            if (canManage) {
                menuItem = menu.menu.add(0, 5, 0, StringRes.member_action_manage)
                // The manage title is rebuilt as a span colored menu_destructive from index 0 to
                // its full length.
                val string = SpannableString(menuItem.title.toString())
                string.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            ctx,
                            ColorRes.menu_destructive
                        )
                    ),
                    0,
                    string.length,
                    0
                )
                menuItem.setTitle(string)
            }
            menu.setOnMenuItemClickListener { item: MenuItem ->
                this.onMoreMenuItem(
                    listener,
                    member,
                    item
                )
            }
            menu.show()
        }

        private fun onMoreMenuItem(
            listener: MemberActionListener,
            member: BinderMember,
            item: MenuItem
        ): Boolean {
            // These ids must match those added in showMoreMenu. An unknown id calls nothing but
            // still reports the click as handled by returning true.
            when (item.itemId) {
                2 -> listener.onMemberRemoved(member)
                3 -> listener.onMemberAdded(member)
                4 -> listener.onMemberUpdated(member)
                5 -> listener.onMemberStatusChanged(member)
            }
            return true
        }

        private fun onLabelMenuItem(
            listener: MemberActionListener,
            member: BinderMember,
            item: MenuItem
        ): Boolean {
            listener.onMemberRoleChanged(member)
            return true
        }
    }
}
