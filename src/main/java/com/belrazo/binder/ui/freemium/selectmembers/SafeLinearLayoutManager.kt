/*
 * A LinearLayoutManager whose layout pass catches IndexOutOfBoundsException from the base
 * implementation and logs it instead of letting it propagate.
 */
package com.belrazo.binder.ui.freemium.selectmembers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.util.Log

class SafeLinearLayoutManager : LinearLayoutManager(null) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.e("FreemiumReassignMemberFragment", "IndexOutOfBoundsException")
        }
    }
}
