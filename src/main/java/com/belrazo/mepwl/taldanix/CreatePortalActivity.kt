/*
 * Hosts the portal-creation navigation flow behind a toolbar driven by a NavController. The
 * "login_data" PortalRegisterData from the intent goes into the activity-scoped
 * CreatePortalViewModel before the layout and its nav host are inflated. A destination listener
 * titles only the freemiumPortalInput screen and clears the toolbar navigation icon on every
 * destination. Hardware back key events are swallowed.
 */
package com.belrazo.mepwl.taldanix

import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.navigation.ui.setupActionBarWithNavController
import com.talmelor.summitven.R
import base.BaseActivity
import app.taldanix.CreatePortalViewModel
import app.taldanix.PortalRegisterData

class CreatePortalActivity : BaseActivity() {

    private lateinit var navController: NavController
    private lateinit var toolbar: Toolbar
    /**
     * Both the down and up events of the back key return true, so back never reaches the default
     * handling and the user cannot leave the flow that way.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra leaves data null, and that null is stored in the view model unchanged.
        val data: PortalRegisterData? = intent.getParcelableExtra("login_data")
        val createPortalViewModel =
            ViewModelProvider(this).get(CreatePortalViewModel::class.java)
        createPortalViewModel.account = data
        setContentView(R.layout.mep_activity_freemium_create_portal)
        toolbar = findViewById(R.id.toolbar)
        toolbar.navigationIcon = null
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        navController = Navigation.findNavController(this, R.id.mx_nav_host_fragment)
        setupActionBarWithNavController(navController)
        // setupActionBarWithNavController registers its own listener first and may show an up
        // arrow; clearing the icon in this later listener keeps it hidden on every screen.
        navController.addOnDestinationChangedListener { controller, destination, arguments ->
            if (destination.id == R.id.freemiumPortalInput) {
                toolbar.title = getString(R.string.Create_a_New_Portal)
                toolbar.navigationIcon = null
            } else {
                toolbar.title = ""
                toolbar.navigationIcon = null
            }
        }
    }

}
