package com.belrazo.mepwl.login

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import base.BaseFragment
import com.talmelor.summitven.R

/**
 * Shows an identity provider's sign-in page in the app (SSO with sso_using_embed). When the
 * provider redirects to the app's own scheme, the redirect is handed to the app as a VIEW intent
 * (the sign-in screen goes on with it) and the page closes.
 */
class WebViewFragment : BaseFragment() {
    private lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.wl_fragment_web_view, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.web_view)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                return handleRedirect(request.url)
            }
        }
        val uri = requireArguments().getParcelable<Uri>(ARG_URI)
        if (uri != null && !handleRedirect(uri)) {
            webView.loadUrl(uri.toString())
        }
    }

    /** True when uri is a redirect back to the app, which is then handed on. */
    fun handleRedirect(uri: Uri): Boolean {
        if (uri.scheme != getString(R.string.wl_uri_scheme)) {
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, uri)
        intent.setPackage(requireContext().packageName)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        requireActivity().finish()
        return true
    }

    companion object {
        private const val ARG_URI = "arg_uri"

        @JvmStatic
        fun newInstance(uri: Uri?): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            args.putParcelable(ARG_URI, uri)
            fragment.arguments = args
            return fragment
        }
    }
}
