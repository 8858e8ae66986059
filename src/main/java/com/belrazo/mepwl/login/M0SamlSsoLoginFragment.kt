/*
 * Shows a SAML single sign-on screen with a client button and an employee button, and on each
 * click either opens a SAML web page or hands the login back to the host activity. The domain, SSO
 * option and org id are read from the fragment arguments in onCreate. When no SSO option was
 * passed, the activity-scoped SsoViewModel supplies both the option and the org id. onViewCreated
 * binds the views and asks loginViewModel for SSO options, and the ssoState observer later uses
 * that result to set the title.
 */
package com.belrazo.mepwl.login

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.common.PendingTask
import com.talmelor.summitven.R
import com.belrazo.util.Log
import app.model.Group2
import app.model.SsoOption
import app.links.SsoViewModel
import app.data.Resource
import util.LoginUtils
import wm.LoginStatusUtils

class M0SamlSsoLoginFragment : BaseLoginFragment(), View.OnClickListener {
    private var domain: String? = null
    /**
     * Set only from the arguments; when null, loginType, onClick and buildLoginUri all use the
     * shared view model's option instead.
     */
    private var mInitialSSOOption: SsoOption? = null
    private var orgId: String? = null
    private lateinit var mClientSSOBtnOnSSOPage: Button
    private lateinit var mEmployeeSSOBtnOnSSOPage: Button
    /**
     * Scoped to the activity, so fragments of the same activity share one instance; it is lazy
     * because requireActivity throws before the fragment is attached.
     */
    private val mM0SSOViewModel by lazy {
        ViewModelProvider(requireActivity()).get(SsoViewModel::class.java)
    }
    private lateinit var mTitleTv: TextView


    /**
     * Recomputed on every read, so a change to the view model's option between clicks changes
     * which branch onClick takes.
     */
    private val loginType: Int
        get() = LoginStatusUtils.loginTypeOf(mInitialSSOOption ?: mM0SSOViewModel.ssoOption)

    /**
     * The org id follows the option's source: the argument org id goes with the argument option,
     * and the view model org id goes with the view model option.
     */
    private fun buildLoginUri(idpId: String): Uri = buildSsoLoginUri(
        domain, if (mInitialSSOOption != null) orgId else mM0SSOViewModel.orgId, idpId,
        LoginUtils.buildPendingTaskUri(
            arguments?.let {
                // API 33 added the typed getParcelable; older levels use the untyped call with a
                // safe cast, which yields null for a missing key or a wrong type.
                if (Build.VERSION.SDK_INT >= 33) {
                    it.getParcelable("pending_task", PendingTask::class.java)
                } else {
                    it.getParcelable<Parcelable>("pending_task") as? PendingTask
                }
            }
        )
    )

    private fun initViews(view: View) {
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.onBackPressedDispatcher?.onBackPressed()
        }
        mClientSSOBtnOnSSOPage = view.findViewById(R.id.btn_client_sso_login)
        mEmployeeSSOBtnOnSSOPage = view.findViewById(R.id.btn_employee_sso_login)
        mTitleTv = view.findViewById(R.id.tv_m0_sso_title)
        mClientSSOBtnOnSSOPage.setOnClickListener(this)
        mEmployeeSSOBtnOnSSOPage.setOnClickListener(this)
    }

    private fun notifyHostLogin() {
        (activity as? LoginHost)?.requestM0Login(arguments, tag)
    }

    /**
     * Worked case: loginType 4 sends both buttons to a SAML page. With 2, the client button opens
     * its page and the employee button goes to the host; 1 does the reverse. Any other code makes
     * both buttons do nothing.
     */
    override fun onClick(v: View) {
        // login type codes as returned by LoginStatusUtils.loginTypeOf
        when (v.id) {
            R.id.btn_client_sso_login -> when {
                loginType == 4 || loginType == 2 -> mInitialSSOOption?.let {
                    showSamlWebPage(buildLoginUri(it.clientIdpId))
                } ?: let {
                    showSamlWebPage(buildLoginUri(mM0SSOViewModel.ssoOption.clientIdpId))
                }

                loginType == 1 -> notifyHostLogin()
            }

            R.id.btn_employee_sso_login -> when {
                loginType == 4 || loginType == 1 -> mInitialSSOOption?.let {
                    showSamlWebPage(buildLoginUri(it.internalIdpId))
                } ?: let {
                    showSamlWebPage(buildLoginUri(mM0SSOViewModel.ssoOption.internalIdpId))
                }

                loginType == 2 -> notifyHostLogin()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments all three fields stay null, so later reads use the view model option
        // and a null domain.
        arguments?.let {
            domain = it.getString("domain")
            mInitialSSOOption = if (Build.VERSION.SDK_INT >= 33) {
                it.getParcelable("sso_option", SsoOption::class.java)
            } else {
                it.getParcelable<Parcelable>("sso_option") as? SsoOption
            }
            orgId = it.getString("org_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_m0_saml_sso_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews assigns the lateinit views; reading mTitleTv or the buttons before this runs
        // throws.
        initViews(view)
        // Passes the argument domain through getDefaultDomain; the result arrives later through
        // loginViewModel.ssoState.
        loginViewModel.loadSsoOptions(getDefaultDomain())
    }

    override fun showErrorDialog(loginError: Int, errorCode: Int) {
        Log.d("M0SAMLSSOLoginFragment", "showLoginError(), errorCode={}", errorCode)
        // only these two server error codes lead to a prompt
        when (errorCode) {
            80000 -> showOnboardingPrompt(1)

            80010 -> showOnboardingPrompt(2)
        }
    }

    override fun bindObservers2() {
        super.bindObservers2()
        loginViewModel.ssoState.observe(viewLifecycleOwner) {
            when (it.state) {
                // The cast accepts Group2 or null; completed data of any other type would throw
                // ClassCastException.
                Resource.Status.COMPLETED -> showTitle(it.data as Group2?)

                // showTitle ignores null, so a failure leaves the title as the layout set it.
                Resource.Status.FAILED -> showTitle(null)
                else -> {}
            }
        }
    }

    private fun showTitle(client: Group2?) {
        client?.let { group ->
            mTitleTv.text =
                getString(R.string.Log_in_to_x, group.displayName)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle?): Fragment = M0SamlSsoLoginFragment().apply {
            // Copies the entries into a fresh Bundle, so the fragment never holds the caller's
            // Bundle object; a null args still gives a non-null, empty arguments Bundle.
            arguments = Bundle().apply {
                args?.let { bdl -> putAll(bdl) }
            }
        }

    }

    /**
     * Used by loadSsoOptions in onViewCreated; null when no domain argument was given.
     */
    override fun getDefaultDomain(): String? = domain

    override fun getLogTag(): String = "M0SAMLSSOLoginFragment"
}
