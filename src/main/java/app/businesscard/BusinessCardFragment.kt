/*
 * Shows either a member's card (avatar, name, title, join text and logo) or an invalid link or QR
 * code page, with a presenter deciding which. onCreate reads the arguments into fields and builds
 * the presenter. onViewCreated binds the views, then attaches this fragment and starts the
 * presenter, which calls back into showMember, showInvalidCard, openBinder, openMoxoScheme,
 * navigateToOnboarding or showPermissionError. Back presses first ask for confirmation in a leave
 * dialog, and the leaving flag lets the next press through. The login link either launches the
 * scheme activity or opens onboarding, depending on the feature flag and login state.
 */
package app.businesscard

import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import base.BaseActivity
import base.BaseFragment
import cf.FeatureUtils
import app.common.PendingTask
import app.config.AppServices
import app.config.FeatureFlags
import app.core.AppContext
import app.core.CoreRepository
import app.group.GroupManager
import app.links.MeetingPageLauncher
import app.model.BinderUpdate
import app.model.Group2
import app.signup.SignupData
import color.ColorUtils2
import app.util.AvatarUtil
import app.util.UserNameUtil
import com.bumptech.glide.Glide
import com.talmelor.summitven.R
import com.belrazo.binder.ui.common.DialogFragmentBase
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.widget.MXCompoundedLogoView
import com.belrazo.mepwl.integration.MoxoSchemeActivity
import com.belrazo.mepwl.onboarding.OnBoardingActivity
import com.belrazo.util.Log

/**
 * Fragment that displays a business card.
 */
class BusinessCardFragment : BaseFragment(), BusinessCardView, BaseActivity.DialogListener {
    /**
     * Passed to the presenter, to the scheme launch from the login link, and into the pending task
     * added in openOnBoarding.
     */
    private var qrToken: String? = null
    /**
     * Chooses between the QR code wording and the link wording in showInvalidCard.
     */
    private var isQrCode = false
    /**
     * Required: if it is empty, both onCreate and onViewCreated leave the page. The logo falls
     * back to FeatureFlags.defaultDomain() when it is empty.
     */
    private var domain: String? = null
    private lateinit var cardGroup: View
    private lateinit var invalidCardGroup: View
    /**
     * Nullable, but showMember and showInvalidCard dereference it with !!, so the layout must
     * contain business_card_logo.
     */
    private var logoView: MXCompoundedLogoView? = null
    private lateinit var avatarView: ImageView
    private lateinit var nameView: TextView
    private lateinit var titleView: TextView
    private lateinit var textView: TextView
    private lateinit var subtextView: TextView
    private lateinit var connectButton: Button
    private lateinit var loginLinkView: TextView

    /**
     * Set once Leave is tapped in the leave dialog, so the next back press is let through instead
     * of asking again.
     */
    private var leaving = false
    /**
     * Set only when domain is non-empty, which is why the destroy callbacks check isInitialized
     * before using it.
     */
    private lateinit var presenter: BusinessCardPresenter

