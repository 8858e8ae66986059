/*
 * Hosts a WebViewFragment that loads the Uri given to start under the "arg_uri" extra.
 */
package com.belrazo.mepwl.login

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import com.talmelor.summitven.R
import base.BaseActivity

class SSOWebActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun start(context: Context, uri: Uri) {
            var intent = Intent(context, SSOWebActivity::class.java)
            intent.putExtra("arg_uri", uri)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso_web)
        val fm = supportFragmentManager
        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // added only on first creation and never stacked twice.
        var fragment = fm.findFragmentByTag("SSOWebActivity")
        if (fragment == null) {
            val ft = fm.beginTransaction()
            // API 33 and above use the typed getter, and older versions cast with as?. A missing
            // or non-Uri extra passes null to newInstance.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("arg_uri", Uri::class.java)
            } else {
                intent.getParcelableExtra<Parcelable>("arg_uri") as? Uri
            }
            fragment = WebViewFragment.newInstance(uri)
            ft.add(R.id.fragment_container, fragment, "SSOWebActivity").commit()
        }
    }

}
