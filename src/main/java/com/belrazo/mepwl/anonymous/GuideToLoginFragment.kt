/*
 * Shows a pre-join screen that steers the user to sign in before entering a meeting. The "domain"
 * and "arg_uri" arguments are read once when the view is created and captured by the login
 * button's listener. A click shows progress, asks the fragment-scoped SsoViewModel for the
 * domain's SSO options, and then either opens an SSO login URI or hands off to joinMeetingOrLogin
 * with a PendingTask carrying the meeting URI. Progress is hidden at the end of both the success
 * and the error callback.
 */
package com.belrazo.mepwl.anonymous

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.links.MeetingPageLauncher
import app.links.SsoViewModel
import app.meet.ResultCallback
import app.model.SsoOption
import app.common.PendingTask
import com.talmelor.summitven.R
import com.belrazo.binder.ui.util.AndroidUtils
import login.SsoLoginHelper
import util.LoginUtils
import wm.LoginStatusUtils
import base.BaseFragment

class GuideToLoginFragment : BaseFragment() {

    /**
     * The result arrives asynchronously through ResultCallback, so the progress shown here stays
     * up until one of the two callbacks finishes its hand-off.
     */
    private fun handleLoginClick(fragment: GuideToLoginFragment, vm: SsoViewModel,
                                 domain: String?, uri: Uri?, view: View) {
        showProgress()
        vm.fetchSsoOptions(domain, object : ResultCallback<SsoOption> {
            override fun onSuccess(ssoOption: SsoOption?) {
                // Only status 3 takes the direct SSO route; domain and ssoOption are asserted
                // non-null with !!, so a null domain or option here throws before any login URI is
                // built.
                if(LoginStatusUtils.getStatus(ssoOption)
                        == 3) {
                    // The redirect URI comes from the fragment arguments, so a redirect passed by
                    // the caller carries through the SSO login.
                    val redirectUri = LoginUtils.getRedirectUri(arguments)
                    val loginUri = SsoLoginHelper.buildSsoLoginUri(
                            domain!!,
                            vm.orgId,
                            ssoOption!!.internalIdpId,
                            redirectUri
                    )
                    SsoLoginHelper.openSsoLogin(context!!, loginUri)
                } else {
                    // Any other status falls back to joinMeetingOrLogin with the fetched option,
                    // wrapping the meeting URI in a PendingTask so it can be resumed after login.
                    val task = PendingTask(200, uri)
                    SsoLoginHelper.joinMeetingOrLogin(
                            requireContext(), domain,
                            vm.currentGroup?.newSession(), task, ssoOption, true
                    )
                }
                hideProgress()
            }

            // On failure the same fallback runs but with a null option, so the user can still
            // proceed without SSO data.
            override fun onError(code: Int, message: String?) {
                val task = PendingTask(200, uri)
                SsoLoginHelper.joinMeetingOrLogin(requireContext(), domain,
                        vm.currentGroup?.newSession(), task, null, true)
                hideProgress()
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(
                R.layout.fragment_guide_to_login_before_join_meeting,
                container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).run {
            setNavigationOnClickListener { onBackClick(this@GuideToLoginFragment, it) }
        }
        val btnLogin: Button = view.findViewById(R.id.btn_login)
        val ivPoweredBy: ImageView = view.findViewById(R.id.iv_powered_by_belrazo)
        val domain = arguments?.getString("domain")
        val uri = arguments?.run {
            // API 33 and above use the typed getParcelable; older versions use the untyped call
            // with a safe cast, so a non-Uri value becomes null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable("arg_uri", Uri::class.java)
            } else {
                getParcelable<Parcelable>("arg_uri") as? Uri
            }
        }
        // The view model is scoped to this fragment, so repeated clicks reuse the same instance
        // and its orgId and currentGroup.
        val sso = ViewModelProvider(this)[SsoViewModel::class.java]
        btnLogin.setOnClickListener { handleLoginClick(this, sso, domain, uri, it) }
        ivPoweredBy.setOnClickListener { onPoweredByClick(this, it) }
        // The white logo is used only on Android 10 or later when AndroidUtils requests it; a
        // detached fragment with no context keeps the default image.
        context?.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }
                ?.takeIf { AndroidUtils.shouldUseWhiteLogo(it) }
                ?.run {
                    ivPoweredBy.setImageResource(R.drawable.powered_by_belrazo_white)
                }
    }

    private fun onBackClick(fragment: GuideToLoginFragment, view: View) {
        // If there is no host activity, the back click does nothing.
        hostActivity?.onBackPressed()
    }

    private fun onPoweredByClick(fragment: GuideToLoginFragment, view: View) {
        MeetingPageLauncher.launch(requireContext(), false)
    }

    companion object {
        fun newInstance() : Fragment = GuideToLoginFragment()
    }
}
