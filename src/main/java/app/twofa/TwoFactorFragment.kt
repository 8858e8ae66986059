/*
 * Lets the user choose whether a login verification code goes by email or by SMS. The arguments
 * bundle supplies the shown email and phone number, which one is primary, the login data and the
 * user id. onViewCreated binds the views, sets the radio buttons from those arguments and starts
 * observing the presenter's verification state. Tapping send reads the arguments and the chosen
 * radio button into sendVerificationCode. Each resulting state then shows or hides progress, tells
 * a VerificationView host that the code was sent, or opens an error dialog.
 */
package app.twofa

import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import app.meet.BinderControllerImpl
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.SignupPresenter
import resource.DataResource
import app.data.Resource
import base.BaseFragment

class TwoFactorFragment : BaseFragment() {

    private val viewModel by lazy {
        // Scoped to the activity, so this fragment and its host share one SignupPresenter and its
        // verificationState. The first access is in onViewCreated, after attachment, where
        // requireActivity cannot throw.
        ViewModelProvider(requireActivity(), BinderControllerImpl())[SignupPresenter::class.java]
    }

    /**
     * These lateinit views are assigned in onViewCreated, and reading one earlier throws.
     */
    private lateinit var mEmailSubtitleTv: TextView
    private lateinit var mEmailRadioBtn: RadioButton
    private lateinit var mSMSSubtitleTv: TextView
    private lateinit var mSMSRadioBtn: RadioButton

    companion object {
        /**
         * onSendClicked uses requireArguments, so a fragment made without a bundle crashes when
         * the user taps send.
         */
        fun newInstance(args: Bundle): Fragment =
            TwoFactorFragment().apply { arguments = args }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_send_login_verification_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(this::onBackClicked)

        mEmailSubtitleTv = view.findViewById(R.id.tv_email_item_subtitle)
        mEmailRadioBtn = view.findViewById(R.id.radio_btn_email_item)
        mSMSSubtitleTv = view.findViewById(R.id.tv_sms_item_subtitle)
        mSMSRadioBtn = view.findViewById(R.id.radio_btn_sms_item)

        val emailIcon = view.findViewById<ImageView>(R.id.iv_email_item_icon)
        val smsIcon = view.findViewById<ImageView>(R.id.iv_sms_item_icon)
        val drawable = createRoundedBackground()

        emailIcon.background = drawable
        smsIcon.background = drawable

        val btnSend = view.findViewById<Button>(R.id.btn_send)
        btnSend.setOnClickListener(this::onSendClicked)

        // The listeners are registered before the arguments set isChecked, so seeding the radios
        // already runs the mutual-exclusion listeners.
        mEmailRadioBtn.setOnCheckedChangeListener(this::onEmailChecked)
        mSMSRadioBtn.setOnCheckedChangeListener(this::onSmsChecked)

        // With no arguments the subtitles stay empty and the radios keep their layout state.
        arguments?.let { bundle ->
            mEmailSubtitleTv.text = bundle.getString("displayed_email")
            mSMSSubtitleTv.text = bundle.getString("displayed_phone_number")
            mEmailRadioBtn.isChecked = !bundle.getBoolean("is_phone_number_primary")
            mSMSRadioBtn.isChecked = bundle.getBoolean("is_phone_number_primary")
        }

        // Observed with the view lifecycle as owner, so updates arrive only while it is started.
        viewModel.verificationState.observe(viewLifecycleOwner, this@TwoFactorFragment::onVerificationState)
    }

    override fun onStart() {
        super.onStart()
    }

    private fun onBackClicked(view: View) {
        getHostActivity()?.onBackPressed()
    }

    /**
     * Keeps the pair exclusive. Checking email sets SMS to false, and onSmsChecked(false) then
     * sets email to true. Email is already true, so that call does not fire again and the chain
     * stops.
     */
    private fun onEmailChecked(view: CompoundButton, checked: Boolean) {
        mSMSRadioBtn.isChecked = !checked
    }

