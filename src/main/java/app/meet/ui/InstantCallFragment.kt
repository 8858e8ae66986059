/*
 * Starts an immediate one-hour meeting from a toolbar Call button and then leaves the screen. The
 * button builds a MeetInfo and hands it to the activity-scoped ZoomViewModel, together with the
 * client token taken from the fragment arguments. The fragment watches the view model's
 * create-meet result. On a COMPLETED response with code "RESPONSE_OK" it opens the chat of the
 * binder passed in the arguments (when there is one), opens the returned join URL and finishes the
 * activity. Every other outcome hides progress and shows an error. onViewCreated must run before
 * the button is usable, because it assigns the lateinit viewModel that performStartMeet calls.
 */
package app.meet.ui

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.config.R
import app.links.DialogUtils
import app.meet.SessionManager
import app.model.UserBinder
import app.pdfform.MeetInfo
import app.util.UserNameUtil
import base.BaseFragment
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.util.Log
import java.util.Calendar
import parcel.ParcelUtils
import app.data.Resource
import zoom.ZoomAuth
import zoom.ZoomMeetingResponse

class InstantCallFragment : BaseFragment() {
    private lateinit var menuItem: MenuItem
    private lateinit var viewDelegate: ZoomViewDelegate
    private lateinit var toolbar: androidx.appcompat.widget.Toolbar
    /**
     * Obtained from the activity's ViewModelProvider in onViewCreated, so fragments of the same
     * activity share one instance and its results.
     */
    private lateinit var viewModel: ZoomViewModel

    /**
     * Re-read from the arguments on every access; null when there are no arguments or no
     * "client_token" entry.
     */
    private val clientToken: ZoomAuth.ZoomClientToken?
        get() = if (arguments == null) null else requireArguments().getParcelable("client_token")

    /**
     * Rebuilt on every access by unwrapping the "UserBinderVO" argument and converting it; null
     * when the key is absent.
     */
    private val originalBinder: UserBinder?
        get() = if (arguments != null && requireArguments().containsKey("UserBinderVO")) {
            val userBinderVO = ParcelUtils.unwrap(requireArguments().getParcelable<Parcelable>("UserBinderVO")) as UserBinderVO
            userBinderVO.toUserBinder()
        } else null

    /**
     * Runs once a create succeeds, whether or not a binder chat was opened; an absent join URL is
     * passed as an empty string, and the activity is closed afterwards.
     */
    private fun finishAfterResponse(zoomMeetingResponse: ZoomMeetingResponse) {
        hideProgress()
        ActivityNavigator.openUrl(requireContext(), zoomMeetingResponse.data?.joinUrl ?: "", false)
        requireActivity().finish()
    }

    /**
     * Calendar.time returns a separate Date, so adding an hour afterwards leaves the start
     * untouched; starting at 14:05 gives an end of 15:05, and 23:30 rolls over to 00:30 the next
     * day.
     */
    private fun performStartMeet() {
        val meetInfo = MeetInfo()
        // The default title is filled in with the current session user's full name.
        meetInfo.setTopic(getString(R.string.mep_meet_default_title, UserNameUtil.getFullName(SessionManager.getInstance().getCurrentUser())))
        val calendar = Calendar.getInstance()
        meetInfo.setStartTime(calendar.time)
        calendar.add(Calendar.HOUR_OF_DAY, 1)
        meetInfo.setEndTime(calendar.time)
        meetInfo.setMeetType(1)
        Log.d("ZMCallNow", "performStartMeet: record type=" + meetInfo.recordType)
        viewModel.createMeet(meetInfo, clientToken)
    }

    /**
     * A null chat id is sent as an empty string.
     */
    private fun openBinderChat(workspace: String, chatId: String?) {
        DialogUtils.openChat(requireContext(), workspace, chatId ?: "", null)
    }

    /**
     * The Call button lives in the menu item's action view, so the layout must give menu_item_btn
     * an action view containing btn_go, or the !! throws.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.mep_menu_start_meet, menu)
        val findItem = menu.findItem(R.id.menu_item_btn)
        val findViewById = findItem.actionView!!.findViewById<Button>(R.id.btn_go)
        findViewById.setText(R.string.Call)
        findViewById.setOnClickListener { performStartMeet() }
    }

    /**
     * The up arrow enabled in onViewCreated arrives as android.R.id.home and closes the whole
     * activity; the base result is still returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            requireActivity().finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Without this flag onCreateOptionsMenu is never called and the Call button never appears.
        super.setHasOptionsMenu(true)
        toolbar = view.findViewById(R.id.tool_bar)
        if (activity != null) {
            (activity as AppCompatActivity?).also { appCompatActivity -> appCompatActivity!!.setSupportActionBar(toolbar) }
            (activity as AppCompatActivity?).also { appCompatActivity -> appCompatActivity!!.supportActionBar!!.setDisplayHomeAsUpEnabled(true) }
        }
        viewModel = ViewModelProvider(requireActivity()).get(ZoomViewModel::class.java)
        // Bound to viewLifecycleOwner, so updates stop once the view is destroyed.
        viewModel.getCreateMeetResult()
            .observe(viewLifecycleOwner) { zoomMeetingResponseResource: Resource<ZoomMeetingResponse> ->
                when (zoomMeetingResponseResource.status) {
                    Resource.Status.REQUESTING -> super.showProgress()
                    Resource.Status.COMPLETED -> {
                        val zoomMeetingResponse = zoomMeetingResponseResource.data
                        if (zoomMeetingResponse != null) {
                            if (zoomMeetingResponse.code == "RESPONSE_OK") {
                                // The binder id is used as the chat workspace and the new meeting
                                // id as the chat id; without a binder the meeting URL still opens.
                                if (originalBinder != null) {
                                    val userBinder = originalBinder!!
                                    val binderID: String = userBinder.binderId
                                    openBinderChat(binderID, zoomMeetingResponse.data?.meetingId)
                                    finishAfterResponse(zoomMeetingResponse)
                                } else {
                                    Log.w("ZMInstantCallFragment", "onViewCreated: workspace not existing!")
                                    finishAfterResponse(zoomMeetingResponse)
                                }
                            } else {
                                super.hideProgress()
                                AndroidUtils.showError(requireContext())
                            }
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
        menuItem = toolbar.menu.findItem(R.id.menu_item_btn)
        // The delegate gets the same view model and token, and wires the toolbar item looked up
        // just above.
        viewDelegate = ZoomViewDelegate(this, viewModel, clientToken)
        viewDelegate.setupViews(view, menuItem)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.mep_chat_outside_workspace, container, false)
    }
}
