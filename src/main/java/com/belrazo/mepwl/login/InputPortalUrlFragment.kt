/*
 * Collects a portal address from the user, turns it into a full domain and routes to the matching
 * login screen. Pressing continue checks the network, refreshes any stored account for that
 * domain, and otherwise asks loginViewModel to query the domain; the answer comes back through the
 * observed domain state into handleDomainCheckState. checkDomain then redirects, uses an SSO
 * option passed in with the arguments, or asks SsoViewModel for one, and routeToLoginPage picks
 * the page from the resolved login type. Each show*Page method writes the domain, option and org
 * id into this fragment's own arguments bundle and hands that bundle to the LoginHost activity.
 */
package com.belrazo.mepwl.login

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.account.AccountOperationState
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepwl.widget.MXTextInputEditText
import com.belrazo.util.Log
import app.config.AppServices
import app.links.SsoViewModel
import app.meet.ResultCallback
import app.model.Account
import app.model.Group2
import app.model.SsoOption
import app.common.PendingTask
import util.LoginUtils
import wm.LoginStatusUtils
import app.config.FeatureFlags
import app.data.Resource

class InputPortalUrlFragment : BaseLoginFragment() {

    private lateinit var mPortalUrlEditText: MXTextInputEditText
    private lateinit var mContinueBtn: Button
    private lateinit var mErrorTv: TextView

    /**
     * Initial values read from the arguments in onCreate; domain only pre-fills the input, while
     * ssoOption, when set, overrides any option the backend would return.
     */
    private var domain: String? = null
    private var ssoOption: SsoOption? = null
    private var orgId: String? = null

