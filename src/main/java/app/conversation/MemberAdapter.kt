package app.conversation

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.model.BinderMember
import app.model.Room
import members.ui.MemberActionListener
import members.ui.TodoViewHolder
import java.util.ArrayList

class MemberAdapter(private val context: Context, private val binder: Room, private val isGuest: Boolean, private val listener: MemberActionListener?) : RecyclerView.Adapter<TodoViewHolder>() {

    private val members: MutableList<BinderMember>

    init {
        members = ArrayList()
    }

    fun setMembers(members: List<BinderMember>) {
        // The elements are copied into the adapter's own list, so later changes to the caller's
        // list don't appear until setMembers runs again. notifyDataSetChanged rebinds all rows
        // rather than diffing them.
        this.members.clear()
        this.members.addAll(members)
        notifyDataSetChanged()
    }

    fun setItems(members: List<BinderMember>) = setMembers(members)

    fun getItems(): List<BinderMember> = getMembers()

    override fun getItemCount(): Int {
        return members.size
    }

    fun getMembers(): List<BinderMember> {
        return members
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TodoViewHolder {
        return TodoViewHolder(parent)
    }

    override fun onBindViewHolder(holder: TodoViewHolder, position: Int) {
        val member = members[position]
        holder.bind(context, member, binder, isGuest, listener)
    }
}
