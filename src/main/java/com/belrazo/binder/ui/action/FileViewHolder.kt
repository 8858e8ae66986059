package com.belrazo.binder.ui.action

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.AttendeeItem
import app.config.IdRes
import app.config.R
import app.config.StringRes
import app.filelist.FileItem
import app.flow2.FileInfo
import app.model.BinderFile
import app.model.Room
import com.belrazo.binder.ui.common.BinderNavigator
import com.bumptech.glide.Glide

/** A file attached to a new action: its name, then its size once uploaded or why it failed. */
class FileViewHolder(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    itemView: View,
    private val listener: ActionFileListener?
) : RecyclerView.ViewHolder(itemView) {
    private val name: TextView? = itemView.findViewById(IdRes.file_name)
    private val status: TextView? = itemView.findViewById(IdRes.file_size)
    private val thumb: ImageView? = itemView.findViewById(IdRes.thumb_iv)
    private val remove: View? = itemView.findViewById(IdRes.btn_remove)

    fun bind(info: FileInfo, showRemove: Boolean) {
        name?.text = info.name
        val uploaded = viewModel.uploadedFiles[info.uuid]
        val failed = viewModel.failedFiles[info.uuid]
        status?.text = when {
            failed != null -> context.getString(StringRes.upload_failed)
            uploaded != null -> subtitle(context, uploaded)
            else -> context.getString(StringRes.uploading)
        }
        thumb?.let {
            if (uploaded != null) bindThumbnail(uploaded, it)
            else { Glide.with(it).clear(it); it.setImageResource(R.drawable.ic_contract) }
        }
        itemView.setOnClickListener { listener?.onFileClick(info) }
        remove?.visibility = if (showRemove) View.VISIBLE else View.GONE
        remove?.setOnClickListener {
            if (listener != null) listener.onFileRemove(info) else viewModel.removeAttachment(info)
        }
    }

    companion object {
        /** Opens an uploaded attachment on its pages; one not uploaded yet (null) opens nothing. */
        @JvmStatic
        fun openFile(context: Context, file: BinderFile?) {
            file ?: return
            BinderNavigator.openFile(context, Room().apply { objectId = file.binderId }, file)
        }

        /** "2.5 MB", or "" while the size is unknown. */
        @JvmStatic
        fun subtitle(context: Context, file: BinderFile): CharSequence =
            if (file.size > 0) AttendeeItem.formatSize(file.size) else ""

        @JvmStatic
        fun displayName(context: Context, file: BinderFile): CharSequence =
            file.displayFileName.ifEmpty { file.fileName.ifEmpty { file.name } }

        /** The subtitle of an attachment row: its file's size ("" for other items). */
        @JvmStatic
        fun formatSubtitle(context: Context, item: FileItem): String =
            (item.getItem() as? BinderFile)?.let { subtitle(context, it).toString() } ?: ""

        @JvmStatic
        fun getDisplayName(context: Context, item: FileItem): String =
            (item.getItem() as? BinderFile)?.let { displayName(context, it).toString() } ?: item.getTitle()

        @JvmStatic
        fun loadThumbnail(item: FileItem, view: ImageView) {
            val file = item.getItem() as? BinderFile
            if (file != null) bindThumbnail(file, view) else view.setImageResource(R.drawable.ic_contract)
        }

        @JvmStatic
        fun bindThumbnail(file: BinderFile, view: ImageView) {
            Glide.with(view).load(file.path.ifEmpty { null }).placeholder(R.drawable.ic_contract).into(view)
        }
    }
}