    /**
     * Scoped to the activity, so the SSO option and org id it holds are shared with other
     * fragments of the same activity; it must not be touched before the fragment is attached.
     */
    private val viewModel: SsoViewModel by lazy {
        ViewModelProvider(requireActivity()).get(SsoViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            domain = args.getString("domain")
            // From API 33 the typed getParcelable is used; older versions use the untyped call
            // with a safe cast, so a value of another type ends up as null.
            ssoOption =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) args.getParcelable("sso_option", SsoOption::class.java)
                else args.getParcelable<Parcelable>("sso_option") as? SsoOption
            orgId = args.getString("org_id")
        }
    }

    private fun handleDomainCheckState(state: Resource<Group2>?) {
        // A null state falls into the else branch and only hides the progress indicator.
        when (state?.status) {
            Resource.Status.REQUESTING -> showProgress()
            Resource.Status.COMPLETED -> {
                hideProgress()
                // The logo preload runs before routing so the image may already be cached when the
                // next page shows it.
                loadLogo(defaultDomain, state.data)
                checkDomain(state.data!!)
            }
            Resource.Status.FAILED -> {
                hideProgress()
                // Only code 3000 is handled by showErrorForCode, which shows the portal-not-found
                // message under the input.
                showErrorForCode(3000)
            }
            else -> hideProgress()
        }
    }

    private fun checkDomain(group: Group2) {
        Log.d(TAG, "checkDomainSuccess(), initialSSOOption=$ssoOption")

        // When the check is enabled and the domain is not known yet, hand the domain over
        if (AppServices.isDomainCheckEnabled() && !accountViewModel.hasDomain(defaultDomain)) {
            redirectToDomain(defaultDomain)
            return
        }

        // An SSO option passed in with the arguments decides the login page directly
        if (ssoOption != null) {
            routeToLoginPage(ssoOption!!, orgId, group)
            return
        }

        // Check available sso options in backend, then decide the login page should be used.
        viewModel.querySsoOption(getDomainText(), object : ResultCallback<SsoOption> {
            override fun onSuccess(option: SsoOption?) {
                routeToLoginPage(option, viewModel.getOrgId(), group)
            }

            override fun onError(i: Int, value: String) {
                // Without an SSO option from the backend, the group's own SSO flag alone decides
                // between the SSO page and the password page.
                if (group.isSsoEnabled())
                    showSSOLoginPage(null)
                else
                    showPwdLoginPage(null, null)
            }
        })

    }

    private fun buildPendingTaskUri(idpId: String, orgId: String?): Uri {
        val domain = defaultDomain
        // The pending task comes from the arguments and is encoded into the SSO login URI, so it
        // can be carried through the web login.
        val pendingTask: PendingTask? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arguments?.getParcelable("pending_task", PendingTask::class.java)
            else arguments?.getParcelable<Parcelable>("pending_task") as? PendingTask

        return buildSsoLoginUri(domain, orgId, idpId, LoginUtils.encodePendingTask(pendingTask))
    }

    private fun getDomainText(): String {
        var siteName = mPortalUrlEditText.getNormalizedText(true, true).toString().lowercase()
        if (!TextUtils.isEmpty(siteName)) {
            siteName = siteName.trim()
        }

        // remove prefix of domain if the user inputs
        if (siteName.startsWith("https://")) {
            siteName = siteName.substring(8)
        } else if (siteName.startsWith("http://")) {
            siteName = siteName.substring(7)
        }
        if (TextUtils.isEmpty(siteName)) {
            siteName = getString(R.string.moxo_base_domain)
        } else if (!AndroidUtils.isFullDomain(siteName)) {
            siteName = String.format("%s.portal.example", siteName)
        }
        return siteName
    }

    private fun getLoginType(): Int {
        // The type comes from the argument-supplied option or, failing that, from the view model;
        // the option given to routeToLoginPage is not used here.
        return LoginStatusUtils.resolveLoginType(ssoOption ?: viewModel.getSsoOption())
    }

    private fun bindViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { v: View -> onNavigateBack(v) }

        mPortalUrlEditText = view.findViewById(R.id.login_site_name)
        mContinueBtn = view.findViewById(R.id.login_continue)
        mErrorTv = view.findViewById(R.id.tv_url_error_msg)

        mPortalUrlEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                updateContinueButton()
                mErrorTv.visibility = View.GONE
            }

            override fun afterTextChanged(s: Editable) {}
        })

        mContinueBtn.setOnClickListener { v: View -> onContinueButtonClick(v) }
        // The button starts disabled; setText(domain) below fires the watcher, which enables it
        // when the pre-filled text is not blank.
        mContinueBtn.isEnabled = false

        view.findViewById<View>(R.id.tv_portal_url_help).also { it ->
            it.setOnClickListener { v: View -> onHelpClick(v) }
            it.visibility = if (FeatureFlags.getInstance().getBoolean(R.bool.enable_forget_portal_url)) View.VISIBLE else View.GONE
        }

        if (domain != null) {
            mPortalUrlEditText.setText(domain)
        }
    }

    private fun onHelpClick(view: View) {
        startActivity(PortalUrlHelpActivity.createIntent(activity))
    }

    private fun onContinue() {
        // Without a network connection this returns at once; the retry callback runs the whole
        // continue flow again.
        if (!AndroidUtils.checkNetworkWithRetry(context) { onRetryContinue() }) return
        val domain = defaultDomain
        val account: Account? = AccountManager.getInstance().getAccount(domain)
        if (account != null) { // refresh the local account of this domain first
            AccountManager.getInstance().refreshAccount(domain, object : ResultCallback<Account> {
                override fun onSuccess(account: Account?) {
                    // A stored account that is logged out already carries its group, so routing
                    // starts without another domain query; any other state or a failed refresh
                    // falls back to querying the domain.
                    if (account != null && account.getState() == Account.State.LOGGED_OUT) {
                        checkDomain(account.getGroupObject())
                    } else
                        loginViewModel.queryDomain(domain)
                }

                override fun onError(errorCode: Int, errorMessage: String) {
                    loginViewModel.queryDomain(domain)
                }
            })
        } else { // no local account for this domain
            loginViewModel.queryDomain(domain)
        }
    }

    private fun onRetryContinue() {
        onContinue()
    }

    private fun onContinueButtonClick(view: View) {
        onContinue()
    }

    private fun onNavigateBack(view: View) {
        val activity = activity as? ComponentActivity ?: return
        activity.onBackPressedDispatcher.onBackPressed()
    }

    private fun loadLogo(domain: String, groupInfo: Group2?) {
        if (groupInfo != null) {
            val partialUrl = groupInfo.mainColorRectangleLogo
            val logoUrl =
                if (partialUrl.startsWith("/")) "https://$domain$partialUrl" else "https://$domain/$partialUrl"
            // This only preloads the image into Glide's cache; nothing is displayed here.
            Glide.with(this).load(logoUrl).preload(Int.MIN_VALUE, Int.MIN_VALUE)
        }
    }

    override fun onAccountOperationState(operationState: AccountOperationState, account: Account) {
        val groupInfo = account.getGroupObject()
        checkDomain(groupInfo)
    }

    override fun getLogTag(): String {
        return TAG
    }

    private fun showErrorForCode(errorCode: Int) {
        if (errorCode == 3000) {
            mErrorTv.visibility = View.VISIBLE
            mErrorTv.setText(R.string.Portal_URL_not_found)
        }
    }

    private fun updateContinueButton() {
        val siteName = mPortalUrlEditText.getInputText(false).toString()
        // Characters up to and including the space, control characters among them, are trimmed, so
        // blank input keeps the button disabled.
        mContinueBtn.isEnabled = !TextUtils.isEmpty(siteName.trim { it <= ' ' })
    }

    // Login type values come from LoginStatusUtils.resolveLoginType()
    private fun routeToLoginPage(ssoOption: SsoOption?, orgId: String?, group: Group2) {
        // When the argument is missing, the non-SAML branch is taken. In the SAML branch, types 1,
        // 2 and 4 open the M0 SAML page and unknown types open the SSO page; otherwise types 0 and
        // 1 open the password page, 2 and 4 the V8 M0 SAML page, and unknown types the password
        // page with no option.
        val isSaml = arguments?.getBoolean("use_saml_sso") ?: false
        if (isSaml && group.isSsoEnabled()) {
            when (getLoginType()) {
                1, 2, 4 -> showM0SAMLSSOLoginPage(ssoOption, orgId)
                3 -> {
                    // Type 3 opens a web page for the internal identity provider in both branches,
                    // with an empty id when the option has none.
                    val internalId = ssoOption?.internalIdpId ?: ""
                    val idpUri = buildPendingTaskUri(internalId, orgId)
                    showSamlWebPage(idpUri)
                    return
                }
                else -> showSSOLoginPage(ssoOption)
            }

        } else {
            when (getLoginType()) {
                0, 1 -> showPwdLoginPage(ssoOption, orgId)
                2, 4 -> showV8M0SAMLSSOLoginPage(ssoOption, orgId)
                3 -> {
                    val internalId = ssoOption?.internalIdpId ?: ""
                    val idpUri = buildPendingTaskUri(internalId, orgId)
                    showSamlWebPage(idpUri)
                    return
                }
                else -> showPwdLoginPage(null, null)
            }
        }
    }

    private fun showPwdLoginPage(option: SsoOption?, orgId: String?) {
        Log.d(TAG, "showPwdLoginPage()")
        // The activity must implement LoginHost; if it does not, nothing is shown and the
        // arguments stay unchanged.
        val host = activity as? LoginHost ?: return
        if (option != null) {
            // The fragment's own arguments bundle is changed and handed to the next page, so these
            // keys stay set on this fragment afterwards.
            arguments?.putParcelable("sso_option", option)
        }
        if (orgId != null) {
            arguments?.putString("org_id", orgId)
        }
        arguments?.putString("domain", defaultDomain)
        host.showPasswordLogin(arguments, getEntrySource())
    }

    private fun showV8M0SAMLSSOLoginPage(option: SsoOption?, orgId: String?) {
        Log.d(TAG, "showV8M0SAMLSSOLoginPage()")
        val host = activity as? LoginHost ?: return
        if (option != null) {
            arguments?.putParcelable("sso_option", option)
        }
        if (orgId != null) {
            arguments?.putString("org_id", orgId)
        }
        arguments?.putString("domain", defaultDomain)
        host.showV8M0SamlSsoLogin(arguments, getEntrySource())
    }

    private fun showM0SAMLSSOLoginPage(option: SsoOption?, orgId: String?) {
        Log.d(TAG, "showM0SAMLSSOLoginPage()")
        val host = activity as? LoginHost ?: return
        if (option != null) {
            arguments?.putParcelable("sso_option", option)
        }
        if (orgId != null) {
            arguments?.putString("org_id", orgId)
        }
        arguments?.putString("domain", defaultDomain)
        host.showM0SamlSsoLogin(arguments, getEntrySource())
    }

    private fun showSSOLoginPage(option: SsoOption?) {
        val host = activity as? LoginHost ?: return
        if (option != null) {
            arguments?.putParcelable("sso_option", option)
        }
        arguments?.putString("domain", defaultDomain)
        host.showSsoLogin(arguments, getEntrySource())
    }

    override fun getDefaultDomain(): String = getDomainText()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view may never have been bound, so the lateinit field is checked before it is read.
        if (::mPortalUrlEditText.isInitialized && mPortalUrlEditText.getInputText(true) != null) {
            outState.putString("site", mPortalUrlEditText.getInputText(true).toString())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)

        // restore the site typed before the state was saved
        if (savedInstanceState != null) {
            val site = savedInstanceState.getString("site")
            if (site != null) {
                mPortalUrlEditText.setText(site)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_input_portal_url, container, false)
    }

    override fun showErrorDialog(which: Int, status: Int) {
        when (status) {
            // Status 80000 opens onboarding prompt 1 and 80010 opens prompt 2; all other statuses
            // are ignored here.
            80000 -> showOnboardingPrompt(1)
            80010 -> showOnboardingPrompt(2)
            else -> {}
        }
    }

    override fun bindObservers2() {
        super.bindObservers2()
        // Results of loginViewModel.queryDomain arrive here and are tied to the view lifecycle, so
        // none are delivered while the view is destroyed.
        loginViewModel.getDomainState().observe(viewLifecycleOwner) { state ->
            handleDomainCheckState(state)
        }
    }

    companion object {
        private const val TAG = "InputPortalUrlFragment"

        @JvmStatic
        fun newInstance(args: Bundle?): InputPortalUrlFragment {
            val frag = InputPortalUrlFragment()

            // Copying into a new bundle keeps arguments non-null, and the keys written later by
            // the show*Page methods do not reach the caller's bundle.
            val frgArgs = Bundle()

            if (args != null) {
                frgArgs.putAll(args)
            }
            frag.arguments = frgArgs

            return frag
        }
    }
}
