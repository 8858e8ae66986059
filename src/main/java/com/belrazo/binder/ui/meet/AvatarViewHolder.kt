/*
 * Keeps the avatar image, name text and extra view of one list item, looked up once by id, so code
 * that binds this item can use them without searching the views again.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import app.config.IdRes

class AvatarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatar = itemView.findViewById<ShapeableImageView>(IdRes.avatar_image)
    val nameText = itemView.findViewById<TextView>(IdRes.avatar_name)
    val extraView = itemView.findViewById<View>(IdRes.avatar_extra)
}