    companion object {
        @JvmField
        val TAG: String = BusinessCardFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(domain: String, token: String?, member: BinderUpdate?, isQrCode: Boolean): BusinessCardFragment {
            return BusinessCardFragment().apply {
                arguments = Bundle().apply {
                    putString("domain", domain ) // Cannot be null
                    putString("qr_token", token)
                    member?.let {
                        putString("object_id", it.objectId)
                        putString("item_id", it.id)

                    }

                    putBoolean("is_qr_code", isQrCode)
                }
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_business_card, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        qrToken = args?.getString("qr_token")
        isQrCode = args?.getBoolean("is_qr_code", false) ?: false
        domain = args?.getString("domain")

        val objectId = args?.getString("object_id")
        val itemId = args?.getString("item_id")
        // The member is rebuilt only when both ids are non-empty. For example, an object_id with a
        // missing item_id gives a null member.
        val member = if (!TextUtils.isEmpty(objectId) && !TextUtils.isEmpty(itemId))
          BinderUpdate(objectId!!, itemId!!) else null

        // Returning here leaves presenter uninitialized. Any later use of it must be guarded, as
        // the destroy callbacks and onViewCreated do.
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "Illegal arguments, exit this page!")
            getHostActivity()?.onBackPressedDispatcher?.onBackPressed()
            return
        }

        presenter = BusinessCardPresenterImpl(domain!!, qrToken, member)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Needed because onCreate may return before creating the presenter when the domain is
        // empty.
        if (::presenter.isInitialized) {
            presenter.onDestroy()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (::presenter.isInitialized) {
            presenter.onDestroyView()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The early return in onCreate does not stop the view from being created, so the same
        // check is repeated here. It stops presenter from being touched while uninitialized.
        if (TextUtils.isEmpty(domain)) {
            Log.w(TAG, "Illegal arguments, exit this page!")
            getHostActivity()?.onBackPressedDispatcher?.onBackPressed()
            return
        }

        val toolbar: Toolbar = view.findViewById(R.id.business_card_toolbar)
        toolbar.setNavigationOnClickListener {
            getHostActivity()?.onBackPressedDispatcher?.onBackPressed()
        }

        cardGroup = view.findViewById(R.id.business_card_group)

        invalidCardGroup = view.findViewById(R.id.business_card_invalid_group)
        logoView = view.findViewById(R.id.business_card_logo)

        avatarView = view.findViewById(R.id.business_card_avatar)
        nameView = view.findViewById(R.id.business_card_name)

        titleView = view.findViewById(R.id.business_card_title)
        textView = view.findViewById(R.id.business_card_text)
        subtextView = view.findViewById(R.id.business_card_subtext)
        loginLinkView = view.findViewById(R.id.business_card_login_link)

        connectButton = view.findViewById(R.id.business_card_connect)
        connectButton.setOnClickListener {
            presenter.onConnectClick()
        }

        val watermark = view.findViewById<ImageView>(R.id.business_card_watermark)
        MeetingPageLauncher.setupWatermark(watermark, requireActivity(), domain)
        watermark.setOnClickListener {
            MeetingPageLauncher.openMeetingPage(getHostActivity(), true)
        }

        // The watermark is hidden when the group's logo-hidden flag is set. Logged-in users read
        // the flag from GroupManager, and everyone else reads it from the session group in
        // CoreRepository.
        val isLoggedIn = AppServices.isLoggedIn()
        if (isLoggedIn) {
            Log.d(TAG, "onViewCreated: logged in, read from real group object.")
            val isHidden = GroupManager.getInstance().isLogoHidden()
            watermark.visibility = if (!isHidden) View.VISIBLE else View.GONE
        } else {
            val isHidden = CoreRepository.getInstance().getSession().getGroup().isLogoHidden
            Log.d(TAG, "onViewCreated: not logged in, read from mock group object, flag is {}", isHidden)
            watermark.visibility = if (!isHidden) View.VISIBLE else View.GONE
        }

        // Attached last, after every lateinit view is bound, and started then, because the
        // presenter calls showMember or showInvalidCard right away.
        presenter.attachView(this)
        presenter.start(null)
    }

    /**
     * The text is the "Already have an account" string plus a space plus the given string. The
     * span covers only the appended part, from haveAnAccount.length to text.length. For example, a
     * 25-character prefix makes characters 25 to the end clickable.
     */
    private fun setupLoginLink(textId: Int) {
        val haveAnAccount = resources.getString(R.string.Already_have_an_account) + " "
        val logInText = resources.getString(textId)

        val text = haveAnAccount + logInText
        val spannableString = SpannableString(text)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val isFeatureEnabled = FeatureUtils.isFeatureEnabled()
                // Both the feature flag and a logged-in user are needed to launch the scheme
                // activity directly with a new group session and qrToken. Any other case opens
                // onboarding.
                if (isFeatureEnabled && AppServices.isLoggedIn()) {
                    val session = presenter.getGroupObject().newSession()
                    MoxoSchemeActivity.launch(domain!!, session, null, null, qrToken, false)
                } else {
                    openOnBoarding()
                }
            }

            // The link is drawn in the colorPrimary attribute resolved from loginLinkView, and
            // underlined.
            override fun updateDrawState(ds: TextPaint) {
                ds.color =
                    ColorUtils2.getAttrColor(loginLinkView, R.attr.colorPrimary)
                ds.isUnderlineText = true
            }
        }, haveAnAccount.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        loginLinkView.text = spannableString
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        loginLinkView.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * This fragment is the positive-button listener. The "dlg_leave" tag must match the check in
     * onPositiveButtonClick.
     */
    private fun showLeaveConfirmDialog() {
        // With no host activity no dialog is shown, yet onBackPressed still returns true, so that
        // back press is consumed.
        val activity = getHostActivity() ?: return
        val builder = DialogFragmentBase.Builder(activity)
        builder.setTitle(R.string.Leave_This_Page)
                .setMessage(R.string.This_page_may_not_be_recovered_if_you_leave_now)
                .setPositiveButton(R.string.Leave,
                        this,
                        AppContext.getColor(R.color.mxColorDanger))
                .setNegativeButton(R.string.Cancel)
        super.showDialog(builder.build(), "dlg_leave")
    }


    /**
     * Opens the login flow with a new session from the presenter's group. When qrToken is
     * non-null, a PendingTask(100) carrying the token is added under the "pending_task" extra.
     */
    private fun openOnBoarding() {
        val activity = getHostActivity() ?: return
        val intent = OnBoardingActivity.createLoginIntentSimple(activity, domain,
                presenter.getGroupObject().newSession(), null, null, true)
        val token = qrToken
        if (token != null) {
            val task = PendingTask(100)
            task.setToken(token)
            intent.putExtra("pending_task", task)
        }
        requireActivity().startActivity(intent)
    }


    /**
     * Swaps the card group for the invalid group, then sets the logo, the wording that matches
     * isQrCode, a Create Account button and a Log in link.
     */
    override fun showInvalidCard() {
        cardGroup.visibility = View.GONE
        invalidCardGroup.visibility = View.VISIBLE

        val groupObject = presenter.getGroupObject()
        val isOnlineBilling = groupObject.isOnlineBilling()
        val isFeatureEnabled = FeatureUtils.isFeatureEnabled()
        val domain = if (TextUtils.isEmpty(domain)) FeatureFlags.defaultDomain() else domain!!
        logoView!!.updateLogo(Gravity.CENTER, isOnlineBilling, isFeatureEnabled, domain)

        if (isQrCode) {
            textView.setText(R.string.Invalid_QR_Code)
            subtextView.setText(R.string.We_were_unable_to_recognize_the_QR_code)
        } else {
            textView.setText(R.string.Invalid_Link)
            subtextView.setText(R.string.We_were_unable_to_recognize_the_link)
        }

        // The button keeps the listener set in onViewCreated, so a tap still goes to
        // presenter.onConnectClick.
        connectButton.setText(R.string.Create_Account)
        connectButton.visibility = View.VISIBLE

        loginLinkView.visibility = View.VISIBLE
        setupLoginLink(R.string.Log_in)

        // Raise the card in dark mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null && AndroidUtils.isDarkMode(context!!)) {
            invalidCardGroup.elevation = 12.0f
        }
    }

