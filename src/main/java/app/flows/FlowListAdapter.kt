/*
 * Binds user binders to flow rows in a RecyclerView. Each row shows a badge cover, the display
 * title, the unread feed count, a subtitle and a due-state label, and tapping a row opens that
 * binder. setFlows replaces the whole list and redraws every row.
 */
package app.flows

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.LayoutRes
import app.util.BinderUtil
import app.util.ChatCodeUtil
import app.util.DateFormatUtils
import app.util.WorkflowUtil
import app.model.UserBinder
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepsdk.widget.CoverViewHelper

class FlowListAdapter(private val context: Context) : RecyclerView.Adapter<FlowViewHolder2>() {
    /**
     * The adapter owns this list; setFlows copies the caller's elements into it, so later changes
     * to the caller's collection only show after the next setFlows.
     */
    private val flows = ArrayList<UserBinder>()

    override fun onBindViewHolder(holder: FlowViewHolder2, position: Int) {
        val flow = flows[position]

        CoverViewHelper.loadBinderBadge(holder.coverView, flow)
        holder.titleView.text = BinderUtil.getDisplayTitle(flow)
        // 消息未读数
        holder.unreadView.setUnreadCount(flow.feedUnreadCount)

        // 显示工作流状态
        val workflow = flow.workflow
        if (workflow == null) {
            holder.statusView.visibility = View.GONE
        } else {
            val flowDueDate = WorkflowUtil.getFlowDueDate(workflow)
            // A due date of 0 or less means there is no due date, so neither flag is set. Overdue
            // excludes today, so a date earlier today shows as due today. Example: due at 09:00
            // today, now 15:00 gives dueToday true and overdue false.
            val dueToday = 0L < flowDueDate && DateFormatUtils.isToday(flowDueDate)
            val overdue: Boolean = (0L < flowDueDate && flowDueDate <= System.currentTimeMillis() && !dueToday)

            if (overdue) {
                holder.statusView.visibility = View.VISIBLE
                holder.statusView.showOverdue()
            } else if (dueToday) {
                holder.statusView.visibility = View.VISIBLE
                holder.statusView.showDueToday()
            } else {
                // When there is no due date, or it falls after today, the label shows only if a
                // workflow step is the user's turn. Every branch sets visibility because holders
                // are recycled.
                if (WorkflowUtil.isAnyStepYourTurn(workflow)) {
                    holder.statusView.visibility = View.VISIBLE
                    holder.statusView.showUpcoming()
                } else {
                    holder.statusView.visibility = View.GONE
                }
            }
        }

        holder.subtitleView.text = ChatCodeUtil.getBinderSubtitle(flow)

        // The listener captures this position's binder and is replaced on each bind, so a recycled
        // row never opens the binder it showed before.
        holder.itemView.setOnClickListener { OpenChat(context, null).openBinder(flow) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlowViewHolder2 {
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.ITEM_FLOWS, parent, false)
        return FlowViewHolder2(view)
    }

    fun setFlows(flows: Collection<UserBinder>) {
        this.flows.clear()
        this.flows.addAll(flows)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return flows.size
    }
}
