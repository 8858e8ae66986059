/*
 * Hosts the workspace settings fragment, copying the intent extras into its arguments, and opens a
 * contact-email page on top when the fragment reports a link action. Back pops the fragment back
 * stack first and only then falls back to the default behavior. After each back stack change,
 * popToSettings keeps the settings and email fragments, finishes the activity if neither is left,
 * and shows the last one while hiding the one before it. The back stack listener is registered in
 * onCreate and removed in onDestroy.
 */
package com.belrazo.binder.ui.freemium.settings

import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.config.AnimRes
import app.config.IdRes
import app.config.LayoutRes
import app.conversation.ConversationSettingsFragment
import app.conversation.ContactEmailFragment
import app.conversation.settings.WSSettingsFragment
import app.model.BinderMember
import app.model.UserBinder
import base.BaseActivity

class WSSettingActivity : BaseActivity() {
    private lateinit var settingsFragment: WSSettingsFragment

    /**
     * Runs after every push or pop, including the push made by showEmailPage.
     */
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        popToSettings(this)
    }

    override fun onBackPressed() {
        // While an email page is on the stack, Back pops it first; with an empty stack the default
        // back handling applies.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_ws_setting)
        // Removing first keeps this listener from being registered twice.
        supportFragmentManager.removeOnBackStackChangedListener(backStackListener)
        supportFragmentManager.addOnBackStackChangedListener(backStackListener)
        // After recreation the restored fragment is found by this tag, so a second copy is not
        // added.
        var fragment = supportFragmentManager.findFragmentByTag("WSSettingsFragment")
        if (fragment == null) {
            fragment = WSSettingsFragment().also { f ->
                val bundle = Bundle().also { b ->
                    intent?.extras?.let { b.putAll(it) }
                }
                f.arguments = bundle
                supportFragmentManager.beginTransaction().add(IdRes.fragment_container, f, "WSSettingsFragment")
                    .commit()
            }
        }
        // The cast holds because this tag is only used for WSSettingsFragment in this activity.
        settingsFragment = fragment as WSSettingsFragment

        // The listener is set on each onCreate, also for a restored fragment; onLinkAction opens
        // the email page with the given address.
        settingsFragment.setListener(object : ConversationSettingsFragment.Listener {
            override fun onBack() {
                TODO("Not yet implemented")
            }

            override fun onAddMembers(existingMembers: List<BinderMember>?) {

            }

            override fun onShowMembers(
                binder: UserBinder?, existingMembers: List<BinderMember>?,
                showMenu: Boolean
            ) {

            }

            override fun onRefresh() {
                TODO("Not yet implemented")
            }

            override fun onAdminAction() {

            }

            override fun onMemberSelected(member: BinderMember?) {

            }

            override fun onMemberChat(member: BinderMember) {

            }

            override fun onLinkAction(email: String?) {
                showEmailPage(email)
            }

        })
    }

    override fun onDestroy() {
        supportFragmentManager.removeOnBackStackChangedListener(backStackListener)
        super.onDestroy()
    }


    /**
     * Returns true for every tag except the settings and email tags, null included, so
     * popToSettings drops those fragments from its list.
     */
    private fun shouldPopFragment(tag: String?): Boolean {
        if ("WSSettingsFragment" == tag) {
            return false
        }
        return "ConversationSettingEmailFragment" != tag
    }

    private fun showEmailPage(email: String?) {
        Log.d("WSSettingActivity", "showEmailPage: ")
        // The email may be null and is stored as given.
        val f = ContactEmailFragment().apply {
            val b = Bundle()
            b.putString("email", email)
            arguments = b
        }
        // The same animations play on push and on pop, and the back stack entry lets Back remove
        // the page.
        supportFragmentManager.beginTransaction().setCustomAnimations(
            AnimRes.enter_anim, AnimRes.exit_anim,
            AnimRes.enter_anim, AnimRes.exit_anim
        )
            .add(IdRes.fragment_container, f, "ConversationSettingEmailFragment")
            .addToBackStack(null)
            .commit()
    }

    companion object {
        private fun popToSettings(activity: WSSettingActivity) {
            // A copy is filtered so removals do not touch the fragment manager's own list.
            val list: ArrayList<Fragment> = ArrayList()
            list.addAll(activity.supportFragmentManager.fragments)
            list.iterator().run {
                while (hasNext()) {
                    val fragment = next() as Fragment
                    if (activity.shouldPopFragment(fragment.tag)) {
                        remove()
                    }
                }
            }
            val size = list.size
            // With no settings or email fragment left there is nothing to show, so the activity
            // closes.
            if (size == 0) {
                activity.finish()
                return
            }
            val lastFragment = list[size - 1]
            // With [settings, email] the email page is shown and settings hidden. After the email
            // page is popped, the list is [settings] and settings is shown again.
            if (size > 1) {
                activity.supportFragmentManager.beginTransaction().show(lastFragment)
                    .hide(list[size - 2])
                    .commit()
            } else {
                activity.supportFragmentManager.beginTransaction().show(lastFragment)
                    .commit()
            }
        }
    }
}
