/*
 * Lets DiffUtil match UserBinder items only when they are equal, but always report their contents
 * as changed, so every matched item is rebound.
 */
package app.conversation

import androidx.recyclerview.widget.DiffUtil
import app.model.UserBinder

internal class ItemDiffCallback : DiffUtil.ItemCallback<UserBinder>() {
    override fun areItemsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: UserBinder, newItem: UserBinder): Boolean {
        return false
    }
}
