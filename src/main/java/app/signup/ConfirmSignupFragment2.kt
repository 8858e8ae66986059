/*
 * Shows the final signup form (password, full name, job title, and a locked email or phone) and
 * sends the signup request through the presenter chosen by the signup type. newInstance packs the
 * SignupData and an optional invited member into arguments, and onCreate copies them into the
 * shared signupData() record, with the member's contact fields taking precedence. onViewCreated
 * binds views and starts loading the group and invitation by token; the observers in
 * observeViewModels then update the logo, the password toggle and the rules, and route the signup
 * result. The create button validates the form, then submits either directly or after the terms
 * dialog. A window-insets listener is placed on the activity's decor view in bindViews and removed
 * in onDestroyView.
 */
package app.signup

import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.core.AppContext
import dialog.AlertDialogBuilder
import cf.FeatureUtils
import app.model.BinderUpdate
import app.model.Group2
import parcel.ParcelUtils
import app.data.Resource
import app.protocol.ApiResponse
import app.protocol.ResponseData
import app.util.PhoneFormatter
import app.util.UserNameUtil
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.vo.BizGroupMemberVO
import com.belrazo.mepwl.login.LoginHost
import com.belrazo.mepsdk.widget.MXCompoundedLogoView
import com.belrazo.mepsdk.widget.MXPasswordView
import java.net.URL
import kotlin.math.max

/**
 * Every step below reads and writes the same SignupData returned by signupData(), so values typed
 * here are written into it just before submission.
 */
class ConfirmSignupFragment2 : BaseFragment() {

    private lateinit var nameLayout: TextInputLayout
    private lateinit var nameEdit: TextInputEditText
    private lateinit var jobTitleLayout: TextInputLayout
    private lateinit var jobTitleEdit: TextInputEditText
    private lateinit var accountLayout: TextInputLayout
    private lateinit var accountEdit: TextInputEditText
    /**
     * Password entry; rule display, validation and the show-password toggle all go through this
     * view.
     */
    private lateinit var pwdView: MXPasswordView
    private lateinit var createBtn: Button
    private lateinit var logo: MXCompoundedLogoView
    private lateinit var subTitleTv: TextView
    private lateinit var toolbarLogo: ImageView

    /**
     * Non-null only when the arguments carried a BizGroupMemberVO; it switches the title and
     * subtitle to the invitation wording and changes how the phone is formatted.
     */
    private var groupMember: BinderUpdate? = null

