package chatsearch

import android.os.Bundle
import app.config.StyleRes
import com.belrazo.binder.ui.common.MXStackActivity

/**
 * Hosts the timeline filter screen. FilterFragment puts its own toolbar in as the action bar, so
 * the window must come without one.
 */
class FilterActivity : MXStackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(StyleRes.Theme_D_NoActionBar)
        super.onCreate(savedInstanceState)
    }
}
