/*
 * Hosts the archived conversations screen by inflating its layout, turning on edge-to-edge drawing
 * before the base activity's onCreate runs.
 */
package com.belrazo.mepsdk.timeline

import android.os.Bundle
import androidx.core.view.WindowCompat
import base.BaseActivity
import app.config.LayoutRes

class ArchivedConversationsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        setContentView(LayoutRes.activity_archived_conversations)
    }

}
