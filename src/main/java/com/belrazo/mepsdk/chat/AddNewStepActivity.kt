/*
 * Hosts a WorkflowStepsFragment in add-step mode under a toolbar, and closes itself when a bus
 * event of type 228 arrives. Callers build the launch Intent with createIntent, and its extras are
 * passed on to the fragment's arguments together with the add-step flag. The activity stays
 * registered on EventHub from onCreate until onDestroy.
 */
package com.belrazo.mepsdk.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import app.config.FeatureFlags
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.conversation.WorkflowStepsFragment
import org.greenrobot.eventbus.Subscribe
import bus.EventHub
import event.BusEvent

class AddNewStepActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_add_new_step)
        EventHub.getDefault().register(this)

        val toolbar = findViewById<MaterialToolbar>(IdRes.toolbar)
        // takeIf yields null when the flag is off, so setTitle is skipped and the layout's default
        // title stays.
        toolbar.takeIf { FeatureFlags.useAlternateStepTitle() }?.setTitle(StringRes.add_step_alternate_title)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        val fragmentId = IdRes.fragment_container
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on first creation. Without this check, a second copy would stack in the
        // container.
        if (supportFragmentManager.findFragmentById(fragmentId) == null) {
            val fragment = WorkflowStepsFragment()
            val bundle = Bundle()
            bundle.putAll(intent.extras)
            bundle.putBoolean("arg_add_step_mode", true)
            fragment.arguments = bundle
            supportFragmentManager.beginTransaction().add(fragmentId, fragment).commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventHub.getDefault().unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: BusEvent) {
        if (event.getType() == 228) {
            finish()
        }
    }

    companion object AddNewStepLauncher {
        fun createIntent(context: Context, args: Bundle): Intent {
            val i = Intent(context, AddNewStepActivity::class.java)
            i.putExtras(args)
            return i
        }
    }
}
