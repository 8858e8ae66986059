/*
 * Hosts the member-invite screen for one binder, whose id comes from the "binder_id" extra that
 * createIntent sets. On first creation it makes the binder's BinderMembersViewModel through its
 * factory, then adds MemberInviteFragment with a launcher. The launcher stacks further fragments
 * in the same container. When the container already holds a fragment, the launcher is only
 * reattached to the fragment found by the "members" tag.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.config.IdRes
import app.config.LayoutRes
import members.ui.BinderMembersViewModel
import members.ui.BinderViewModelFactory
import members.ui.FragmentLauncher
import members.ui.MemberInviteFragment
import base.BaseActivity

class WorkspaceMembersActivity : BaseActivity() {

    companion object {
        /**
         * The extra key here must match the one that onCreate reads.
         */
        fun createIntent(context: Context, binderId: String): Intent {
            val intent = Intent(context, WorkspaceMembersActivity::class.java)
            intent.putExtra("binder_id", binderId)
            return intent
        }
    }

    /**
     * Each opened fragment is added over the current one and recorded on the back stack, so Back
     * removes it and shows the screen beneath.
     */
    private val launcher = object : FragmentLauncher {
        override fun open(f: Fragment, tag: String) {
            supportFragmentManager.beginTransaction()
                .add(IdRes.fragment_container, f, tag)
                .addToBackStack(null)
                .commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_workspace_members)

        // A fragment already in the container means state was restored, so nothing new is added.
        if (supportFragmentManager.findFragmentById(IdRes.fragment_container) == null) {
            val binderId = intent.getStringExtra("binder_id")
            // A missing or empty id closes the activity without adding any fragment.
            if (binderId.isNullOrEmpty()) {
                finish()
            } else {
                // First ensure VM exists
                ViewModelProvider(this, BinderViewModelFactory(binderId))
                    .get(BinderMembersViewModel::class.java)

                // Pass binderId into the fragment
                val frag = MemberInviteFragment.newInstance(binderId)
                frag.setNavigator(launcher)

                // The "members" tag is what the else branch uses to find this fragment again.
                supportFragmentManager.beginTransaction()
                    .add(IdRes.fragment_container, frag, "members")
                    .commit()
            }
        } else {
            (supportFragmentManager.findFragmentByTag("members") as? MemberInviteFragment)
                ?.setNavigator(launcher)
        }
    }
}
