/*
 * Hosts the flow template list. createIntent stores an optional workspace id, and on a fresh start
 * onCreate hands all intent extras to FlowTemplateListFragment and adds it to the container.
 * refreshToolbar runs after setup and on every back stack change; it chooses the navigation icon
 * from the stack depth and the title from whether a workspace id is present. The activity stays
 * registered on the default EventBus from the end of onCreate until onDestroy, and it finishes
 * itself on a BusEvent with id 235.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import base.BaseActivity
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.EventBus
import com.google.android.material.appbar.MaterialToolbar
import com.belrazo.util.Log
import event.BusEvent
import app.flow.FlowTemplateListFragment
import res.R

class FlowLibraryActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private lateinit var toolbar: MaterialToolbar

    companion object Starter {
        private fun navigateBack(activity: FlowLibraryActivity, view: View) {
            activity.onBackPressed()
        }

        @JvmStatic
        fun createIntent(context: Context, blankWorkspaceId: String?): Intent {
            val intent = Intent(context, FlowLibraryActivity::class.java)

            // FLAG_ACTIVITY_NEW_TASK is required when starting from a non-activity context such as
            // Application.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // Null and empty ids are not stored, so the title check below treats both as no
            // workspace.
            if (!TextUtils.isEmpty(blankWorkspaceId)) {
                intent.putExtra("blank_workspace_id", blankWorkspaceId)
            }

            return intent
        }
    }

    /**
     * Refresh the toolbar state
     */
    private fun refreshToolbar() {
        val count: Int = supportFragmentManager.backStackEntryCount
        Log.d("FlowLibraryActivity", "refreshToolbar: count=$count")
        if (count > 0) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back)
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
        }

        val current: Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)
        Log.d("FlowLibraryActivity", "refreshToolbar: current=$current")
        // The title is set only while FlowTemplateListFragment is current. A missing or empty
        // blank_workspace_id gives flow_library_title, and any other value gives
        // flow_library_workspace_title.
        if (current is FlowTemplateListFragment) {
            setTitle(if (TextUtils.isEmpty(intent?.getStringExtra("blank_workspace_id"))) R.string.flow_library_title else R.string.flow_library_workspace_title)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_flow_library)
        toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        super.setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(true)
        }
        toolbar.setNavigationOnClickListener({ view: View -> navigateBack(this, view) })

        val fm: FragmentManager = supportFragmentManager
        if (savedInstanceState == null) {
            val fragment: FlowTemplateListFragment =
                FlowTemplateListFragment.newInstance(intent?.extras)
            fm.beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit()
            // Runs the commit at once so that refreshToolbar can find the fragment in the
            // container.
            fm.executePendingTransactions()
        }
        fm.addOnBackStackChangedListener(this)
        refreshToolbar()
        // Registered last and undone in onDestroy, so events arrive only between these two calls.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        when (event.id) {
            // Every other event id is ignored.
            235 -> finish()
            else -> {

            }
        }
    }

    override fun onBackStackChanged() {
        refreshToolbar()
    }
}
