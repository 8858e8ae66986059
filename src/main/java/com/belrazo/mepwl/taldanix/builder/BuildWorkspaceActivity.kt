/*
 * Hosts the sample-workspace picker: it stores an optional template organization id from the
 * launching intent in an activity-scoped view model, then places the templates fragment in its
 * container. The templates fragment reads that same view model, so the id must be set in onCreate
 * before the fragment's view is created. The hardware back key is swallowed, leaving the toolbar
 * up action and the fragment's own buttons as the ways to move on.
 */
package com.belrazo.mepwl.taldanix.builder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import app.workspace.template.BuildWorkspaceViewModel
import com.talmelor.summitven.R
import base.BaseActivity

class BuildWorkspaceActivity : BaseActivity() {

    private lateinit var navController: NavController
    private lateinit var viewModel: BuildWorkspaceViewModel

    private lateinit var toolbar: Toolbar

    /**
     * Returning true for every back-key event, both press and release, consumes it so the activity
     * is not closed by the back key.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        //disable back key
        return if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mep_activity_freemium_build_workspace)

        viewModel = ViewModelProvider(this).get(BuildWorkspaceViewModel::class.java)
        val configOrgId = intent?.getStringExtra(EXTRA_TOUR_CONFIG_ORG_ID)
        // The view model keeps its existing id when the extra is absent, which createIntent
        // arranges for null or empty ids.
        if (configOrgId != null) {
            viewModel.templateOrgId = configOrgId
        }
        toolbar = findViewById(R.id.toolbar)
        toolbar.title = getString(R.string.Select_a_Sample_Workspace)

        setSupportActionBar(toolbar)
        navController = NavController(this)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // here would stack a second copy.
        if (savedInstanceState == null) {
            val fragment = BuildWorkspaceTemplatesFragment()
            supportFragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit()
            // Runs the add synchronously so the fragment is attached before onCreate returns,
            // rather than on a later pass.
            supportFragmentManager.executePendingTransactions()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Falls back to the default up handling whenever the controller has nothing to pop.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }

    companion object {
        private const val EXTRA_TOUR_CONFIG_ORG_ID = "tour_config_org_id"
        /**
         * The extra is written only for a non-null, non-empty id; the default "" therefore
         * launches with no id.
         */
        fun createIntent(context: Context, tourConfigOrgId: String? = ""): Intent {
            val intent = Intent(context, BuildWorkspaceActivity::class.java)
            if (tourConfigOrgId?.isNotEmpty() == true) {
                intent.putExtra(EXTRA_TOUR_CONFIG_ORG_ID, tourConfigOrgId)
            }
            return intent
        }
    }
}
