/*
 * Extends the meeting edit screen with vendor recording options, and sends updates and deletes
 * through ZoomViewModel when the meeting's owner is editing. For owners, onViewCreated creates the
 * view model, the delegate and three result observers, and every user gets the recording views
 * looked up. After the base class loads the meeting, onMeetInfoLoaded asks for user info, and the
 * record settings it returns decide which recording controls appear. collectMeetInfo turns the
 * switch, the radio group and the switch tag into meetInfo.recordingType. A successful update then
 * sends that type as a meeting property if it differs from meetSettings.recordType.
 */
package app.meet.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.config.R
import app.meet.SessionManager
import app.jalvimex.MeetEditContract
import app.jalvimex.JalviMexEditFragment
import app.model.UserBinder
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log
import app.data.Resource
import zoom.ZoomRecordSettings
import model.CopyResponse
import app.zoom.ZoomUserResponse

class EditMeetFragment : JalviMexEditFragment() {
    /**
     * Stays null unless the owner is editing; then updateNormalMeetInfo falls back to the base
     * class and deleteNormalMeet sends nothing.
     */
    private var viewModel: ZoomViewModel? = null
    private var viewDelegate: ZoomViewDelegate? = null

    /**
     * Its tag holds the only available record type when just one is offered, and collectMeetInfo
     * reads it back.
     */
    private lateinit var autoRecordSwitch: MaterialSwitch
    private lateinit var autoRecordGroup: RadioGroup
    private lateinit var menuItem: MenuItem
    private lateinit var normalMeetInfo: View
    private lateinit var recordLayout: View
    private lateinit var recordTv: TextView

    override fun isSessionLimitEnabled(): Boolean {
        return false
    }

    /**
     * Compares the saved setting with the value collectMeetInfo wrote and sends
     * vendor_recording_type only when they differ, e.g. saved "none" and chosen "cloud".
     */
    private fun updateAutoRecordingTag() {
        if (!TextUtils.equals(meetSettings.recordType, meetInfo.recordingType)) {
            Log.d(TAG, "updateAutoRecordingTag: record type changed.")
            val properties = HashMap<String, String>()
            properties["vendor_recording_type"] = meetInfo.recordingType!!

            (presenter as MeetEditContract).setMeetProperties(properties)
        }
    }

