/*
 * Collects a new user's password, full name and, for internal users, job title, then submits the
 * signup through the signup view model. newInstance packs the signup data and an optional group
 * member into the arguments. onCreate copies them into the shared signup data, and bindViews uses
 * that data to prefill and enable the form. onViewCreated starts loading the group and the
 * password rules, and the observers from observeViewModels apply the results to the logos, the
 * password toggle and the password rules. Pressing create validates the form, may show a terms
 * dialog, and then submitSignup picks a view-model call by the signup type.
 */
package app.signup

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.vo.BizGroupMemberVO
import com.belrazo.mepsdk.widget.MXCompoundedLogoView
import com.belrazo.mepsdk.widget.MXPasswordView
import app.core.AppContext
import dialog.AlertDialogBuilder
import cf.FeatureUtils
import app.model.BinderUpdate as BizGroupMember
import app.model.Group2 as Group
import parcel.ParcelUtils
import app.protocol.ResponseData
import app.data.Resource
import app.util.PhoneFormatter
import app.util.UserNameUtil

class ConfirmSignupFragment : BaseFragment() {

    companion object {
        /**
         * Caller args are copied first and the signup data is put after them, so a "signup_data"
         * key already in args is replaced. A member is copied into a BizGroupMemberVO and wrapped
         * with ParcelUtils; onCreate reverses this with ParcelUtils.unwrap and toBizGroupMember.
         */
        @JvmStatic
        fun newInstance(
            signupData: SignupData,
            groupMember: BizGroupMember?,
            args: Bundle?
        ): ConfirmSignupFragment {
            val fragment = ConfirmSignupFragment()
            val bundle = Bundle()
            if (args != null) {
                bundle.putAll(args)
            }
            bundle.putParcelable("signup_data", signupData)

            if (groupMember != null) {
                val bo = BizGroupMemberVO()
                bo.copyFrom(groupMember)
                bundle.putParcelable("BizGroupMemberVO", ParcelUtils.wrap(bo))
            }

            fragment.arguments = bundle
            return fragment
        }
    }

    private var toolbarLogo: ImageView? = null
    private var logo: MXCompoundedLogoView? = null
    private var subtitleView: TextView? = null
    private var accountEdit: TextInputEditText? = null
    private var accountLayout: TextInputLayout? = null
    private var nameEdit: TextInputEditText? = null
    private var nameLayout: TextInputLayout? = null
    private var jobTitleEdit: TextInputEditText? = null
    private var jobTitleLayout: TextInputLayout? = null
    private var passwordView: MXPasswordView? = null
    private var createButton: Button? = null
    /**
     * Set in onCreate from the member passed to newInstance, and stays null when none was passed.
     */
    private var groupMember: BizGroupMember? = null

    /**
     * Freemium groups hide both logos. Otherwise both follow FeatureUtils.isLogoEnabled, and the
     * signup logo is drawn only when the signup data has a logo path. bindViews calls this with
     * null, which takes the non-freemium branch, and onStatusChanged calls it again once the group
     * load ends.
     */
    private fun updateLogoVisibility(group: Group?) {
        if (group?.isFreemium() == true) {
            toolbarLogo!!.visibility = View.GONE
            logo!!.visibility = View.GONE
        } else {
            toolbarLogo!!.visibility =
                if (FeatureUtils.isLogoEnabled()) View.VISIBLE else View.GONE
            if (FeatureUtils.isLogoEnabled()) {
                logo!!.visibility = View.VISIBLE
                val path = getSignupData().getLogoPath()
                if (path != null) {
                    logo!!.setLogo(Gravity.START or Gravity.CENTER_VERTICAL, false, true, path)
                }
            } else {
                logo!!.visibility = View.GONE
            }
        }
    }

    /**
     * Acts only on COMPLETED or FAILED. A failed load may carry no group, and then the logos
     * follow the non-freemium rules. The password toggle is refreshed here because
     * updatePasswordToggle reads the group held by the view model, which this load may have
     * changed.
     */
    private fun onStatusChanged(resourceV: Resource<Group?>) {
        val status = resourceV.getStatus()
        if (status == Resource.Status.COMPLETED || status == Resource.Status.FAILED) {
            val group = resourceV.getData()
            updateLogoVisibility(group)
            updatePasswordToggle()
        }
    }

