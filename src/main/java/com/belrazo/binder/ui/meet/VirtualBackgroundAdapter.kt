package com.belrazo.binder.ui.meet

import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import res.R

/**
 * The virtual backgrounds to pick from, in the order of VirtualBackgroundSettings' selections:
 * none, blur, then the images. Tapping one selects it, and the listener hears the saved index
 * and the new choice.
 */
class VirtualBackgroundAdapter(private val listener: IntPairListener) :
    RecyclerView.Adapter<VirtualBackgroundAdapter.Holder>() {

    /** The image backgrounds (after none and blur). */
    var items: List<Uri> = emptyList()

    /** The choice saved before this screen opened. */
    var selectedIndex: Int = 0
        set(value) {
            field = value
            selectedPosition = value
        }

    /** The choice made on this screen. */
    var selectedPosition: Int = 0
        private set

    class Holder(val frame: FrameLayout, val image: ImageView, val label: TextView) : RecyclerView.ViewHolder(frame)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val size = (96 * context.resources.displayMetrics.density).toInt()
        val frame = FrameLayout(context)
        frame.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
        val image = ImageView(context)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        frame.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val label = TextView(context)
        label.gravity = Gravity.CENTER
        frame.addView(label, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return Holder(frame, image, label)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (position) {
            0 -> {
                holder.image.setImageDrawable(null)
                holder.label.setText(R.string.vvb_none)
            }
            1 -> {
                holder.image.setImageDrawable(null)
                holder.label.setText(R.string.vvb_blur)
            }
            else -> {
                holder.image.setImageURI(items[position - 2])
                holder.label.text = ""
            }
        }
        holder.frame.setBackgroundColor(if (position == selectedPosition) Color.LTGRAY else Color.TRANSPARENT)
        holder.frame.setOnClickListener { select(holder.bindingAdapterPosition) }
    }

    /** Picks the background at the position. */
    fun select(position: Int) {
        if (position < 0 || position >= itemCount) return
        val old = selectedPosition
        selectedPosition = position
        notifyItemChanged(old)
        notifyItemChanged(position)
        listener.onPairChanged(selectedIndex, position)
    }

    override fun getItemCount(): Int = 2 + items.size
}
