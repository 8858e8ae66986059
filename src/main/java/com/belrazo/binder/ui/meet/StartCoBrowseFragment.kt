/*
 * Lets the user type a URL and either start co-browsing or, when the "open_url" argument is true,
 * open that URL through the co-browse provider. A click on the start button normalizes and checks
 * the URL, enters the loading state and sends one shared callback to LiveMeetManager. Success
 * finishes the activity with RESULT_OK. An error shows a URL error, an unavailable dialog or a
 * general dialog, then ends loading. The fragment listens on MeetEventBus from view creation until
 * the view is destroyed and handles codes 529 and 531.
 */
package com.belrazo.binder.ui.meet

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import color.ColorUtils2
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.DialogFragmentBase
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.meetsdk.ApiCallback
import com.belrazo.meetsdk.CoBrowseProvider
import com.belrazo.meetsdk.MeetError
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe
import base.BaseFragment
import app.config.ColorRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.util.UserNameUtil

class StartCoBrowseFragment : BaseFragment() {
    private lateinit var mUrlGroup: TextInputLayout
    private lateinit var mUrlEditText: TextInputEditText
    private lateinit var mStartButton: Button
    private lateinit var mProgressBar: ProgressBar

    /**
     * Set to true when a request starts and back to false only by the error path. While it is
     * true, text edits do not touch the button.
     */
    private var loading = false
    /**
     * Read once in onCreate. It picks the toolbar title, the button label and whether a click
     * opens a URL or starts co-browsing.
     */
    private var openUrl = false
    /**
     * Either empty or the marker "error_tip_cb_share". The marker is set when
     * showUnavailableDialog found no specific cause, and event 531 uses it to try again.
     */
    private var cacheErrorTip = ""

    private fun showGeneralErrorDialog() {
        Log.d(TAG, "showGeneralErrorDialog")
        // Shows nothing if the fragment is no longer attached to an activity.
        val activity = getActivity() ?: return
        AndroidUtils.showDialog(
            activity, StringRes.error_dialog_title, StringRes.error_dialog_message,
            StringRes.error_dialog_button, null, 0, null, false
        )
    }

    private fun showUrlError() {
        mUrlGroup.error = getString(StringRes.invalid_url)
        mUrlGroup.isErrorEnabled = true
    }

    private fun showUnavailableDialog() {
        Log.d(TAG, "showUnavailableDialog")
        val manager = LiveMeetManager.getInstance()
        // The causes are checked in order: file presenting, then screen sharing, then co-browse
        // already started. The first match picks the message. With no match, only the marker is
        // stored and no dialog appears.
        val msg: String
        if (manager.isFilePresenting()) {
            msg = getString(StringRes.cobrowse_unavailable_file_sharing)
        } else if (manager.isScreenSharing()) {
            msg = getString(StringRes.cobrowse_unavailable_screen_sharing)
        } else if (manager.isCoBrowseStarted()) {
            msg = getString(StringRes.cobrowse_already_in_progress)
        } else {
            cacheErrorTip = "error_tip_cb_share"
            return
        }

        // Clearing the marker before the dialog is shown keeps a later event 531 from showing it
        // again.
        cacheErrorTip = ""
        val builder = DialogFragmentBase.Builder(activity)
        builder.setMessage(msg)
        builder.setPositiveButton(StringRes.warning_dialog_button, this)
        showDialogFragment(builder.create(), "start_co_browsing_warning_dlg")
    }

    private fun showCacheErrorTips() {
        Log.d(TAG, "showCacheErrorTips mCacheErrorTip = {}", cacheErrorTip)
        if (TextUtils.equals(cacheErrorTip, "error_tip_cb_share")) {
            showUnavailableDialog()
        }
    }

    private fun getTrimmedUrl(): String {
        // Trims every character up to and including space, control characters too. A missing text
        // gives an empty string.
        return mUrlEditText.text?.toString()?.trim { it <= ' ' } ?: ""
    }

