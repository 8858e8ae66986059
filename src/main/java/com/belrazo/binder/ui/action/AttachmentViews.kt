/*
 * Fills a LinearLayout with rows for binder files. Each row shows the display name, a subtitle in
 * the size slot and a thumbnail, all built by FileViewHolder helpers. A tap forwards the item to
 * the co-browse listener's onFileClick. showAttachments shows only the first reference file and
 * appends without clearing. showActions clears the layout first, so repeated calls leave exactly
 * one row.
 */
package com.belrazo.binder.ui.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import core.CoBrowseTabListener
import app.config.IdRes
import app.config.LayoutRes
import app.model.Binder2
import app.model.BinderFile
import app.model.Item
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log

fun showAttachments(
    entity: Binder2,
    mContext: Context,
    mAttachmentListLayout: LinearLayout,
    mActionListener: CoBrowseTabListener.Listener
) {
    // A null or empty list gives a null item, and showAttachment then adds nothing.
    entity.listReferenceFiles().let {
        var file: Item? = null
        if (!it.isNullOrEmpty()) {
            file = it[0]
        }
        showAttachment(file, mContext, mAttachmentListLayout, mActionListener)
    }

}

/** The actions of a signature document: its file, as one row that opens it. Replaces what was shown. */
fun showActions(
    document: BinderFile,
    mContext: Context,
    mActionListLayout: LinearLayout,
    mActionListener: CoBrowseTabListener.Listener
) {
    mActionListLayout.removeAllViews()
    showAttachment(document, mContext, mActionListLayout, mActionListener)
}

fun showAttachment(
    item: Item?,
    mContext: Context,
    mAttachmentListLayout: LinearLayout,
    mActionListener: CoBrowseTabListener.Listener
) {
    item?.let {
        val view = LayoutInflater.from(mContext)
            .inflate(LayoutRes.action_attachment_item, null)
        mAttachmentListLayout.addView(view)
        val filename = view.findViewById<TextView>(IdRes.file_name)
        val filesize = view.findViewById<TextView>(IdRes.file_size)
        val icon = view.findViewById<ImageView>(IdRes.thumb_iv)

        // The branches below use INVISIBLE rather than GONE, so the row keeps its height whether
        // or not a subtitle exists.
        filesize.visibility = View.VISIBLE
        val isBinderFile = item is BinderFile
        if (isBinderFile) {
            val binderFile = item as BinderFile
            var subtitle: CharSequence = FileViewHolder.subtitle(mContext, binderFile)

            if (subtitle.isNotEmpty()) {
                filesize.text = subtitle
            } else {
                filesize.visibility = View.INVISIBLE
            }

            filename.text = FileViewHolder.displayName(mContext, binderFile)
        } else {
            filesize.visibility = View.INVISIBLE
            filename.text = ""
        }

        // An item that is not a BinderFile gets a blank row with no thumbnail and no click
        // handler, and a message dialog is shown instead.
        if (isBinderFile) {
            FileViewHolder.bindThumbnail(item as BinderFile, icon)
            view.setOnClickListener { onAttachmentClicked(mActionListener, item, it) }
        } else {
            Log.w("ActionAttachmentUtils", "fileOrPage is not a BinderFile")
            AndroidUtils.showMessageDialog(mContext, null)

        }
    }
}

private fun onAttachmentClicked(
    mActionListener: CoBrowseTabListener.Listener,
    item: Item,
    view: View?
) {
    mActionListener.onFileClick(item)
}
