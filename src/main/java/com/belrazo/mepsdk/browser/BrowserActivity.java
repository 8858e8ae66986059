package com.belrazo.mepsdk.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import browser.BrowserConfig;
import res.R;

/** The in-app browser: shows one page (a signing page, an app's form) in a web view. */
public class BrowserActivity extends AppCompatActivity {
    private static final String EXTRA_CONFIG = "browser_config";
    private static final String EXTRA_CLEAR_COOKIES = "clear_cookies";

    public static Intent newIntent(Context context, BrowserConfig config, boolean clearCookies) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        intent.putExtra(EXTRA_CLEAR_COOKIES, clearCookies);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        WebView webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        // the toolbar reads the title of the page shown
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                toolbar.setTitle(title);
            }
        });
        if (getIntent().getBooleanExtra(EXTRA_CLEAR_COOKIES, false)) {
            CookieManager.getInstance().removeAllCookies(null);
        }
        BrowserConfig config = (BrowserConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (config != null && config.getUrl() != null) {
            webView.loadUrl(config.getUrl());
        }
    }
}