    /**
     * Any other status leaves the rules already on the password view unchanged.
     */
    private fun onPasswordRulesChanged(resourceV: Resource<ResponseData?>) {
        val status = resourceV.getStatus()
        if (status == Resource.Status.COMPLETED) {
            passwordView!!.setPasswordRuleVos(resourceV.getData())
        }
    }

    /**
     * Runs every check instead of stopping at the first failure, so password and name errors can
     * show together. The keyboard is hidden first so that errors and dialogs are not covered.
     */
    private fun validateInput(): Boolean {
        var valid = true
        ActivityNavigator.hideKeyboard(requireActivity())
        passwordView!!.clearError()
        if (!passwordView!!.isValid(passwordView!!.getPassword())) {
            passwordView!!.showError(true)
            valid = false
        }
        nameEdit!!.clearFocus()
        // The length limit is checked before emptiness. A name that is too long shows a dialog,
        // while an empty one shows an inline error under the name field. Both checks use trimmed
        // text, so a name made only of spaces counts as empty.
        if (getTrimmedText(nameEdit).length > resources
                .getInteger(R.integer.name_max_length)
        ) {
            showNameLengthError()
            valid = false
        } else if (getTrimmedText(nameEdit).length == 0) {
            showRequiredError(nameLayout)
            valid = false
        }
        return valid
    }

    /**
     * Writes the form values back into the shared signup data before calling the view model, so
     * that object holds what was submitted. First and last names are both derived from the trimmed
     * full name by UserNameUtil.
     */
    private fun submitSignup() {
        val data = getSignupData()
        data.setPassword(passwordView!!.getPassword())
        data.setName(getTrimmedText(nameEdit))
        data.setJobTitle(getTrimmedText(jobTitleEdit))
        data.setFirstName(UserNameUtil.getFirstName(data.getName()))
        data.setLastName(UserNameUtil.getLastName(data.getName()))
        // The signup type selects one of four view-model calls, and any other value makes no call.
        // Only the verification and invitation calls pass email and phone, and the invitation call
        // takes no internal-user flag.
        val type = data.getSignupType()
        when (type) {
            400 -> getSignupViewModel().signupWithIdToken(
                data.getLogoPath(),
                data.isInternalUser(),
                data.getName(),
                data.getFirstName(),
                data.getLastName(),
                data.getJobTitle(),
                data.getToken(),
                data.getIdToken(),
                data.getReferenceId()
            )
            300 -> getSignupViewModel().signupWithAuthCode(
                data.getLogoPath(),
                data.isInternalUser(),
                data.getName(),
                data.getFirstName(),
                data.getLastName(),
                data.getJobTitle(),
                data.getToken(),
                data.getAuthCode(),
                data.getReferenceId()
            )
            100 -> getSignupViewModel().signupWithVerification(
                data.getLogoPath(),
                data.isInternalUser(),
                data.getEmail(),
                data.getPhoneNumber(),
                data.getToken(),
                data.getName(),
                data.getFirstName(),
                data.getLastName(),
                data.getJobTitle(),
                data.getVerificationCode(),
                data.getVerificationId(),
                data.getReferenceId()
            )
            200 -> getSignupViewModel().signupByInvitation(
                data.getLogoPath(),
                data.getEmail(),
                data.getPhoneNumber(),
                data.getToken()!!,
                data.getName(),
                data.getFirstName(),
                data.getLastName(),
                data.getJobTitle(),
                data.getReferenceId()!!
            )
        }
    }

    // Strips leading and trailing characters up to and including the space character
    private fun getTrimmedText(editText: EditText?): String {
        // Every character with code 32 or below is trimmed, so tabs, newlines and other control
        // characters go along with spaces. The loop first moves start forward to the first kept
        // character, then moves end back to the last one. For example, "  Ann Lee\n" gives start 2
        // and end 8 and returns "Ann Lee". For empty or all-blank text, start ends past end, so
        // subSequence returns an empty string.
        val editable = editText!!.text ?: return ""
        val text = editable.toString()
        var start = 0
        var end = text.length - 1
        var startFound = false
        while (start <= end) {
            val c = if (startFound) text[end] else text[start]
            val match = c.code <= 32
            if (!startFound) {
                if (!match) {
                    startFound = true
                } else {
                    start++
                }
            } else {
                if (!match) {
                    break
                }
                end--
            }
        }
        return text.subSequence(start, end + 1).toString()
    }

