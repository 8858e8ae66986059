/*
 * Wraps a MaterialButton inflated from one of two layouts and forwards its text, enabled state and
 * click listener to that button.
 */
package com.belrazo.binder.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.material.button.MaterialButton
import app.config.IdRes
import app.config.LayoutRes

@SuppressLint("ViewConstructor")
class MenuButton : FrameLayout {
    private lateinit var button: MaterialButton

    /**
     * This flag must be set before initView, since it picks the layout; the two-argument
     * constructor assigns it first.
     */
    private var tonal = false

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, isTonal: Boolean) : super(context) {
        tonal = isTonal
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(if(tonal) LayoutRes.menu_button_tonal else LayoutRes.menu_button, this)
        button = findViewById(IdRes.btn_menu)
    }

    var text: CharSequence
        get() = button.text
        set(text) {
            button.text = text
        }

    override fun setEnabled(enabled: Boolean) {
        // super is not called, so only the inner button changes state, not the frame.
        button.isEnabled = enabled
    }

    override fun setOnClickListener(listener: OnClickListener?) {
        // The listener goes to the inner button, so taps on the frame outside the button are not
        // handled.
        button.setOnClickListener(listener)
    }

}
