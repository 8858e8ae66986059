package contacts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.R
import app.contacts.ContactItem

/** A list of picked contacts (users or teams); the "invite" row is shown when isShowInvite. */
open class ContactsAdapter(protected val context: Context, data: MutableList<ContactItem<*>>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var isShowInvite = true
    val items: MutableList<ContactItem<*>> = data

    val invitedContacts: List<ContactItem<*>> get() = ArrayList(items)

    fun setItems(list: List<ContactItem<*>>?) {
        items.clear()
        list?.let { items.addAll(it) }
        notifyDataSetChanged()
    }

    fun hasViewers(): Boolean = items.isNotEmpty()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.row_contact_item, parent, false), false, 0)

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as ContactViewHolder).bind(items[position], position, position != itemCount - 1)
    }

    /** A contact row: its name, and when showRole the role label roleRes under it. */
    class ContactViewHolder(itemView: View, private val showRole: Boolean, private val roleRes: Int) :
        RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.tv_name)
        private val role: TextView = itemView.findViewById(R.id.tv_role)
        private val divider: View = itemView.findViewById(R.id.divider)

        fun bind(item: ContactItem<*>, position: Int, withDivider: Boolean) {
            name.text = item.displayName ?: ""
            role.visibility = if (showRole) View.VISIBLE else View.GONE
            if (showRole) role.setText(roleRes)
            divider.visibility = if (withDivider) View.VISIBLE else View.GONE
        }
    }
}
