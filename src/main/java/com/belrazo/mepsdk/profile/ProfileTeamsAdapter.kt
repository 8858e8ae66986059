/*
 * Shows a profile's teams in a RecyclerView below a fixed header row. Position 0 always holds the
 * header, which can show an edit button. With no teams, one placeholder row follows it; otherwise
 * there is one row per team, sorted by name without regard to case. setTeams fills the teams list,
 * and getItemViewType, getItemCount and onBindViewHolder all read that list. Tapping a team row
 * pushes a ClientGroupFragment for that team onto the host activity's back stack.
 */
package com.belrazo.mepsdk.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.clientgroup.ClientGroupFragment
import app.model.Team
import com.belrazo.binder.ui.vo.UserTeamVO
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import java.util.Collections
import parcel.ParcelUtils

class ProfileTeamsAdapter(actionListener: ActionListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Held as a nullable var and called only when the header's edit button is tapped.
     */
    private var actionListener: ActionListener? = actionListener
    /**
     * Adapter-owned copy of the teams. The team at index i is shown at adapter position i + 1
     * because the header takes position 0.
     */
    private val teams: MutableList<Team> = mutableListOf()
    /**
     * Read only when the header binds and changed through setEditButtonVisible.
     */
    private var showEditButton = false

    // 0: message header, 2: placeholder when there are no teams, 1: team row
    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> 0
            teams.size == 0 -> 2
            else -> 1
        }
    }

    override fun getItemCount(): Int {
        // One header row plus either the placeholder or every team, so an empty list gives 2 and
        // three teams give 4.
        return if (teams.isEmpty()) 2 else teams.size + 1
    }

    fun setEditButtonVisible(visible: Boolean) {
        showEditButton = visible
        // Only position 0, the header, reads showEditButton, so only that row is rebound.
        notifyItemRangeChanged(0, 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        when (holder) {
            is MessageViewHolder -> {
                holder.messageView.text = holder.messageView.resources.getString(StringRes.profile_teams_message)
                if (showEditButton) {
                    holder.editButton.isVisible = true
                    // The lambda reads actionListener at tap time, so the safe call uses whatever
                    // the field holds then.
                    holder.editButton.setOnClickListener { actionListener?.onEditGroupsClick() }
                } else {
                    holder.editButton.isGone = true
                }
            }
            is TeamViewHolder -> {
                // Position 1 shows teams[0], position 2 shows teams[1], and so on.
                val team = teams[i - 1]
                CoverViewHelper.loadFileThumbnail(holder.avatarView, team)
                holder.titleView.text = team.name
                // the group's own profile opens over the client's (ProfileDetailsActivity hosts it)
                holder.itemView.setOnClickListener { v ->
                    val fragment = ClientGroupFragment()
                    // The team is wrapped as a UserTeamVO under UserTeamVO.NAME. The fragment is
                    // added rather than replaced and put on the back stack, so the view underneath
                    // stays and Back removes the fragment.
                    fragment.arguments = Bundle().apply { putParcelable(UserTeamVO.NAME, ParcelUtils.wrap(UserTeamVO.from(team))) }
                    (v.context as FragmentActivity).supportFragmentManager.beginTransaction()
                        .add(IdRes.profile_container, fragment).addToBackStack(null).commit()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // These view types match getItemViewType: 0 is the header, 2 is the placeholder and
        // anything else is a team row.
        return when (viewType) {
            0 -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(LayoutRes.item_profile_teams_header, parent, false)
                MessageViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_profile_teams_empty, parent, false)
                EmptyViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_profile_team, parent, false)
                TeamViewHolder(
                    view
                )
            }
        }
    }

    fun setTeams(teams: List<Team>) {
        // The list passed in is sorted in place before it is copied, so the caller's list also
        // ends up in name order.
        Collections.sort(teams) { team1, team2 -> compareTeams(team1, team2) }
        // Clearing first makes each call replace the teams rather than append to them.
        this.teams.clear()
        this.teams.addAll(teams)
    }

    private fun compareTeams(team1: Team, team2: Team): Int {
        val name_1: String = team1.name
        val name_2: String = team2.name
        // The comparison ignores case, so "alpha" sorts before "Beta". Names that differ only in
        // case compare equal and keep their input order, because Collections.sort is stable.
        return name_1.compareTo(name_2, true)
    }

    companion object

    class MessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageView: AppCompatTextView = itemView.findViewById(IdRes.tv_message)
        val editButton: Button = itemView.findViewById(IdRes.button_edit_groups)
    }

    class EmptyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class TeamViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: MXCoverView = itemView.findViewById(IdRes.profile_client_avatar)
        val titleView: AppCompatTextView = itemView.findViewById(IdRes.profile_client_group_title)
    }

    /**
     * Implemented by whoever creates the adapter, to react to the header's edit button.
     */
    interface ActionListener {
        fun onEditGroupsClick()
    }
}