    private fun onSmsChecked(view: CompoundButton, checked: Boolean) {
        mEmailRadioBtn.isChecked = !checked
    }

    /**
     * Null results are ignored. Any status other than the three handled here only hides progress.
     */
    private fun onVerificationState(apiResult: DataResource<*>?) {
        if (apiResult != null) {
            when (apiResult.status) {
                Resource.Status.REQUESTING -> {
                    showProgress()
                }
                Resource.Status.COMPLETED -> {
                    hideProgress()
                    getHostActivity()?.let { it ->
                        if (it is VerificationView) {
                            // verifyByEmail comes from the email radio button; the host gets this
                            // callback only if it implements VerificationView.
                            it.showCodeSent(true, mEmailRadioBtn.isChecked)
                        }
                    }
                }
                Resource.Status.FAILED -> {
                    hideProgress()
                    showError(apiResult.code, apiResult.message)
                }

                else -> hideProgress()
            }
        }
    }

    /**
     * Picks the dialog text from the code. 413 and 429 get rate-limit texts with a Dismiss button.
     * 3000 gets the no-internet texts only when the network is down. For example, 3000 while
     * connected keeps the generic title, message and OK button.
     */
    fun showError(code: Int, errorMessage: String?) {
        val builder = MaterialAlertDialogBuilder(requireActivity())
        var buttonRes = R.string.OK
        var messageRes = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var titleRes = R.string.Something_went_wrong
        when (code) {
            413 -> {
                titleRes = R.string.Too_Many_Requests
                messageRes = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                buttonRes = R.string.Dismiss
            }
            429 -> {
                titleRes = R.string.Too_many_attempts
                messageRes = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons
                buttonRes = R.string.Dismiss
            }
            3000 -> if (!AndroidUtils.isNetworkConnected(getHostActivity())) {
                messageRes = R.string.Please_try_again_once_you_have_a_network_connection
                titleRes = R.string.No_Internet_Connection
            }
        }
        // Because the dialog is not cancelable, back or an outside tap won't close it, but the
        // positive button still dismisses it.
        builder.setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(buttonRes, null)
            .setCancelable(false)

        builder.show()
    }

    private fun onSendClicked(view: View?) {
        val loginData = requireArguments().run {
            // API 33 and later use the typed getParcelable, while older versions use the untyped
            // call. A missing "login_data" entry gives null, and a null email is then sent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getParcelable("login_data", LoginData::class.java)
            else getParcelable<LoginData?>("login_data") as? LoginData
        }
        val email = loginData?.email
        val username = requireArguments().getString("user_id")
        val displayedEmail = requireArguments().getString("displayed_email")
        val displayedPhoneNumber = requireArguments().getString("displayed_phone_number")
        // The radios are exclusive, so false here means the code goes by SMS.
        val verifyByEmail = mEmailRadioBtn.isChecked
        viewModel.sendVerificationCode(email, username, displayedEmail, displayedPhoneNumber, verifyByEmail)
    }

    private fun createRoundedBackground(): Drawable {
        // RoundRectShape takes eight radii, an x and a y for each of the four corners, all set to
        // 4dp in pixels here.
        val outerRadii = FloatArray(8) { ActivityNavigator.dpToPx(requireContext(), 4f).toFloat() }
        val shape = RoundRectShape(outerRadii, null, null)
        val shapeDrawable = ShapeDrawable(shape)
        // Throws with the given message if the theme does not resolve colorPrimary.
        val color = MaterialColors.getColor(requireContext(), R.attr.colorPrimary, "No primary color")
        // Multiplying by black zeroes the paint's RGB, and the add term then makes the fill
        // exactly the primary color.
        shapeDrawable.colorFilter = LightingColorFilter(Color.BLACK, color)
        // 26 of 255 is about 10% opacity, giving a faint tint behind the icons.
        shapeDrawable.alpha = 26
        return shapeDrawable
    }
}
