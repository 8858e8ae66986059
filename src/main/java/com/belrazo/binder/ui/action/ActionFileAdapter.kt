/*
 * Shows the view model's attached files in a RecyclerView, with a separate layout for files whose
 * upload failed, or hides those files when showFailedFiles is false. The adapter keeps no list of
 * its own. Position, count and view type all come from a filtered copy of attachedFiles, rebuilt
 * on every call and checked against failedFiles by uuid. When that list or map changes, the
 * adapter must be notified, or RecyclerView will index with stale counts.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.config.LayoutRes
import app.flow2.FileInfo
import com.belrazo.util.Log

class ActionFileAdapter(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    private val showRemove: Boolean = true,
    private val listener: ActionFileListener? = null,
    private val showFailedFiles: Boolean = true,
) : RecyclerView.Adapter<FileViewHolder>() {

    init {
        Log.d("NewActionFragment", "showFailedFiles = $showFailedFiles")
    }

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        // Positions index the filtered list, not attachedFiles. With files a, b and c, where b
        // failed and failed files are hidden, position 1 is c.
        val item = getVisibleFiles()[position]
        holder.bind(item, showRemove)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder {
        val itemView: View? = when (viewType) {
            TYPE_FILE -> LayoutInflater.from(context).inflate(LayoutRes.action_file_item, parent, false)
            TYPE_FILE_UPLOAD_FAILED -> LayoutInflater.from(context)
                .inflate(LayoutRes.action_file_item_failed, parent, false)
            else -> null
        }

        return FileViewHolder(context, viewModel, itemView!!, listener)
    }

    override fun getItemCount(): Int {
        return getVisibleFiles().size
    }

    override fun getItemViewType(position: Int): Int {
        val file = getVisibleFiles()[position]
        // Failed files get the failed layout only when they are shown at all; with the flag off,
        // they are filtered out before this check.
        return if (showFailedFiles && viewModel.failedFiles[file.uuid] != null) TYPE_FILE_UPLOAD_FAILED else TYPE_FILE
    }

    private fun getVisibleFiles(): List<FileInfo> =
        viewModel.attachedFiles.filter { showFailedFiles || viewModel.failedFiles[it.uuid] == null }

    companion object {
        private const val TYPE_FILE = 10
        private const val TYPE_FILE_UPLOAD_FAILED = 20
    }
}