    /**
     * Loading blanks and disables the button and shows the spinner. Ending loading restores the
     * label for the current mode and enables the button only if the trimmed URL is non-empty.
     */
    private fun setLoading(loading: Boolean) {
        this.loading = loading
        if (loading) {
            mStartButton.text = ""
            mStartButton.isEnabled = false
            mProgressBar.visibility = View.VISIBLE
        } else {
            mProgressBar.visibility = View.GONE
            mStartButton.setText(if (openUrl) StringRes.open_url_button else StringRes.start_cobrowse_button)
            mStartButton.isEnabled = !TextUtils.isEmpty(getTrimmedUrl())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openUrl = arguments?.getBoolean("open_url", false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_start_cobrowse, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so the bus holds the fragment only while
        // its view exists.
        MeetEventBus.unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(evt: MeetEventBus.QuadMeetEvent) {
        val code = evt.code
        Log.d(TAG, "StartCoBrowseFragment onSubscribeEvent = {}", code)
        // Code 529 closes the activity as cancelled, but only in open-URL mode. Code 531 replays a
        // stored unavailable tip. Any other code is ignored.
        when (code) {
            529 -> if (openUrl) {
                activity?.apply {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }
            }

            531 -> showCacheErrorTips()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        MeetEventBus.register(this)
        val toolbar: Toolbar = view.findViewById(IdRes.start_cobrowse_toolbar)
        toolbar.setTitle(if (openUrl) StringRes.open_url_title else StringRes.start_cobrowse_title)
        toolbar.setNavigationOnClickListener {
            activity?.apply {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
        mUrlGroup = view.findViewById(IdRes.start_cobrowse_url_group)
        mUrlEditText = view.findViewById(IdRes.start_cobrowse_url)
        mStartButton = view.findViewById(IdRes.start_cobrowse_start)
        mProgressBar = view.findViewById(IdRes.start_cobrowse_progress)
        mUrlEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // During loading the button state belongs to setLoading. Any edit, loading or not,
                // clears the shown URL error.
                if (!loading) {
                    mStartButton.isEnabled = !TextUtils.isEmpty(s.toString().trim { it <= ' ' })
                }
                mUrlGroup.isErrorEnabled = false
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // The same callback serves both openUrl and startCoBrowse2.
        val callback = object : ApiCallback<Void> {
            override fun onError(error: MeetError) {
                // 2051: the URL was rejected, 2052: co-browsing is not available right now
                when (error.errorCode) {
                    2051 -> showUrlError()
                    2052 -> showUnavailableDialog()
                    else -> showGeneralErrorDialog()
                }
                // Loading ends after the error UI is shown, which gives the button back its label
                // and enabled state.
                setLoading(false)
            }

            // Loading is not reset here because the activity finishes with RESULT_OK.
            override fun onCompleted(result: Void?) {
                activity?.apply {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }

        mStartButton.setText(if (openUrl) StringRes.open_url_button else StringRes.start_cobrowse_button)
        mStartButton.setOnClickListener {
            var url = getTrimmedUrl()
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "https://$url"   // defaults to the secure protocol
            }
            // The check runs on the prefixed URL, so a rejected address shows the field error
            // without ever entering loading.
            if (!Patterns.WEB_URL.matcher(url).matches()) {
                showUrlError()
                return@setOnClickListener
            }
            setLoading(true)
            if (openUrl) {
                // When coBrowseProvider is null, nothing is sent and the callback is not called.
                LiveMeetManager.getInstance().coBrowseProvider?.openUrl(url, callback)
            } else {
                // The start options carry this user's short name taken from their own roster
                // entry, the participant color and the checked URL.
                LiveMeetManager.getInstance()
                    .startCoBrowse2(CoBrowseProvider.Companion.createStartOptions(UserNameUtil.getShortName(LiveMeetManager.getInstance().getMyRoster()), ColorUtils2.getColor(requireContext(), ColorRes.participant_color, 0), url), callback)
            }
        }
        mUrlEditText.requestFocus()
    }

    companion object {
        private val TAG = StartCoBrowseFragment::class.java.simpleName
    }
}
