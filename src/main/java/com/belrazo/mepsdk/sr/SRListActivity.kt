/*
 * Shows SrListFragment under a toolbar whose up arrow acts as Back. On Lollipop and later it
 * listens for window insets and applies them as margins: the top inset pushes the toolbar down and
 * the bottom inset lifts the fragment container, while their other margins are kept. The fragment
 * is added only on first creation, because after recreation the fragment manager restores it.
 * createIntent builds the launch intent and adds a new-task flag when it is given an application
 * context.
 */
package com.belrazo.mepsdk.sr

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.R
import app.links.InsetsHelper
import app.links.InsetsListener
import app.links.ViewMargins
import app.chat.SrListFragment

class SRListActivity : BaseActivity() {
    private lateinit var mToolbar: Toolbar
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setContentView(R.layout.activity_sr_list)
        mToolbar = findViewById(R.id.toolbar)
        super.setSupportActionBar(mToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(true)
        mToolbar.setNavigationOnClickListener(this::onNavigationClicked)
        if (AndroidUtils.isLollipopOrLater()) {
            val container = findViewById<View>(R.id.fragment_container)
            InsetsHelper.setInsetsListener(this, object : InsetsListener {
                override fun onInsetsChanged(top: Int, bottom: Int) {
                    // Missing margin params count as zero and only the top margin is replaced; for
                    // example, a top inset of 24 sets topMargin to 24 while the left, right and
                    // bottom margins stay as they were.
                    val toolbarLayoutParams = mToolbar.layoutParams as? ViewGroup.MarginLayoutParams
                    ViewMargins.setMargins(mToolbar, toolbarLayoutParams?.leftMargin?:0, top,
                            toolbarLayoutParams?.rightMargin ?: 0, toolbarLayoutParams?.bottomMargin?:0)
                    // The container keeps its left, top and right margins and takes the bottom
                    // inset as its bottom margin.
                    val containerLayoutParams = container.layoutParams as? ViewGroup.MarginLayoutParams
                    ViewMargins.setMargins(container, containerLayoutParams?.leftMargin?:0, containerLayoutParams?.topMargin?:0,
                         containerLayoutParams?.rightMargin ?: 0, bottom)
                }
            })
        }
        if (savedInstanceState == null) {
            val fragment = SrListFragment.newInstance(false)
            // newInstance may return null, in which case the container is left empty.
            if (fragment != null) {
                supportFragmentManager.beginTransaction()
                        .add(R.id.fragment_container, fragment)
                        .commit()
                // Runs the add at once so the fragment is attached before onCreate returns.
                supportFragmentManager.executePendingTransactions()
            }
        }
    }

    private fun onNavigationClicked(view: View) {
        onBackPressed()
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context?): Intent {
            val intent = Intent(context, SRListActivity::class.java)
            // Starting an activity from an application context requires FLAG_ACTIVITY_NEW_TASK; an
            // activity context launches into its own task without it.
            if (context is Application) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            return intent
        }
    }
}
