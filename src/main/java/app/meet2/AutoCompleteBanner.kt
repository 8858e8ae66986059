package app.meet2

import android.content.Context
import android.widget.Toast
import app.config.StringRes
import app.launch.MeetLauncher
import calendar.CalendarView

/**
 * Follows a meet started or joined from the meets list and tells how it went: the meet screen
 * opens once it is ready, a short note otherwise. Busy while a start or join is under way.
 */
class AutoCompleteBanner(private val context: Context) : CalendarView {
    var isBusy = false
        private set

    override fun showProgress() {
        isBusy = true
    }

    override fun hideProgress() {
        isBusy = false
    }

    override fun showStartingMeet() {
        Toast.makeText(context, StringRes.meet_starting, Toast.LENGTH_SHORT).show()
    }

    override fun onMeetReady(sessionKey: String?) {
        MeetLauncher.getInstance().showMeet()
    }

    override fun onMeetNotFound() {
        Toast.makeText(context, StringRes.meet_not_found, Toast.LENGTH_SHORT).show()
    }
}