    /**
     * Looks up the views, prefills the form from the signup data and wires the listeners. It reads
     * the group view model's current group before onViewCreated requests a fresh load, so name
     * editing and the password toggle use whatever group is already held. The toggle is set again
     * when the load finishes.
     */
    private fun bindViews(view: View) {
        val toolBar = view.findViewById<Toolbar>(R.id.toolbar)
        toolBar.setNavigationOnClickListener(View.OnClickListener { v: View -> onNavigationClick(v) })
        toolBar.setNavigationIcon(null)
        toolbarLogo = view.findViewById(R.id.iv_belrazo_logo)
        logo = view.findViewById(R.id.logo_signup)
        // Applies the logo rules before any group is known.
        updateLogoVisibility(null)
        val titleView = view.findViewById<TextView>(R.id.tv_title_signup)
        subtitleView = view.findViewById<TextView>(R.id.tv_subtitle_signup)
        accountEdit = view.findViewById<TextInputEditText>(R.id.edit_account_id_signup)
        accountLayout = view.findViewById<TextInputLayout>(R.id.layout_account_id_signup)
        titleView.text = getString(R.string.Setup_your_profile)
        subtitleView!!.text = getString(R.string.Add_the_information_below_to_get_started)
        // Email takes precedence over phone for the read-only account field, and a phone number is
        // shown formatted by PhoneFormatter. The field is set to GONE afterwards in either case.
        val email = getSignupData().getEmail()
        if (!email.isNullOrEmpty()) {
            accountLayout!!.hint = getString(R.string.Email_Address)
            accountEdit!!.setText(getSignupData().getEmail())
            accountLayout!!.isEnabled = false
        } else {
            val phone = getSignupData().getPhoneNumber()
            if (!phone.isNullOrEmpty()) {
                accountLayout!!.hint = getString(R.string.Phone_Number)
                accountEdit!!.setText(PhoneFormatter.formatPhoneNumber(phone))
                accountLayout!!.isEnabled = false
            }
        }
        accountLayout!!.visibility = View.GONE
        nameLayout = view.findViewById<TextInputLayout>(R.id.layout_full_name_signup)
        nameEdit = view.findViewById<TextInputEditText>(R.id.edit_full_name_signup)
        jobTitleLayout = view.findViewById<TextInputLayout>(R.id.layout_job_title_signup)
        jobTitleEdit = view.findViewById<TextInputEditText>(R.id.edit_job_title_signup)
        createButton = view.findViewById<Button>(R.id.btn_create_account)
        passwordView = view.findViewById<MXPasswordView>(R.id.password_view)
        passwordView!!.setHintText(getString(R.string.Password))
        // The keyboard's next action in the password field moves focus to the name field and
        // consumes the event. Other actions fall through to default handling.
        passwordView!!.setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                nameEdit!!.requestFocus()
                return@OnEditorActionListener true
            }
            false
        })
        updatePasswordToggle()
        // Any edit to the name clears an inline error left by validateInput.
        nameEdit!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                nameLayout!!.setErrorEnabled(false)
                nameLayout!!.error = null
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        nameEdit!!.onFocusChangeListener =
            View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                this.onNameFocusChanged(v, hasFocus)
            }
        // The length filter allows the longer of the prefilled name and the configured maximum, so
        // setText does not cut off a longer name from the signup data; validateInput catches such
        // a name instead. For example, with a limit of 5 and a prefilled name of 9 characters, the
        // filter allows 9.
        val name = getSignupData().getName()
        if (!name.isNullOrEmpty()) {
            val maxLength = resources.getInteger(R.integer.name_max_length)
            nameEdit!!.filters = arrayOf<InputFilter>(
                InputFilter.LengthFilter(Math.max(getSignupData().getName()!!.length, maxLength))
            )
            nameEdit!!.setText(getSignupData().getName())
        }
        val jobTitle = getSignupData().getJobTitle()
        if (!jobTitle.isNullOrEmpty()) {
            jobTitleEdit!!.setText(getSignupData().getJobTitle())
        }
        // Internal users can always edit their name and see the job title field. For other users
        // the job title is hidden, and name editing follows the group's setting.
        if (getSignupData().isInternalUser()) {
            nameLayout!!.isEnabled = true
            jobTitleLayout!!.visibility = View.VISIBLE
        } else {
            val disabled = getGroupViewModel().getGroup().isClientNameEditingDisabled()
            nameLayout!!.isEnabled = !disabled
            jobTitleLayout!!.visibility = View.GONE
        }
        createButton!!.setOnClickListener(View.OnClickListener { view: View ->
            this.onCreateClicked(
                view
            )
        })
        // The insets listener sits on the activity's decor view, which outlives this fragment's
        // view, so onDestroyView removes it.
        val layoutRoot = view.findViewById<ViewGroup>(R.id.layout_root)
        ViewCompat.setOnApplyWindowInsetsListener(
            requireActivity().window.decorView
        ) { v: View?, insets: WindowInsetsCompat? -> this.applyImeInsets(layoutRoot, v!!, insets!!) }
    }

    private fun onNameFocusChanged(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            nameLayout!!.setErrorEnabled(false)
            nameLayout!!.error = null
        }
    }

    /**
     * Submission happens directly when the group hides the terms. Otherwise it happens only from
     * the terms dialog's agree button.
     */
    private fun onCreateClicked(v: View) {
        if (validateInput()) {
            if (getGroupViewModel().getGroup().isTermsPolicyHidden()) {
                submitSignup()
            } else {
                showTermsDialog()
            }
        }
    }

    /**
     * Asking for system bars and IME together gives the larger of the two on each side. The bottom
     * padding therefore follows the keyboard when it is open and the navigation bar otherwise. For
     * example, a 48 px navigation bar and a 300 px keyboard give 300 px of bottom padding. Left
     * and right padding are kept, and the insets are returned unconsumed so other views still
     * receive them.
     */
    private fun applyImeInsets(
        layoutRoot: ViewGroup,
        v: View,
        windowInsetsCompat: WindowInsetsCompat
    ): WindowInsetsCompat {
        val insets = windowInsetsCompat.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
        )
        layoutRoot.setPadding(
            layoutRoot.paddingLeft,
            insets.top, layoutRoot.paddingRight, insets.bottom
        )
        return windowInsetsCompat
    }

    /**
     * An ImageSpan covers the first four characters, "icon", so the error icon is drawn in place
     * of that word, followed by two spaces and the localized message.
     */
    private fun showRequiredError(layout: TextInputLayout?) {
        val errorText = "icon  " + AppContext.getString(R.string.Required_field)
        val sss = SpannableString(errorText)
        val d = ImageSpan(
            requireContext(),
            R.drawable.verify_password_error_icon, DynamicDrawableSpan.ALIGN_BASELINE
        )
        sss.setSpan(d, 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        layout!!.setErrorEnabled(true)
        layout.setErrorTextAppearance(R.style.TextInputErrorTextAppearance2)
        layout.error = sss
    }

    /**
     * Back and outside touches do not dismiss this dialog. Its OK button returns focus to the name
     * field through focusNameField.
     */
    private fun showNameLengthError() {
        val dialog = AlertDialogBuilder(requireContext())
        dialog.setTitle(R.string.Error)
            .setMessage(R.string.Character_limit_exceeded)
            .setPositiveButton(R.string.OK
            ) { dialog1: DialogInterface, which: Int -> this.focusNameField(dialog1, which) }
            .setCancelable(false)
        dialog.show()
    }

    /**
     * Only the agree button leads to submitSignup. The other button opens the terms page through
     * openTermsLink.
     */
    private fun showTermsDialog() {
        val dialog = AlertDialogBuilder(requireContext())
        dialog
            .setTitle(R.string.Terms_of_Service)
            .setMessage(R.string.By_creating_an_account_you_agree)
            .setNegativeButton(R.string.View_terms_policies
            ) { dialog1: DialogInterface, which: Int -> this.openTermsLink(dialog1, which) }
            .setPositiveButton(R.string.I_agree
            ) { dialog1: DialogInterface, which: Int -> this.onTermsAgreed(dialog1, which) }
        dialog.show()
    }

    private fun openTermsLink(dialog: DialogInterface, which: Int) {
        ActivityNavigator.openUrl(requireContext(), AppContext.getConfig().getTermsUrl())
    }

    /**
     * Reads the arguments written by newInstance. The signup data is copied into the shared signup
     * data first, and the member's name, email, phone, job title and unique id are written after
     * it, so member values replace those from the signup data. From API 33 the type-checked
     * getParcelable overload is used, and older versions cast the result.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = getArguments()
        if (args != null) {
            var data: SignupData? = null
            data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("signup_data", SignupData::class.java)
            } else {
                args.getParcelable<Parcelable>("signup_data") as? SignupData
            }
            if (data != null) {
                getSignupData().copyFrom(data)
            }
            val parcelable: Parcelable?
            val boClientMember: BizGroupMemberVO?
            val bizGroupMember: BizGroupMember?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                parcelable =
                    args.getParcelable("BizGroupMemberVO", Parcelable::class.java)
            } else {
                parcelable = args.getParcelable<Parcelable?>("BizGroupMemberVO")
            }
            boClientMember = ParcelUtils.unwrap(parcelable)
            // The member fields are written only when both the unwrapped VO and the member
            // converted from it are non-null.
            if (boClientMember != null) {
                bizGroupMember = boClientMember.toBizGroupMember()
                groupMember = bizGroupMember
                if (bizGroupMember != null) {
                    getSignupData().setName(groupMember!!.getName())
                    getSignupData().setEmail(groupMember!!.getEmail())
                    getSignupData().setPhoneNumber(groupMember!!.getPhoneNumber())
                    getSignupData().setJobTitle(groupMember!!.getJobTitle())
                    getSignupData().setUniqueId(groupMember!!.getUniqueId())
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirm_signup_v8, container, false)
    }

    /**
     * bindViews runs before the loads so that the fields are already prefilled. Both loads are
     * given the logo path from the signup data.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        getGroupViewModel().loadGroup(getSignupData().getLogoPath())
        getSignupViewModel().loadPasswordRules(getSignupData().getLogoPath())
    }

    override fun onDestroyView() {
        activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        super.onDestroyView()
    }

    /**
     * Both observers are tied to the view lifecycle, so they stop when the view is destroyed.
     */
    override fun observeViewModels() {
        super.observeViewModels()
        getGroupViewModel().getGroupLiveData().observe(getViewLifecycleOwner()) { group ->
            this.onStatusChanged(
                group!!
            )
        }
        getSignupViewModel().getPasswordRulesLiveData().observe(getViewLifecycleOwner()) { response ->
            this.onPasswordRulesChanged(
                response!!
            )
        }
    }

    /**
     * Reads the group currently held by the group view model, so the result depends on whether it
     * runs before or after loadGroup finishes.
     */
    private fun updatePasswordToggle() {
        passwordView!!.setPasswordVisibilityToggleEnabled(
            getGroupViewModel().getGroup().isPasswordShowButtonEnabled()
        )
    }

    private fun focusNameField(dialog: DialogInterface, which: Int) {
        nameEdit!!.requestFocusFromTouch()
    }

    private fun onTermsAgreed(dialog: DialogInterface, which: Int) {
        submitSignup()
    }

    /**
     * The toolbar's navigation button goes through the back-pressed dispatcher instead of
     * finishing directly, so registered back callbacks still run. bindViews removes the button's
     * icon.
     */
    private fun onNavigationClick(v: View) {
        val activity: ComponentActivity? = getHostActivity()
        if (activity != null) {
            val dispatcher = activity.onBackPressedDispatcher
            dispatcher?.onBackPressed()
        }
    }

    /**
     * Finishes the host activity when one is attached.
     */
    override fun onNavigateBack() {
        val activity: Activity? = getHostActivity()
        activity?.finish()
    }

    /**
     * A constant name that does not depend on the class name.
     */
    override fun getScreenName(): String {
        return "V8ConfirmSignupFragment"
    }
}
