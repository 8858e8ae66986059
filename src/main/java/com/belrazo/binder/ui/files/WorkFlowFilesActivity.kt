/*
 * Shows a file list screen. The companion builder puts a binder, an optional folder and a workflow
 * marker into intent extras. On first creation, onCreate passes those extras unchanged as the
 * arguments of a FileListFragment in the fragment container. The toolbar's up button uses the
 * normal back handling.
 */
package com.belrazo.binder.ui.files

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.UserBinderVO
import app.model.Attachment
import app.model.UserBinder
import app.config.IdRes
import app.config.LayoutRes
import app.chat.FileListFragment
import parcel.ParcelUtils
import base.BaseActivity

class WorkFlowFilesActivity : BaseActivity() {
    // toolbar
    private lateinit var mToolbar: Toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_work_flow_files)
        mToolbar = findViewById(IdRes.toolbar)
        super.setSupportActionBar(mToolbar)
        val actionBar: ActionBar? = supportActionBar
        actionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
        // Calls onBackPressed, so the up arrow acts exactly like the system back key.
        mToolbar.setNavigationOnClickListener { navigateBack(this) }

        val fm: FragmentManager = supportFragmentManager
        // add the file list fragment on first creation only
        if (savedInstanceState == null) {
            val fragment: Fragment? = FileListFragment.newInstance()?.apply {
                // The whole extras bundle from buildIntent becomes the fragment's arguments, keys
                // included.
                arguments = intent.extras
            }
            fragment?.let {
                fm.beginTransaction().add(IdRes.fragment_container, it).commit()
                // Runs the queued add now, so the fragment is attached before onCreate returns.
                fm.executePendingTransactions()
            }
        }
    }

    private fun navigateBack(activity: WorkFlowFilesActivity) {
        activity.onBackPressed()
    }

    companion object {
        @JvmStatic
        fun createIntent(
            context: Context,
            userBinder: UserBinder,
            folder: Attachment?
        ): Intent {
            // JvmStatic lets Java callers use this as a static method; it only forwards to
            // buildIntent.
            return buildIntent(context, userBinder, folder)
        }

        fun buildIntent(
            context: Context,
            userBinder: UserBinder,
            folder: Attachment?
        ): Intent {
            val intent = Intent(context, WorkFlowFilesActivity::class.java).apply {
                // Starting an activity from an Application context needs FLAG_ACTIVITY_NEW_TASK,
                // because there is no calling activity task to join.
                if (context is Application) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                putExtra(
                    "UserBinderVO",
                    ParcelUtils.wrap(UserBinderVO().apply { copyFrom(userBinder) })
                )
                // With a null folder the BinderFlowVO key is left out entirely.
                if (folder != null) {
                    putExtra(
                        "BinderFlowVO",
                        ParcelUtils.wrap(
                            BinderFolderVO().apply {
                                copyFrom(folder)
                            })
                    )
                }
                // Always true for intents built here.
                putExtra("is_from_workflow", true)
            }
            return intent
        }
    }
}
