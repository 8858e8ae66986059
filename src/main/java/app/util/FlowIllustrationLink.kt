/*
 * Sets up the flow-illustration link on an already inflated view. The init block gives the
 * runAnyTimeTextview TextView the primary color, and a tap on it starts FlowIllustrationActivity.
 */
package app.util

import android.content.Context
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.TextView
import app.R
import color.ColorUtils
import com.belrazo.binder.ui.flowlibrary.FlowIllustrationActivity

class FlowIllustrationLink(private val context: Context, root: View) {
    init {
        root.findViewById<TextView>(R.id.runAnyTimeTextview).apply {
            val color = ColorUtils.getColor(this, R.color.primaryColor)
            setTextColor(color)
            setOnClickListener {
                val intent = FlowIllustrationActivity.createIntent(context)
                context.startActivity(intent)
            }
            val spanString = SpannableString(context.getString(R.string.flows_run_anytime_coupon))
            // The UnderlineSpan runs from 0 to the string's length, so the whole coupon text is
            // underlined.
            spanString.setSpan(UnderlineSpan(), 0, spanString.length, 0)
            text = spanString
        }
    }
}
