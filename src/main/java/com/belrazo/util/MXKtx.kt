package com.belrazo.util

import android.content.Intent
import android.webkit.WebChromeClient

/** The picker a web page's file input asks for (its accepted types), openable on any files. */
fun createFileChooserIntent(params: WebChromeClient.FileChooserParams?): Intent {
    val intent = params?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    return intent.addCategory(Intent.CATEGORY_OPENABLE)
}