    override fun openBinder(binderId: String) {
        // The host activity is finished after the launch, which closes the card page.
        AppServices.launchBinder(binderId, 0, null)
        getHostActivity()?.finish()
    }

    /**
     * Returns true to consume the press and show the dialog. Once leaving is set, it returns false
     * so the press goes through.
     */
    override fun onBackPressed(): Boolean {
        if (leaving) return false
        showLeaveConfirmDialog()
        return true
    }

    /**
     * The avatar is chosen in order: the member avatar URI built with photoToken, then an initials
     * URI, then the default drawable. When a URI is found, Glide still falls back to the default
     * drawable if loading fails.
     */
    override fun showMember(member: BinderUpdate, photoToken: String) {
        invalidCardGroup.visibility = View.GONE
        cardGroup.visibility = View.VISIBLE

        // Show avatar
        var avatarUri = AvatarUtil.buildMemberAvatarUri(member, photoToken)
        if (avatarUri == null) {
            avatarUri = AvatarUtil.buildInitialsUri(member)
        }
        if (avatarUri == null) {
            Glide.with(this@BusinessCardFragment)
                    .load(R.drawable.user_default_avatar)
                    .into(avatarView)

        } else {
            Glide.with(this@BusinessCardFragment)
                    .load(avatarUri)
                    .error(R.drawable.user_default_avatar)
                    .into(avatarView)
        }

        // Show name
        val shortName =  UserNameUtil.getShortName(member)
        nameView.text = shortName
        val title = member.title
        titleView.text = title
        // An empty title hides the view instead of leaving a blank line.
        titleView.visibility = if (TextUtils.isEmpty(title)) View.GONE else View.VISIBLE

        // Set the text
        val groupObject = presenter.getGroupObject()
        val isOnlineBilling = groupObject.isOnlineBilling()
        val isFeatureEnabled = FeatureUtils.isFeatureEnabled()
        val domain = if (TextUtils.isEmpty(domain)) FeatureFlags.defaultDomain() else domain!!

        logoView!!.updateLogo(Gravity.CENTER, isOnlineBilling, isFeatureEnabled, domain)

        // With no org brand name, the text names the group as a portal. Otherwise the brand name
        // is used.
        if (TextUtils.isEmpty(groupObject.getOrgBrandName())) {
            textView.text = getString(R.string.Join_x_on_the_y_Portal, shortName, groupObject.getGroupName())
        } else {
            textView.text = getString(R.string.Join_x_on_y, shortName, groupObject.getOrgBrandName())
        }

        subtextView.visibility = View.GONE

        // Logged-in users get a Connect button, or no button if they are already members, and
        // never the login link. Logged-out users get Create Account to Connect plus the login
        // link.
        if (presenter.isUserLoggedIn()) {
            if (presenter.isAlreadyMember()) {
                connectButton.visibility = View.GONE
            } else {
                connectButton.setText(R.string.Connect)
                connectButton.visibility = View.VISIBLE
            }
            loginLinkView.visibility = View.GONE
        } else {
            connectButton.setText(R.string.Create_Account_to_Connect)
            connectButton.visibility = View.VISIBLE
            loginLinkView.visibility = View.VISIBLE
            setupLoginLink(R.string.Log_in_to_connect)
        }

        // Raise the card in dark mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context != null && AndroidUtils.isDarkMode(context!!)) {
            cardGroup.elevation = 12.0f
        }
    }

    override fun onPositiveButtonClick(dialogFragmentBase: DialogFragmentBase) {
        super.onPositiveButtonClick(dialogFragmentBase)

        // Only the dialog shown with the "dlg_leave" tag sets leaving. Other dialogs with this
        // positive listener fall through.
        if ("dlg_leave" == dialogFragmentBase.tag) {
            leaving = true
            // leaving is set before dispatching, so this fragment's onBackPressed returns false
            // for this press instead of showing the dialog again.
            getHostActivity()?.onBackPressedDispatcher?.onBackPressed()
        }
    }

    override fun openMoxoScheme(domain: String, email: String?, externalID: String?, token: String?, isQrCode: Boolean) {
        val session = presenter.getGroupObject().newSession()
        // The host activity is finished after launching the scheme activity, as openBinder does.
        MoxoSchemeActivity.launch(domain, session, email, externalID, token, isQrCode)
        getHostActivity()?.finish()
    }


    override fun showPermissionError(errorCode: Int) {
        val activity = getHostActivity() ?: return
        // Code 200 shows the error dialog. Any other code shows the message dialog. Both get null
        // as the second argument.
        if (errorCode == 200) {
            AndroidUtils.showErrorDialog(activity, null)
        } else {
            AndroidUtils.showMessageDialog(activity, null)
        }
    }

    override fun navigateToOnboarding(domain: String, groupObject: Group2, token: String?) {
        getHostActivity()?.let {
            // A freemium group signs up through SignupData (source 100, the domain, unverified,
            // the token) with a session from that group. Other groups use the plain signup intent
            // with the domain and token.
            if (groupObject.isFreemium) {
                val signupData = SignupData()
                signupData.setSource(100)
                signupData.setDomain(domain)
                signupData.setVerified(false)
                signupData.setToken(token)
                val intent = OnBoardingActivity.createSignupDataIntent(it, groupObject.newSession(), signupData, null, null)
                it.startActivity(intent)
            } else {
                val intent = OnBoardingActivity.createSignupIntent(it, domain, token, false)
                it.startActivity(intent)
            }

        }
    }

}
