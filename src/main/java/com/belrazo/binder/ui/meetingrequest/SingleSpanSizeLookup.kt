/*
 * Gives every grid position one span, so two time slots share each row.
 */
package com.belrazo.binder.ui.meetingrequest

import androidx.recyclerview.widget.GridLayoutManager

class SingleSpanSizeLookup: GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return 1
    }
}
