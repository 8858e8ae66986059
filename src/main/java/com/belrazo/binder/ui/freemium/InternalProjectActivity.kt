/*
 * Thin AbsProjectActivity subclass that only adds an extra-free intent factory. All of its
 * behaviour comes from the base activity, since onCreate only calls super.
 */
package com.belrazo.binder.ui.freemium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.workspace.AbsProjectActivity

class InternalProjectActivity : AbsProjectActivity() {

    companion object {

        @JvmStatic
        fun createIntent(context: Context): Intent {
            val intent = Intent(context, InternalProjectActivity::class.java)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
