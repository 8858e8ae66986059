package com.talmelor.service.docusign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import app.docusign.DSTemplateListViewModel
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.ActivityNavigator

/** The templates of one folder (my, shared, favorite, all), searched by keyword. */
class DSTemplateListActivity : MXStackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val vm = ViewModelProvider(this).get(DSTemplateListViewModel::class.java)
        vm.category = intent.getStringExtra(EXTRA_FILTER)
        vm.keyword = intent.getStringExtra(EXTRA_KEYWORD)
        // The folder screen's extras (destination binder, step) go on to the list and its preview.
        intent.putExtra(ActivityNavigator.EXTRA_ARGS, Bundle(intent.extras))
        super.onCreate(savedInstanceState)
    }

    companion object {
        private const val EXTRA_FILTER = "ds_filter_type"
        private const val EXTRA_KEYWORD = "ds_keyword"

        @JvmStatic
        fun newIntent(context: Context, filterType: String, keyword: String?): Intent =
            ActivityNavigator.buildIntent(context, DSTemplateListActivity::class.java, "app.docusign.TemplateListFragment", null, null)
                .putExtra(EXTRA_FILTER, filterType).putExtra(EXTRA_KEYWORD, keyword)
    }
}
