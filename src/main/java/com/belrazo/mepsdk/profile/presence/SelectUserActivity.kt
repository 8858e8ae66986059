/*
 * Lets the user pick one contact and hands it back to the caller as an activity result. onCreate
 * reads the invite type, title and contact type from the launching intent and sets the toolbar
 * title. It then reuses or attaches a SelectContactFragment in the holder view. The toolbar's
 * search item passes the query text and its expanded or collapsed state on to that fragment. When
 * a contact is picked, the callback copies the launching intent, adds the wrapped user under the
 * "UserObjectVO" extra, sets RESULT_OK and finishes; createIntent builds the launch intent with
 * the two integer extras.
 */
package com.belrazo.mepsdk.profile.presence

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.Fragment
import base.BaseActivity
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import contact.BaseSelectContactFragment
import app.model.User
import app.selectcontact.SelectContactFragment
import app.contacts.ContactItem
import parcel.ParcelUtils

class SelectUserActivity : BaseActivity() {
    /**
     * Declared as Fragment but only ever assigned a SelectContactFragment, which is why the
     * listeners still check the type before calling into it.
     */
    private lateinit var mSelectContactFragment: Fragment
    /**
     * Assigned in onCreateOptionsMenu and read by the selection callback to close an open search
     * before returning.
     */
    private lateinit var mSearchMenuItem: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_user)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(this::onNavigationClicked)
        // Falls back to 24 when the extra or the intent is missing; 24 and 25 each pick a built-in
        // title below, and any other value leaves the title unset unless a title extra is
        // supplied.
        val inviteType = intent?.getIntExtra("invite_type", 24) ?: 24
        Log.d("AddBackupUser", "onCreate: inviteType=$inviteType")
        var title = intent?.getStringExtra("title")
        // A non-empty title extra always wins over the invite-type title.
        if (title.isNullOrEmpty()) {
            when (inviteType) {
                24 -> supportActionBar?.setTitle(getString(R.string.select_user))
                25 -> supportActionBar?.setTitle(getString(R.string.select_backup_user))
            }
        } else {
            supportActionBar?.title = title
        }
        val contactType = intent?.getIntExtra("contact_type", 1)
                ?: 1
        // After recreation the fragment manager has already restored the fragment, so an existing
        // SelectContactFragment is reused rather than adding a second one.
        var fragment = supportFragmentManager.findFragmentById(R.id.contact_fragment_holder)
        mSelectContactFragment = if (fragment is SelectContactFragment) {
            fragment
        } else {
            val arg = intent?.extras
            // All intent extras are forwarded as the fragment's arguments along with the contact
            // type; the add is skipped if the holder already holds some other fragment.
            SelectContactFragment.newInstance(arg, 0, contactType).also { newFragment ->
                if (supportFragmentManager.findFragmentById(R.id.contact_fragment_holder) == null) {
                    supportFragmentManager
                            .beginTransaction()
                            .add(R.id.contact_fragment_holder, newFragment)
                            .commit()
                }
            }
        }
        (mSelectContactFragment as SelectContactFragment).setListener(object : BaseSelectContactFragment.Listener {
            // Loading state is ignored; the fragment manages its own progress display.
            override fun onLoadingStateChanged(showLoading: Boolean) {

            }

            override fun onContactSelected(selectedContact: ContactItem<*>?) {
                // Collapsing the search here also switches the fragment out of search mode through
                // the expand listener below.
                if (mSearchMenuItem.isActionViewExpanded) {
                    mSearchMenuItem.collapseActionView()
                }
                // A null contact, or one whose user is not a User, is ignored and the screen stays
                // open.
                val selectedUser = selectedContact?.getUser() as? User
                if (selectedUser != null) {
                    val originalIntent = intent
                    // Copying the launching intent returns the caller's own extras, such as
                    // invite_type, alongside the chosen user.
                    val newIntent = Intent(originalIntent)
                    newIntent.putExtra("UserObjectVO", ParcelUtils.wrap(UserObjectVO.from(selectedUser)))
                    setResult(Activity.RESULT_OK, newIntent)
                    finish()
                }
            }
        })

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.search_menu, menu)
        mSearchMenuItem = menu.findItem(R.id.menu_item_search)
        val searchView = MenuItemCompat.getActionView(mSearchMenuItem) as SearchView
        // The search plate background is cleared so the field sits flat on the toolbar.
        val collapsedView = searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)
        collapsedView?.background = null
        searchView.queryHint = getString(R.string.search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submit does nothing extra because filtering already happens on every text
                // change.
                return true
            }

            override fun onQueryTextChange(query: String?): Boolean {
                val fragment = mSelectContactFragment
                if (fragment is SelectContactFragment) {
                    fragment.setSearchQuery(query)
                }
                return true
            }
        })
        mSearchMenuItem.isChecked = true
        mSearchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Returning true from both callbacks lets the action view actually expand or collapse
            // while the fragment toggles its search mode.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                val fragment = mSelectContactFragment
                if (fragment is SelectContactFragment) {
                    fragment.setSearchMode(true)
                }
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                val fragment = mSelectContactFragment
                if (fragment is SelectContactFragment) {
                    fragment.setSearchMode(false)
                }
                return true
            }
        })
        return true
    }


    private fun onNavigationClicked(v: View) {
        onBackPressed()
    }

    companion object {
        /**
         * No title extra is set here, so the screen title comes from inviteType.
         */
        @JvmStatic
        fun createIntent(context: Context, inviteType: Int, contactType: Int): Intent {
            return Intent(context, SelectUserActivity::class.java).apply {
                putExtra("invite_type", inviteType)
                putExtra("contact_type", contactType)
            }
        }
    }
}
