/*
 * Collects the email for signing up to one organization, whose domain arrives in a parcelled
 * SignupData argument. onCreate copies that parcel into the shared signup data, and onViewCreated
 * wires the views and asks the signup view model for the organization's info. The observers set in
 * bindViewModel turn the org info into the title and route signup results to success handling or
 * error display. Continue stores the email on the signup data and asks loginViewModel for a
 * verification code; success then hands navigation to a LoginHost activity. A window-insets
 * listener is put on the activity's decor view in initViews and removed again in onDestroyView.
 */
package app.signup

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.textfield.TextInputEditText
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.ActivityNavigator
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepwl.login.LoginData
import com.belrazo.mepwl.login.LoginHost
import com.belrazo.util.Log
import dialog.AlertDialogBuilder
import app.model.BinderUpdate
import app.model.Group2
import resource.DataResource
import app.data.Resource
import app.data.Resource.Status.COMPLETED
import app.data.Resource.Status.FAILED
import app.data.Resource.Status.REQUESTING
import util.ValidationUtils

/**
 * Entrance screen for a new user signing up to a single organization.
 */
class SingleOrgSignupFragment : BaseFragment() {

    /**
     * These are assigned in initViews, so the text watcher, result handlers and error display only
     * work after onViewCreated; touching them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var mTitleTv: TextView
    private lateinit var mSubtitleTv: TextView
    private lateinit var mEmailEdit: TextInputEditText
    private lateinit var mErrorTv: TextView
    private lateinit var mErrorGroup: Group
    private lateinit var mContinueBtn: Button
    private lateinit var mGoogleBtn: Button
    private lateinit var mAppleBtn: Button
    private lateinit var mSSODivider: View

    /**
     * Navigation only happens when the hosting activity implements LoginHost, passing the
     * fragment's arguments, the value 700 and the current signup data; otherwise the success is
     * only logged.
     */
    override fun onRequestVerificationCodeSuccess(loginData: LoginData, dataState: DataResource<Void>) {
        Log.d(TRACKING_TAG, "onRequestVerificationCodeSuccess()")
        val activity = activity
        if (activity is LoginHost) {
            activity.navigateTo(arguments, 700, null, getSignupData())
        }
    }

    override fun getTrackingName(): String = TRACKING_TAG

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // API 33 has a typed getParcelable overload, and older versions use the deprecated
            // untyped call with a safe cast, so a missing key or another type yields null on both
            // paths.
            val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                it.getParcelable("signup_data", SignupData::class.java) else @Suppress("DEPRECATION") it.getParcelable<Parcelable>(
                "signup_data"
            ) as? SignupData
            // Fields are copied into the object from getSignupData, so later reads of the domain
            // see the argument's values; without a parcel that object keeps what it held.
            if (data != null) {
                getSignupData().copyFrom(data)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_single_org_signup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        // Uses the domain restored in onCreate, and the answer comes back through the getOrgInfo
        // observer.
        getSignupViewModel().loadOrgInfo(getSignupData().getDomain())
    }

    override fun onDestroyView() {
        // The listener sits on the activity's decor view, which outlives this view, so it is
        // cleared to stop applyImeInsets padding a root that is gone.
        activity?.window?.decorView?.let { ViewCompat.setOnApplyWindowInsetsListener(it, null) }
        super.onDestroyView()
    }