    /**
     * Four cases: both kinds allowed shows the switch plus a radio chooser, only local or only
     * cloud shows the switch alone with a tag, and neither hides the section. A null entity leaves
     * the views as laid out.
     */
    private fun updateAutoRecordView(entity: ZoomRecordSettings?) {
        entity ?: return

        Log.d(
            TAG,
            "updateAutoRecordView: isLocalRecording=${entity.isLocalRecording}, isCloudRecording=${entity.isCloudRecording}"
        )
        val isLocal = entity.isLocalRecording
        val isCloud = entity.isCloudRecording

        if (isLocal && isCloud) {
            //show both checked item
            recordLayout.visibility = View.VISIBLE
            recordTv.text = getString(R.string.auto_record_cloud_or_local)

            // Listeners are attached before isChecked is assigned, so a change to true runs
            // updateRecordUI, which reveals the group and selects the saved option.
            autoRecordGroup.setOnCheckedChangeListener { group, checkedId ->
                onRecordGroupChecked(
                    group,
                    checkedId
                )
            }
            autoRecordSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                updateRecordUI(buttonView, isChecked)
            }

            // Any recordType other than "none" or null turns the switch on.
            autoRecordSwitch.isChecked = (meetSettings.recordType != null && meetSettings.recordType != "none")

        } else if (isLocal) {
            recordLayout.visibility = View.VISIBLE
            recordTv.text = getString(R.string.auto_record_local)

            // The switch is on only when the saved type matches the single kind offered; a saved
            // "cloud" with only local allowed leaves it off.
            autoRecordSwitch.isChecked = (meetSettings.recordType == "local")
            autoRecordGroup.visibility = View.GONE
            // With the group hidden, this tag is what collectMeetInfo stores when the switch is
            // on.
            setRecordOnViewTag("local")

        } else if (isCloud) {
            recordLayout.visibility = View.VISIBLE
            recordTv.text = getString(R.string.auto_record_cloud)

            autoRecordSwitch.isChecked = (meetSettings.recordType == "cloud")
            autoRecordGroup.visibility = View.GONE
            setRecordOnViewTag("cloud")

        } else {
            recordLayout.visibility = View.GONE
        }
    }

    /**
     * Only logs; the chosen button is read later from checkedRadioButtonId in collectMeetInfo.
     */
    private fun onRecordGroupChecked(group: RadioGroup?, checkedId: Int) {
        Log.d(TAG, "updateRecordUI: checkedId=$checkedId")
    }

    private fun updateRecordUI(buttonView: CompoundButton?, isChecked: Boolean) {
        Log.d(TAG, "updateRecordUI: isChecked=$isChecked, record type: ${meetSettings.recordType}")
        if (isChecked) {
            autoRecordGroup.visibility = View.VISIBLE
            //sync group options.
            when (meetSettings.recordType) {
                "local" -> {
                    autoRecordGroup.check(R.id.action_local_rec)
                }

                "cloud" -> {
                    autoRecordGroup.check(R.id.action_cloud_rec)
                }
            }

        } else {
            autoRecordGroup.visibility = View.GONE
        }
    }

    private fun getVendorMeetId(): String = meetVO.vendorMeetId

    private fun onUpdateMeetResult(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> super.showProgress()

            Resource.Status.COMPLETED -> {
                val response = resource.data as CopyResponse?
                if (response?.responseCode == "RESPONSE_OK") {
                    // Calls the base version directly, not this class's override, so the update is
                    // not sent to the view model a second time before the property update.
                    super.updateNormalMeetInfo()
                    //update the auto record
                    updateAutoRecordingTag()
                } else {
                    AndroidUtils.showNotAvailableDialog(requireContext())
                }
                // Progress is hidden after both the success and the failure branch.
                super.hideProgress()
            }

            else -> {
                super.hideProgress()
                AndroidUtils.showNotAvailableDialog(requireContext())
            }
        }
    }

    private fun onDeleteMeetResult(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> super.showProgress()

            Resource.Status.COMPLETED -> {
                val response = resource.data as CopyResponse?
                when (response?.responseCode) {
                    "RESPONSE_OK", "RESPONSE_ERROR_ZOOM_MEETING_NOT_FOUND" -> {
                        // Treat "not found" like success
                        super.deleteNormalMeet()
                    }

                    else -> {
                        super.hideProgress()
                        AndroidUtils.showNotAvailableDialog(requireContext())
                    }
                }
            }

            else -> {
                super.hideProgress()
                AndroidUtils.showNotAvailableDialog(requireContext())
            }
        }
    }

    private fun onRecordStatusResult(resource: Resource<*>) {
        when (resource.status) {
            Resource.Status.REQUESTING -> super.showProgress()

            Resource.Status.COMPLETED -> {
                // Unlike the other handlers this cast is non-null; a null recordEntity makes
                // updateAutoRecordView return without touching the views.
                val response = resource.data as ZoomUserResponse
                val data = response.data
                val recordEntity = data?.recordEntity
                updateAutoRecordView(recordEntity)
                super.hideProgress()
            }

            else -> {
                super.hideProgress()
                AndroidUtils.showNotAvailableDialog(requireContext())
            }
        }
    }

    private fun setRecordOnViewTag(newValue: String) {
        Log.d(TAG, "setRecordOnViewTag: newValue=$newValue")
        // An empty value is stored as "none".
        autoRecordSwitch.tag = if (TextUtils.isEmpty(newValue)) "none" else newValue
    }

    private fun insertRecordView(view: View) {
        if (view is ViewGroup && !SessionManager.getInstance().user.isZoomEnabled) { //show it for non-zoom users.
            val rootView = view
            // Swaps inviteLayout out for a reminder row in this case.
            rootView.removeView(inviteLayout)

            //add the reminder row
            val inflater = LayoutInflater.from(requireContext())
            val layoutView: View = inflater.inflate(R.layout.layout_meet_reminder, null)

            layoutView.findViewById<RelativeLayout>(R.id.zoom_record_on_layout).setOnClickListener(this)

            remindText = layoutView.findViewById(R.id.reminder_tx)

            updateRemindText(meetInfo)

            val roomsLayout = rootView.findViewById<LinearLayout>(R.id.rooms_detail_section_rooms)
            val topLayout = rootView.findViewById<RelativeLayout>(R.id.rooms_startcreate_infomation_TopLayout)

            // Inserts the row directly below the top layout, e.g. a top layout at index 2 puts the
            // row at 3.
            roomsLayout.addView(layoutView, roomsLayout.indexOfChild(topLayout) + 1)
        }
    }

    override fun hasUnsavedChanges(): Boolean {
        // A recording type that differs from the saved one counts as unsaved even when the base
        // fields are unchanged.
        val result = !TextUtils.equals(meetSettings.recordType, meetInfo.recordingType)
        Log.d(TAG, "isMeetInfoChanged: changed=$result")
        return super.hasUnsavedChanges() || result
    }

    override fun deleteNormalMeet() {
        Log.d(TAG, "deleteNormalMeet: deleting zoom meet...")
        viewModel?.deleteMeet(getVendorMeetId(), viewDelegate?.token)
    }

    override fun collectMeetInfo() {
        super.collectMeetInfo()
        meetInfo.vendorMeetId = getVendorMeetId()

        // Switch off gives "none". Switch on with the group visible takes the checked button, or
        // "local" when none is checked. Switch on with the group hidden takes the tag, e.g. only
        // cloud allowed gives "cloud".
        if (autoRecordSwitch.isChecked) {
            if (autoRecordGroup.visibility == View.VISIBLE) {
                val checkedId = autoRecordGroup.checkedRadioButtonId
                when (checkedId) {
                    R.id.action_local_rec -> {
                        meetInfo.recordingType = "local"
                    }

                    R.id.action_cloud_rec -> {
                        meetInfo.recordingType = "cloud"
                    }

                    else -> {
                        //default case.
                        meetInfo.recordingType = "local"
                    }
                }
            } else {
                //set record type directly.
                meetInfo.recordingType = autoRecordSwitch.tag as String
            }
        } else {
            meetInfo.recordingType = "none"
        }

        Log.d(TAG, "setMeetInfo: new value will be ${meetInfo.recordingType}")
    }

    override fun updateNormalMeetInfo() {
        Log.d(TAG, "updateNormalMeetInfo: ")
        // Owners update through the vendor view model, and everyone else takes the base path.
        if (viewModel != null) {
            viewModel!!.updateMeet(meetInfo, viewDelegate?.token)
        } else {
            super.updateNormalMeetInfo()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null meetVO counts as not the owner, so no view model or observers are set up.
        if (meetVO?.isOwner == true) {
            Log.d(TAG, "onViewCreated: editing by owner...")
            // Initialize ViewModel
            viewModel = ViewModelProvider(requireActivity())[ZoomViewModel::class.java]
            viewDelegate = ZoomViewDelegate(this, viewModel!!, clientToken)
            viewModel?.updateResult()?.observe(viewLifecycleOwner) { r -> onUpdateMeetResult(r) }
            viewModel?.deleteResult()?.observe(viewLifecycleOwner) { r -> onDeleteMeetResult(r) }
            viewModel?.recordStatusResult()?.observe(viewLifecycleOwner) { r -> onRecordStatusResult(r) }
        }

        // The reminder row is inserted before the recording views are looked up below.
        insertRecordView(view)

        menuItem = toolbar.menu.findItem(R.id.menu_item_btn)
        normalMeetInfo = view.findViewById(R.id.layout_normal_meet_info)
        // The base meeting info block is always hidden on this screen.
        normalMeetInfo.visibility = View.GONE

        autoRecordSwitch = view.findViewById(R.id.switch_auto_record_vendor)
        autoRecordGroup = view.findViewById(R.id.auto_record_group)
        recordLayout = view.findViewById(R.id.layout_record_vendor)
        recordTv = view.findViewById(R.id.tv_auto_record_vendor)

        // Binds only when the delegate was created for an owner.
        viewDelegate?.bindView(view, menuItem)
    }

    override fun onMeetInfoLoaded(binder: UserBinder?, isMyself: Boolean) {
        super.onMeetInfoLoaded(binder, isMyself)
        Log.d(TAG, "updateUI: get current user info")
        // Runs after the base class has handled the loaded meeting; for non-owners viewModel is
        // null and no request is made.
        viewModel?.loadUserInfo(clientToken)
    }

    companion object {
        private const val TAG = "ZMEditMeetFragment"
    }
}
