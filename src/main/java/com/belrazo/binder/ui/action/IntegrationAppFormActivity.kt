package com.belrazo.binder.ui.action

import android.content.Context
import android.content.Intent
import browser.BrowserConfig
import com.belrazo.mepsdk.browser.BrowserActivity

/** The web form an integration app's task asks the assignee to fill, in the in-app browser. */
class IntegrationAppFormActivity : BrowserActivity() {
    companion object {
        @JvmStatic
        fun createIntent(context: Context, url: String): Intent {
            val config = BrowserConfig()
            config.setStyle("default")
            config.setOpenType(1)
            config.setUrl(url)
            return Intent(context, IntegrationAppFormActivity::class.java)
                .putExtras(BrowserActivity.newIntent(context, config, false))
        }
    }
}
