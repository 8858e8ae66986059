/*
 * Connects the auto-record controls found in a container view to a record type that is always
 * "local", "cloud" or "none". updateRecordUI shapes the controls from ZoomRecordSettings. When
 * both kinds are enabled it shows a switch plus a local/cloud radio group. When only one is
 * enabled it shows just the switch and stores that kind in the switch tag. When neither is enabled
 * it hides the row. getRecordType reads the choice back from whatever state updateRecordUI left.
 */
package app.meet.ui

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.TextView
import app.config.R
import com.google.android.material.materialswitch.MaterialSwitch
import com.belrazo.util.Log
import zoom.ZoomRecordSettings

class RecordViewHelper(context: Context, container: View) {
    /**
     * Kept only for looking up the vendor description strings.
     */
    private val context: Context = context
    private var recordGroup: RadioGroup
    private var recordSwitch: MaterialSwitch
    private var recordLayout: View
    private var recordVendorText: TextView

    init {
        recordGroup = container.findViewById(R.id.auto_record_group)
        recordSwitch = container.findViewById(R.id.switch_auto_record_vendor)
        recordLayout = container.findViewById(R.id.layout_record_vendor)
        recordVendorText = container.findViewById(R.id.tv_auto_record_vendor)
    }

    /**
     * Null or empty input stores "none"; within this class it is only called with "local" or
     * "cloud".
     */
    private fun setRecordOnViewTag(newValue: String?) {
        Log.d("ZMEditMeetFragment", "setRecordOnViewTag: newValue=$newValue")
        if (!TextUtils.isEmpty(newValue)) {
            recordSwitch.tag = newValue
        } else {
            recordSwitch.tag = "none"
        }
    }

    /**
     * Switch off gives "none". Switch on with the group visible gives the radio choice, so
     * cloud_record checked gives "cloud". Switch on with the group hidden returns the kind stored
     * in the tag.
     */
    fun getRecordType(): String {
        val recordType: String
        if (recordSwitch.isChecked) {
            recordType = if (recordGroup.visibility == View.VISIBLE) {
                val checkedRadioButtonId = recordGroup.checkedRadioButtonId
                if (checkedRadioButtonId == R.id.local_record) {
                    Log.d("ZoomScheduler", "performSchedule: select local")
                    "local"
                } else if (checkedRadioButtonId != R.id.cloud_record) {
                    "local"
                } else {
                    Log.d("ZoomScheduler", "performSchedule: select cloud")
                    "cloud"
                }
            } else {
                // Only one vendor available: its type is kept in the switch tag
                recordSwitch.tag as String
            }
        } else {
            recordType = "none"
        }
        return recordType
    }

    /**
     * Null settings leave every view as it was.
     */
    fun updateRecordUI(zoomRecordSettings: ZoomRecordSettings?) {
        Log.d("ZoomScheduler", "updateRecordUI: ")
        if (zoomRecordSettings != null) {
            if (zoomRecordSettings.isLocalRecordEnabled && zoomRecordSettings.isCloudRecordEnabled) {
                recordLayout.visibility = View.VISIBLE
                val textView = recordVendorText
                textView.text = context.getString(R.string.mep_meet_zoom_record_both_vendor)
                // This listener only logs; the selection is read later by getRecordType.
                recordGroup.setOnCheckedChangeListener { _: RadioGroup?, i: Int ->
                    Log.d("ZMEditMeetFragment", "updateRecordUI: checkedId=$i")
                }
                val recordType = zoomRecordSettings.recordType
                // A saved "local" or "cloud" type turns the switch on and preselects that button;
                // any other value turns it off and hides the group.
                if ("local" == recordType) {
                    recordSwitch.isChecked = true
                    recordGroup.visibility = View.VISIBLE
                    recordGroup.check(R.id.local_record)
                } else if ("cloud" == recordType) {
                    recordSwitch.isChecked = true
                    recordGroup.visibility = View.VISIBLE
                    recordGroup.check(R.id.cloud_record)
                } else {
                    recordSwitch.isChecked = false
                    recordGroup.visibility = View.GONE
                }
                // Set after the initial state is applied, so that setup does not fire it; turning
                // the switch on later always resets the choice to local.
                recordSwitch.setOnCheckedChangeListener { _: CompoundButton?, z: Boolean ->
                    if (z) {
                        recordGroup.visibility = View.VISIBLE
                        recordGroup.check(R.id.local_record)
                    } else {
                        recordGroup.visibility = View.GONE
                    }
                }
            } else if (zoomRecordSettings.isLocalRecordEnabled) {
                recordLayout.visibility = View.VISIBLE
                val textView2 = recordVendorText
                textView2.text = context.getString(R.string.mep_meet_zoom_record_local_vendor)
                if ("local" == zoomRecordSettings.recordType) {
                    recordSwitch.isChecked = true
                }
                setRecordOnViewTag("local")
            } else if (zoomRecordSettings.isCloudRecordEnabled) {
                recordLayout.visibility = View.VISIBLE
                val textView3 = recordVendorText
                textView3.text = context.getString(R.string.mep_meet_zoom_record_cloud_vendor)
                if ("cloud" == zoomRecordSettings.recordType) {
                    recordSwitch.isChecked = true
                }
                setRecordOnViewTag("cloud")
            } else {
                // Neither kind is enabled, so the whole record row is hidden.
                recordLayout.visibility = View.GONE
            }
        }
    }
}
