package app.meet2

import android.content.Context
import android.widget.Toast
import app.launch.MeetLauncher
import com.belrazo.mepsdk.calendar.CalendarItems

/** Carries out the action a meet row's button stands for, through the meets view model. */
class ChatItem(private val context: Context, private val viewModel: MeetListViewModel) {
    fun onEntryClick(entry: CalendarItems.Entry?) {
        val meet = entry?.meet ?: return
        when (entry.action) {
            0, 4 -> viewModel.startMeet(meet, false)
            1 -> viewModel.joinMeet(meet)
            2 -> MeetLauncher.getInstance().showMeet()
            3 -> viewModel.acceptMeet(meet)
            5 -> viewModel.declineMeet(meet)
            else -> Toast.makeText(context, meet.name, Toast.LENGTH_SHORT).show()
        }
    }
}
