package adapter

import android.R
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CheckedTextView
import androidx.recyclerview.widget.RecyclerView
import app.model.Team
import selection.ItemKeyProvider
import selection.SelectionTracker
import selection.StorageStrategy

/** The org's client groups, each checked while it is selected (by team id) for the user. */
class ClientGroupAdapter(private val context: Context) : RecyclerView.Adapter<ClientGroupAdapter.Holder>() {
    private val groups = ArrayList<Team>()
    private val groupNames = ArrayList<String>()
    private val assignedTeamIds = ArrayList<String>()

    lateinit var selectionTracker: SelectionTracker<String>
        private set

    /** Setting it builds the selection over the list it belongs to. */
    var selectionHelper: SelectionHelpers? = null
        set(value) {
            field = value ?: return
            selectionTracker = SelectionTracker.Builder(
                "client_groups", value.recyclerView,
                object : ItemKeyProvider<String>() {
                    override fun getKey(position: Int): String? = groups.getOrNull(position)?.teamId
                    override fun getPosition(key: String): Int = groups.indexOfFirst { it.teamId == key }
                },
                value.detailsLookup { groups.getOrNull(it)?.teamId },
                StorageStrategy.createStringStorage()
            ).withSelectionPredicate(object : SelectionTracker.SelectionPredicate<String>() {
                override fun canSetStateForKey(key: String, nextState: Boolean) = groupNames.isEmpty() || key in groupNames
                override fun canSelectMultiple() = true
            }).build()
            selectionTracker.addObserver(object : SelectionTracker.SelectionObserver<String>() {
                override fun onItemStateChanged(key: String, selected: Boolean) {
                    val position = groups.indexOfFirst { it.teamId == key }
                    if (position >= 0) notifyItemChanged(position)
                }
            })
        }

    fun setClientGroups(list: List<Team>) {
        groups.clear()
        groups.addAll(list)
    }

    fun setClientGroupNames(names: List<String>) {
        groupNames.clear()
        groupNames.addAll(names)
    }

    fun setAssignedTeamIds(ids: List<String>) {
        assignedTeamIds.clear()
        assignedTeamIds.addAll(ids)
    }

    /** The groups selected now. */
    fun getClientGroups(): List<Team> = groups.filter { selectionTracker.isSelected(it.teamId) }

    override fun getItemCount() = groups.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(context).inflate(R.layout.simple_list_item_multiple_choice, parent, false) as CheckedTextView
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val team = groups[position]
        holder.row.text = team.name
        holder.row.isChecked = if (::selectionTracker.isInitialized) selectionTracker.isSelected(team.teamId) else team.teamId in assignedTeamIds
        // groups the user has from elsewhere, not among the org's fetched client groups, stay as they are
        holder.row.isEnabled = groupNames.isEmpty() || team.teamId in groupNames
    }

    class Holder(val row: CheckedTextView) : RecyclerView.ViewHolder(row)
}