    companion object {
        @JvmStatic
        fun newInstance(
            signupData: SignupData,
            groupMember: BinderUpdate?,
            args: Bundle?
        ): ConfirmSignupFragment2 {
            val fragment = ConfirmSignupFragment2()
            val bundle = Bundle()
            // The caller's args are copied first, so the "signup_data" and "BizGroupMemberVO"
            // entries put below replace any entries with the same keys.
            args?.let { bundle.putAll(it) }
            bundle.putParcelable("signup_data", signupData)
            if (groupMember != null) {
                // The member is converted to a BizGroupMemberVO and wrapped with ParcelUtils to
                // fit in the Bundle; onCreate unwraps it under the same key.
                val bizMember = BizGroupMemberVO().apply { copyFrom(groupMember) }
                bundle.putParcelable("BizGroupMemberVO", ParcelUtils.wrap(bizMember))
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getTrackingName(): String = "ConfirmSignupFragment"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_confirm_signup, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments nothing is restored and signupData() keeps whatever it already held.
        arguments?.let { args ->
            val data = if (Build.VERSION.SDK_INT >= 33) {
                args.getParcelable("signup_data", SignupData::class.java)
            } else {
                // Before API 33 the untyped getter is used with a safe cast, so a value of another
                // type yields null instead of throwing.
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>("signup_data") as? SignupData
            }
            // Copies into the existing signupData() object rather than replacing it.
            data?.let { signupData().copyFrom(it) }
            val bizMemberParcel = if (Build.VERSION.SDK_INT >= 33) {
                args.getParcelable<Parcelable?>("BizGroupMemberVO", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable?>("BizGroupMemberVO")
            }
            val bizGroupMemberVO: BizGroupMemberVO? = ParcelUtils.unwrap(bizMemberParcel)
            bizGroupMemberVO?.let {
                groupMember = it.toBizGroupMember()
                groupMember?.let {
                    // These assignments run even when a member value is null or empty, so the
                    // member's contact details always override those from signup_data.
                    signupData().fullName = it.fullName
                    signupData().email = it.email
                    signupData().phone = it.phone
                    signupData().jobTitle = it.jobTitle
                    signupData().countryCode = it.countryCode
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        // Both results arrive asynchronously through the observers registered in
        // observeViewModels.
        flowViewModel().loadGroup(signupData().token)
        signupPresenter().loadInvitation(signupData().token)
    }

    override fun observeViewModels() {
        super.observeViewModels()
        flowViewModel().groupState().observe(viewLifecycleOwner) { handleSignupState(it) }
        signupPresenter().passwordRules().observe(viewLifecycleOwner) { applyPasswordRules(it) }
        // COMPLETED hands off to handleSignupSuccess, FAILED with ERROR_CONFLICT opens the
        // existing-user page, and any other FAILED shows the default error; other statuses do
        // nothing. If the activity is not a LoginHost, a conflict shows nothing.
        signupPresenter().getSignupResult().observe(viewLifecycleOwner) {
            if (it.status == Resource.Status.COMPLETED) handleSignupSuccess(it.data, signupData())
            // the address has an account already: the page that offers to sign in with it
            if (it.status == Resource.Status.FAILED && it.code == ApiResponse.ERROR_CONFLICT) {
                (activity as? LoginHost)?.showExistingUserSignupFragment(signupData())
            } else if (it.status == Resource.Status.FAILED) {
                showDefaultError()
            }
        }
    }

    private fun bindViews(view: View) {
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onNavigateBack(it) }
        toolbarLogo = view.findViewById(R.id.iv_belrazo_logo)
        logo = view.findViewById(R.id.logo_signup)
        // No group is loaded yet, so the logos follow only the feature flag until
        // handleSignupState runs.
        updateLogoVisibility(null)

        val title = view.findViewById<TextView>(R.id.tv_title_signup)
        subTitleTv = view.findViewById(R.id.tv_subtitle_signup)
        accountEdit = view.findViewById(R.id.edit_account_id_signup)
        accountLayout = view.findViewById(R.id.layout_account_id_signup)
        if (groupMember == null) {
            title.text = getString(R.string.Setup_your_profile)
            subTitleTv.text = getString(R.string.Add_the_information_below_to_get_started)
        } else {
            title.text = getString(R.string.Create_your_account)
            subTitleTv.text = getString(R.string.You_are_accepting_an_invitation_sent_to_X, getDisplayContact())
        }
        // Email is preferred over phone; whichever is shown is locked so the account identity
        // cannot be edited.
        val email = signupData().email
        if (!email.isNullOrEmpty()) {
            accountLayout.hint = getString(R.string.Email_Address)
            accountEdit.setText(signupData().email)
            accountLayout.isEnabled = false
        } else {
            val phone = signupData().phone
            if (!phone.isNullOrEmpty()) {
                accountLayout.hint = getString(R.string.Phone_Number)
                // With an invited member the phone is formatted from the member; otherwise the raw
                // phone string is shown.
                accountEdit.setText(
                    groupMember?.let { PhoneFormatter.formatUserPhone(it) } ?: phone
                )
                accountLayout.isEnabled = false
            }
        }
        accountLayout.visibility = View.GONE

        nameLayout = view.findViewById(R.id.layout_full_name_signup)
        nameEdit = view.findViewById(R.id.edit_full_name_signup)
        jobTitleLayout = view.findViewById(R.id.layout_job_title_signup)
        jobTitleEdit = view.findViewById(R.id.edit_job_title_signup)
        createBtn = view.findViewById(R.id.btn_create_account)
        pwdView = view.findViewById(R.id.password_view)
        pwdView.setHintText(getString(R.string.Password))
        // Only IME_ACTION_NEXT is consumed and moves focus to the name field; other actions fall
        // through to default handling.
        pwdView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                val nextVal = actionId == EditorInfo.IME_ACTION_NEXT
                if (!nextVal) return false
                nameEdit.requestFocus()
                return true
            }

        })
        // Initial toggle state from the current group; handleSignupState refreshes it once the
        // group loads.
        updatePasswordToggle()

        nameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Clears the required-field error as soon as the user types.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                nameLayout.isErrorEnabled = false
                nameLayout.error = null
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        nameEdit.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                nameLayout.isErrorEnabled = false
                nameLayout.error = null
            }
        }

        val fullName = signupData().fullName
        if (!fullName.isNullOrEmpty()) {
            // The limit is at least the prefilled name's length, so a long prefilled name is not
            // cut off; e.g. max 50 and a 60-character name gives a 60-character filter, but
            // validateInputs will still reject it. With no prefilled name no filter is set here.
            val filterLength = max(fullName.length, resources.getInteger(R.integer.name_max_length))
            nameEdit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(filterLength))
            nameEdit.setText(signupData().fullName)
        }
        val jobTitle = signupData().jobTitle
        if (!jobTitle.isNullOrEmpty()) {
            jobTitleEdit.setText(signupData().jobTitle)
        }
        // New users can edit the name and see the job title; existing users never see the job
        // title, and their name is locked when the group disables client name editing.
        if (signupData().isNewUser) {
            nameLayout.isEnabled = true
            jobTitleLayout.visibility = View.VISIBLE
        } else {
            val disable = flowViewModel().group().isClientNameEditingDisabled
            nameLayout.isEnabled = !disable

            jobTitleLayout.visibility = View.GONE
        }
        createBtn.setOnClickListener { onCreateClicked(it) }

