package com.belrazo.mepwl.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Text field for a portal address. Besides the raw input it gives the address normalized to a
 * host name: without the scheme ("https://") and without any path, port or query after it.
 */
public class MXTextInputEditText extends TextInputEditText {
    public MXTextInputEditText(Context context) {
        super(context);
    }

    public MXTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The text typed, trimmed of surrounding blanks when trim is true. */
    public CharSequence getInputText(boolean trim) {
        Editable text = getText();
        String s = text == null ? "" : text.toString();
        return trim ? s.trim() : s;
    }

    /**
     * The typed address with the scheme removed (removeScheme) and everything from the first '/',
     * ':' or '?' after the host removed (removePath).
     */
    public CharSequence getNormalizedText(boolean removeScheme, boolean removePath) {
        String s = getInputText(true).toString();
        if (removeScheme) {
            int idx = s.indexOf("://");
            if (idx >= 0) {
                s = s.substring(idx + 3);
            }
        }
        if (removePath) {
            for (char c : new char[]{'/', ':', '?', '#'}) {
                int idx = s.indexOf(c);
                if (idx >= 0) {
                    s = s.substring(0, idx);
                }
            }
        }
        return s;
    }
}
