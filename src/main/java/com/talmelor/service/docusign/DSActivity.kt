package com.talmelor.service.docusign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.docusign.TemplatesTabsFragment
import app.model.UserBinder
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.ActivityNavigator

/** DocuSign: the template folders and the linked account, in two tabs; a new envelope goes to dest_binder_id. */
class DSActivity : MXStackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /** The title bar's back arrow leaves the screen. */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, input: Bundle?, binderId: String?): Intent {
            val args = Bundle(input ?: Bundle())
            args.putString("dest_binder_id", binderId)
            return ActivityNavigator.buildIntent(context, DSActivity::class.java, TemplatesTabsFragment::class.java, args, null)
        }

        @JvmStatic
        fun createIntent(context: Context, binder: UserBinder?): Intent = createIntent(context, null, binder?.getBinderId())
    }
}
