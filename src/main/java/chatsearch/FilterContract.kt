package chatsearch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.IntentCompat
import app.chatsearch.FilterFragment
import app.chatsearch.SearchFilterData
import com.belrazo.binder.ui.util.ActivityNavigator

/**
 * Opens FilterFragment in a stack activity with the current filter; the result is the edited
 * filter, or null when the screen was backed out of.
 */
class FilterContract : ActivityResultContract<SearchFilterData, SearchFilterData?>() {

    override fun createIntent(context: Context, input: SearchFilterData): Intent {
        val args = Bundle()
        args.putParcelable(EXTRA_FILTER_DATA, input)
        return ActivityNavigator.buildIntent(context, FilterActivity::class.java,
            FilterFragment::class.java.name, args, null)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): SearchFilterData? {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null
        }
        return IntentCompat.getParcelableExtra(intent, EXTRA_FILTER_DATA, SearchFilterData::class.java)
    }

    companion object {
        /** FilterFragment reads its argument and writes its result under this key. */
        const val EXTRA_FILTER_DATA = "filter_data"
    }
}
