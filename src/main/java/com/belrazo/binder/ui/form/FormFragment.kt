/*
 * Shows a form page in a WebView and lets the page close the hosting activity. When the view is
 * created, the fragment does four things in order. It reads the activity-scoped FormViewModel,
 * configures the WebView, stores the user's id and token as cookies for the configured domain, and
 * then loads the URL that matches the view model's viewType. The WebView client answers HTTP auth
 * challenges from the configured proxy host with its stored credentials and turns
 * cleartext-blocked load errors into a dialog. The chrome client keeps the progress bar visible
 * until loading reaches 100.
 */
package com.belrazo.binder.ui.form

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import app.config.FeatureFlags
import res.Layouts
import config.Strings
import config.ViewIds
import dialog.AlertDialogBuilder
import app.meet.SessionManager
import proxy.ProxyManager
import util.Logger

class FormFragment : BaseFragment() {
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var viewModel: FormViewModel

    /**
     * Shows a dialog that cannot be cancelled, and only when the error description contains
     * CLEARTEXT_NOT_PERMITTED. Null, empty or other descriptions are only logged. The OK button
     * just dismisses the dialog.
     */
    private fun checkClearTextError(description: String?) {
        Logger.d(TAG, "checkClearTextError: description=$description")
        if (!TextUtils.isEmpty(description) && (description!!.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0)) {
            AlertDialogBuilder(requireContext())
                .setTitle(getString(Strings.cleartext_error_title))
                .setMessage(getString(Strings.cleartext_error_message))
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok)) { _, _ -> }
                .show()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        Logger.d(TAG, "setupWebView: ")
        webView.settings.javaScriptEnabled = true
        webView.settings.loadsImagesAutomatically = true
        webView.settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed content setting is applied only on Lollipop and later, where it exists.
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // lets the page's JavaScript call postMessage on this bridge
        webView.addJavascriptInterface(JsBridge(), "moxo")
        webView.webViewClient =
            object : WebViewClient() {
                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError?) {
                    super.onReceivedError(view, request, error)
                    // WebResourceError.getDescription needs API 23, so on older versions an error
                    // reaches only the super call.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        error?.description?.let {
                            if (!TextUtils.isEmpty(it)) {
                                checkClearTextError(it.toString())
                            }
                        }
                    }
                }

                override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                    // Credentials are supplied only when a proxy config exists and its proxy field
                    // equals the challenging host. Any other host falls through to the default
                    // handling in the super call.
                    if (ProxyManager.instance().config() != null) {
                        if (TextUtils.equals(ProxyManager.instance().config().proxy, host)) {
                            handler.proceed(ProxyManager.instance().config().name, ProxyManager.instance().config().pass)
                            return
                        }
                    }
                    super.onReceivedHttpAuthRequest(view, handler, host, realm)
                }

                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    // Returning false lets this WebView load every navigated URL itself instead of
                    // handing it to another app.
                    return false
                }
            }
        webView.webChromeClient =
            object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // Any value below 100 shows the bar again, so a reload or a new navigation
                    // makes it reappear.
                    progressBar.visibility = if (newProgress == 100) View.GONE else View.VISIBLE
                }
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Get the ViewModel.
        viewModel = ViewModelProvider(requireActivity()).get(FormViewModel::class.java)
        webView = view.findViewById(ViewIds.webView)
        progressBar = view.findViewById(ViewIds.progress)
        // setupWebView must run after both views are bound, because it and its clients use webView
        // and progressBar.
        setupWebView()

        // set the user's session cookies
        val cookieManager = CookieManager.getInstance()
        // Third-party cookies are enabled per WebView on Lollipop and later; older versions only
        // get the global accept flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        } else {
            cookieManager.setAcceptCookie(true)
        }
        val domain = FeatureFlags.domain()
        Logger.d(TAG, "onViewCreated: domain=$domain")
        var cookieString: String?
        val userId = SessionManager.getInstance().getUser().userId
        // Each cookie is written only when both its value and the domain are non-empty, so a user
        // without a token still gets the c_user cookie. With userId u1 and domain d, the stored
        // string is c_user=u1; Domain=d; Path=/.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(domain)) {
            cookieString = "c_user=$userId; Domain=$domain; Path=/"
            cookieManager.setCookie(domain, cookieString)
        }
        val token = SessionManager.getInstance().getUser().token
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domain)) {
            cookieString = "token=$token; Domain=$domain; Path=/"
            cookieManager.setCookie(domain, cookieString)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // flush writes the cookies to persistent storage and exists only from Lollipop on.
            cookieManager.flush()
        }
        // viewType is lateinit in the view model, so it must be set before this view is created.
        // FORM_FILLING loads fillFormUrl, and each of the other three types loads viewUrl.
        when (viewModel.viewType) {
            ViewType.FORM_PREVIEW, ViewType.TEMPLATE_PREVIEW, ViewType.RESPONSE -> {
                // the query may carry a view token, so only the path is logged
                Logger.d(TAG, "onViewCreated: opening ${viewModel.viewUrl.substringBefore('?')}...")
                webView.loadUrl(viewModel.viewUrl)
            }

            ViewType.FORM_FILLING -> {
                Logger.d(TAG, "onViewCreated: viewType=FORM_FILLING, opening ${viewModel.fillFormUrl}...")
                webView.loadUrl(viewModel.fillFormUrl)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(Layouts.fragment_form, container, false)
    }

    /**
     * Reloads the current page. It can only be called after onViewCreated has set webView.
     */
    fun reloadWebView() {
        webView.reload()
    }

    inner class JsBridge {
        @JavascriptInterface
        fun postMessage(data: String) {
            Logger.d(TAG, "postMessage: data=$data")
            if ("closeWindow" == data) {
                requireActivity().finish()
            }
        }
    }

    companion object {
        private const val TAG = "FormFragment"

        /**
         * Takes no arguments, because what the fragment shows comes from the activity-scoped
         * FormViewModel.
         */
        fun createInstance(): Fragment {
            return FormFragment()
        }
    }
}