    private fun initViews(view: View) {
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { v: View -> navigateBack(v) }
        mTitleTv = view.findViewById(R.id.tv_title_signup)
        mSubtitleTv = view.findViewById(R.id.tv_subtitle_signup)
        mEmailEdit = view.findViewById(R.id.edit_email_signup)
        mErrorGroup = view.findViewById(R.id.group_error_msg)
        mErrorTv = view.findViewById(R.id.text_error_msg)
        mContinueBtn = view.findViewById(R.id.btn_continue)
        mGoogleBtn = view.findViewById(R.id.btn_google_signup)
        mAppleBtn = view.findViewById(R.id.btn_apple_signup)
        mSSODivider = view.findViewById(R.id.divider_sso)

        // The editor-action handler returns false, so the Next action falls through to the
        // keyboard's default handling.
        mEmailEdit.imeOptions = EditorInfo.IME_ACTION_NEXT
        mEmailEdit.setOnEditorActionListener { v: TextView, actionId: Int, event: KeyEvent? ->
            onEmailEditorAction(v, actionId, event)
        }
        mEmailEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Each edit re-checks the email and hides the inactive-account message, which named
            // the previous address.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                updateContinueButton()
                mErrorGroup.visibility = View.GONE
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        mGoogleBtn.setOnClickListener { v: View -> openGoogleLogin(v) }
        mAppleBtn.setOnClickListener { v: View -> openAppleLogin(v) }
        mContinueBtn.setOnClickListener { v: View -> onContinueClicked(view, v) }
        mSubtitleTv.text = getSignupData().getDomain()
        updateSsoVisibility()

        val root = view.findViewById<ViewGroup>(R.id.layout_root)
        // Because system bars and IME are combined, the root's bottom padding becomes the larger
        // of the two, e.g. 900 when a 900 px keyboard covers a 48 px navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(requireActivity().window.decorView) { view1: View?, insetsCompat: WindowInsetsCompat ->
            applyImeInsets(root, view1, insetsCompat)
        }
    }

    private fun getEmailText(): String {
        // Trimming keeps stray spaces out of validation and out of the stored email.
        return mEmailEdit.text.toString().trim()
    }

    private fun updateContinueButton() {
        // Continue stays disabled until ValidationUtils.isEmail accepts the trimmed text.
        mContinueBtn.isEnabled = ValidationUtils.isEmail(getEmailText())
    }

    private fun onEmailEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        return false
    }

    private fun navigateBack(v: View) {
        val activity = activity
        // Going through the dispatcher runs any registered back callbacks, as the system back
        // gesture would.
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    private fun openGoogleLogin(v: View) {
        // The Google and Apple handlers differ only in the value given to buildSsoLoginUri, 300
        // here and 400 for Apple.
        val uri = buildSsoLoginUri(300)
        Log.d(TRACKING_TAG, "Open google login url: $uri")
        ActivityNavigator.openUri(requireContext(), uri)
    }

    private fun openAppleLogin(v: View) {
        val uri = buildSsoLoginUri(400)
        Log.d(TRACKING_TAG, "Open apple login url: $uri")
        ActivityNavigator.openUri(requireContext(), uri)
    }

    /**
     * The signup data is filled before the request so the success callback and the
     * inactive-account message read this email; the !! holds because the verification type was
     * just set to "email".
     */
    private fun onContinueClicked(view: View, v: View) {
        val signupData = getSignupData()
        AndroidUtils.hideSoftKeyboard2(requireContext(), view)
        signupData.setEmail(getEmailText())
        signupData.setVerificationType("email")
        signupData.setSignupType(100)

        val viewModel = loginViewModel
        viewModel.requestVerificationCode(
            signupData.getDomain(),
            null,
            signupData.getEmail(),
            signupData.getToken(),
            signupData.getVerificationType()!!
        )
    }

    /**
     * Only FAILED goes through showInactiveAccountError, which shows inline text for code 2000 and
     * calls showDefaultError otherwise; states other than the three named ones just hide progress.
     */
    private fun handleSignupResult(resource: Resource<BinderUpdate>) {
        when (resource.state) {
            REQUESTING -> showProgress()
            COMPLETED -> {
                hideProgress()
                handleSignupSuccess(resource.data, getSignupData())
            }
            FAILED -> {
                hideProgress()
                showInactiveAccountError(resource.errorCode)
            }
            else -> hideProgress()
        }
    }

    private fun handleUserInfoResult(resource: Resource<Group2>) {
        val state = resource.state
        // A failed lookup also sets the title, then with whatever data the resource carries,
        // possibly null.
        if (state == COMPLETED || state == FAILED) {
            showJoinTitle(resource.data)
        }
    }

    private fun updateSsoVisibility() {
        mGoogleBtn.visibility = if (loginViewModel.getAuthConfig().isGoogleSignInEnabled()) View.VISIBLE else View.GONE
        mAppleBtn.visibility = if (loginViewModel.getAuthConfig().isAppleSignInEnabled()) View.VISIBLE else View.GONE
        // isShown is true only when a button and all its ancestors are visible, so the divider
        // depends on more than the two flags set above.
        mSSODivider.visibility = if (mGoogleBtn.isShown || mAppleBtn.isShown) View.VISIBLE else View.GONE
    }

    private fun applyImeInsets(root: ViewGroup, view: View?, insetsCompat: WindowInsetsCompat): WindowInsetsCompat {
        val insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        root.setPadding(root.paddingLeft, insets.top, root.paddingRight, insets.bottom)
        // The insets are returned unconsumed so other views still receive them.
        return insetsCompat
    }

    /**
     * Observers are tied to viewLifecycleOwner, so they stop with the view and are added afresh
     * for each new view.
     */
    override fun bindViewModel() {
        super.bindViewModel()
        val userVm = getSignupViewModel()
        userVm.getOrgInfo().observe(viewLifecycleOwner) { userInfoResult: Resource<Group2> ->
            this.handleUserInfoResult(userInfoResult)
        }
        userVm.getSignupResult().observe(viewLifecycleOwner) { signupResult: Resource<BinderUpdate> ->
            this.handleSignupResult(signupResult)
        }
    }

    private fun showJoinTitle(resource: Group2?) {
        val title = resources.getString(R.string.Join_X_on_Moxo, resource?.getDisplayName())
        mTitleTv.text = title
    }

    /**
     * Starts from the generic title, message and OK button; 429 and 413 swap in rate-limit texts
     * with Dismiss, and 3000 shows the no-connection texts only when AndroidUtils reports no
     * network, otherwise keeping the generic ones.
     */
    private fun showErrorDialog(errCode: Int) {
        val builder = AlertDialogBuilder(requireContext())
        var titleRes = R.string.Something_went_wrong
        var messageRes = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue
        var positiveButtonTextRes = R.string.OK
        when (errCode) {
            429 -> {
                titleRes = R.string.Too_many_attempts
                messageRes = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons
                positiveButtonTextRes = R.string.Dismiss
            }

            413 -> {
                titleRes = R.string.Too_Many_Requests
                messageRes =
                    R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code
                positiveButtonTextRes = R.string.Dismiss
            }

            3000 -> if (!AndroidUtils.isNetworkConnected(
                    activity
                )
            ) {
                titleRes = R.string.No_Internet_Connection
                messageRes = R.string.Please_try_again_once_you_have_a_network_connection
            }

            else -> {}
        }
        builder.setTitleRes(titleRes).setMessageRes(messageRes).setPositiveButton(positiveButtonTextRes, null)
        builder.showDialog()
    }

    override fun showInactiveAccountError(errCode: Int) {
        if (errCode == 2000) {
            mErrorGroup.visibility = View.VISIBLE
            mErrorTv.text = getString(R.string.The_account_associated_with_X_is_no_longer_active, getSignupData().getEmail())
        } else {
            showDefaultError()
        }
    }

    /**
     * All request errors reach this dialog, unlike signup results, whose failures go through
     * showInactiveAccountError.
     */
    override fun onRequestError(errCode: Int) {
        showErrorDialog(errCode)
    }

    companion object {
        private const val TRACKING_TAG = "SingOrgSignupFragment"

        @JvmStatic
        fun newInstance(signupData: SignupData, args: Bundle?): SingleOrgSignupFragment {
            val fragment = SingleOrgSignupFragment()
            val bundle = Bundle()
            bundle.putParcelable("signup_data", signupData)
            if (args != null && !args.isEmpty) {
                bundle.putAll(args)
            }

            fragment.arguments = bundle
            return fragment
        }
    }
}
