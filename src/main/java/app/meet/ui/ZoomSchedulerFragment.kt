/*
 * Turns the base scheduler into one that creates the meeting through ZoomViewModel before the base
 * scheduling step runs (isNativeMeet is false). performSchedule sends mMeetInfo to the view model.
 * setMeetInfo adds the record type, meet type 2 and the client id. A successful create-meet result
 * copies the join URL, meeting id, password and vendor service into mMeetInfo and then calls
 * doSchedule. A second observer passes the user's record settings to RecordViewHelper to build the
 * record controls. onViewCreated must have assigned recordViewHelper, viewModel and viewDelegate
 * before setMeetInfo or performSchedule run.
 */
package app.meet.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.ViewModelProvider
import app.config.R
import app.meet.SessionManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.calendar.AbsSchedulerFragment
import com.belrazo.util.Log
import app.data.Resource
import zoom.ZoomAuth
import zoom.ZoomMeetingResponse
import zoom.ZoomRecordSettings
import app.zoom.ZoomUserResponse

class ZoomSchedulerFragment : AbsSchedulerFragment() {
    private lateinit var normalMeetInfo: View
    private lateinit var viewModel: ZoomViewModel
    private lateinit var menuItem: MenuItem
    private lateinit var viewDelegate: ZoomViewDelegate
    private lateinit var recordViewHelper: RecordViewHelper

    /**
     * Does nothing unless the root is a ViewGroup and the current user's meeting vendor is not
     * fixed.
     */
    private fun inflateRecordVendorView(view: View?) {
        if (view !is ViewGroup) {
            return
        }
        val currentUser = SessionManager.getInstance().getCurrentUser()
        if (!currentUser.isMeetVendorFixed()) {
            // Replace the default vendor row with the record vendor row, placed right after the record settings button
            view.removeView(vendorLayout)
            val recordVendorView: View = LayoutInflater.from(requireContext()).inflate(R.layout.mep_meet_record_vendor, null)
            val chooseVendorView = recordVendorView.findViewById<RelativeLayout>(R.id.choose_vendor_view)
            chooseVendorView.setOnClickListener(this)
            vendorNameText = recordVendorView.findViewById(R.id.vendor_name)
            updateVendorName(mMeetInfo)
            val recordSettingsLayout = view.findViewById<LinearLayout>(R.id.meet_record_settings)
            val recordButton = view.findViewById<RelativeLayout>(R.id.show_record_layout)
            // The new row goes directly after the record button; a button at index 2 puts the row
            // at index 3.
            val buttonIndex = recordSettingsLayout.indexOfChild(recordButton)
            recordSettingsLayout.addView(recordVendorView, buttonIndex + 1)
        }
    }

    /**
     * When isSwitchEnabled is false, no request is sent and nothing is shown to the user besides
     * the log line.
     */
    override fun performSchedule() {
        if (!isSwitchEnabled) {
            Log.w("ZoomScheduler", "performSchedule: conditions not satisfied!")
            return
        }
        viewModel.createMeet(mMeetInfo, viewDelegate.getClientToken())
    }

    /**
     * Runs after the base fills mMeetInfo; a missing client token gives an empty client id.
     */
    override fun setMeetInfo() {
        super.setMeetInfo()
        mMeetInfo.setRecordType(recordViewHelper.getRecordType())
        Log.d("ZoomScheduler", "setMeetInfo: record type=" + mMeetInfo.recordType)
        mMeetInfo.setMeetType(2)
        val clientToken: ZoomAuth.ZoomClientToken? = viewDelegate.getClientToken()
        val zClientId = clientToken?.clientId ?: ""
        mMeetInfo.setClientId(zClientId)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        inflateRecordVendorView(view)
        recordViewHelper = RecordViewHelper(requireContext(), view)
        viewModel = ViewModelProvider(requireActivity()).get(ZoomViewModel::class.java)
        // The delegate keeps the token and returns it later through getClientToken, which is used
        // by both setMeetInfo and performSchedule.
        viewDelegate = ZoomViewDelegate(this, viewModel, clientToken)
        viewModel.getCreateMeetResult()
            .observe(viewLifecycleOwner) { zoomMeetingResponseResource: Resource<ZoomMeetingResponse> ->
                when (zoomMeetingResponseResource.status) {
                    Resource.Status.REQUESTING -> super.showProgress()
                    Resource.Status.COMPLETED -> {
                        val zoomMeetingResponse = zoomMeetingResponseResource.data
                        // Only an OK response continues to the base doSchedule; fields missing
                        // from the response data are passed on as null.
                        if (zoomMeetingResponse != null && zoomMeetingResponse.code == "RESPONSE_OK") {
                            mMeetInfo.setVendorService("SERVICE_ZOOM")
                            mMeetInfo.setJoinUrl(zoomMeetingResponse.data?.joinUrl)
                            mMeetInfo.setMeetingId(zoomMeetingResponse.data?.meetingId)
                            mMeetInfo.setPassword(zoomMeetingResponse.data?.password)
                            super.doSchedule()
                        } else {
                            super.hideProgress()
                            AndroidUtils.showError(requireContext())
                        }
                    }
                    else -> {
                        super.hideProgress()
                        AndroidUtils.showError(requireContext())
                    }
                }
            }
        // Any null along the response chain yields null settings, which leaves the record controls
        // untouched.
        viewModel.getZoomUserResult()
            .observe(viewLifecycleOwner) { zoomUserResponseResource: Resource<ZoomUserResponse> ->
                when (zoomUserResponseResource.status) {
                    Resource.Status.REQUESTING -> super.showProgress()
                    Resource.Status.COMPLETED -> {
                        super.hideProgress()
                        val zoomUserResponse = zoomUserResponseResource.data
                        val settings: ZoomRecordSettings? = zoomUserResponse?.data?.recordSettings
                        recordViewHelper.updateRecordUI(settings)
                    }
                    else -> {
                        super.hideProgress()
                        AndroidUtils.showError(requireContext())
                    }
                }
            }
        menuItem = mToolbar.menu.findItem(R.id.menu_item_btn)
        normalMeetInfo = view.findViewById(R.id.layout_normal_meet_info)
        // The normal meeting info block is hidden for this scheduler.
        normalMeetInfo.visibility = View.GONE
        viewDelegate.setupViews(view, menuItem)
    }

    /**
     * Reports to the base class that the meeting is created through the view model here rather
     * than as a native meeting.
     */
    override fun isNativeMeet(): Boolean {
        return false
    }

    companion object {

    }
}
