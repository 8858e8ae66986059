/*
 * Text input field that attaches a new SearchViewHelper to itself when FeatureConfig reports emoji
 * as enabled at construction time; otherwise it behaves as a plain TextInputEditText.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import app.config.FeatureConfig;
import app.links.SearchViewHelper;

public class CPEditText extends TextInputEditText {

    public CPEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupEmojiSupport();
    }

    private void setupEmojiSupport() {
        if (FeatureConfig.isEmojiEnabled()) {
            SearchViewHelper helper = new SearchViewHelper();
            helper.attachTo(this);
        }
    }
}
