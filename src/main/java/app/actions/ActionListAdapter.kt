/*
 * Renders a mixed list of action rows in a RecyclerView: each ActionEntity's type string picks a
 * view type, and the view type picks both the layout to inflate and the binding branch to run.
 * Content rows take their title, tag, icon, creator, times and member avatars from a Task,
 * Transaction or Document2 entity, and they derive due, overdue and completed labels from the
 * current clock. User clicks go to a single Listener set through setListener. The guide close
 * button edits items in place and stores a preference. The items list is public, so callers that
 * change it must notify the adapter themselves.
 */
package app.actions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.mepsdk.widget.CoverViewHelper
import com.belrazo.mepsdk.widget.MXCoverView
import app.model.BinderMember
import app.model.Document2
import app.model.Room
import app.model.Task
import app.model.Transaction
import app.config.R
import app.feed.action.ActionIconHelper
import app.util.DateFormatUtils
import app.util.Preferences
import app.util.UserNameUtil
import app.core.AppContext

/**
 * Context is kept only for string, dimension and icon lookups while binding content rows; Task,
 * Transaction and Document2 rows dereference it with !!, so it must be non-null whenever such rows
 * are bound.
 */
class ActionListAdapter(
    private var context: Context?,
    private val isFromOverView: Boolean = false
) : RecyclerView.Adapter<ActionListAdapter.ViewHolder>() {

    /**
     * Nullable, so every click simply does nothing until setListener has been called.
     */
    private var listener: Listener? = null
    /**
     * Backing list read by position in every callback; the adapter itself only removes from it
     * when the guide row is closed.
     */
    val items: MutableList<ActionEntity> = mutableListOf()

    override fun getItemViewType(position: Int): Int {
        // Maps each type string to a view type; any value not listed here, including ordinary
        // action rows, falls through to VIEW_TYPE_CONTENT.
        return when (items[position].type) {
            "header" -> VIEW_TYPE_HEADER
            else -> when (items[position].type) {
                "empty" -> VIEW_TYPE_EMPTY
                "guide" -> VIEW_TYPE_GUIDE
                "load_more" -> VIEW_TYPE_LOAD_MORE_PROMPT
                "data_load_more" -> VIEW_TYPE_LOAD_MORE
                "bottom" -> VIEW_TYPE_BOTTOM
                else -> VIEW_TYPE_CONTENT
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Each view type has its own layout, and ViewHolder looks up every optional child, so a
        // row's layout decides which holder fields are non-null.
        val view: View? = when (viewType) {
            VIEW_TYPE_HEADER -> LayoutInflater.from(parent.context).inflate(R.layout.row_action_header, parent, false)
            VIEW_TYPE_CONTENT -> LayoutInflater.from(parent.context).inflate(R.layout.row_action_content, parent, false)
            VIEW_TYPE_BOTTOM -> LayoutInflater.from(parent.context).inflate(R.layout.row_action_bottom, parent, false)
            VIEW_TYPE_EMPTY -> LayoutInflater.from(parent.context).inflate(R.layout.row_action_empty, parent, false)
            VIEW_TYPE_GUIDE -> LayoutInflater.from(parent.context).inflate(R.layout.row_action_guide, parent, false)
            VIEW_TYPE_LOAD_MORE -> LayoutInflater.from(parent.context).inflate(R.layout.row_load_more, parent, false)
            VIEW_TYPE_LOAD_MORE_PROMPT -> LayoutInflater.from(parent.context).inflate(R.layout.row_action_prompt_load_more, parent, false)
            else -> null
        }
        // Only the seven declared view types produce a view, and getItemViewType returns nothing
        // else.
        return ViewHolder(view!!)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // Applies to every row type: the workflow indicator is shown only when a Room built from
        // the entity's boardId reports isUserType, and rows without a workflowIndicator view
        // ignore it.
        if (Room(item.entity?.boardId).isUserType) {
            holder.workflowIndicator?.visibility = View.VISIBLE
        } else {
            holder.workflowIndicator?.visibility = View.GONE
        }

        when (item.type) {
            "header" -> {
                holder.titleText?.text = item.label
                // Wraps the summary in parentheses after a leading space, so a summary of 3 shows
                // as " (3)" next to the label.
                holder.countText?.text = String.format(" (%1\$s)", item.summary)
            }
            "empty" -> {
                holder.titleText?.text = item.label
            }
            "guide" -> {
                holder.closeButton?.setOnClickListener {
                    val context = holder.closeButton?.context
                    // Stores the dismissal under this key so the guide can be left out next time.
                    Preferences.putBoolean(context, "show_action_overview_guide_message", false)
                    // Removes whatever row sits at index 0, so this relies on the guide row being
                    // first in items.
                    items.removeAt(0)
                    notifyDataSetChanged()
                }
            }

            "bottom" -> {
                holder.clickView?.setOnClickListener {
                    listener?.onBottomReached()
                }
            }

            "data_load_more" -> {
                // Each bind resets the row to show the text and hide the spinner; a click swaps
                // them until the row is bound again.
                holder.loadMoreText?.let { loadMoreText ->
                    loadMoreText.visibility = View.VISIBLE
                    holder.loadingIndicator?.visibility = View.GONE
                    loadMoreText.setOnClickListener {
                        holder.loadingIndicator?.visibility = View.VISIBLE
                        loadMoreText.visibility = View.GONE
                        // Passes the row's selected flag and treats null as false.
                        listener?.onToggleChanged(item.selected ?: false)
                    }
                }
            }

            else -> {
                holder.itemView.setOnClickListener {
                    listener?.onActionSelected(item)
                }

                val entity = item.entity
                var title: String = ""
                var tag: String = ""
                // Zero means unset: a finished item keeps dueDate at 0 and stores its completion
                // time in deadline, which later hides the due labels and shows the done time.
                var dueDate: Long = 0
                var deadline: Long = 0
                var createdTime: Long = 0
                var creator: BinderMember? = null
                val members = mutableListOf<BinderMember?>()
                // Any other entity type, or a null entity, leaves the title and tag empty and all
                // times at 0, so the row shows no due, overdue or deadline label.
                when (entity) {
                    is Task -> {
                        title = entity.name
                        // Content rows need a non-null context here and for Document2.
                        tag = context!!.getString(R.string.To_Do_)
                        createdTime = entity.createdTime
                        creator = entity.creator
                        if (entity.isFinished) {
                            deadline = entity.updatedTime
                        } else {
                            dueDate = entity.dueDate
                        }

                        entity.assignee?.let { members.add(it) }

                        holder.iconView?.setImageResource(R.drawable.ic_checklist)
                    }
                    is Transaction -> {
                        title = entity.title
                        tag = ActionIconHelper.typeTitle(context!!, entity)
                        if (ActionIconHelper.hasIcon(entity)) {
                            ActionIconHelper.loadIcon(context!!, entity, holder.iconView!!)
                        } else {
                            holder.iconView?.setImageResource(ActionIconHelper.typeIcon(entity))
                        }
                        createdTime = entity.createdTime
                        // The creator is stored as an id string here, so a member is built from it
                        // together with boardId, and an empty id leaves creator null.
                        creator = entity.creator.takeIf { it.isNotEmpty() }?.let { BinderMember(entity.boardId, it) }
                        if (entity.isFinished) {
                            deadline = entity.updatedTime
                        } else {
                            dueDate = entity.dueDate
                        }

                        // Gathers the assignee of every step in order with no de-duplication, so a
                        // person assigned to two steps is added twice.
                        entity.steps.forEach { step ->
                            step.assignee?.let { members.add(it) }
                        }
                    }
                    is Document2 -> {
                        title = entity.name
                        tag = context!!.getString(R.string.E_Sign)
                        createdTime = entity.createdTime
                        creator = entity.creator
                        // A declined document counts as closed just like a finished one.
                        if (entity.isDeclined || entity.isFinished) {
                            deadline = entity.updatedTime
                        } else {
                            dueDate = entity.dueDate
                        }

                        entity.orderedSignees.forEach { signee ->
                            signee.actor?.let { members.add(it as? BinderMember ?: BinderMember(entity.boardId, it.userId)) }
                        }
                        holder.iconView?.setImageResource(R.drawable.ic_contract)
                    }
                }
                // The avatar cover appears only when at least one assignee or signee was
                // collected.
                if (members.isEmpty()) {
                    holder.coverView?.visibility = View.GONE
                } else {
                    holder.coverView?.visibility = View.VISIBLE
                    CoverViewHelper.loadTwoItems(holder.coverView!!, members)
                }
                holder.titleText?.text = title
                holder.tagText?.text = tag
                val subTitle = String.format(
                    "%1\$s • %2\$s",
                    DateFormatUtils.formatDefaultDateTime(createdTime),
                    UserNameUtil.getMemberDisplayName(creator)
                )
                holder.subtitleText?.text = subTitle
                // Future due dates show the scheduled label, either the tomorrow text or a
                // formatted relative date; past due dates show overdue; dueDate 0 hides both
                // labels.
                if (dueDate > System.currentTimeMillis()) {
                    holder.overdueText?.visibility = View.GONE
                    holder.scheduledText?.visibility = View.VISIBLE
                    if (DateFormatUtils.isTomorrow(dueDate)) {
                        holder.scheduledText?.text = context?.resources?.getString(R.string.tomorrow)
                    } else {
                        holder.scheduledText?.text = context?.resources?.getString(
                            R.string.due_date_tmp,
                            DateFormatUtils.formatRelativeDate(dueDate, false, true, false, true)
                        )
                    }
                } else if (dueDate != 0L && dueDate <= System.currentTimeMillis()) {
                    if (DateFormatUtils.isToday(dueDate)) {
                        holder.overdueText?.text = context?.resources?.getString(R.string.due_today)
                    } else {
                        holder.overdueText?.text = context?.resources?.getString(R.string.overdue)
                    }

                    holder.overdueText?.visibility = View.VISIBLE
                    holder.scheduledText?.visibility = View.GONE
                } else {
                    holder.overdueText?.visibility = View.GONE
                    holder.scheduledText?.visibility = View.GONE
                }

                // A completed item shows its completion time with the done icon. A selected item
                // that is still open shows deadlineText with the icon cleared and its text left as
                // it was.
                if (item.selected == true || deadline > 0) {
                    if (deadline > 0) {
                        holder.deadlineText?.text = DateFormatUtils.formatShortTime(deadline)
                        holder.deadlineText?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done, 0, 0, 0)
                    } else {
                        holder.deadlineText?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    }

                    holder.deadlineText?.visibility = View.VISIBLE
                } else {
                    holder.deadlineText?.visibility = View.GONE
                }

                // Shows the divider under the last content row of a run. For example, with
                // [header, content, content, bottom], position 1 is followed by content and hides
                // the divider, while position 2 is followed by bottom and shows it. The final row
                // never gets one.
                if (position < itemCount - 1 && getItemViewType(position + 1) != VIEW_TYPE_CONTENT) {
                    holder.dividerView?.visibility = View.VISIBLE
                } else {
                    holder.dividerView?.visibility = View.GONE
                }

                // Show the tag only when the measured row leaves enough room for it
                holder.widthProbeText?.post {
                    val textWidth = holder.widthProbeText?.measuredWidth
                    val maxWidth = context?.resources?.getDimension(R.dimen.action_title_max_width)?.toInt()
                    // The holder's tag records the item last measured, so the measurement runs
                    // once per item even if the row is rebound with the same item.
                    if (item != holder.tagText?.tag) {
                        holder.tagText?.tag = item
                        if (textWidth!! <= maxWidth!!) {
                            holder.tagText?.visibility = View.GONE
                        } else {
                            if (holder.tagText?.visibility == View.GONE) {
                                val tagWidth = holder.tagText?.paint?.measureText(tag)?.toInt()
                                // The tag appears only if the probe is still wider than the limit
                                // after subtracting the tag and twice the padding. With max 200,
                                // tag 60 and padding 8, a probe of 300 gives 300-76=224 and shows
                                // the tag, while a probe of 250 gives 174 and leaves it hidden.
                                if (textWidth - (tagWidth!! + AppContext.getDimensionPixelSize(R.dimen.action_tag_padding) * 2) > maxWidth) {
                                    holder.tagText?.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                }

                // The whole row and the inner layout view both report the same selection, so a tap
                // on either one reaches onActionSelected.
                holder.clickView?.setOnClickListener {
                    listener?.onActionSelected(item)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Callbacks for the bottom row, content row taps and the load-more row.
     */
    interface Listener {
        fun onBottomReached()
        fun onActionSelected(action: ActionEntity)
        fun onToggleChanged(selected: Boolean)
    }

    /**
     * Every lookup is nullable because each layout contains only some of these views, and binding
     * skips any view that is absent.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleText: TextView? = itemView.findViewById(R.id.title)
        val countText: TextView? = itemView.findViewById(R.id.count)
        val subtitleText: TextView? = itemView.findViewById(R.id.subtitle)
        val iconView: ImageView? = itemView.findViewById(R.id.icon)
        val tagText: TextView? = itemView.findViewById(R.id.label)
        val deadlineText: TextView? = itemView.findViewById(R.id.draw_button)
        val scheduledText: TextView? = itemView.findViewById(R.id.btn_overview_replay)
        val overdueText: TextView? = itemView.findViewById(R.id.overdue)
        val dividerView: View? = itemView.findViewById(R.id.divider)
        val clickView: View? = itemView.findViewById(R.id.layout)
        val coverView: MXCoverView? = itemView.findViewById(R.id.cover_view)
        val closeButton: ImageView? = itemView.findViewById(R.id.close_button)
        val widthProbeText: TextView? = itemView.findViewById(R.id.probe_textview)
        val workflowIndicator: WorkFlowIndicator? = itemView.findViewById(R.id.guest_workflow_indicator)
        val loadMoreText: TextView? = itemView.findViewById(R.id.load_more_text)
        val loadingIndicator: CircularProgressIndicator? = itemView.findViewById(R.id.loading_indicator)
    }

    companion object {
        /**
         * Distinct ids, one for each layout in onCreateViewHolder.
         */
        private const val VIEW_TYPE_HEADER = 0x1
        private const val VIEW_TYPE_CONTENT = 0x2
        private const val VIEW_TYPE_BOTTOM = 0x3
        private const val VIEW_TYPE_EMPTY = 0x4
        private const val VIEW_TYPE_GUIDE = 0x5
        private const val VIEW_TYPE_LOAD_MORE_PROMPT = 0x6
        private const val VIEW_TYPE_LOAD_MORE = 0x7
    }
}
