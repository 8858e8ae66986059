package contentlibrary

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.R
import app.model.BinderFile
import app.model.Document2
import app.model.Item
import app.model.Room
import app.model.Task
import app.model.Transaction
import app.feed.action.TransactionFormatter
import app.util.BinderUtil

/**
 * The rows of the content library: folders (rooms), files, e-sign documents, action templates
 * and to-do templates, with the section headers, the content gallery entry and, in action mode,
 * a footer row that starts a new action of the step's type. The list is the fragment's to fill
 * ([getItems]); the marker rows are fixed objects it adds and finds by identity.
 */
class ContentLibraryAdapter(
    context: Context?,
    private val listener: AdapterListener
) : RecyclerView.Adapter<ContentLibraryAdapter.RowHolder>() {

    /** What the rows ask of the screen that shows them. */
    interface AdapterListener {
        fun onFileItemClick(binderFile: BinderFile)
        fun onFileEdit(binderFile: BinderFile)
        fun onTransactionItemClick(binderTransaction: Transaction)
        fun onTodoItemClick(binderTodo: Task)
        fun onWorkBinderClick(binderObject: Room)
        fun openBinderFolder(binderObj: Room)
        fun openContentGallery()
        fun openStepAction()
        fun bindActionIcon(iconView: ImageView?, iconLabel: TextView?)
    }

    private val inflater = LayoutInflater.from(context)
    private val items: MutableList<Item> = ArrayList()
    private val groupHeader = Item("group_header")
    private val resultHeader = Item("result_header")
    private val contentGalleryItem = Item("content_gallery")
    private val footerItem = Item("new_action_footer")
    private var actionMode = false

    fun getItems(): MutableList<Item> = items

    fun getGroupHeader(): Item = groupHeader

    fun getResultHeader(): Item = resultHeader

    fun getContentGalleryItem(): Item = contentGalleryItem

    fun getFooterItem(): Item = footerItem

    /** In action mode the list ends with the row that starts a new action of the step's type. */
    fun setActionMode(actionMode: Boolean) {
        this.actionMode = actionMode
    }

    fun hasFooterItem(): Boolean = actionMode

    /**
     * Folders come first, then the rest in the order given; marker rows keep their place, and
     * the footer is moved to the end.
     */
    fun prepareItems() {
        val hasFooter = items.remove(footerItem)
        val folders = items.filterIsInstance<Room>()
        items.removeAll(folders)
        items.addAll(0, folders)
        if (hasFooter) {
            items.add(footerItem)
        }
    }

    /** Replaces the rows holding the same objects (same object and item id) with the given ones. */
    fun updateItems(updated: List<Item>) {
        for (item in updated) {
            val index = items.indexOf(item)
            if (index >= 0) {
                items[index] = item
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when {
            item === groupHeader || item === resultHeader -> TYPE_HEADER
            item === footerItem -> TYPE_FOOTER
            else -> TYPE_ROW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val layout = if (viewType == TYPE_HEADER) R.layout.content_library_header else R.layout.content_library_item
        return RowHolder(inflater.inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        holder.edit?.visibility = View.GONE
        holder.subtitle?.text = ""
        when {
            item === groupHeader -> holder.title.setText(R.string.content_library_folders)
            item === resultHeader -> holder.title.setText(R.string.content_library_results)
            item === footerItem -> {
                // The screen names and pictures the action of its step.
                listener.bindActionIcon(holder.icon, holder.title)
                holder.itemView.setOnClickListener { listener.openStepAction() }
            }
            item === contentGalleryItem -> {
                holder.title.setText(R.string.content_library_gallery)
                holder.icon?.setImageResource(R.drawable.ic_action_default)
                holder.itemView.setOnClickListener { listener.openContentGallery() }
            }
            item is Room -> {
                holder.title.text = BinderUtil.getDisplayTitle(item)
                holder.icon?.setImageResource(R.drawable.ic_action_default)
                holder.itemView.setOnClickListener {
                    if (actionMode) listener.onWorkBinderClick(item) else listener.openBinderFolder(item)
                }
            }
            item is BinderFile -> {
                holder.title.text = item.name
                holder.icon?.setImageResource(if (item is Document2) R.drawable.ic_action_esign else R.drawable.ic_action_default)
                holder.edit?.visibility = if (actionMode) View.GONE else View.VISIBLE
                holder.edit?.setOnClickListener { listener.onFileEdit(item) }
                holder.itemView.setOnClickListener { listener.onFileItemClick(item) }
            }
            item is Transaction -> {
                holder.title.text = item.title
                holder.subtitle?.text = item.subtitle
                holder.icon?.setImageResource(TransactionFormatter.factoryForType(item.type).forSubType(item.subType).iconRes)
                holder.itemView.setOnClickListener { listener.onTransactionItemClick(item) }
            }
            item is Task -> {
                holder.title.text = item.name
                holder.subtitle?.text = item.note
                holder.icon?.setImageResource(R.drawable.ic_action_todo)
                holder.itemView.setOnClickListener { listener.onTodoItemClick(item) }
            }
        }
    }

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView? = view.findViewById(R.id.content_library_icon)
        val title: TextView = view.findViewById(R.id.content_library_title)
        val subtitle: TextView? = view.findViewById(R.id.content_library_subtitle)
        val edit: View? = view.findViewById(R.id.content_library_edit)
    }

    companion object {
        private const val TYPE_ROW = 0
        private const val TYPE_HEADER = 1
        private const val TYPE_FOOTER = 2
    }
}
