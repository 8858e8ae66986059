package com.belrazo.binder.ui.action

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import app.config.IdRes

/**
 * The screen BinderNavigator opens for a flow (TYPE_FLOW): it hosts ActionDetailsFragment on the
 * transaction the intent names ("binder_id", "flow_id").
 */
class ActionDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FrameLayout(this)
        container.id = IdRes.mx_stack_container
        setContentView(container, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (savedInstanceState == null) {
            val fragment = ActionDetailsFragment()
            fragment.arguments = Bundle(intent.extras ?: Bundle())
            supportFragmentManager.beginTransaction().add(container.id, fragment, TAG).commitNow()
        }
    }

    companion object {
        const val TAG = "action_details"
    }
}