        val rootView = view.findViewById<ViewGroup>(R.id.layout_root)
        val window = requireActivity().window
        val decorView = window.decorView
        // The listener is on the activity's decor view, not this fragment's view, so it must be
        // cleared in onDestroyView.
        ViewCompat.setOnApplyWindowInsetsListener(decorView) { v, insets -> applyImeInsets(rootView, v, insets) }
    }

    /**
     * Nothing is sent unless validation passes; with terms shown, only the dialog's agree button
     * leads to submitSignup.
     */
    private fun onCreateClicked(view: View) {
        if (validateInputs()) {
            if (flowViewModel().group().isTermsPolicyHidden) {
                submitSignup()
            } else {
                showTermsDialog()
            }
        }
    }

    // Pads the root layout so its content stays clear of the bars and the keyboard
    private fun applyImeInsets(rootView: ViewGroup, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // The combined insets take the larger value per side, so the bottom padding is the
        // keyboard height when it is open (e.g. 800 over a 48 navigation bar) and the navigation
        // bar height otherwise. Left and right padding are kept, and the insets are returned
        // unconsumed.
        val imeBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        rootView.setPadding(rootView.paddingLeft, imeBars.top, rootView.paddingRight, imeBars.bottom)
        return insets
    }

    private fun handleSignupState(resource: Resource<Group2?>) {
        // Only terminal states act; a FAILED result with null data is treated as a group that is
        // not on-prem.
        if (resource.status == Resource.Status.COMPLETED || resource.status == Resource.Status.FAILED) {
            val group: Group2? = resource.data
            updateLogoVisibility(group)
            updatePasswordToggle()
        }
    }

    private fun updateLogoVisibility(group: Group2?) {
        // On-prem groups hide both logos; otherwise both follow the feature flag, and the logo
        // image is loaded only when a token exists.
        val isOnPrem = group?.isOnPrem ?: false
        if (isOnPrem) {
            toolbarLogo.visibility = View.GONE
            logo.visibility = View.GONE
        } else {
            toolbarLogo.visibility = if (FeatureUtils.isLogoEnabled()) View.VISIBLE else View.GONE
            if (FeatureUtils.isLogoEnabled()) {
                logo.visibility = View.VISIBLE
                val groupToken = signupData().token
                if (groupToken != null) {
                    logo.loadLogo(Gravity.START or Gravity.CENTER_VERTICAL, false, true, groupToken)
                }
            } else {
                logo.visibility = View.GONE
            }
        }
    }

    private fun updatePasswordToggle() {
        val enabled = flowViewModel().group().isPasswordShowButtonEnabled
        pwdView.setPasswordVisibilityToggleEnabled(enabled)
    }

    private fun applyPasswordRules(resource: Resource<ResponseData>) {
        // Rules apply only on success; otherwise the password view keeps any rules it already has.
        if (resource.status == Resource.Status.COMPLETED) {
            pwdView.setPasswordRuleVos(resource.data)
        }
    }

    /**
     * An empty email is treated like a missing one, so the phone is chosen instead.
     */
    private fun getDisplayContact(): String? = signupData().email?.takeIf { it.isNotEmpty() } ?: signupData().phone

    /**
     * Password and name are both checked before returning, so both errors can show at once. The
     * name length uses trimmed text: "  Ann  " counts as 3. Too long shows a blocking dialog,
     * while empty or whitespace-only shows the inline required error.
     */
    private fun validateInputs(): Boolean {
        ActivityNavigator.hideKeyboard(requireActivity())
        pwdView.resetValidation()
        var isValid = pwdView.checkPassword(pwdView.password)
        if (!isValid) {
            pwdView.showValidationError(true)
        }
        nameEdit.clearFocus()
        if (getTrimmedText(nameEdit).length > resources.getInteger(R.integer.name_max_length)) {
            showCharacterLimitError()
            isValid = false
        } else if (getTrimmedText(nameEdit).isEmpty()) {
            showRequiredError(nameLayout)
            isValid = false
        }
        return isValid
    }

    private fun showRequiredError(layout: TextInputLayout) {
        // The four-character placeholder at the start is covered by the ImageSpan on 0..4, so the
        // error reads as the icon, two spaces, then the message.
        val message = "icon  ${AppContext.getString(R.string.Required_field)}"
        val spanned = SpannableString(message)
        val drawable = ImageSpan(
            requireContext(),
            R.drawable.verify_password_error_icon,
            ImageSpan.ALIGN_BASELINE
        )
        spanned.setSpan(drawable, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        layout.isErrorEnabled = true
        layout.setErrorTextAppearance(R.style.TextInputErrorTextAppearance2)
        layout.error = spanned
    }

    private fun showCharacterLimitError() {
        // The dialog cannot be cancelled; OK returns focus to the name field so the user can
        // shorten it.
        val builder = AlertDialogBuilder(requireContext())
        builder.setTitle(R.string.Error)
            .setMessage(R.string.Character_limit_exceeded)
            .setPositiveButton(
                R.string.OK,
                DialogInterface.OnClickListener { _, _ ->
                    nameEdit.requestFocusFromTouch()
                }).setCancelable(false)
        builder.show()
    }

    private fun showTermsDialog() {
        val builder = AlertDialogBuilder(this.requireContext())
        builder.setTitle(R.string.Terms_of_Service)
            .setMessage(R.string.By_creating_an_account_you_agree_to_our_Terms_of_Service_and_Provacy_Policy)
            .setNegativeButton(
                R.string.View_Terms_and_Policies,
                DialogInterface.OnClickListener(this::openTermsLink)
            )
            .setPositiveButton(
                R.string.I_agree,
                DialogInterface.OnClickListener(this::onTermsAccepted)
            )
        builder.show()
    }

    /**
     * The dialog and which parameters exist only to match the DialogInterface.OnClickListener
     * method-reference signature.
     */
    private fun openTermsLink(dialog: DialogInterface, which: Int) {
        val termsUrl: URL = AppContext.instance().termsUrl
        ActivityNavigator.openUrl(requireContext(), termsUrl)
    }

    private fun onTermsAccepted(dialog: DialogInterface?, which: Int) {
        submitSignup()
    }

    /**
     * Trimmed form values are written into signupData before dispatch, and first and last names
     * are derived from the trimmed full name. signupType 100, 200, 300 and 400 choose the request;
     * any other value sends nothing and leaves the screen as is.
     */
    private fun submitSignup() {
        val signupData: SignupData = signupData()
        signupData.password = pwdView.password
        signupData.fullName = getTrimmedText(nameEdit)
        signupData.jobTitle = getTrimmedText(jobTitleEdit)
        signupData.firstName = UserNameUtil.getFirstName(signupData.fullName)
        signupData.lastName = UserNameUtil.getLastName(signupData.fullName)
        when (signupData.signupType) {
            100 -> {
                signupPresenter().submitEmailSignup(
                    signupData.token,
                    signupData.isNewUser,
                    signupData.email,
                    signupData.phone,
                    signupData.inviteCode,
                    signupData.fullName,
                    signupData.companyName,
                    signupData.timeZone,
                    signupData.jobTitle,
                    signupData.planId,
                    signupData.promoCode,
                    signupData.organization
                )
            }
            // This branch requires non-null inviteCode and organization; either one being null
            // throws a NullPointerException here.
            200 -> {
                signupPresenter().submitPhoneSignup(
                    signupData.token,
                    signupData.email,
                    signupData.phone,
                    signupData.inviteCode!!,
                    signupData.fullName,
                    signupData.companyName,
                    signupData.timeZone,
                    signupData.jobTitle,
                    signupData.organization!!
                )
            }
            300 -> {
                signupPresenter().submitSsoSignup(
                    signupData.token,
                    signupData.isNewUser,
                    signupData.fullName,
                    signupData.companyName,
                    signupData.timeZone,
                    signupData.jobTitle,
                    signupData.inviteCode,
                    signupData.locale,
                    signupData.organization
                )
            }
            400 -> {
                signupPresenter().submitGroupSignup(
                    signupData.token,
                    signupData.isNewUser,
                    signupData.fullName,
                    signupData.companyName,
                    signupData.timeZone,
                    signupData.jobTitle,
                    signupData.inviteCode,
                    signupData.countryCode,
                    signupData.organization
                )
            }
        }
    }

    private fun onNavigateBack(view: View) {
        // Goes through the dispatcher so any registered back callbacks run before the default back
        // handling.
        hostActivity()?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun finishHost() {
        hostActivity()?.finish()
    }

    override fun onDestroyView() {
        // Clears the decor-view listener before the view goes away, since that listener captures
        // this view's root layout.
        activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        super.onDestroyView()
    }

    // Strips leading and trailing characters up to and including ' '
    private fun getTrimmedText(appCompatEditText: EditText): String {
        // The loop first advances i past leading characters, then, once a non-space is found,
        // moves length back past trailing ones. E.g. "  Ann \n" gives i=2 and length at the last
        // 'n', so "Ann". For all-whitespace text i passes length and the result is empty; null
        // text also gives "".
        val text: Editable? = appCompatEditText.text
        return if (text != null) {
            val obj = text.toString()
            var length = obj.length - 1
            var flag = false
            var i = 0
            while (i <= length) {
                // While flag is false the front character at i is tested; after the first kept
                // character is found, the back character at length is tested instead.
                val flag1 = if (!flag) obj[i] <= ' ' else obj[length] <= ' '
                if (!flag) {
                    if (!flag1) {
                        flag = true
                    } else {
                        i++
                    }
                } else {
                    if (!flag1) {
                        break
                    }
                    length--
                }
            }
            obj.subSequence(i, length + 1).toString()
        } else {
            ""
        }
    }
}
