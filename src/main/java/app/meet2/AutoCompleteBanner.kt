package app.meet2

import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast
import app.config.StringRes
import app.launch.MeetLauncher
import calendar.CalendarView

/** Follows a meet started or joined from the meets list: busy while it opens, then the meet. */
class AutoCompleteBanner(private val context: Context) : CalendarView {
    private var progress: ProgressDialog? = null

    override fun showProgress() {
        if (progress == null) {
            progress = ProgressDialog.show(context, null, context.getString(StringRes.meet_label))
        }
    }

    override fun hideProgress() {
        progress?.dismiss()
        progress = null
    }

    override fun onMeetReady(sessionKey: String?) {
        MeetLauncher.getInstance().showMeet()
    }

    override fun onMeetNotFound() {
        Toast.makeText(context, StringRes.meet_not_found, Toast.LENGTH_SHORT).show()
    }
}
