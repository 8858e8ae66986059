/*
 * Shows an illustration screen whose toolbar navigation button acts like back. createIntent adds
 * FLAG_ACTIVITY_NEW_TASK when it is given an Application context. onCreate installs the toolbar as
 * the support action bar with its title hidden.
 */
package com.belrazo.binder.ui.flowlibrary

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import res.R

class FlowIllustrationActivity : BaseActivity() {
    private lateinit var toolbar: Toolbar

    companion object Starter {
        private fun navigateBack(activity: FlowIllustrationActivity, view: View) {
            activity.onBackPressed()
        }

        fun createIntent(
            context: Context
        ): Intent {
            val intent: Intent = Intent(context, FlowIllustrationActivity::class.java)

            // A non-activity context such as Application needs FLAG_ACTIVITY_NEW_TASK to start an
            // activity.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_flow_illustration)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        super.setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowTitleEnabled(false)
        }
        // The listener takes over navigation clicks and sends them to onBackPressed through
        // navigateBack.
        toolbar.setNavigationOnClickListener({ view: View -> navigateBack(this, view) })

    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
