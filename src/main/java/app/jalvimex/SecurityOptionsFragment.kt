/*
 * Lets the user pick one of four meeting security levels from four clickable rows, each with a
 * title, subtitle and radio button, and returns the chosen level to the hosting activity as its
 * result. onCreate reads the starting level and two flags from the fragment arguments.
 * onViewCreated binds the views, then draws the radio state and the enabled state. Row clicks
 * change securityType and redraw the radios, and unchecking the waiting room radio can show a
 * one-time recommendation dialog. Two account settings read from AppContext can force which radio
 * is checked and lock the whole list.
 */
package app.jalvimex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import dialog.AlertDialogBuilder
import base.BaseActivity
import base.BaseFragment
import app.config.ColorRes
import app.config.IdRes
import app.config.LayoutRes
import app.config.StringRes
import app.core.AppContext
import color.ColorUtils2

/**
 * Acts as the click listener for the four row layouts. Each row click maps to one numeric security
 * level.
 */
class SecurityOptionsFragment: BaseFragment(), View.OnClickListener,
    BaseActivity.DialogListener {

    private lateinit var toolbar: Toolbar
    private lateinit var standardLayout: ConstraintLayout
    private lateinit var waitingRoomLayout: ConstraintLayout
    private lateinit var passwordLayout: ConstraintLayout
    private lateinit var privateLayout: ConstraintLayout
    private lateinit var standardTitle: AppCompatTextView
    private lateinit var waitingRoomTitle: TextView
    private lateinit var passwordTitle: AppCompatTextView
    private lateinit var privateTitle: AppCompatTextView
    private lateinit var standardSubtitle: AppCompatTextView
    private lateinit var waitingRoomSubtitle: TextView
    private lateinit var passwordSubtitle: AppCompatTextView
    private lateinit var privateSubtitle: AppCompatTextView
    private lateinit var standardRadio: RadioButton
    private lateinit var waitingRoomRadio: RadioButton
    private lateinit var passwordRadio: RadioButton
    private lateinit var privateRadio: RadioButton
    private lateinit var warningLayout: ConstraintLayout

    // Security types: 1 standard, 2 waiting room, 3 password, 4 private
    private var initialSecurityType = 2
    /**
     * Holds the level that is currently selected and is sent back by finishWithResult. It uses the
     * same 1 to 4 coding as initialSecurityType.
     */
    private var securityType = 2
    /**
     * Is true when the caller passed EXTRA_IS_RECURRENT_MEETING. It is one of the conditions for
     * showing the waiting room recommendation.
     */
    private var isRecurrentMeeting = false
    /**
     * Records whether the recommendation dialog has already been shown. It is read from the
     * arguments and returned in the result, so the caller can pass it back in and the dialog
     * appears at most once across visits.
     */
    private var hasPoppedUpWaitingRoom = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutRes.fragment_security_options, container, false)
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The fallback of 1 applies only when an arguments bundle exists but lacks the key.
            // With no bundle at all, the field keeps its initializer value of 2.
            initialSecurityType = it.getInt(KEY_ARG_SECURITY_TYPES, 1)
            isRecurrentMeeting = it.getBoolean(EXTRA_IS_RECURRENT_MEETING, false)
            hasPoppedUpWaitingRoom = it.getBoolean(EXTRA_HAS_POPPED_UP_WAITING_ROOM, false)
        }

        // The working selection starts from the passed level. initialSecurityType is not assigned
        // again after this.
        securityType = initialSecurityType
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(IdRes.toolbar)
        (activity as AppCompatActivity?)?.let { activity ->
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.let { supportActionBar ->
                supportActionBar.setDisplayHomeAsUpEnabled(true)
                // The options menu is enabled only when the activity has a support action bar.
                // Without one, the home item never reaches onOptionsItemSelected.
                setHasOptionsMenu(true)
            }
        }

        standardLayout = view.findViewById(IdRes.security_standard)
        standardLayout.setOnClickListener(this)
        waitingRoomLayout = view.findViewById(IdRes.security_waiting_room)
        waitingRoomLayout.setOnClickListener(this)
        passwordLayout = view.findViewById(IdRes.security_password)
        passwordLayout.setOnClickListener(this)
        privateLayout = view.findViewById(IdRes.security_private)
        privateLayout.setOnClickListener(this)

        standardTitle = view.findViewById(IdRes.security_standard_title)
        waitingRoomTitle = view.findViewById(IdRes.security_waiting_room_title)
        passwordTitle = view.findViewById(IdRes.security_password_title)
        privateTitle = view.findViewById(IdRes.security_private_title)
        standardSubtitle = view.findViewById(IdRes.security_standard_subtitle)
        waitingRoomSubtitle = view.findViewById(IdRes.security_waiting_room_subtitle)
        passwordSubtitle = view.findViewById(IdRes.security_password_subtitle)
        privateSubtitle = view.findViewById(IdRes.security_private_subtitle)

        standardRadio = view.findViewById(IdRes.security_standard_rb)
        waitingRoomRadio = view.findViewById(IdRes.rb_security_waiting_room)
        passwordRadio = view.findViewById(IdRes.security_password_rb)
        privateRadio = view.findViewById(IdRes.security_private_rb)

        // Only the waiting room radio has a checked-change listener. The other radios are driven
        // purely by updateSecurityRadios.
        waitingRoomRadio.setOnCheckedChangeListener { button, isChecked ->
            onWaitingRoomCheckedChanged(button, isChecked)
        }

        warningLayout = view.findViewById(IdRes.warning_layout)

        // Radios are drawn before the enabled state. Both methods read the same two account flags,
        // so the forced check and the locked, greyed rows agree.
        updateSecurityRadios()
        updateOptionsEnabled()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The home arrow finishes with the current selection instead of discarding it. The
            // call to super still runs afterwards.
            finishWithResult()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed(): Boolean {
        // Back navigation also delivers the selection through finishWithResult, so both exits
        // report securityType and the dialog flag.
        finishWithResult()
        return true
    }

    override fun onClick(view: View?) {
        // A null view or an unknown id matches no branch, and the selection stays unchanged.
        when(view?.id) {
            // Standard
            IdRes.security_standard -> {
                // securityType must be set before updateSecurityRadios runs. Example: going from 2
                // to standard sets 1 first, then unchecking the waiting room radio fires
                // onWaitingRoomCheckedChanged, which already sees securityType == 1.
                securityType = 1
                updateSecurityRadios()
            }
            // Waiting Room
            IdRes.security_waiting_room -> {
                securityType = 2
                updateSecurityRadios()
            }
            // Password
            IdRes.security_password -> {
                securityType = 3
                updateSecurityRadios()
            }
            // Private
            IdRes.security_private -> {
                securityType = 4
                updateSecurityRadios()
            }
        }
    }

    private fun updateOptionsEnabled() {
        // The settings are read fresh from the AppContext singleton on each call. This method runs
        // only from onViewCreated, so later changes to the settings are not reflected until the
        // view is recreated.
        val isOthersIndicatedHost = AppContext.getInstance().getAccountManager().getAccountSettings().isOthersIndicatedHost()
        if (isOthersIndicatedHost || AppContext.getInstance().getAccountManager().getAccountSettings().isOthersShared()) {
            // 禁用控件
            standardRadio.isEnabled = false
            waitingRoomRadio.isEnabled = false
            passwordRadio.isEnabled = false
            privateRadio.isEnabled = false
            // Making the rows unclickable stops onClick from running, so securityType keeps the
            // level that was passed in.
            standardLayout.isClickable = false
            waitingRoomLayout.isClickable = false
            passwordLayout.isClickable = false
            privateLayout.isClickable = false
            standardTitle.setTextColor(ColorUtils2.getColor(standardTitle, ColorRes.text_disabled))
            waitingRoomTitle.setTextColor(ColorUtils2.getColor(waitingRoomTitle, ColorRes.text_disabled))
            passwordTitle.setTextColor(ColorUtils2.getColor(passwordTitle, ColorRes.text_disabled))
            privateTitle.setTextColor(ColorUtils2.getColor(privateTitle, ColorRes.text_disabled))
            standardSubtitle.setTextColor(ColorUtils2.getColor(standardSubtitle, ColorRes.text_disabled))
            waitingRoomSubtitle.setTextColor(ColorUtils2.getColor(waitingRoomSubtitle, ColorRes.text_disabled))
            passwordSubtitle.setTextColor(ColorUtils2.getColor(passwordSubtitle, ColorRes.text_disabled))
            privateSubtitle.setTextColor(ColorUtils2.getColor(privateSubtitle, ColorRes.text_disabled))
            // The warning row is shown only in the locked state and hidden again in the else
            // branch.
            warningLayout.visibility = View.VISIBLE
        } else {
            standardRadio.isEnabled = true
            waitingRoomRadio.isEnabled = true
            passwordRadio.isEnabled = true
            privateRadio.isEnabled = true
            standardLayout.isClickable = true
            waitingRoomLayout.isClickable = true
            passwordLayout.isClickable = true
            privateLayout.isClickable = true
            standardTitle.setTextColor(ColorUtils2.getColor(standardTitle, ColorRes.text_primary))
            waitingRoomTitle.setTextColor(ColorUtils2.getColor(waitingRoomTitle, ColorRes.text_primary))
            passwordTitle.setTextColor(ColorUtils2.getColor(passwordTitle, ColorRes.text_primary))
            privateTitle.setTextColor(ColorUtils2.getColor(privateTitle, ColorRes.text_primary))
            standardSubtitle.setTextColor(ColorUtils2.getColor(standardSubtitle, ColorRes.text_secondary))
            waitingRoomSubtitle.setTextColor(ColorUtils2.getColor(waitingRoomSubtitle, ColorRes.text_secondary))
            passwordSubtitle.setTextColor(ColorUtils2.getColor(passwordSubtitle, ColorRes.text_secondary))
            privateSubtitle.setTextColor(ColorUtils2.getColor(privateSubtitle, ColorRes.text_secondary))
            warningLayout.visibility = View.GONE
        }
    }

    private fun onWaitingRoomCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The dialog appears only when all four conditions hold. The waiting room radio has just
        // been unchecked, standard (1) is the new selection, the meeting is recurrent, and the
        // dialog has not been shown before. Moving from waiting room to password or private never
        // triggers it.
        if (!isChecked && securityType == 1
            && isRecurrentMeeting && !hasPoppedUpWaitingRoom) {
            showWaitingRoomWarning(requireContext())
        }
    }

    private fun updateSecurityRadios() {
        val isOthersIndicatedHost = AppContext.getInstance().getAccountManager().getAccountSettings().isOthersIndicatedHost()
        // The account flags take priority over securityType, with the host flag checked first.
        // Only the radios change here; securityType is left as it was, so finishWithResult still
        // reports the stored value.
        if (isOthersIndicatedHost) {
            //Others Indicated Host:
            // | ⚪ Waiting Room
            // | ⚪ Password
            // | ✅ Private
            standardRadio.isChecked = false
            waitingRoomRadio.isChecked = false
            passwordRadio.isChecked = false
            privateRadio.isChecked = true
            return
        }
        val isOthersShared = AppContext.getInstance().getAccountManager().getAccountSettings().isOthersShared()
        // When only the shared flag is set, password is shown as checked, whatever securityType
        // holds.
        if (isOthersShared) {
            standardRadio.isChecked = false
            waitingRoomRadio.isChecked = false
            passwordRadio.isChecked = true
            privateRadio.isChecked = false
            return
        }
        // Each branch sets all four radios, so exactly one ends up checked. A value outside 1 to
        // 4, which is possible when it comes from the arguments, leaves the radios as they were.
        when(securityType) {
            1 -> {
                standardRadio.isChecked = true
                waitingRoomRadio.isChecked = false
                passwordRadio.isChecked = false
                privateRadio.isChecked = false
            }
            2 -> {
                standardRadio.isChecked = false
                waitingRoomRadio.isChecked = true
                passwordRadio.isChecked = false
                privateRadio.isChecked = false
            }
            3 -> {
                standardRadio.isChecked = false
                waitingRoomRadio.isChecked = false
                passwordRadio.isChecked = true
                privateRadio.isChecked = false
            }
            4 -> {
                standardRadio.isChecked = false
                waitingRoomRadio.isChecked = false
                passwordRadio.isChecked = false
                privateRadio.isChecked = true
            }
        }
    }

    private fun showWaitingRoomWarning(context: Context) {
        val dialog = AlertDialogBuilder(context).apply {
            setTitle(StringRes.waiting_room_recommended_title)
                .setMessage(StringRes.waiting_room_recommended_message)
                .setPositiveButton(StringRes.ok, null)
        }
        dialog.show()
        // The flag is set right after show(), without waiting for the dialog to close. This blocks
        // any repeat within this fragment, and finishWithResult passes the flag back to the
        // caller.
        hasPoppedUpWaitingRoom = true
    }

    fun finishWithResult() {
        val intent = Intent().apply {
            // The level goes out under the same key that carried it in. A caller can feed the
            // result straight into the next launch's arguments.
            putExtra(KEY_ARG_SECURITY_TYPES, securityType)
            putExtra(EXTRA_HAS_POPPED_UP_WAITING_ROOM, hasPoppedUpWaitingRoom)
        }
        // The result must be set before finish() so that the calling activity receives RESULT_OK
        // along with the extras.
        requireActivity().setResult(Activity.RESULT_OK, intent)
        requireActivity().finish()
    }

    /**
     * These keys are shared by the input arguments and the output intent.
     * EXTRA_IS_RECURRENT_MEETING is only read, never returned.
     */
    companion object {
        const val EXTRA_HAS_POPPED_UP_WAITING_ROOM = "has_popped_up_waiting_room_recommended"
        const val EXTRA_IS_RECURRENT_MEETING = "is_recurrent_meeting"
        const val KEY_ARG_SECURITY_TYPES = "arg_security_type"
    }
}
