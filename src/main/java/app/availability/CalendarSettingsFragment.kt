package app.availability

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import accounts.CalendarAccount
import accounts.GoogleCalendarAccount
import accounts.OutlookCalendarAccount
import app.config.StringRes
import base.BaseFragment

/**
 * One linked calendar (Google or Outlook): its account name and Disconnect, which unlinks it and
 * goes back to the availability screen.
 */
class CalendarSettingsFragment : BaseFragment() {

    fun getCalendarType(): String = arguments?.getString(ARG_TYPE) ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val name = TextView(context)
        name.text = arguments?.getString(ARG_NAME) ?: ""
        layout.addView(name)
        val disconnect = Button(context)
        disconnect.setText(StringRes.calendar_disconnect)
        disconnect.setOnClickListener { onDisconnect() }
        layout.addView(disconnect)
        return layout
    }

    private fun onDisconnect() {
        if (getCalendarType() == "calendar_type_google") {
            GoogleCalendarAccount.instance.disconnect()
        } else {
            OutlookCalendarAccount.instance.disconnect()
        }
        ViewModelProvider(requireActivity())[AvailabilityViewModel::class.java].onCalendarChanged()
        parentFragmentManager.popBackStack()
    }

    companion object {
        private const val ARG_TYPE = "calendar_type"
        private const val ARG_NAME = "account_name"

        fun newInstance(type: String, account: CalendarAccount?): Fragment {
            val fragment = CalendarSettingsFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_TYPE, type)
                putString(ARG_NAME, account?.name)
            }
            return fragment
        }
    }
}
