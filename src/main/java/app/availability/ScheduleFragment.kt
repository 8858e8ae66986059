package app.availability

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.talmelor.central.auth.AuthProvider
import base.BaseFragment

/**
 * Add a calendar: the calendar providers, each opening its settings when linked. Linking needs
 * the provider's own sign-in, which this build does not have, so an unlinked one says so.
 */
class ScheduleFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val viewModel = ViewModelProvider(requireActivity())[AvailabilityViewModel::class.java]
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        // Added over the availability page: opaque, in the window's colour, taking the taps.
        val background = TypedValue()
        context.theme.resolveAttribute(android.R.attr.colorBackground, background, true)
        layout.setBackgroundColor(background.data)
        layout.isClickable = true
        for ((provider, type, title) in listOf(
            Triple(AuthProvider.GOOGLE, "calendar_type_google", R.string.Google),
            Triple(AuthProvider.OUTLOOK, "calendar_type_outlook", R.string.OUTLOOK)
        )) {
            val row = TextView(context)
            row.setText(title)
            row.setOnClickListener {
                val account = viewModel.getAccount(provider)
                if (account == null) {
                    AndroidUtils.showNotAvailableDialog(requireContext())
                } else {
                    parentFragmentManager.beginTransaction()
                        .replace(R.id.fragment_container, CalendarSettingsFragment.newInstance(type, account), "DisconnectCalendarFragment")
                        .addToBackStack(null).commit()
                }
            }
            layout.addView(row)
        }
        return layout
    }

    companion object {
        fun newInstance(): Fragment = ScheduleFragment().apply { arguments = Bundle() }
    }
}
