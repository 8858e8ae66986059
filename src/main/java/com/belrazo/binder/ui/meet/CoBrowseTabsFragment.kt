package com.belrazo.binder.ui.meet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.StringRes
import base.BaseFragment
import com.belrazo.mxcb.CoBrowseTab

/**
 * The co-browse's browser tabs: tapping one shows it to everyone, its close button closes it. With
 * no co-browse going on it says so.
 */
class CoBrowseTabsFragment : BaseFragment(), CoBrowseTabListener {
    private val adapter = CoBrowseTabAdapter(this)
    private lateinit var emptyView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context)
        val list = RecyclerView(inflater.context)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        emptyView = TextView(inflater.context)
        emptyView.setText(StringRes.cobrowse_no_tabs)
        root.addView(list)
        root.addView(emptyView)
        return root
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        val tabs = LiveMeetManager.getInstance().coBrowseProvider?.tabs ?: emptyList()
        adapter.tabs = tabs
        adapter.notifyDataSetChanged()
        emptyView.visibility = if (tabs.isEmpty()) View.VISIBLE else View.GONE
    }

    override fun addListener(tab: CoBrowseTab) {
        LiveMeetManager.getInstance().coBrowseProvider?.selectTab(tab)
        requireActivity().finish()
    }

    override fun removeListener(tab: CoBrowseTab) {
        LiveMeetManager.getInstance().coBrowseProvider?.closeTab(tab)
        refresh()
    }
}
