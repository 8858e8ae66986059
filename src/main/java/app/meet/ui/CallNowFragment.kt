/*
 * Starts an instant meeting from a call-now screen by switching off several base-class features
 * and building a one-hour meeting from the topic field when the call button is pressed.
 * onViewCreated must run before any click, because it creates the shared view model and the
 * delegate that onCallButtonClicked uses, and it subscribes onStartMeetResult to the start result.
 * On success the code may first open an existing binder's meeting, then opens the returned join
 * URL and finishes the activity. A failed response code or a non-completed status shows a
 * not-available dialog.
 */
package app.meet.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.config.R
import app.links.DialogUtils
import app.model.User
import app.model.UserBinder
import app.pdfform.MeetInfo
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import zoom.ZoomMeetingResponse
import app.data.Resource
import java.util.Calendar

class CallNowFragment : com.belrazo.mepsdk.calendar.CallNowFragment(){

    private lateinit var viewDelegate: ZoomViewDelegate
    private lateinit var viewModel: ZoomViewModel
    private lateinit var menuItem: MenuItem

    override fun shouldLimitUsers(): Boolean {
        return false
    }

    override fun isSwitchEnabled(): Boolean {
        return false
    }

    override fun refreshLimitLabel() {

    }

    override fun isTopicShown(): Boolean {
        return true
    }

    override fun isInviteAllowed(): Boolean {
        return false
    }

    override fun onCallButtonClicked() {
        val meet = MeetInfo()
        var editedTopic = topicInput.text.toString()

        // An empty topic field falls back to defaultTopic from the base class.
        if(TextUtils.isEmpty(editedTopic)){
            editedTopic = defaultTopic
        }

        ActivityNavigator.hideSoftKeyboard(hostContext(), topicInput)

        meet.topic= editedTopic
        // Start and end come from one Calendar instance, so a 14:05 start gives a 15:05 end.
        val calendar= Calendar.getInstance()
        meet.startTime= calendar.time
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        meet.endTime= calendar.time
        meet.meetType= 1

        Log.d(TAG, "performStartMeet: record type=${meet.recordingType}")

        viewModel.startMeet(meet, viewDelegate.token)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to the activity rather than the fragment, so the same instance
        // is shared with other fragments of that activity and outlives this fragment's view.
        viewModel = ViewModelProvider(requireActivity()).get(ZoomViewModel::class.java)

        menuItem = mToolbar.menu.findItem(R.id.menu_item_btn)

        viewDelegate = ZoomViewDelegate(this, viewModel, clientToken, true)

        // Observing with viewLifecycleOwner stops result callbacks once this fragment's view is
        // destroyed.
        viewModel.startResult().observe(viewLifecycleOwner){ resource-> onStartMeetResult(resource) }

        viewDelegate.bindView(view, menuItem)
    }

    private fun onStartMeetResult(resource: Resource<*>){
        when(resource.status){
            Resource.Status.REQUESTING->{
                super.showProgress()
            }

            Resource.Status.COMPLETED->{
                super.hideProgress()

                // A null response under COMPLETED hides progress and does nothing else, with no
                // dialog.
                val response= resource.data as ZoomMeetingResponse?

                response?.let {
                    if (it.responseCode == "RESPONSE_OK") {
                        val participants= participantList.participants

                        // The binder already attached to the screen wins; otherwise one is looked
                        // up from the first participant, and only when participants are selected.
                        var existingBinder: UserBinder?= userBinder
                        if (existingBinder == null) {
                            if (callController.hasSelectedEntities(participants)) {
                                //we have found an existing binder.
                                existingBinder = callController.findMeet(participants[0].data as User)
                            }
                        }
                        Log.d(TAG, "onViewCreated: existingBinder={}", existingBinder)

                        existingBinder?.run {
                            if (!boardId.isNullOrEmpty()) {
                                // A missing password is passed on as an empty string.
                                val pwd= it.data?.password ?: ""
                                DialogUtils.openBinderMeet(requireContext(), boardId, pwd, null)
                            }
                        }

                        //open the meeting's join url.
                        val meetUrl= it.data?.joinUrl ?: ""

                        // The join URL opens even when a binder meeting was opened above; a
                        // missing URL is passed as an empty string.
                        ActivityNavigator.openUrl(requireContext(), meetUrl, false)

                        requireActivity().finish()
                    } else {
                        AndroidUtils.showNotAvailableDialog(requireContext())
                    }
                }
            }

            else -> {
                // Every status other than REQUESTING and COMPLETED lands here.
                super.hideProgress()
                AndroidUtils.showNotAvailableDialog(requireContext())
            }
        }
    }

    companion object {
        private const val TAG= "ZMCallNow"
    }
}
